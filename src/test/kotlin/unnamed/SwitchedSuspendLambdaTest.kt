/*
 * Unit tests for each SwitchedSuspendLambda kind from 0 to 16, with companion helpers that the
 * Android tests also import. Each test builds a lambda from captured objects and a kind number. It
 * then drives the lambda against a receiver, such as a scope, a channel result, a sharing command,
 * a gesture scope or a collector. The checks look at the direct result, at SUSPENDED, or at what
 * the completion Recorder received. settle covers bodies that suspend: it passes runBlocking's own
 * context to drive and polls the recorder until the body completes.
 */
package unnamed

import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope as KScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job as KJob
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingCommand.*
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.*
import org.junit.Test

class SwitchedSuspendLambdaTest {
    companion object {
        /**
         * f1 and f2 adapt plain Kotlin lambdas to UnaryFunction and TwoArgFunction, so the tests
         * can pass them as captures.
         */
        fun f1(f: (Any?) -> Any?) = object : UnaryFunction { override fun invoke(p1: Any?) = f(p1) }

        fun f2(f: (Any?, Any?) -> Any?) = object : TwoArgFunction { override fun invoke(p1: Any?, p2: Any?) = f(p1, p2) }

        /**
         * Wraps a kotlinx scope over the given context; with no argument, the context is empty.
         */
        fun scope(context: CoroutineContext = EmptyCoroutineContext) = scopeOf(KScope(context))

        /** Drives body on a blocking event loop: the value it returns, or the one its completion gets. */
        fun settle(body: TwoArgFunction): Any? = runBlocking {
            // Passing runBlocking's context means the resumed body runs on this blocking event
            // loop.
            val (out, recorder) = drive(body, scope(), coroutineContext)
            // A body that finished without suspending gives its value directly.
            if (out !== SUSPENDED) return@runBlocking out
            // Each delay yields the event loop so the body can make progress. After 5 seconds,
            // withTimeout throws.
            withTimeout(5000) { while (recorder.received.isEmpty()) delay(5) }
            // single requires exactly one completion value.
            recorder.received.single()
        }
    }

    open class Emitted : FlowCollector {
        val values = mutableListOf<Any?>()
        /**
         * Records every value and never suspends.
         */
        override fun emit(value: Any?, c: Continuation): Any? = Unit.also { values.add(value) }
    }

    /**
     * The subscription count is a fixed flow of count. update records "reset <value>", so a replay
     * reset shows up among the values.
     */
    class Shared(private val count: Int) : Emitted(), MutableSharedState {
        override fun subscriptionCount() = MutableStateFlow(count).asSourceFlow()
        override fun update(value: Any?) = Unit.also { values.add("reset $value") }
    }

    private val oneTwo = object : SourceFlow {
        // Emits 1 and then 2, and returns the result of the second emit.
        override fun collect(collector: FlowCollector, c: Continuation): Any? = collector.emit(1, c).let { collector.emit(2, c) }
    }

    @Test
    fun unknownLabelsThrow() {
        for (kind in listOf(0, 2, 3, 6, 8, 9, 10, 11)) {
            // State 9 is not a resume point of any listed kind, so invokeSuspend throws
            // IllegalStateException.
            val body = SwitchedSuspendLambda(null, null, null, null, null, kind).apply { state = 9 }
            assertThrows(IllegalStateException::class.java) { body.invokeSuspend(Unit) }
        }
    }

    @Test
    fun kind0EndsOnlyByAThrow() {
        var held: Continuation? = null
        // Every wait suspends and keeps the continuation, so the test can resume it later.
        val events = object : GestureScope { override fun awaitEvent(c: Continuation): Any? = SUSPENDED.also { held = c } }
        val target = object : GestureTarget { override fun onEvent(event: Any?) {} }
        val state = object : GestureState { override fun update(event: Any?) {} }
        val (out, recorder) = drive(SwitchedSuspendLambda(f1 { it }, target, state, null, 0), events)
        assertSame(SUSPENDED, out)
        // Resuming with a failure is the only way the loop ends. The completion then receives that
        // failure.
        held!!.resumeWith(Failure(CancellationException("gone")))
        assertTrue((recorder.received.single() as Failure).exception is CancellationException)
    }

