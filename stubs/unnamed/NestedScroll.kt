/*
 * Stand-ins for the UI toolkit's nested scrolling: the position offset, the source of a scroll
 * delta, the connection that takes part in the chain (the caller implements it) and the
 * dispatcher a node registers with.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

data class Offset(val x: Float, val y: Float) {
    operator fun plus(other: Offset) = Offset(x + other.x, y + other.y)
    operator fun minus(other: Offset) = Offset(x - other.x, y - other.y)

    companion object {
        @JvmField val Zero = Offset(0f, 0f)
    }
}

enum class NestedScrollSource { UserInput, SideEffect }

/** Takes part in a nested scroll chain; each member returns what it consumed. */
interface NestedScrollConnection {
    fun preScroll(available: Offset, source: NestedScrollSource): Offset
    fun postScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset
    suspend fun preFling(available: Velocity): Velocity
    suspend fun postFling(consumed: Velocity, available: Velocity): Velocity
}

/**
 * The handle through which a node's owner reaches the chain: the node registers itself here and
 * leaves its parent and scopes behind.
 */
class NestedScrollDispatcher() {
    var modifierLocalNode: NestedScrollNode? = null
    var parent: NestedScrollNode? = null
    var originNestedScrollScope: CoroutineScope? = null
    var calculateNestedScrollScope: () -> CoroutineScope? = { originNestedScrollScope }
}
