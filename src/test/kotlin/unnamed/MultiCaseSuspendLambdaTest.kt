/*
 * Drives each case of MultiCaseSuspendLambda through its compiled invoke with fakes. Each test
 * checks the value returned at once, what the Recorder completion receives after a later resume,
 * and the side effects. A case either finishes and returns its result, or returns the suspended
 * marker and keeps a continuation. The test then resumes that continuation by hand, or through a
 * job or flow the case waits on. held keeps the last continuation an Awaitable was given.
 */
package unnamed

import android.content.ContextWrapper
import kotlinx.coroutines.CoroutineScope as KScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job as KJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class MultiCaseSuspendLambdaTest {
    companion object {
        /** Waits up to 5 s until the recorder has received something. */
        fun Recorder.awaitReceived(): List<Any?> {
            val end = System.currentTimeMillis() + 5000
            while (received.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5)
            return received
        }

        fun scope(context: CoroutineContext) = scopeOf(KScope(context))

        fun body(receiver: Any?, target: Any?, case: Int) = MultiCaseSuspendLambda(receiver, target, null, case)

        fun fn(f: (Any?, Any?) -> Any?) = object : TwoArgFunction {
            override fun invoke(p1: Any?, p2: Any?) = f(p1, p2)
        }
    }

    class Emitted : FlowCollector {
        val values = mutableListOf<Any?>()
        override fun emit(value: Any?, c: Continuation): Any? = values.add(value)
    }

    private var held: Continuation? = null

    private fun awaiting(answer: () -> Any?) = object : Awaitable {
        override fun awaitResult(c: Continuation): Any? {
            held = c
            return answer()
        }
    }

    @Test
    fun case0CancelsTheChildOnEveryExit() {
        val parent = KJob()
        val inParent = scope(parent + Dispatchers.Unconfined)
        assertEquals(42, drive(body(null, awaiting { 42 }, 0), inParent).first)
        assertTrue(parent.children.none())
        val (out, recorder) = drive(body(null, awaiting { SUSPENDED }, 0), inParent)
        assertSame(SUSPENDED, out)
        assertTrue(parent.children.any())
        val boom = IllegalStateException("boom")
        held!!.resumeWith(Failure(boom))
        assertSame(boom, (recorder.received.single() as Failure).exception)
        assertTrue(parent.children.none())
        assertThrows(IllegalStateException::class.java) { drive(body(null, awaiting { throw boom }, 0), inParent) }
        assertTrue(parent.children.none())
    }

    @Test
    fun case1TicksEveryTenSecondsWhileActive() {
        val events = mutableListOf<Any?>()
        val looper = object : RefreshTicker {
            override val flag = true
            override fun tick(now: Long) { events += "tick" }
            override fun reset() { events += "reset" }
            override fun post(event: RefreshEvent) { events += event }
        }
        // With a cancelled job in the scope, the loop returns Unit without ticking.
        assertEquals(Unit, drive(body(null, looper, 1), scope(KJob().apply { cancel() })).first)
        val job = KJob()
        // job is cancelled at the end, so nothing stays waiting after the test.
        val copy = body(null, looper, 1).create(scope(KJob()), Recorder(job)) as MultiCaseSuspendLambda
        // The first step suspends before any tick. The second step stands in for the resume after
        // the wait: it ticks, resets and posts the event, then suspends again in state 1.
        assertSame(SUSPENDED, copy.invokeSuspend(Unit))
        assertTrue(events.isEmpty())
        assertSame(SUSPENDED, copy.invokeSuspend(Unit))
        assertEquals(listOf("tick", "reset", RefreshEvent.INSTANCE), events)
        assertEquals(1, copy.state)
        job.cancel()
    }

    @Test
    fun cases2And4PassTheResultThrough() {
        // Case 2 calls the receiver with the target and its continuation, then passes the result
        // through, or the later resumed value.
        assertEquals("x:T", drive(body(fn { a, _ -> "x:$a" }, "T", 2), null).first)
        var k: Continuation? = null
        val (out, recorder) = drive(body(fn { _, c -> k = c as Continuation; SUSPENDED }, "T", 2), null)
        assertSame(SUSPENDED, out)
        k!!.resumeWith("y")
        assertEquals(listOf("y"), recorder.received)
        val transformer = object : Transformer {
            override fun transform(payload: Payload, mode: Int, c: Continuation) = "t$mode"
        }
        // Case 4 transforms the payload with mode 1.
        assertEquals("t1", drive(body(transformer, object : Payload {}, 4), null).first)
    }

    @Test
    fun cases5And14And16GiveUnitUnlessSuspended() {
        // Case 5 discards the function's result and returns Unit; after a suspension it also hands
        // Unit, not the resumed value, to the completion.
        assertEquals(Unit, drive(body(null, fn { v, _ -> "ignored $v" }, 5), "v").first)
        val (out, recorder) = drive(body(null, fn { _, c -> held = c as Continuation; SUSPENDED }, 5), "v")
        assertSame(SUSPENDED, out)
        held!!.resumeWith("late")
        assertEquals(listOf(Unit), recorder.received)

        val collector = Emitted()
        // Case 14 emits its argument to the collector.
        assertEquals(Unit, drive(body(null, collector, 14), "a").first)
        assertEquals(listOf("a"), collector.values)

        val seen = mutableListOf<Any?>()
        val event = object : CallbackEvent {}
        // Case 16 calls the session's callback with the event and gives Unit; a null callback also
        // gives Unit.
        assertEquals(Unit, drive(body(session(fn { e, _ -> seen += e; "x" }), event, 16), null).first)
        assertEquals(listOf<Any?>(event), seen)
        assertEquals(Unit, drive(body(session(null), event, 16), null).first)
    }

    @Test
    fun cases6And10HandCollectedValuesDownstream() {
        val flow = MutableSharedFlow<Any?>()
        val holder = object : ViewModelHolder {
            override val viewState = object : ViewModelHolder.ViewState {
                override val mutex = SharedFlowState(flow)
            }
        }
        val job = KJob()
        val fromHolder = Emitted()
        val fromSource = Emitted()
        // Both cases collect the shared flow into the argument collector and stay suspended while
        // the flow lives; cancelling job, the completion's context, ends them.
        assertSame(SUSPENDED, drive(body(null, holder, 6), fromHolder, job).first)
        assertSame(SUSPENDED, drive(body(null, SharedFlowState(flow), 10), fromSource, job).first)
        runBlocking { flow.emit("s1"); flow.emit("s2") }
        assertEquals(listOf("s1", "s2"), fromHolder.values)
        assertEquals(listOf("s1", "s2"), fromSource.values)
        job.cancel()

        // At state 1, a plain resume throws IllegalStateException and a Failure rethrows its
        // exception.
        val copy = body(null, SharedFlowState(flow), 10).create(Emitted(), Recorder()) as MultiCaseSuspendLambda
        copy.state = 1
        assertThrows(IllegalStateException::class.java) { copy.invokeSuspend(Unit) }
        assertThrows(ArithmeticException::class.java) { copy.invokeSuspend(Failure(ArithmeticException())) }
    }

    @Test
    fun case7RunsTheActionInsideATransaction() {
        val action = object : SuspendAction {
            override fun invoke(c: Continuation) = "done"
        }
        // With a TransactionElement in the scope's context, case 7 returns the action's result.
        assertEquals("done", drive(body(null, action, 7), scope(TransactionElement(Dispatchers.Unconfined))).first)
    }

    @Test
    fun case8FlingsByTheVelocitySign() {
        val flings = mutableListOf<Any?>()
        val target = object : FlingTarget {
            override val flinger = object : FlingTarget.Flinger {
                override fun fling(duration: Duration, flag: Boolean, c: Continuation): Any? {
                    flings += duration.value; flings += flag
                    return "ignored"
                }
            }
        }
        // Velocity(-300, 0) flings with -300 and false, and the flinger's result is dropped in
        // favour of Unit.
        assertEquals(Unit, drive(body(Velocity(-300f, 0f), target, 8), null).first)
        assertEquals(listOf<Any?>(-300f, false), flings)
    }

    @Test
    fun case9SubscribesWithTheSourcesSubscription() {
        val source = object : SubscriptionSource {}
        var subscribed: Subscriptions? = null
        val listener = object : ListenerImpl {
            override fun subscribe(subscription: Subscriptions) { subscribed = subscription }
        }
        // The listener receives a Subscriptions built on the target source.
        assertEquals(Unit, drive(body(listener, source, 9), null).first)
        assertSame(source, subscribed!!.source)
    }

    @Test
    fun case11RunsTheAnimationFromZero() {
        val animation = Animation(1f)
        val animator = object : Animator {
            override val animation = animation
        }
        // After case 11, the animation's value, which was 1 before, is 0.
        assertEquals(Unit, drive(body(animator, AnimationSpec(0), 11), null).first)
        assertEquals(0f, animation.value)
    }

    @Test
    fun case12AwaitsTheChildrenThenRunsTheTask() {
        var runs = 0
        val task = object : PendingTask {
            override fun run(c: Continuation): Any? { runs++; return "r" }
        }
        // A job without children lets the task run at once. With an active child the body
        // suspends, and completing the child runs the task and sends Unit to the completion.
        assertEquals(Unit, drive(body(KJob(), task, 12), null).first)
        assertEquals(1, runs)
        val parent = KJob()
        val child = KJob(parent)
        val (out, recorder) = drive(body(parent, task, 12), null)
        assertSame(SUSPENDED, out)
        assertEquals(1, runs)
        child.complete()
        assertEquals(listOf(Unit), recorder.awaitReceived())
        assertEquals(2, runs)
    }

    @Test
    fun case13ReleasesAfterLoadOnEveryExit() {
        var releases = 0
        val release = object : Action {
            override fun invoke() { releases++ }
        }
        fun state(load: () -> Any?) = object : LockedState {
            override val state: Any? = null
            override fun load(c: Continuation) = load()
            override fun collect(scope: QueryScope, c: Continuation) = null
            override fun onChange(index: Int, kind: ChangeKind, connection: SuspendPredicate) {}
        }
        // The release action runs once after load returns and once more when load throws, and the
        // throw still escapes.
        assertEquals(Unit, drive(body(state { 5 }, release, 13), null).first)
        assertEquals(1, releases)
        assertThrows(IllegalStateException::class.java) { drive(body(state { throw IllegalStateException("boom") }, release, 13), null) }
        assertEquals(2, releases)
    }

    @Test
    fun case15ReportsTheDeviceInfo() {
        val reports = mutableListOf<JSONObject>()
        val session = session(null, mapOf("platform" to "android"), reports)
        val recorder = Recorder()
        // The body may finish at once or suspend, so both outcomes are accepted.
        val out = body(null, session, 15).invoke("dropped", recorder)
        if (out === SUSPENDED) assertEquals(listOf(Unit), recorder.awaitReceived()) else assertEquals(Unit, out)
        val json = reports.single()
        assertEquals("android", json.get("platform"))
        // The report holds the config's value plus two null ad fields, the request type and the
        // success flag, which makes five keys.
        assertSame(JSONObject.NULL, json.get("advertisingId"))
        assertSame(JSONObject.NULL, json.get("limitAdTracking"))
        assertEquals("deviceInfo", json.get("reqType"))
        assertEquals(true, json.get("isSuccess"))
        assertEquals(5, json.length())
    }

    /**
     * An AppSession over an empty ContextWrapper, whose config has the given values and callback,
     * and whose reports go to the list.
     */
    private fun session(callback: TwoArgFunction?, values: Map<String, Any?> = emptyMap(), reports: MutableList<JSONObject> = mutableListOf()) =
        object : AppSession(ContextWrapper(null), object : SessionSettings { override val requestHandler = null }) {
            override val config = Config(values, callback)
            override fun report(json: JSONObject) { reports += json }
        }
}
