package unnamed

/**
 * A store behind a lock, supplied by the caller: the bodies load it, collect it in a query scope,
 * and read the table-observer state it holds; the change notifier tells it of each table change.
 */
interface LockedState {
    val state: Any?

    fun load(c: Continuation): Any?

    fun collect(scope: QueryScope, c: Continuation): Any?

    fun onChange(index: Int, kind: ChangeKind, connection: SuspendPredicate)
}
