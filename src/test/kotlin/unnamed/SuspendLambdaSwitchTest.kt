/*
 * Tests SuspendLambdaSwitch, whose last constructor argument picks one of several pointer-input or
 * sequence bodies. FedScope stands in for the pointer scope. feed hands each event to a waiting
 * awaitPointerEvent call or else queues it, and every call logs its pass. A test thus controls
 * exactly when a body resumes and can check which pass it listened on. SequenceYielder plays the
 * same role for sequence bodies, suspending at each yield until next is called. ch and ev build
 * changes and events from down flags, id, x position, consumed state and event kind.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** A pointer scope of a 100x50 area that the test feeds: an event goes to a waiting call, else queues. */
private class FedScope(override var currentEvent: PointerEvent = ev()) : AwaitPointerEventScope {
    val passes = mutableListOf<PointerEventPass>()
    private val queue = ArrayDeque<PointerEvent>()
    private var waiting: Continuation? = null
    /**
     * The size packs width 100 into the high 32 bits and height 50 into the low 32 bits.
     */
    override val area = object : AwaitPointerEventScope.Area { override val size = (100L shl 32) or 50L }
    override fun extendedTouchPadding() = 0L

    override fun awaitPointerEvent(pass: PointerEventPass, completion: Continuation): Any? {
        passes += pass
        // A queued event is returned at once. With nothing queued, the continuation is kept and
        // the call suspends.
        val event = queue.removeFirstOrNull() ?: return SUSPENDED.also { waiting = completion }
        currentEvent = event
        return event
    }

    fun feed(vararg events: PointerEvent) = events.forEach { event ->
        val waiter = waiting ?: return@forEach queue.addLast(event)
        waiting = null
        currentEvent = event
        waiter.resumeWith(event)
    }
}

/** A sequence scope that keeps each yielded value and resumes the body on [next]. */
class SequenceYielder : SequenceScope() {
    val values = mutableListOf<Any?>()
    private var waiting: Continuation? = null

    override fun yield(value: Any?, completion: Continuation): Any? {
        values += value
        waiting = completion
        return SUSPENDED
    }

    /**
     * next must follow a yield, because with no waiter the null check throws.
     */
    fun next() = waiting!!.also { waiting = null }.resumeWith(Unit)
}

private fun ch(d: Boolean, prev: Boolean, id: Long = 1, x: Float = 0f, consumed: Boolean = false) =
    PointerInputChange(id, d, prev, x.toRawBits().toLong() shl 32, consumed)

private fun ev(vararg changes: PointerInputChange, kind: Int = 0) = PointerEvent(changes.toList(), kind)

class SuspendLambdaSwitchTest {
    private val held = ch(d = true, prev = true)
    private val up = ch(d = false, prev = true)

    @Test
    fun case0RepeatsWhileActiveWaitingForPointersUp() {
        val job = Job()
        val scope = FedScope(ev(held))
        var runs = 0
        val block = object : TwoArgFunction {
            override fun invoke(p1: Any?, p2: Any?): Any? {
                // The first run returns normally. Later runs throw CancellationException, and the
                // third one cancels the job first so the loop stops.
                if (++runs == 1) return Unit
                if (runs == 3) job.cancel()
                scope.currentEvent = ev(held)
                throw CancellationException()
            }
        }
        val (result, recorder) = drive(SuspendLambdaSwitch(job, block, null, 0), scope)
        assertSame(SUSPENDED, result)
        scope.feed(ev(up))
        // run 2 throws while active: one extra wait for pointers up, then run 3 throws after cancel
        assertEquals(2, runs)
        scope.feed(ev(up))
        assertEquals(3, runs)
        // Both waits for release listen on the Final pass.
        assertEquals(listOf(PointerEventPass.Final, PointerEventPass.Final), scope.passes)
        assertTrue((recorder.received.single() as Failure).exception is CancellationException)
        // With the job already cancelled, a fresh run returns Unit without calling the block
        // again.
        assertEquals(Unit, drive(SuspendLambdaSwitch(job, block, null, 0), scope).first)
        assertEquals(3, runs)
    }

