/*
 * Stand-in for the database library's coroutine side: a database with the thread's transaction
 * context and a query context, the context element that carries a ThreadLocal, and the table
 * observers (per-table observer counts, the sync of change tracking, and the flow of changed
 * tables mapped to table names).
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.flow.MutableSharedFlow

/** A database: the app's database extends it. */
abstract class TransactionDatabase {
    private val suspendingTransactionContext = ThreadLocal<CoroutineContext>()

    /** The ThreadLocal that holds the transaction context of the running thread. */
    fun getSuspendingTransactionContext(): ThreadLocal<CoroutineContext> = suspendingTransactionContext

    /** Where queries run outside of a transaction. */
    open val queryContext: CoroutineContext get() = Dispatchers.IO
}

/** A context element that sets threadLocal to value while the coroutine runs. */
fun ThreadLocalElement(value: CoroutineContext, threadLocal: ThreadLocal<CoroutineContext>): CoroutineContext = threadLocal.asContextElement(value)

/** The observers of a database's tables and the notifications of their changes. */
class TableObserverRegistry(val database: TransactionDatabase) {
    val observedTables = TableCounter()
    val notifications = NotificationFlow()

    /** The tables whose changes are tracked, as of the last sync. */
    @Volatile var trackedTables: Set<Int> = emptySet()
}

/** Observer counts per table. */
class TableCounter {
    private val counts = HashMap<Int, Int>()

    /** Counts one more observer of each table: true when some table had none before. */
    fun add(ids: IntArray): Boolean = synchronized(counts) {
        var first = false
        for (id in ids) {
            val count = counts.getOrElse(id) { 0 }
            counts[id] = count + 1
            if (count == 0) first = true
        }
        first
    }

    /** Counts one observer less of each table: true when some table has none left. */
    fun remove(ids: IntArray): Boolean = synchronized(counts) {
        var last = false
        for (id in ids) {
            val count = counts.getOrElse(id) { 0 }
            if (count == 1) last = true
            if (count <= 1) counts.remove(id) else counts[id] = count - 1
        }
        last
    }

    /** The tables that have observers. */
    fun observed(): Set<Int> = synchronized(counts) { counts.keys.toSet() }
}

/** The sets of changed table ids, to every collector. */
class NotificationFlow {
    private val changes = MutableSharedFlow<Set<Int>>(extraBufferCapacity = 64)

    /** Tells the collectors that these tables changed. */
    fun notifyChanged(tableIds: Set<Int>): Boolean = changes.tryEmit(tableIds)

    /** Hands every change to collector; never returns normally: the suspended marker, or a throw. */
    fun collectInto(collector: FlowCollector, c: Continuation): Any? = changes.asSourceFlow().collect(collector, c)
}

/** Kind 24 tracks the changes of the tables that have observers. */
class SyncLambda(private val registry: TableObserverRegistry, completion: Continuation?, private val kind: Int) :
    SuspendLambda(2, completion), TwoArgFunction {
    override fun create(value: Any?, completion: Continuation?): Continuation = SyncLambda(registry, completion, kind)

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as SyncLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        registry.trackedTables = registry.observedTables.observed()
        return Unit
    }
}

/** Emits the names of the observed tables among each set of changed ids, when there are any. */
class TableCollector(
    private val changed: Ref.ObjectRef<Any?>,
    private val collector: FlowCollector,
    private val names: Array<String>,
    private val tableIds: IntArray
) : FlowCollector {
    override fun emit(value: Any?, c: Continuation): Any? {
        val ids = value as Set<*>
        val tables = names.filterIndexedTo(HashSet()) { i, _ -> tableIds[i] in ids }
        if (tables.isEmpty()) return Unit
        changed.element = tables
        return collector.emit(tables, c)
    }
}

/** A call that never completes normally came back. */
class NeverCompletesError(code: Int) : RuntimeException("code $code")
