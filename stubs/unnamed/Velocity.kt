/*
 * Stand-in for the UI toolkit's velocity: two axes for nested scrolling, and the one-axis view
 * a fling reads (its sign and its rounded size).
 */
package unnamed

import kotlin.math.abs
import kotlin.math.roundToInt

data class Velocity(val x: Float, val y: Float) {
    operator fun plus(other: Velocity) = Velocity(x + other.x, y + other.y)
    operator fun minus(other: Velocity) = Velocity(x - other.x, y - other.y)

    val negative: Boolean get() = x + y < 0
    val value: Int get() = abs(x + y).roundToInt()

    companion object {
        @JvmField val Zero = Velocity(0f, 0f)
    }
}
