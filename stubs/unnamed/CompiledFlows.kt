/*
 * Stand-in for the flow and channel library in compiled shape: a flow whose collect takes a
 * continuation, the sharing policies and commands of a state flow, the channel result of a
 * receive, and the flow operators the bodies call. The work is kotlinx-coroutines' through the
 * bridge.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector as KotlinCollector

/** A flow in compiled shape: collect emits each value to the collector. */
interface SourceFlow {
    fun collect(collector: FlowCollector, c: Continuation): Any?
}

/** The kotlinx flow of this flow's values. */
fun SourceFlow.asKotlinFlow(): Flow<Any?> = object : Flow<Any?> {
    override suspend fun collect(collector: KotlinCollector<Any?>) {
        val source = this@asKotlinFlow
        val target = object : FlowCollector {
            override fun emit(value: Any?, c: Continuation): Any? = runSuspend(c) { collector.emit(value) }
        }
        callBody { k -> source.collect(target, k) }
    }
}

/** This kotlinx flow in compiled shape. */
fun Flow<Any?>.asSourceFlow(): SourceFlow = object : SourceFlow {
    override fun collect(collector: FlowCollector, c: Continuation): Any? = runSuspend(c) {
        this@asSourceFlow.collect { value -> callBody { k -> collector.emit(value, k) } }
    }
}

object FlowMarkers {
    /** Stands for "no initial value". */
    @JvmField val NO_VALUE: Any = Any()
}

/** When sharing runs: a flow of SharingCommands made from the flow of subscriber counts. */
interface StartPolicy {
    fun commandFlow(subscriptionCount: SourceFlow): SourceFlow
}

object StartPolicies {
    /** Starts at once. */
    @JvmField val EAGERLY: StartPolicy = object : StartPolicy {
        override fun commandFlow(subscriptionCount: SourceFlow): SourceFlow = flowOf<Any?>(SharingCommand.START).asSourceFlow()
    }

    /** Starts with the first subscriber. */
    @JvmField val LAZILY: StartPolicy = object : StartPolicy {
        override fun commandFlow(subscriptionCount: SourceFlow): SourceFlow = flow<Any?> {
            subscriptionCount.asKotlinFlow().first { (it as Int) > 0 }
            emit(SharingCommand.START)
        }.asSourceFlow()
    }
}

object FlowOperators {
    fun distinctUntilChanged(flow: SourceFlow): SourceFlow = flow.asKotlinFlow().distinctUntilChanged().asSourceFlow()
}

object FlowCollecting {
    /** Runs action on each value; a new value cancels the run of the one before. */
    fun collectLatest(flow: SourceFlow, action: TwoArgFunction, c: Continuation): Any? = runSuspend(c) {
        flow.asKotlinFlow().collectLatest { value -> callBody { k -> action.invoke(value, k) } }
    }
}

/** The predicate of a lazy start: kind 1 holds when the subscriber count is above 0. */
class PredicateLambda(arity: Int, completion: Continuation?, private val kind: Int) : SuspendLambda(arity, completion), TwoArgFunction {
    private var count: Any? = null

    override fun create(value: Any?, completion: Continuation?): Continuation =
        PredicateLambda(arity, completion, kind).also { it.count = value }

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as PredicateLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        return (count as Int) > 0
    }
}

/** The condition that ends a paused frame loop: the duration scale is above 0 again. */
class ConditionLambda(arity: Int, completion: Continuation?) : SuspendLambda(arity, completion), TwoArgFunction {
    private var scale: Any? = null

    override fun create(value: Any?, completion: Continuation?): Continuation =
        ConditionLambda(arity, completion).also { it.scale = value }

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as ConditionLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        return (scale as Float) > 0f
    }
}

object CoroutineSupport {
    /** The first value the predicate accepts; NoSuchElementException when the flow ends first. */
    fun first(flow: SourceFlow, predicate: TwoArgFunction, c: Continuation): Any? = runSuspend(c) {
        flow.asKotlinFlow().first { value -> callBody { k -> predicate.invoke(value, k) } as Boolean }
    }

    /** Waits for the next frame, then runs frame with the frame time in nanoseconds. */
    fun withFrame(frame: UnaryFunction, c: Continuation): Any? = runSuspend(c) { frame.invoke(awaitFrameNanos()) }

    fun jobOf(context: CoroutineContext): Job = context.job

    fun isActive(context: CoroutineContext): Boolean = context.isActive
}

/** A receive in compiled shape: the value, or the suspended marker. */
fun <E> ReceiveChannel<E>.receive(c: Continuation): Any? = runSuspend(c) { receive() }

/** A join in compiled shape: Unit, or the suspended marker. */
fun Job.join(c: Continuation): Any? = runSuspend(c) { join() }

/** The outcome of a channel receive: the value, or a ChannelFailure. */
class ChannelResult(@JvmField val holder: Any?)

open class ChannelFailure

class ChannelClosedResult(@JvmField val cause: Throwable?) : ChannelFailure()

object Symbols {
    /** Stands for a stored null. */
    @JvmField val NULL: Any = Any()

    /** Marks a finished stream. */
    @JvmField val DONE: Any = Any()

    /**
     * The context a database call runs in: the caller's, inside a transaction, else the
     * database's query context. Only calls outside of a transaction (false) come here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun transactionContext(database: TransactionDatabase, inTransaction: Boolean, c: Continuation): Any? {
        val context: CoroutineContext = c.getContext()
        return if (context[TransactionElement.KEY] != null) context else database.queryContext
    }
}
