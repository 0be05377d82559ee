/*
 * Tests NestedScrollNode by chaining nodes whose connection, Taking, consumes a fixed y amount of
 * every scroll or fling and logs what it is offered. chain attaches each node to the one before
 * it. That lets a test check that pre-phase calls let the ancestors take their share before the
 * node itself, and that post-phase calls hand leftovers upward. It also checks how attach and
 * detach update the node's dispatcher and the parent a node remembers after detach. Every node
 * attaches with the same scope, built on a plain Job.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class NestedScrollNodeTest {
    /** Consumes (0, [take]) of every scroll and fling, and records what it is offered. */
    class Taking(private val take: Float) : NestedScrollConnection {
        /**
         * Offers are logged in call order, and post calls add consumed before available.
         */
        val seen = mutableListOf<Any>()
        override fun preScroll(available: Offset, source: NestedScrollSource) =
            offset(take).also { seen += available }
        override fun postScroll(consumed: Offset, available: Offset, source: NestedScrollSource) =
            offset(take).also { seen.addAll(listOf(consumed, available)) }
        override suspend fun preFling(available: Velocity) = velocity(take).also { seen += available }
        override suspend fun postFling(consumed: Velocity, available: Velocity) =
            velocity(take).also { seen.addAll(listOf(consumed, available)) }
    }

    private val scope = CoroutineScope(Job())

    private fun node(take: Float) = NestedScrollNode(Taking(take), null)
    private fun seen(node: NestedScrollNode) = (node.connection as Taking).seen

    /** Attaches [nodes] as a chain, the first one the root. */
    private fun chain(vararg nodes: ModifierNodeBase) =
        nodes.forEachIndexed { index, node -> node.attach(nodes.getOrNull(index - 1), scope) }

    @Test
    fun attachRegistersWithDispatcherAndForgetsStoredParent() {
        val r = node(0f)
        val c = node(0f)
        chain(r, c)
        c.detach()
        // After detach, the node keeps its former parent in parent, and a fresh attach clears it
        // again.
        assertSame(r, c.parent)
        c.attach(r, scope)
        assertNull(c.parent)
        assertNull(c.dispatcher.parent)
        assertSame(c, c.dispatcher.modifierLocalNode)
        assertSame(c.coroutineScope, c.dispatcher.originNestedScrollScope)
    }

    @Test
    fun detachRemembersNearestNodeAndClearsOnlyItsOwnBackReference() {
        val r = node(0f)
        val c = node(0f)
        // An anonymous ModifierNodeBase sits between r and c. The remembered parent is therefore
        // the nearest NestedScrollNode, not the direct predecessor.
        chain(r, object : ModifierNodeBase() {}, c)
        c.detach()
        assertSame(r, c.parent)
        assertSame(r, c.dispatcher.parent)
        assertNull(c.dispatcher.modifierLocalNode)

        // Two nodes share one dispatcher, and y, attached last, owns modifierLocalNode. Detaching
        // x must not clear a back reference that is no longer its own.
        val shared = NestedScrollDispatcher()
        val x = NestedScrollNode(Taking(0f), shared)
        val y = NestedScrollNode(Taking(0f), shared)
        chain(x)
        chain(y)
        x.detach()
        assertSame(y, shared.modifierLocalNode)
    }

    @Test
    fun preScrollLetsParentsConsumeFirst() {
        val r = node(30f)
        val m = node(10f)
        val c = node(20f)
        chain(r, m, c)
        // Trace: root is offered 100 and takes 30, m sees 70 and takes 10, and c sees the
        // remaining 60 and takes 20. The result is the parents' 40 plus c's 20, which is 60.
        assertEquals(offset(60f), c.preScroll(offset(100f), NestedScrollSource.UserInput))
        assertEquals(listOf(offset(100f)), seen(r))
        assertEquals(listOf(offset(70f)), seen(m))
        assertEquals(listOf(offset(60f)), seen(c))

        c.detach()
        // Once detached, preScroll asks only c's own connection. The result is its 20, and the
        // root's log stays at one entry.
        assertEquals(offset(20f), c.preScroll(offset(100f), NestedScrollSource.UserInput))
        assertEquals(1, seen(r).size)
    }

    @Test
    fun postScrollHandsLeftoversToParent() {
        val r = node(30f)
        val c = node(10f)
        chain(r, c)
        // c takes 10 of the 40 available. The root is then offered consumed 5 + 10 = 15 and
        // available 40 - 10 = 30, and it takes 30. The total is 10 + 30 = 40.
        assertEquals(offset(40f), c.postScroll(offset(5f), offset(40f), NestedScrollSource.SideEffect))
        assertEquals(listOf(offset(15f), offset(30f)), seen(r))
    }

    @Test
    fun preFlingLetsParentConsumeFirst() = runBlocking {
        val r = node(30f)
        val c = node(20f)
        chain(r, c)
        // The root takes 30 of 100, c sees the remaining 70 and takes 20, and the result is 30 +
        // 20 = 50.
        assertEquals(velocity(50f), c.preFling(velocity(100f)))
        assertEquals(listOf(velocity(100f)), seen(r))
        assertEquals(listOf(velocity(70f)), seen(c))
    }

    @Test
    fun postFlingAfterDetachReachesRememberedParent() = runBlocking {
        val r = node(30f)
        val c = node(10f)
        chain(r, c)
        c.detach()
        // Unlike preScroll, postFling after detach still reaches the remembered parent. c takes
        // 10, r is offered 10 consumed and 90 left and takes 30, so the total is 40.
        assertEquals(velocity(40f), c.postFling(Velocity.Zero, velocity(100f)))
        assertEquals(listOf(velocity(10f), velocity(90f)), seen(r))
    }

    @Test
    fun nestedCoroutineScopePrefersActiveAncestorScope() {
        val r = node(0f)
        val c = node(0f)
        chain(r, c)
        assertSame(r.coroutineScope, c.nestedCoroutineScope)
        assertSame(r.coroutineScope, c.dispatcher.calculateNestedScrollScope())
        // Once the ancestor's scope is cancelled, nestedCoroutineScope falls back to c's own
        // scope.
        r.coroutineScope.cancel()
        assertSame(c.coroutineScope, c.nestedCoroutineScope)

        // A node that was never attached has no dispatcher scope to offer, so reading the scope
        // throws with this message.
        val error = assertThrows(IllegalStateException::class.java) { node(0f).nestedCoroutineScope }
        assertEquals(
            "in order to access nested coroutine scope you need to attach " +
                "dispatcher to the `Modifier.nestedScroll` first.",
            error.message
        )
    }

    @Test
    fun findParentNodeSkipsOtherKindsAndIsNullWhenDetached() {
        val r = node(0f)
        val c = node(0f)
        chain(r, object : ModifierNodeBase() {}, c)
        assertSame(r, c.findParentNode())
        // The root has no NestedScrollNode above it, and c after detach has no chain to search.
        assertNull(r.findParentNode())
        c.detach()
        assertNull(c.findParentNode())
    }
}

/**
 * Both helpers put the amount on the y axis with x at zero, so every comparison in these tests
 * concerns y only.
 */
private fun offset(y: Float) = Offset(0f, y)
private fun velocity(y: Float) = Velocity(0f, y)
