package unnamed

/** The splash screen's global state: whether it still waits to be finished, and since when it shows. */
object SplashState {
    @Volatile
    var splashPending: Boolean = true

    @Volatile
    var splashStartTime: Long = 0L

    /** Ends the splash: nothing is pending any more, and the splash route leaves the back stack. */
    @Suppress("UNUSED_PARAMETER")
    fun finishSplash(screen: MainScreen, flag: Boolean) {
        splashPending = false
        val backStack = screen.navController?.backStack ?: return
        if (backStack.current()?.destination?.route == "splashScreen") backStack.pop()
    }
}
