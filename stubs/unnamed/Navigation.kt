/*
 * Stand-in for the navigation library's controller, its back stack, back-stack entries and
 * destinations: the controller's back stack, its current entry and that entry's route.
 */
package unnamed

class NavController(@JvmField val backStack: NavBackStack)

class NavBackStack(vararg entries: NavBackStackEntry) {
    private val entries = entries.toMutableList()

    /** The current (last) entry, or null when the stack is empty. */
    fun current(): NavBackStackEntry? = entries.lastOrNull()

    /** Drops the current entry. */
    fun pop(): NavBackStackEntry? = entries.removeLastOrNull()
}

class NavBackStackEntry(@JvmField val destination: NavDestination)

class NavDestination(@JvmField val route: String?)
