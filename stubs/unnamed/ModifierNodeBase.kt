/*
 * Stand-in for the UI toolkit's modifier node: a node of a tree that is attached under a parent
 * with a coroutine scope of its own and detached again, with hooks for each, and the ancestor walk
 * over nodes of the same traversal key.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

abstract class ModifierNodeBase() {
    var isAttached: Boolean = false
        private set

    /** The link to the parent node; named apart from `parent`, which subclasses declare themselves. */
    var parentNode: ModifierNodeBase? = null
        private set

    private var scope: CoroutineScope? = null

    /** The node's own scope, a child of the scope it was attached with; cancelled on detach. */
    val coroutineScope: CoroutineScope
        get() = checkNotNull(scope) { "the node has never been attached" }

    open fun attachNode() {}

    open fun detachNode() {}

    fun attach(parent: ModifierNodeBase?, scope: CoroutineScope) {
        check(!isAttached) { "the node is already attached" }
        parentNode = parent
        this.scope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
        isAttached = true
        attachNode()
    }

    /** Detaches this node; detach children before their ancestors. */
    fun detach() {
        check(isAttached) { "the node is not attached" }
        // the node is still linked and attached here, so the hook can walk its ancestors
        detachNode()
        isAttached = false
        coroutineScope.cancel()
        parentNode = null
    }
}

/** A node that ancestor walks recognise by its key. */
interface TraversableNode {
    val traverseKey: Any
}

/**
 * Walks the parent links upward and hands [block] each ancestor of the same class with an equal
 * traversal key, until the block returns false.
 */
fun <T> T.traverseAncestors(block: (T) -> Boolean) where T : ModifierNodeBase, T : TraversableNode {
    var node = parentNode
    while (node != null) {
        if (node is TraversableNode && node::class == this::class && node.traverseKey == traverseKey) {
            @Suppress("UNCHECKED_CAST")
            if (!block(node as T)) return
        }
        node = node.parentNode
    }
}
