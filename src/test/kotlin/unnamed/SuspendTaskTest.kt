/*
 * Tests SuspendTask, which picks its work by a kind number and is driven to completion by
 * run(receiver). The plain JUnit class covers kinds 0, 2 and 3 with hand-built hooks, a request
 * listener and a tracker store. The Robolectric class covers kinds 1, 4 and 5, which need the
 * application, a SQLite database, a local HTTP server and a session. Most tests run a task twice
 * or against several inputs. They check that an effect happens only once, that cleanup happens
 * when a step fails, and that a missing input leads to no work.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import com.web2native.feature_debugger_reporting.debug_screen.data.local.DebugInfoDB
import java.net.InetSocketAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

class SuspendTaskTest {
    /**
     * runBlocking keeps suspending kinds on the calling thread until they finish, so the
     * assertions see the final state. An exception thrown inside the task escapes runBlocking and
     * reaches assertThrows unchanged.
     */
    private fun run(task: SuspendTask, receiver: Any? = null) = runBlocking { task.run(receiver) }

    @Test fun kindZeroRunsAfterActionEvenWhenAStepThrowsThenRethrows() {
        val log = mutableListOf<String>()
        // beforeAction is the lambda passed in, while afterAction always logs "f". The log
        // therefore shows whether the after hook ran on each path.
        fun hooks(before: () -> Unit) = object : ActionWithHooks {
            override val beforeAction = before
            override val afterAction = { log += "f"; Unit }
        }
        val boom = IllegalStateException("x")
        val action = object : SuspendAction { override fun invoke(c: Continuation): Any? { log += "a"; throw boom } }
        // The before hook logs "b" and the action logs "a" and then throws. The after hook still
        // logs "f", and the very same exception instance comes back out.
        assertSame(boom, assertThrows(IllegalStateException::class.java) { run(SuspendTask(hooks { log += "b" }, action, 0)) })
        // Here the before hook itself throws, so the action never runs and "a" appears only once
        // in the log. The after hook still runs.
        assertSame(boom, assertThrows(IllegalStateException::class.java) { run(SuspendTask(hooks { throw boom }, action, 0)) })
        // Trace of the two runs: "b", "a" and "f" from the first run, then only "f" from the
        // second.
        assertEquals(listOf("b", "a", "f", "f"), log)
    }

    @Test fun kindTwoTellsTheListenerAndResumesThePendingContinuationOnce() {
        val heard = mutableListOf<Any?>()
        val listener = object : RequestListener {
            // Each event adds one (request, event, tag) triple, so two runs give six entries.
            override fun onEvent(request: PendingRequest, event: RequestEvent, tag: Any?) { heard.addAll(listOf(request, event, tag)) }
        }
        val request = PendingRequest(listener, "t1", MutableStateHolder(42))
        val waiter = Recorder()
        // The waiter is the pending continuation that kind 2 must resume.
        request.continuation = waiter
        run(SuspendTask(request, 2))
        // The second run still tells the listener, but it finds no continuation to resume.
        run(SuspendTask(request, 2))
        assertEquals(listOf(request, RequestEvent.RESUMED, "t1", request, RequestEvent.RESUMED, "t1"), heard)
        // The waiter received 42 once, the value taken from the request's state holder.
        assertEquals(listOf<Any?>(42), waiter.received)
        assertEquals(42, request.lastValue)
        // After the first resume, the continuation is cleared and the mutex is unlocked.
        assertNull(request.continuation)
        assertFalse(request.mutex.isLocked)
    }

    @Test fun kindThreeSyncsChangedTablesOnceAndReleasesOnEveryExit() {
        // Table 0 has a count of 2 and the state is marked dirty, so there is a change to sync.
        val state = ChannelState(2).apply { counts[0] = 2; dirty = true }
        val store = TrackerStore(state)
        // The connection runs the given block against the store's scope, so the sync actually
        // executes.
        val connection = TestConnection(false) { block -> callBody { block.invoke(store.scope, it) } }
        run(SuspendTask(store, 3), connection)
        // A count of 2 for table 0 is reported as one ADD change, and the connection is used once
        // with IMMEDIATE dispatch.
        assertEquals(listOf(0 to ChangeKind.ADD), store.changes)
        assertEquals(listOf(DispatchMode.IMMEDIATE), connection.modes)
        // observed records true while the sync is running and false once it finishes.
        assertEquals(listOf(true, false), state.observed.toList())
        state.counts[0] = 0; state.dirty = true
        // This connection's lambda would throw if it were called. The run finishes anyway and
        // dirty stays set, so no sync happened.
        run(SuspendTask(store, 3), TestConnection(true) { error("dispatched") })
        assertTrue(state.dirty)
        // When the connection's lambda fails, the error reaches the caller.
        assertThrows(IllegalStateException::class.java) { run(SuspendTask(store, 3), TestConnection(false) { error("y") }) }
        // Even after that failure, dirty, syncing and the sync lock are all cleared.
        assertFalse(state.dirty || state.syncing || state.syncLock.isLocked)
    }
}

