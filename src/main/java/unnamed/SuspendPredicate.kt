package unnamed

/**
 * A database connection as the bodies ask it, supplied by the caller: whether a transaction
 * already runs, and a block run in a transaction of the given mode.
 */
interface SuspendPredicate {
    /** True when a transaction already runs. */
    suspend fun test(): Boolean

    /** Runs [block] with the query scope in a transaction of [mode] and returns its result. */
    suspend fun dispatch(mode: DispatchMode, block: TwoArgFunction): Any?
}

/** [SuspendPredicate.test] in compiled shape: a Boolean, or the suspended marker. */
fun SuspendPredicate.isDone(c: Continuation): Any? = runSuspend(c) { test() }

/** [SuspendPredicate.dispatch] in compiled shape: the block's result, or the suspended marker. */
fun SuspendPredicate.dispatch(mode: DispatchMode, block: TwoArgFunction, c: Continuation): Any? =
    runSuspend(c) { dispatch(mode, block) }