    @Test
    fun kind1AnimatesThenTellsTheCallback() {
        val told = mutableListOf<Any?>()
        val spec = MutableStateHolder(AnimationSpec(100))
        // Animates a value from 0 to 1 over 100 ms, then passes the target to the callback held in
        // state.
        val body = SwitchedSuspendLambda(1f, AnimatedValue(0f), spec, MutableStateHolder(f1 { told.add(it) }), null, 1)
        // settle is needed here because the animation suspends from frame to frame.
        assertEquals(Unit, settle(body))
        assertEquals(Unit, drive(body, scope()).first)
        // The second run returned Unit at once, and the callback was called only once.
        assertEquals(listOf<Any?>(1f), told)
    }

    @Test
    fun kind3EmitsTheLastValueOnClose() {
        val ref = Ref.ObjectRef<Any?>()
        val out = Emitted()
        val body = SwitchedSuspendLambda(ref, out, null, 3)
        val closed = ChannelResult(ChannelClosedResult(null))
        // A received value is stored in ref, and nothing is emitted yet.
        assertEquals(Unit, drive(body, ChannelResult(7)).first)
        assertEquals(7, ref.element)
        // A close with no cause emits the stored 7 and sets ref to DONE.
        assertEquals(Unit, drive(body, closed).first)
        // A ref that never received a value emits nothing on close.
        drive(SwitchedSuspendLambda(Ref.ObjectRef<Any?>(), out, null, 3), closed)
        assertEquals(listOf<Any?>(7), out.values)
        assertSame(Symbols.DONE, ref.element)
        // A close that has a cause rethrows that cause.
        assertThrows(ArithmeticException::class.java) { drive(body, ChannelResult(ChannelClosedResult(ArithmeticException()))) }
    }

    @Test
    fun kinds4And5ShareAsCommanded() {
        val shared = Shared(1)
        // STOP_AND_RESET_REPLAY_CACHE with initial value 0 calls update(0). STOP leaves the values
        // unchanged.
        assertEquals(Unit, drive(SwitchedSuspendLambda(oneTwo, shared, 0, null, 4), STOP_AND_RESET_REPLAY_CACHE).first)
        assertEquals(Unit, drive(SwitchedSuspendLambda(oneTwo, shared, 0, null, 4), STOP).first)
        assertEquals(listOf<Any?>("reset 0"), shared.values)
        val noValue = SwitchedSuspendLambda(oneTwo, shared, FlowMarkers.NO_VALUE, null, 4)
        // When the initial value is NO_VALUE, a reset throws.
        assertThrows(UnsupportedOperationException::class.java) { drive(noValue, STOP_AND_RESET_REPLAY_CACHE) }
        for (policy in listOf(StartPolicies.EAGERLY, StartPolicies.LAZILY)) {
            val started = Shared(1)
            // Under EAGERLY and LAZILY, the body collects upstream straight into the shared state,
            // giving 1 and 2.
            assertEquals(Unit, settle(SwitchedSuspendLambda(policy, oneTwo, started, 0, null)))
            assertEquals(listOf<Any?>(1, 2), started.values)
        }
        val commanded = Shared(0)
        val commands = object : StartPolicy {
            // The two STARTs still collect upstream only once, and the final command resets the
            // state to 0.
            override fun commandFlow(subscriptionCount: SourceFlow) = flowOf(START, START, STOP_AND_RESET_REPLAY_CACHE).asSourceFlow()
        }
        assertEquals(Unit, settle(SwitchedSuspendLambda(commands, oneTwo, commanded, 0, null)))
        assertEquals(listOf<Any?>(1, 2, "reset 0"), commanded.values)
    }

    @Test
    fun kind6RunsFrames() {
        // The test passes once two frames have reached the target.
        val frames = CountDownLatch(2)
        val target = object : FrameTarget { override fun onFrame(frameTimeNanos: Long) = frames.countDown() }
        val job = KJob()
        // The context has no FrameClock, so frames arrive every 16 ms while the body stays
        // suspended. Cancelling the job stops the frames.
        assertSame(SUSPENDED, drive(SwitchedSuspendLambda(MutableStateHolder(), target, null, 6), scope(job), job).first)
        assertTrue(frames.await(5, TimeUnit.SECONDS))
        job.cancel()
    }

