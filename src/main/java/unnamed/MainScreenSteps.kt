package unnamed

/** The job mode 1 launches: this file's own steps under the launch's name. */
typealias MainScreenJob = SplashFlowCoroutine

/** Starts the splash step (mode 2) on [screen] for [c]: its result, or the suspended marker. */
@Suppress("UNUSED_PARAMETER", "UnusedReceiverParameter")
fun CoroutineHelpers.processMainScreen(screen: MainScreen, step: Int, c: Continuation): Any? =
    SplashFlowCoroutine(screen, c, 2).invokeSuspend(Unit)
