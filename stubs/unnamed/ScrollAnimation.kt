/*
 * Stand-ins for the UI toolkit's animation: yj is a linear tween's spec, av2.d animates a float
 * frame by frame and hands each value to a block, ma4 keeps the last animated value, and sv0 kind
 * 23 scrolls by the change since the last frame.
 */
package unnamed

import kotlinx.coroutines.delay

class yj(@JvmField val durationMillis: Int)

class ma4 {
    @JvmField
    var a: Float = 0f
}

class sv0(private val kind: Int, private val a: Any?, private val b: Any?) : ft1 {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind != 23) throw IllegalArgumentException("sv0 kind $kind")
        val last = a as ma4
        last.a += (b as yy0).scrollBy(p1 as Float - last.a)
        return eo5.a
    }
}

object av2 {
    private const val FRAME_MILLIS = 16L

    /**
     * Animates from [initial] to [target] as [spec]'s linear tween, one frame every 16 ms, calling
     * [block] with each frame's value and velocity (pixels per second); the last frame is [target].
     * [flags] 4 leaves the initial velocity at 0.
     */
    @Suppress("UNUSED_PARAMETER")
    fun d(initial: Float, target: Float, spec: yj, block: ft1, completion: tp0<*>, flags: Int): Any? =
        runSuspend(completion) {
            val frames = maxOf(1L, spec.durationMillis / FRAME_MILLIS)
            var previous = initial
            for (frame in 1..frames) {
                delay(FRAME_MILLIS)
                val value = if (frame == frames) target else initial + (target - initial) * frame / frames
                block.invoke(value, (value - previous) * 1000f / FRAME_MILLIS)
                previous = value
            }
            eo5.a
        }
}
