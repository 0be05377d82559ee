package unnamed

/** Finishes a pending splash once the page progress reaches [threshold]. */
class ProgressWatcher(
    private val threshold: Int,
    val delayMillis: Long,
    private val screen: MainScreen,
) : UnaryFunction {
    override fun invoke(p1: Any?): Any? {
        if (p1 is Int && p1 >= threshold && SplashState.splashPending) {
            SplashState.splashPending = false
            SplashState.finishSplash(screen, false)
        }
        return Unit
    }
}