@RunWith(RobolectricTestRunner::class)
class SuspendTaskAndroidTest {
    /**
     * Builds a session on the test application with an optional request handler, an empty config
     * and a report method that discards its JSON.
     */
    private fun session(handler: RequestHandler? = null) = object : AppSession(RuntimeEnvironment.getApplication(),
        object : SessionSettings { override val requestHandler = handler }) {
        override val config = Config(emptyMap(), null)
        override fun report(json: JSONObject) {}
    }

    @Test fun kindOneInsertsPrintsAFailedInsertAndReportsEveryTenthRecord() = runBlocking {
        // use closes the database when kindOne returns or throws.
        DebugInfoDB(RuntimeEnvironment.getApplication(), null).use { db -> kindOne(db) }
    }

    private suspend fun kindOne(db: DebugInfoDB) {
        val record = LogRecord(5, 1, "tag", "m", null, null, null, "d", null, true)
        // Starting the counter at 9 makes the first run bring it to 10, the count at which a
        // report is made.
        ReportThrottle.counter = 9
        SuspendTask(db, record, 1).run(null)
        // The report log can arrive after run returns, so the test polls for up to 5 seconds.
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowLog.getLogsForTag("ReportFlow").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, ShadowLog.getLogsForTag("ReportFlow").size)
        // The second run of the same record only moves the counter to 11.
        SuspendTask(db, record, 1).run(null)
        assertEquals(11, ReportThrottle.counter)
        // Two runs leave one row in the table, and the true flag is stored as 1.
        db.readableDatabase.rawQuery("SELECT tag, flagged FROM debug_info", null).use {
            assertEquals(1, it.count); it.moveToFirst(); assertEquals("tag", it.getString(0)); assertEquals(1, it.getInt(1))
        }
    }

    @Test fun kindFourCompletesThePendingResultWithTheFetchedBodyOnlyWhenOneWaits() = runBlocking {
        var hits = 0
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request is counted and answered with status 200 and the 2-byte body "ok".
        server.createContext("/r") { exchange ->
            hits++
            exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/r"
        val session = session().apply { pendingResult = CompletableDeferred() }
        // The deferred is kept here because kind 4 clears the session's field once it completes
        // it.
        val pending = session.pendingResult!!
        SuspendTask(session, url, 4).run(null)
        // With no pending result left, the second run does not fetch, which is why hits ends at 1.
        SuspendTask(session, url, 4).run(null)
        server.stop(0)
        // The deferred was already completed by the first run, so awaiting it after the server
        // stops still returns "ok".
        assertEquals("ok", pending.await())
        assertNull(session.pendingResult)
        assertEquals(1, hits)
    }

    @Test fun kindFiveHandsNameAndContextToTheHandlerIfAny() = runBlocking {
        val got = mutableListOf<Any>()
        val context = object : RequestContext {}
        // This handler records the name and context it receives.
        SuspendTask(session(object : RequestHandler {
            override suspend fun handle(name: String, context: RequestContext) { got.addAll(listOf(name, context)) }
        }), "open", context).run(null)
        // A session with no handler makes this run do nothing, and it does not fail either.
        SuspendTask(session(), "open", context).run(null)
        assertEquals(listOf("open", context), got)
    }
}
