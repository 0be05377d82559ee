// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.time.Duration

class DurationAccumulator(
    val timeSource: TimeSource,
    completion: Continuation<Any?>?
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), Function2<Any?, Continuation<Unit>, Any?> {
    /**
     * Starting value, set from the argument by create or invoke and read once as start at the top
     * of every pass.
     */
    var elapsedTime: Duration = Duration.ZERO
    /**
     * Stored in a field so it survives suspension; on re-entry it is reloaded into carried.
     */
    var remaining: Duration = Duration.ZERO
    var step = 0

    // Resumable steps: 1 after nextDelay, 2 after waitFor, 3 after adjust.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val marker = COROUTINE_SUSPENDED
        val start = elapsedTime
        var carried = remaining
        var outcome: Any?

        when (step) {
            0 -> {
                result.getOrThrow()
                step = 1
                outcome = timeSource.delayStrategy.nextDelay(start, this)
                if (outcome == marker) {
                    return marker
                }
            }

            // A resume at steps 1 to 3 takes the delivered value from result, rethrowing a
            // failure, then falls into the matching block below.
            1, 2, 3 -> outcome = result.getOrThrow()

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }

        // The calls run in order nextDelay, waitFor, adjust, and step is set before each one so
        // that a resume skips the blocks already done.
        if (step == 1) {
            carried = start + (outcome as Duration)
            remaining = carried
            step = 2
            outcome = timeSource.waitFor(carried, this)
            if (outcome == marker) {
                return marker
            }
        }

        if (step == 2) {
            val left = outcome as Duration
            // handed is what adjust receives, while left is stored in remaining and becomes the
            // new carried.
            val handed = carried + left
            remaining = left
            step = 3
            outcome = timeSource.delayStrategy.adjust(handed, left, this)
            if (outcome == marker) {
                return marker
            }
            carried = left
        }

        // On a resume at step 3, carried comes from remaining, which step 2 set to left, so the
        // result matches the no-suspension path.
        return start + (carried + (outcome as Duration))
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        DurationAccumulator(timeSource, completion as Continuation<Any?>).apply {
            elapsedTime = value as Duration
        }

    /**
     * Unlike create, this unwraps value itself and runs the new instance at once with a Unit
     * result.
     */
    override fun invoke(value: Any?, completion: Continuation<Unit>): Any? {
        val next = DurationAccumulator(timeSource, completion as Continuation<Any?>)
        next.elapsedTime = value as Duration
        return next.invokeSuspend(Result.success(Unit))
    }
}
