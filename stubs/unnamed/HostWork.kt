/*
 * Stand-in for the UI toolkit's host side: the main dispatcher, a lifecycle that keeps its
 * observers, the gesture loop over pointer input, work run on a host's context with its frame
 * clock, and a node's work on the main thread.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object DispatcherRegistry {
    @JvmField val DEFAULT: CoroutineDispatcher = Dispatchers.Default
}

object MainDispatcherSource {
    /** The main looper's dispatcher; its immediate form runs at once when already on the main thread. */
    @JvmField val dispatcher: MainCoroutineDispatcher = Dispatchers.Main
}

/** A handle of the work host's source: its job. */
@Suppress("UnusedReceiverParameter")
fun CoroutineBuilders.handleOf(source: CoroutineContext): Job? = source[Job]

/** A lifecycle: the observers it tells of its changes. */
class HostLifecycle {
    private val list = mutableListOf<HostObserver>()

    /** The observers it has now. */
    val observers: List<HostObserver> get() = synchronized(list) { list.toList() }

    fun addObserver(observer: HostObserver) {
        synchronized(list) { list += observer }
    }

    fun removeObserver(observer: HostObserver) {
        synchronized(list) { list -= observer }
    }
}

/**
 * Bodies run in a scope. Kind 0 is a gesture loop: every event of the scope goes to the state,
 * the target and the function, and the loop ends only by a throw. Kind 7 runs the work with the
 * frame clock added to the context and returns its result.
 */
class ScopedLambda private constructor(
    private val captures: Array<Any?>,
    completion: Continuation?,
    private val kind: Int
) : SuspendLambda(2, completion), TwoArgFunction {
    private var label = 0

    constructor(
        scope: GestureScope,
        function: UnaryFunction,
        target: GestureTarget,
        state: GestureState,
        completion: Continuation?,
        kind: Int
    ) : this(arrayOf(scope, function, target, state), completion, kind)

    constructor(host: WorkHost, work: WorkLambda, clock: CoroutineContext.Element?, completion: Continuation?, kind: Int) :
        this(arrayOf(host, work, clock), completion, kind)

    override fun create(value: Any?, completion: Continuation?): Continuation = ScopedLambda(captures, completion, kind)

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as ScopedLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        if (kind == 7) {
            if (label == 1) return result
            label = 1
            val clock = captures[2] as CoroutineContext.Element?
            return CoroutineBuilders.withContext(clock ?: EmptyCoroutineContext, captures[1] as WorkLambda, this)
        }
        val scope = captures[0] as GestureScope
        if (label == 1) deliver(result)
        while (true) {
            label = 1
            val event = scope.awaitEvent(this)
            if (event === CoroutineSingletons.COROUTINE_SUSPENDED) return event
            deliver(event)
        }
    }

    private fun deliver(event: Any?) {
        (captures[3] as GestureState).update(event)
        (captures[2] as GestureTarget).onEvent(event)
        (captures[1] as UnaryFunction).invoke(event)
    }
}

/** The work host's work, run in a scope: its result. */
class WorkLambda(private val host: WorkHost, completion: Continuation?) : SuspendLambda(2, completion), TwoArgFunction {
    private var label = 0

    override fun create(value: Any?, completion: Continuation?): Continuation = WorkLambda(host, completion)

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as WorkLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        if (label == 1) return result
        label = 1
        return host.runWork(this)
    }
}

/** Kind 3, on the main thread: the handler stays attached to the node while the block runs in the scope. */
class NodeLambda(
    private val node: SourceNode,
    private val handler: SourceHandler,
    private val scope: CoroutineScope,
    private val block: TwoArgFunction,
    completion: Continuation?,
    private val kind: Int
) : SuspendLambda(2, completion), TwoArgFunction {
    private var label = 0

    override fun create(value: Any?, completion: Continuation?): Continuation = NodeLambda(node, handler, scope, block, completion, kind)

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as NodeLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        if (label == 1) {
            node.detach(handler)
            ResultSupport.throwOnFailure(result)
            return result
        }
        ResultSupport.throwOnFailure(result)
        node.attach(handler)
        label = 1
        val outcome = try {
            block.invoke(scope, this)
        } catch (e: Throwable) {
            node.detach(handler)
            throw e
        }
        if (outcome !== CoroutineSingletons.COROUTINE_SUSPENDED) node.detach(handler)
        return outcome
    }
}
