/*
 * Covers several small coroutine bodies by calling their invoke, create or resumeWith directly
 * with hand-made continuations. Results records every resumeWith call, so a test can tell a value
 * returned at once from a later resume and can read failure messages. Each fake source either
 * answers at once or returns COROUTINE_SUSPENDED and keeps the continuation. One body can thus be
 * driven down both its direct path and its resumed path.
 */
package unnamed

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.startCoroutine
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SmallBodiesTest {
    /**
     * Collects every completion result in arrival order. An empty list means the body returned its
     * value directly instead.
     */
    private class Results : Continuation<Any?> {
        val got = mutableListOf<Result<Any?>>()
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) { got += result }
    }

    private fun source(extra: List<Long>?, offset: Long, lower: Long, upper: Long) = object : BitIndexSource {
        override val upperBits = upper
        override val lowerBits = lower
        override val bitOffset = offset
        override val extraIndices = extra
    }

    @Test fun indexSequenceYieldsExtrasThenLowerThenUpperBits() {
        // Trace: the extra indices come first. lowerBits 5 has bits 0 and 2, which at offset 10
        // give 10 and 12. upperBits 1 has bit 0, which counts from 64 and gives 64 + 10 = 74.
        assertEquals(listOf(3L, 99L, 10L, 12L, 74L), source(listOf(3, 99), 10, 5, 1).indexSequence().toList())
        // The sign bit of upperBits alone, at offset 0, gives 64 + 63 = 127.
        assertEquals(listOf(127L), source(null, 0, 0, Long.MIN_VALUE).indexSequence().toList())
    }

    @Test fun delayThenAssignWaitsAndFillsTheSlotOfItsVariant() = runBlocking {
        val heard = mutableListOf<AssignValue>()
        val src = object : AssignSource { override fun set(value: AssignValue) { heard += value } }
        val v = object : AssignValue {}
        val first = object : AssignTarget { override var value: AssignValue? = null; override var secondaryValue: AssignValue? = null }
        val second = object : AssignTarget { override var value: AssignValue? = null; override var secondaryValue: AssignValue? = null }
        // Variant 0 runs through invoke and fills value. Variant 7 is called as a suspend function
        // and fills secondaryValue only after waiting.
        DelayThenAssign(src, v, first, 0).invoke(this)
        val start = System.nanoTime()
        (DelayThenAssign(src, v, second, 7) as suspend (kotlinx.coroutines.CoroutineScope) -> Unit)(this)
        // assignDelay is in milliseconds, so it is scaled to compare with nanoTime.
        assertTrue(System.nanoTime() - start >= assignDelay * 1_000_000)
        assertEquals(listOf(v, v), heard)
        assertSame(v, first.value); assertNull(first.secondaryValue)
        assertSame(v, second.secondaryValue); assertNull(second.value)
    }

    @Test fun delayedActionFinishesWithUnitWhenFetchResumes() {
        val pending = mutableListOf<Continuation<Any?>>()
        val action = DelayedAction(object : SuspendSource {
            override fun fetch(continuation: Continuation<Any?>): Any? { pending += continuation; return COROUTINE_SUSPENDED }
        }, null, 0)
        val rec = Results()
        // fetch keeps the continuation and suspends, so invoke returns COROUTINE_SUSPENDED and the
        // result arrives only through that continuation.
        assertSame(COROUTINE_SUSPENDED, action.invoke(null, rec))
        pending[0].resumeWith(Result.success("x"))
        // Whatever value fetch resumes with, the action completes with Unit.
        assertEquals(Result.success(Unit), rec.got.single())
        val failing = Results()
        action.invoke(null, failing)
        pending[1].resumeWith(Result.failure(IOException("boom")))
        // A failed fetch passes its exception on to the completion unchanged.
        assertEquals("boom", failing.got.single().exceptionOrNull()!!.message)
    }

    @Test fun delayedActionRulesForImmediateFetchModesAndBadResume() {
        val immediate = DelayedAction(object : SuspendSource {
            override fun fetch(continuation: Continuation<Any?>): Any? = "x"
        }, null, 0)
        val rec = Results()
        // When fetch returns a value directly, invoke returns Unit itself and never calls the
        // completion.
        assertEquals(Unit, immediate.invoke(null, rec))
        assertTrue(rec.got.isEmpty())
        assertEquals(1, (DelayedAction(immediate.source, null, 5).create(null, rec) as DelayedAction).mode)
        // Step 2 lies past this body's last step, so resumeWith reports the standard coroutine
        // state error to the completion.
        val stray = DelayedAction(immediate.source, rec, 0).apply { step = 2 }
        stray.resumeWith(Result.success(Unit))
        assertEquals("call to 'resume' before 'invoke' with coroutine", rec.got.single().exceptionOrNull()!!.message)
    }

    /** nextDelay gives 50, waitFor 20 and adjust 5, each at once or by a later resume. */
    private class Clock(val suspend: Boolean) : TimeSource, DelayStrategy {
        val args = mutableListOf<Long>()
        val pending = mutableListOf<Pair<Continuation<Any?>, Duration>>()
        override val delayStrategy: DelayStrategy get() = this
        private fun answer(c: Continuation<Any?>, v: Long): Any? =
            if (suspend) { pending += c to v.nanoseconds; COROUTINE_SUSPENDED } else v.nanoseconds
        override fun nextDelay(elapsed: Duration, continuation: Continuation<Any?>) = answer(continuation, 50)
        override fun waitFor(duration: Duration, continuation: Continuation<Any?>): Any? { args += duration.inWholeNanoseconds; return answer(continuation, 20) }
        override fun adjust(total: Duration, left: Duration, continuation: Continuation<Any?>): Any? { args += listOf(total, left).map { it.inWholeNanoseconds }; return answer(continuation, 5) }
    }

    @Test fun durationAccumulatorAddsTheWaitAndItsAdjustment() {
        val clock = Clock(false)
        // Trace: nextDelay gives 50, so waitFor is asked for 100 + 50 = 150. adjust receives total
        // 150 + 20 = 170 and left 20. The result is 100 + 20 + 5 = 125.
        assertEquals(125.nanoseconds, DurationAccumulator(clock, null).invoke(100.nanoseconds, Results()))
        assertEquals(listOf(150L, 170L, 20L), clock.args)
        val suspending = Clock(true)
        val rec = Results()
        @Suppress("UNCHECKED_CAST")
        (DurationAccumulator(suspending, null) as suspend Any?.() -> Any?).startCoroutine(100.nanoseconds, rec)
        // Resumes queued answers one at a time until the body completes. The result and arguments
        // match the direct run, so both paths agree.
        while (rec.got.isEmpty()) suspending.pending.removeAt(0).let { (c, v) -> c.resumeWith(Result.success(v)) }
        assertEquals(Result.success(125.nanoseconds), rec.got.single())
        assertEquals(listOf(150L, 170L, 20L), suspending.args)
    }

    @Test fun durationAccumulatorRejectsAResumePastItsLastStep() {
        val rec = Results()
        // Step 4 lies past the last step, so resuming gives the same standard error.
        DurationAccumulator(Clock(false), rec).apply { step = 4 }.resumeWith(Result.success(Unit))
        assertEquals("call to 'resume' before 'invoke' with coroutine", rec.got.single().exceptionOrNull()!!.message)
    }
}
