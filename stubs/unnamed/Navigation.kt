/*
 * Stand-in for the navigation library's controller (jg3), its back stack, back-stack entries (bg3)
 * and destinations: the controller's back stack, its current entry and that entry's route.
 */
package unnamed

class jg3(@JvmField val b: NavBackStack)

class NavBackStack(vararg entries: bg3) {
    private val entries = entries.toMutableList()

    /** The current (last) entry, or null when the stack is empty. */
    fun f(): bg3? = entries.lastOrNull()

    /** Drops the current entry. */
    fun pop(): bg3? = entries.removeLastOrNull()
}

class bg3(@JvmField val i: NavDestination)

class NavDestination(@JvmField val f: String?)
