/*
 * Stand-in for the database library's table observer: the per-table observer counts and what the
 * triggers last saw, the change each table needs, and the body that applies those changes in a
 * transaction.
 */
package unnamed

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.sync.Mutex

/** Observer state of [tableCount] tables: [counts] observers each, [observed] by the triggers. */
class ChannelState(tableCount: Int) {
    val syncLock: Mutex = Mutex()
    @Volatile var syncing = false
    val lock: Lock = ReentrantLock()
    var dirty = false
    val counts = LongArray(tableCount)
    val observed = BooleanArray(tableCount)
}

/** What a table's triggers need: nothing, to start observing, or to stop. */
enum class ChangeKind {
    NO_OP,
    ADD,
    REMOVE
}

/** Tells [tracker] of every table whose kind is not NO_OP, over [predicate]'s connection. */
class ChangeNotifier(
    private val kinds: Array<ChangeKind>,
    private val tracker: LockedState,
    private val predicate: SuspendPredicate,
    completion: Continuation?
) : SuspendLambda(2, completion), TwoArgFunction {

    override fun create(value: Any?, completion: Continuation?): Continuation =
        ChangeNotifier(kinds, tracker, predicate, completion)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation?) as ChangeNotifier).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        CoroutineHelpers.throwOnFailure(result)
        kinds.forEachIndexed { index, kind ->
            if (kind != ChangeKind.NO_OP) tracker.onChange(index, kind, predicate)
        }
        return Unit
    }
}
