/*
 * Stand-ins for the UI toolkit's animation: TweenSpec is a linear tween's spec, animate animates a
 * float frame by frame and hands each value to a block, and ScrollByFrame (kind 23) scrolls by the
 * change since the last frame, kept in a Ref.FloatRef.
 */
package unnamed

import kotlin.jvm.internal.Ref

class TweenSpec(@JvmField val durationMillis: Int)

class ScrollByFrame(private val kind: Int, private val lastValue: Any?, private val scroller: Any?) : TwoArgFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind != 23) throw IllegalArgumentException("ScrollByFrame kind $kind")
        val last = lastValue as Ref.FloatRef
        last.element += (scroller as PagerScrollScope).scrollBy(p1 as Float - last.element)
        return Unit
    }
}

/**
 * Animates from [initial] to [target] as [spec]'s linear tween, frame by frame, calling [block]
 * with each frame's value and velocity (pixels per second); the last frame is [target].
 * [flags] 4 leaves the initial velocity at 0.
 */
@Suppress("UNUSED_PARAMETER")
fun animate(initial: Float, target: Float, spec: TweenSpec, block: TwoArgFunction, completion: Continuation, flags: Int): Any? =
    runSuspend(completion) {
        animateLinear(initial, target, spec.durationMillis.toLong()) { value, velocity -> block.invoke(value, velocity) }
        Unit
    }
