/*
 * Stand-in for the UI toolkit's animation: a float value run toward a target over a spec's
 * duration frame by frame, and the duration a fling is given.
 */
package unnamed

class Animation(@Volatile var value: Float) {
    companion object {
        /** Moves [animation] to [target] over [spec]'s duration; [flags] is the default mask. */
        @Suppress("UNUSED_PARAMETER")
        fun run(animation: Animation, target: Float, spec: AnimationSpec, c: Continuation, flags: Int): Any? =
            runSuspend(c) { animateLinear(animation.value, target, spec.durationMillis) { value, _ -> animation.value = value } }
    }
}

class AnimationSpec(val durationMillis: Long)

/** The fling's duration: a signed scale of a speed. */
class Duration(val value: Float) {
    companion object {
        fun scale(factor: Float, value: Int): Duration = Duration(factor * value)
    }
}
