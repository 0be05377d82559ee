/*
 * Stand-ins for the UI toolkit's small helpers: p5 rounds a float to the nearest Int; js2
 * holds the pointer and scroll helpers, written as extensions beside the types they read.
 */
package unnamed

import kotlin.math.roundToInt

object p5 {
    fun M(x: Float): Int = x.roundToInt()
}

object js2
