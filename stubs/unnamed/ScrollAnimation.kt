/*
 * Stand-ins for the UI toolkit's animation: yj is a linear tween's spec, av2.d animates a float
 * frame by frame and hands each value to a block, ma4 keeps the last animated value, and sv0 kind
 * 23 scrolls by the change since the last frame.
 */
package unnamed

class yj(@JvmField val durationMillis: Int)

class ma4 {
    @JvmField
    var a: Float = 0f
}

class sv0(private val kind: Int, private val a: Any?, private val b: Any?) : TwoArgFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind != 23) throw IllegalArgumentException("sv0 kind $kind")
        val last = a as ma4
        last.a += (b as yy0).scrollBy(p1 as Float - last.a)
        return Unit
    }
}

object av2 {
    /**
     * Animates from [initial] to [target] as [spec]'s linear tween, frame by frame, calling [block]
     * with each frame's value and velocity (pixels per second); the last frame is [target].
     * [flags] 4 leaves the initial velocity at 0.
     */
    @Suppress("UNUSED_PARAMETER")
    fun d(initial: Float, target: Float, spec: yj, block: TwoArgFunction, completion: Continuation, flags: Int): Any? =
        runSuspend(completion) {
            animateLinear(initial, target, spec.durationMillis.toLong()) { value, velocity -> block.invoke(value, velocity) }
            Unit
        }
}