    class Controller(state: Any, override val transition: Transition?) : TransitionController {
        override val currentState = MutableStateHolder(state)
        override val progress = MutableStateHolder(0.5f)
        override val mutex = SuspendMutex()
    }

    @Test
    fun kind7TransitionOrProgressBack() {
        // 400,000,000 ns is 400 ms.
        val transition = object : Transition { override val totalDurationNanos = MutableStateHolder(400_000_000L) }
        // The three controllers are already at target B, at A with a transition, and at A with no
        // transition.
        val (atTarget, away, none) = listOf(Controller("B", transition), Controller("A", transition), Controller("A", null))
        for (controller in listOf(atTarget, away, none)) {
            assertEquals(Unit, settle(SwitchedSuspendLambda(controller, "B", transition, null, 7)))
        }
        // The controller already at the target has its progress run back from 0.5 to 0.
        assertEquals(0f, atTarget.progress.getValue())
        // The transition moves the second controller to B, while the controller with no transition
        // stays at A.
        assertEquals(listOf("B", "A"), listOf(away, none).map { it.currentState.getValue() })
        assertFalse(away.mutex.mutex.isLocked)
    }

    /**
     * A SuspendLambda of arity 2 that passes its first argument to f. Its invokeSuspend hands back
     * whatever it is given.
     */
    class Block(val f: (Any?) -> Any?) : SuspendLambda(2, null), TwoArgFunction {
        override fun invokeSuspend(result: Any?) = result
        override fun invoke(p1: Any?, p2: Any?) = f(p1)
    }

    @Test
    fun kind9BlockUnderTheMutex() {
        val mutex = SuspendMutex()
        var got: Any? = null
        // The block receives the scope, and the body returns Unit even though the block returned
        // 42.
        assertEquals(Unit, drive(SwitchedSuspendLambda(mutex, Block { got = it; 42 }, null, 9), scope()).first)
        assertTrue(got is CoroutineScope)
        // A throwing Block and a plain f2 that is not a SuspendLambda both fail the run. The lock
        // is released after each failure.
        for (block in listOf(Block { throw ArithmeticException() }, f2 { _, _ -> 42 })) {
            assertThrows(RuntimeException::class.java) { drive(SwitchedSuspendLambda(mutex, block, null, 9), scope()) }
            assertFalse(mutex.mutex.isLocked)
        }
    }

    @Test
    fun kind11BlockInATransaction() {
        val database = object : TransactionDatabase() {}
        val seen = mutableListOf<Any?>()
        val action = object : SuspendAction {
            override fun invoke(c: Continuation): Any? {
                // Records the interceptor of the continuation's transaction element, and whether
                // the database has a suspending transaction context.
                seen.add(c.getContext()[TransactionElement.KEY]?.interceptor)
                seen.add(database.getSuspendingTransactionContext().get() != null)
                return 5
            }
        }
        val outside = Recorder()
        val body = SwitchedSuspendLambda(database, outside, BlockLambda(action, null, 7), null, 11)
        // Unconfined lets the block run inline. The block's result 5 goes to the outside recorder.
        assertEquals(Unit, drive(body, scope(Dispatchers.Unconfined)).first)
        assertEquals(listOf(Dispatchers.Unconfined, true), seen)
        assertEquals(listOf<Any?>(5), outside.received)
    }

    @Test
    fun kind13CancelsThePreviousRun() {
        val active = AtomicReference<Any?>()
        // f1 provides "S1" and f2 formats the result, so a run returns "R:S1".
        val body = SwitchedSuspendLambda(f1 { "S1" }, active, f2 { value, _ -> "R:$value" }, null, 13)
        assertEquals("R:S1", drive(body, scope(KJob())).first)
        val previous = KJob()
        // Stands in a previous run that is still registered as active.
        active.set(JobWithValue(previous, "S0"))
        assertEquals("R:S1", drive(body, scope(KJob())).first)
        // The new run cancels the previous job and clears the active slot.
        assertTrue(previous.isCancelled)
        assertNull(active.get())
    }

