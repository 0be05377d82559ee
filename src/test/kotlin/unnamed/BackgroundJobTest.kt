/*
 * Drives BackgroundJob through each kind it handles, with a fake or small real target per kind,
 * and checks the returned value and the side effects. The Journal fake implements both journal
 * writers, so one fake serves kinds 1 and 2. The Robolectric class holds the kinds that need
 * Android: the request event and the debug table size query.
 */
package unnamed

import android.database.MatrixCursor
import android.database.sqlite.SQLiteException
import com.sun.net.httpserver.HttpServer
import com.web2native.feature_debugger_reporting.debug_screen.data.local.DebugInfoDB
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.BufferedSink
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Builds the job for the target and kind, and invokes it with the runBlocking scope.
 */
private fun run(target: Any?, kind: Int): Any? = runBlocking { BackgroundJob(target, kind)(this) }

private class Journal(
    override val size: Int, private val flushThrows: Boolean, private val compactThrows: Boolean,
    override val initialized: Boolean = true, override val closed: Boolean = false,
) : JournalWriter, BackupJournalWriter {
    override val lock = Any()
    override var flushFailed = false
    override var rebuildFailed = false
    override var compactFailed = false
    override var sink: BufferedSink = Buffer()
    /**
     * A flush adds 1 and a compaction adds 10, so 11 means each ran once and 1 means only the
     * flush ran.
     */
    var calls = 0
    override fun flushPending() { calls++; if (flushThrows) throw IOException() }
    override fun compact() { calls += 10; if (compactThrows) throw IOException() }
}

class BackgroundJobTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private val calls = mutableListOf<Any?>()

    @Test fun syncs() {
        assertEquals(Unit, run(object : Syncer { override suspend fun sync() { calls += "sync" } }, 0))
        assertEquals(listOf("sync"), calls)
    }

    @Test fun flushesAndCompactsTheJournal() {
        // At size 2000 with both steps throwing, the failures set flushFailed and rebuildFailed
        // instead of escaping, and the sink is replaced.
        val j = Journal(2000, flushThrows = true, compactThrows = true)
        val old = j.sink
        assertEquals(Unit, run(j, 1))
        assertTrue(j.flushFailed && j.rebuildFailed)
        assertEquals(11, j.calls)
        assertNotSame(old, j.sink)
        // A flushed write to the new sink leaves nothing in its buffer.
        j.sink.writeUtf8("x").flush()
        assertEquals(0L, j.sink.buffer.size)
        // At 1999 only the flush runs, so compaction needs a size of at least 2000.
        val small = Journal(1999, false, false).also { run(it, 1) }
        assertEquals(1, small.calls)
        // A closed or uninitialized journal is left alone: no call is made and no flag is set.
        for (idle in listOf(Journal(2000, true, true, closed = true), Journal(2000, true, true, initialized = false))) {
            assertEquals(Unit, run(idle, 1))
            assertEquals(0, idle.calls)
            assertFalse(idle.flushFailed || idle.rebuildFailed)
        }
    }

    @Test fun flushesAndCompactsTheBackupJournal() {
        // For the backup journal, a failed compaction sets only compactFailed; the other two flags
        // stay false and the sink is still replaced.
        val j = Journal(2500, flushThrows = false, compactThrows = true)
        val old = j.sink
        assertEquals(Unit, run(j, 2))
        assertTrue(j.compactFailed)
        assertFalse(j.flushFailed || j.rebuildFailed)
        assertNotSame(old, j.sink)
        // An uninitialized backup journal gets no call.
        val idle = Journal(2500, true, true, initialized = false).also { run(it, 2) }
        assertEquals(0, idle.calls)
    }

    @Test fun refreshes() {
        assertEquals(Unit, run(object : Refresher { override suspend fun refresh() { calls += "refresh" } }, 3))
        assertEquals(listOf("refresh"), calls)
    }

    @Test fun showsTheScreenAndLoads() {
        // Kind 4 puts the value into UiState.screen and sets loading to true.
        assertEquals(Unit, run(object : ScreenState { override val value = "home" }, 4))
        assertEquals("home", UiState.screen.getValue())
        assertEquals(true, UiState.loading.getValue())
    }

    @Test fun loadsAndKeepsTheResult() {
        val loader = object : Loader {
            override val key = "k"
            override val source: suspend () -> Any? = { "v" }
            override var result: Any? = null
        }
        // The loaded value is both returned and stored in result.
        assertEquals("v", run(loader, 6))
        assertEquals("v", loader.result)
    }

    @Test fun opensTheDownloadAndKeepsItsDisposition() {
        // Port 0 takes a free port; the server answers two bytes and adds Content-Disposition only
        // for /a.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            if (it.requestURI.path == "/a") it.responseHeaders.add("Content-Disposition", "attachment; filename=\"a.pdf\"")
            it.sendResponseHeaders(200, 2)
            it.responseBody.use { b -> b.write("hi".toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("hi", (run(URL("$base/a"), 7) as InputStream).use { it.readBytes().decodeToString() })
            // The header is kept in DownloadState, and a response without it sets the field back
            // to null.
            assertEquals("attachment; filename=\"a.pdf\"", DownloadState.contentDisposition)
            (run(URL("$base/b"), 7) as InputStream).close()
            assertNull(DownloadState.contentDisposition)
        } finally { server.stop(0) }
    }

    @Test fun givesTheBlockFalse() {
        // Kind 8 calls the block with false.
        assertEquals(Unit, run(object : SuspendBlock { override suspend fun invoke(flag: Boolean) { calls += flag } }, 8))
        assertEquals(listOf(false), calls)
    }

    @Test fun otherKindsCleanUp() {
        assertEquals(Unit, run(object : Cleanup { override fun invoke() { calls += 10 } }, 10))
        assertEquals(listOf(10), calls)
    }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundJobAndroidTest {
    @Test fun sendsTheCategoryForTheMainScreen() {
        RequestEvent.sent.clear()
        // Kind 5 sends the string with the mainScreen category.
        assertEquals(Unit, run("promo", 5))
        assertEquals(listOf("promo" to "mainScreen"), RequestEvent.sent)
    }

    @Test fun sizesTheDebugInfoTable() {
        val app = RuntimeEnvironment.getApplication()
        // Against the real database the size query throws SQLiteException; the subclass below
        // hands out the prepared cursors in turn and records each query.
        DebugInfoDB(app, null).use { real -> assertThrows(SQLiteException::class.java) { run(real, 9) } }
        val queries = mutableListOf<SimpleSQLiteQuery>()
        val cursors = listOf(MatrixCursor(arrayOf("size")).apply { addRow(arrayOf(8192L)) }, MatrixCursor(arrayOf("size")))
        val db = object : DebugInfoDB(app, null) {
            override fun query(query: SimpleSQLiteQuery) = cursors[queries.size].also { queries += query }
        }
        // A row of 8192 gives 8192 and an empty cursor gives 0; both cursors end up closed.
        assertEquals(8192L, run(db, 9))
        assertEquals(0L, run(db, 9))
        assertTrue(cursors.all { it.isClosed })
        // The query sums page sizes from dbstat, with the table name bound as an argument.
        assertEquals("SELECT SUM(pgsize) FROM dbstat WHERE name = ?", queries[0].sql)
        assertArrayEquals(arrayOf<Any?>("debug_info"), queries[0].args)
    }
}
