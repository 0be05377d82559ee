/*
 * Stand-in for the UI toolkit's animation: a float value run toward a target over a spec's
 * duration in 16 ms frames, and the duration a fling is given.
 */
package unnamed

class Animation(@Volatile var value: Float) {
    companion object {
        /** Moves [animation] to [target] over [spec]'s duration; [flags] is the default mask. */
        @Suppress("UNUSED_PARAMETER")
        fun run(animation: Animation, target: Float, spec: AnimationSpec, c: Continuation, flags: Int): Any? =
            runSuspend(c) {
                val start = animation.value
                var elapsed = 0L
                while (elapsed < spec.durationMillis) {
                    kotlinx.coroutines.delay(16L)
                    elapsed = minOf(elapsed + 16L, spec.durationMillis)
                    animation.value = start + (target - start) * elapsed / spec.durationMillis
                }
                animation.value = target
                Unit
            }
    }
}

class AnimationSpec(val durationMillis: Long)

/** The fling's duration: a signed scale of a speed. */
class Duration(val value: Float) {
    companion object {
        fun scale(factor: Float, value: Int): Duration = Duration(factor * value)
    }
}
