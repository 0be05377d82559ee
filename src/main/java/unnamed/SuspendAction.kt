package unnamed

/** A transaction body, supplied by the caller, in compiled shape: its value or the suspended marker. */
interface SuspendAction {
    fun invoke(c: Continuation): Any?
}

/** Runs the action from suspend code; the hooks stay with the runner that calls them around it. */
@Suppress("UNUSED_PARAMETER")
suspend fun SuspendAction.perform(hooks: ActionWithHooks): Any? = callBody { invoke(it) }

/** The hooks run before and after an action, supplied by the caller. */
interface ActionWithHooks {
    val beforeAction: (() -> Unit)?
    val afterAction: (() -> Unit)?
}
