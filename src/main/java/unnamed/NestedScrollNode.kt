/*
 * Chains scroll and fling deltas through the nearest ancestor node with the same traversal key.
 * Before the wrapped connection sees a pre-scroll or pre-fling, the parent consumes first; after
 * the connection handles a post event, the leftovers climb to the parent. While the node is
 * attached, the parent is looked up again on every call, and it is only stored in the parent field
 * on detach so that a post-fling finishing later still reaches it.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Links a [NestedScrollConnection] into the nested scroll chain formed by the
 * [NestedScrollNode] ancestors of this node.
 */
class NestedScrollNode(
    var connection: NestedScrollConnection,
    dispatcher: NestedScrollDispatcher?
) : ModifierNodeBase(), TraversableNode, NestedScrollConnection {

    /**
     * Ancestor walks only visit nodes with an equal key, which is how other instances of this
     * class are recognised as parents.
     */
    override val traverseKey: Any = "androidx.compose.ui.input.nestedscroll.NestedScrollNode"

    var parent: NestedScrollNode? = null
    var dispatcher: NestedScrollDispatcher = dispatcher ?: NestedScrollDispatcher()

    override fun attachNode() {
        // Attaching resets the stored parent, because every dispatch made while attached looks the
        // parent up again through findParentNode.
        dispatcher.modifierLocalNode = this
        dispatcher.parent = null
        parent = null
        // the dispatcher resolves the nested scope lazily through this node
        dispatcher.calculateNestedScrollScope = { nestedCoroutineScope }
        dispatcher.originNestedScrollScope = coroutineScope
    }

    override fun detachNode() {
        // look for a new parent
        var result: NestedScrollNode? = null
        // The block keeps the ancestor it receives and returns false to stop the walk, so only the
        // nearest one is stored for dispatches after detach.
        traverseAncestors { parent ->
            result = parent
            false
        }
        parent = result
        dispatcher.parent = parent
        // The back reference is cleared only if the dispatcher still points at this node, so a
        // dispatcher pointing elsewhere is left untouched.
        if (dispatcher.modifierLocalNode === this@NestedScrollNode) {
            dispatcher.modifierLocalNode = null
        }
    }

    override suspend fun preFling(available: Velocity): Velocity {
        var consumed = Velocity.Zero
        // if we don't have the parent attached, try to get it lazily
        val parent = if (isAttached) findParentNode() else null
        if (parent != null) {
            // Example: with available (0,100), the parent takes (0,30), the connection is offered
            // (0,70) and takes (0,20), so (0,50) is returned.
            consumed += parent.preFling(available)
        }

        // the rest of the fling gets dispatched to us with adjusted velocity after parent consumes
        return consumed + connection.preFling(available - consumed)
    }

    override suspend fun postFling(consumed: Velocity, available: Velocity): Velocity {
        // dispatch to us first
        val childConsumed: Velocity = connection.postFling(
            consumed = consumed,
            available = available
        )

        var parentConsumed = Velocity.Zero
        // while attached look the parent up, otherwise fall back to the remembered one
        val parent = if (isAttached) findParentNode() else this.parent
        // dispatch the rest of available velocity to the parent
        if (parent != null) {
            // The parent sees the child's consumption added to what was already consumed, and only
            // the velocity the child left.
            parentConsumed += parent.postFling(
                consumed + childConsumed,
                available - childConsumed
            )
        }

        // aggregate the consumption
        return childConsumed + parentConsumed
    }

    override fun preScroll(available: Offset, source: NestedScrollSource): Offset {
        // if we don't have the parent attached, try to get it lazily
        val parent = if (isAttached) findParentNode() else null

        // give the parent a chance to consume the scroll first
        var consumed = Offset.Zero
        if (parent != null) {
            consumed += parent.preScroll(available, source)
        }

        // child gets the delta after parent consumes it
        return consumed + connection.preScroll(available - consumed, source)
    }

    override fun postScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        var totalConsumed = connection.postScroll(consumed, available, source)
        // if we don't have the parent attached, try to get it lazily
        val parent = if (isAttached) findParentNode() else null
        // Example: with consumed (0,5) and available (0,40), if the connection takes (0,10), the
        // parent is given consumed (0,15) and available (0,30).
        if (parent != null) {
            // propagate leftovers to parent
            totalConsumed += parent.postScroll(
                consumed + totalConsumed,
                available - totalConsumed,
                source
            )
        }
        return totalConsumed
    }

    /**
     * The scope is resolved recursively upward: an active scope from the parent chain wins,
     * otherwise this dispatcher's origin scope is used, and with neither the getter throws.
     */
    val nestedCoroutineScope: CoroutineScope?
        get() {
            val parentScope = findParentNode()?.nestedCoroutineScope
            return when {
                parentScope != null && parentScope.isActive -> parentScope
                dispatcher.originNestedScrollScope != null ->
                    dispatcher.originNestedScrollScope

                else -> {
                    error(
                        "in order to access nested coroutine scope you need to attach " +
                            "dispatcher to the `Modifier.nestedScroll` first."
                    )
                }
            }
        }

    fun findParentNode(): NestedScrollNode? {
        if (!isAttached) return null

        var result: NestedScrollNode? = null
        traverseAncestors {
            // We found the parent node.
            result = it
            false
        }
        return result
    }
}
