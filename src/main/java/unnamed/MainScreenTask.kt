package unnamed

/** The body of the flow collected before the live preview goes on: it emits nothing. */
class MainScreenTask(val screen: MainScreen, val mode: Int) : TwoArgFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? = Unit
}
