/*
 * Stand-in for the UI toolkit's scroll capture geometry: integer bounds and their Rect.
 */
package unnamed

import android.graphics.Rect

data class IntBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)

object BoundsConversions {
    fun toRect(bounds: IntBounds): Rect = Rect(bounds.left, bounds.top, bounds.right, bounds.bottom)
}
