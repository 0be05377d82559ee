/*
 * Checks FlowSuspendLambda's two cases against fake stores and connections. Case 0 collects the
 * store in the scope it is given. Case 1 asks the connection whether a transaction already runs,
 * and if not, runs the collection in an immediate transaction. It turns SQL failures into an empty
 * set, whether they are thrown at once or delivered on a later resume.
 */
package unnamed

import android.database.SQLException
import kotlin.coroutines.suspendCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A store that collects to setOf("t1") in [scope] and records the table changes it is told. */
class TrackerStore(override val state: Any? = null) : LockedState {
    /**
     * collect compares scopes by identity, so only this exact scope yields setOf("t1") and any
     * other yields null.
     */
    val scope = object : QueryScope {}
    val changes = mutableListOf<Pair<Int, ChangeKind>>()
    override fun load(c: Continuation): Any? = error("unused")
    override fun collect(scope: QueryScope, c: Continuation): Any? = if (scope === this.scope) setOf("t1") else null
    override fun onChange(index: Int, kind: ChangeKind, connection: SuspendPredicate) { changes += index to kind }
}

/** A connection whose transactions run [dispatchWith]; it records their modes. */
class TestConnection(val done: Boolean, val dispatchWith: suspend (TwoArgFunction) -> Any?) : SuspendPredicate {
    val modes = mutableListOf<DispatchMode>()
    override suspend fun test() = done
    /**
     * Each mode is recorded before dispatchWith runs, so modes also lists dispatches that then
     * failed.
     */
    override suspend fun dispatch(mode: DispatchMode, block: TwoArgFunction): Any? { modes += mode; return dispatchWith(block) }
}

class FlowSuspendLambdaTest {
    @Test fun caseZeroCollectsTheStoreInTheGivenScope() {
        val store = TrackerStore()
        assertEquals(setOf("t1"), drive(FlowSuspendLambda(store, null, 0), store.scope).first)
    }
}

@RunWith(RobolectricTestRunner::class)
class FlowSuspendLambdaDispatchTest {
    @Test fun caseOneDispatchesImmediateUnlessDoneAndTurnsSqlFailuresEmpty() {
        val store = TrackerStore()
        val body = FlowSuspendLambda(store, null, 1)
        val runs = TestConnection(false) { block -> callBody { block.invoke(store.scope, it) } }
        assertEquals(setOf("t1"), drive(body, runs).first)
        assertEquals(listOf(DispatchMode.IMMEDIATE), runs.modes)
        // dispatchWith errors if it is called, so the empty set shows that a running transaction
        // skips the dispatch.
        val done = TestConnection(true) { error("dispatched") }
        assertEquals(emptySet<Any?>(), drive(body, done).first)
        assertEquals(emptySet<Any?>(), drive(body, TestConnection(false) { throw SQLException("x") }).first)
        lateinit var pending: kotlin.coroutines.Continuation<Any?>
        // Here the dispatch suspends; the failure delivered later reaches the completion as an
        // empty set.
        val (returned, recorder) = drive(body, TestConnection(false) { suspendCoroutine { pending = it } })
        assertSame(SUSPENDED, returned)
        pending.resumeWith(Result.failure(SQLException("y")))
        assertEquals(listOf(emptySet<Any?>()), recorder.received)
    }
}