    @Test
    fun case1TracksFirstDownThenItsRelease() {
        val seen = mutableListOf<String>()
        val tracker = object : PressTracker {
            override fun onDown() { seen += "d" }
            override fun onUp() { seen += "c" }
        }
        val scope = FedScope()
        val (result, recorder) = drive(SuspendLambdaSwitch(tracker, null, 1), scope)
        assertSame(SUSPENDED, result)
        // The first event holds a new press, so onDown fires. The second adds pointer 2 while
        // pointer 1 is held, which does not fire onDown again.
        scope.feed(ev(ch(d = true, prev = false)), ev(held, ch(d = true, prev = false, id = 2)))
        assertEquals(listOf("d"), seen)
        // Releasing pointer 1 fires onUp and ends the body after three waits on the Main pass.
        scope.feed(ev(up))
        assertEquals(listOf("d", "c"), seen)
        assertEquals(List(3) { PointerEventPass.Main }, scope.passes)
        assertEquals(listOf<Any?>(Unit), recorder.received)
    }

    @Test
    fun case2YieldsEachItemUntilNull() {
        val items = ArrayDeque(listOf("a", "b"))
        val yielder = SequenceYielder()
        val source = object : ItemSource { override fun invoke() = items.removeFirstOrNull() }
        val (result, recorder) = drive(SuspendLambdaSwitch(source, null, 2), yielder)
        assertSame(SUSPENDED, result)
        // The first next resumes after a and the body yields b. The second next finds null and the
        // body completes.
        yielder.next()
        assertEquals(listOf<Any?>("a", "b"), yielder.values)
        assertTrue(recorder.received.isEmpty())
        yielder.next()
        assertEquals(listOf<Any?>(Unit), recorder.received)
        // a collector that takes each item without suspending gets them all at once
        val taken = mutableListOf<Any?>()
        val eager = object : SequenceScope() { override fun yield(value: Any?, completion: Continuation) = Unit.also { taken += value } }
        items.addAll(listOf("c", "d"))
        assertEquals(Unit, drive(SuspendLambdaSwitch(source, null, 2), eager).first)
        assertEquals(listOf<Any?>("c", "d"), taken)
    }

    @Test
    fun case3ActsOnlyOnUnreleasedPressWhenCheckGivesNull() {
        // Feeds a press and then last, runs case 3, and counts the actions. The first wait is on
        // Main and the second on Initial.
        fun actions(last: PointerInputChange, check: Any?): Int {
            var acted = 0
            val scope = FedScope()
            scope.feed(ev(ch(d = true, prev = false)), ev(last))
            val action = object : PressAction { override fun invoke() = acted++ }
            drive(SuspendLambdaSwitch(object : PressGuard { override fun blocker() = check }, action, null, 3), scope)
            assertEquals(listOf(PointerEventPass.Main, PointerEventPass.Initial), scope.passes)
            return acted
        }
        val consumed = ch(d = true, prev = true, consumed = true)
        // A held, consumed press acts once. A release, or a non-null blocker, leads to no action.
        assertEquals(1, actions(consumed, null))
        assertEquals(0, actions(up, null))
        assertEquals(0, actions(consumed, "busy"))
    }

    @Test
    fun otherCasesRecordReleaseFirmPressOrCancel() {
        fun outcome(vararg events: PointerEvent): Any? {
            val target = Ref.ObjectRef<Any?>()
            val scope = FedScope()
            scope.feed(*events)
            drive(SuspendLambdaSwitch(PointerEventPass.Main, target, null, 7), scope)
            return target.element
        }
        // Held, held, then up: the body records Released carrying that very up change.
        assertSame(up, (outcome(ev(held), ev(held), ev(up)) as LongPressResult.Released).finalUpChange)
        // An event of kind 2 gives Success.
        assertSame(LongPressResult.Success, outcome(ev(held, kind = 2)))
        // A move to x 150 lies beyond the 100-wide area, with zero touch padding, so it cancels.
        assertSame(LongPressResult.Canceled, outcome(ev(ch(d = true, prev = true, x = 150f))))
        // A consumed change while held also cancels.
        assertSame(LongPressResult.Canceled, outcome(ev(held), ev(ch(d = true, prev = true, consumed = true))))
    }
}