    class Processor : EventProcessor {
        override val target = object : EventTarget {}
        /**
         * A queue holding up to 4 events. activeJob starts out as a live job.
         */
        override val queue = Channel<QueuedEvent>(4)
        override var activeJob: kotlinx.coroutines.Job? = KJob()
        val processed = mutableListOf<Any?>()
        override fun process(target: EventTarget, event: QueuedEvent, c: Continuation): Any? = Unit.also { processed.add(event) }
    }

    @Test
    fun kind14ServesTheQueue() {
        val idle = Processor()
        // Since the scope's job is already cancelled, the run returns without taking anything from
        // the queue.
        assertEquals(Unit, drive(SwitchedSuspendLambda(idle, null), scope(KJob().apply { cancel() })).first)
        val busy = Processor()
        val event = object : QueuedEvent {}
        busy.queue.trySend(event)
        busy.queue.close()
        // The queued event is processed, and the next receive on the closed queue throws.
        assertThrows(ClosedReceiveChannelException::class.java) { drive(SwitchedSuspendLambda(busy, null), scope(KJob())) }
        assertEquals(listOf<Any?>(event), busy.processed)
        // Both runs clear activeJob, whether they return normally or throw.
        assertEquals(listOf(null, null), listOf(idle.activeJob, busy.activeJob))
    }

    @Test
    fun kind15TableChangesAsNames() {
        // The Unconfined query context makes the registry's work run inline.
        val registry = TableObserverRegistry(object : TransactionDatabase() { override val queryContext = Dispatchers.Unconfined })
        val out = Emitted()
        val job = KJob()
        // Table 3 is known by the name "user".
        val body = SwitchedSuspendLambda(registry, intArrayOf(3), arrayOf("user"), null, 15)
        val recorder = drive(body, out, job).second
        assertEquals(setOf(3), registry.trackedTables)
        registry.trackedTables = emptySet()
        // The second run suspends and does not track table 3 again.
        assertSame(SUSPENDED, drive(body, out, job).first)
        assertEquals(emptySet<Int>(), registry.trackedTables)
        // Each of the two running bodies emits {"user"} once. Table 4 has no name here and does
        // not appear.
        registry.notifications.notifyChanged(setOf(3, 4))
        assertEquals(listOf<Any?>(setOf("user"), setOf("user")), out.values)
        job.cancel()
        // Cancelling the job completes the first run with a Failure and leaves no observed tables.
        assertTrue(recorder.received.single() is Failure)
        assertEquals(emptySet<Int>(), registry.observedTables.observed())
    }

    @Test
    fun kind16WorkThenRemovesTheObserver() {
        val lifecycle = HostLifecycle()
        val observer = object : HostObserver {}
        val host = object : LifecycleHost { override fun getLifecycle() = lifecycle }
        val task = object : FrameTask { override var handle: kotlinx.coroutines.Job? = null }
        // One work item returns "done" and the other throws, so both exits are covered.
        val outcomes = listOf({ "done" }, { throw ArithmeticException() }).map { work ->
            val workHost = object : WorkHost {
                override val source = KJob()
                override val context = EmptyCoroutineContext
                override fun runWork(c: Continuation) = work()
            }
            lifecycle.addObserver(observer)
            val body = SwitchedSuspendLambda(Ref.ObjectRef<Any?>().apply { element = task }, workHost, host, observer, null, 16)
            val outcome = runCatching { drive(body, scope()).first }
            // The observer is removed whether the work succeeds or throws.
            assertTrue(lifecycle.observers.isEmpty())
            // The task handle is set to the work host's source job.
            assertSame(workHost.source, task.handle)
            outcome.exceptionOrNull()?.javaClass ?: outcome.getOrNull()
        }
        // A successful run returns Unit, and a failed run reports its exception class.
        assertEquals(listOf(Unit, ArithmeticException::class.java), outcomes)
    }
}
