/*
 * Runs one of several coroutine tasks picked by kind, casting target to the type that branch
 * expects, so a kind paired with the wrong target throws ClassCastException. Most branches return
 * Unit, but kind 6 returns a loaded result, kind 7 an open response stream and kind 9 a byte
 * count. Kinds 1 and 2 flush and then maybe compact a journal under a lock, and swap in a sink
 * that keeps nothing when compaction fails.
 */
package unnamed

import com.web2native.feature_debugger_reporting.debug_screen.data.local.DebugInfoDB
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import okio.blackholeSink
import okio.buffer

/** Coroutine body whose work is picked by [kind]; [target] is the object it acts on. */
class BackgroundJob(val target: Any?, val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                val it = target as Syncer
                it.sync()
                return Unit
            }
            1 -> {
                val it = target as JournalWriter
                // Holding it.lock keeps the flush, the compaction and any sink swap together
                // against other holders of that lock.
                synchronized(it.lock) {
                    // A journal that is not yet initialized or is already closed is left
                    // untouched.
                    if (!it.initialized || it.closed) {
                        return@invoke Unit
                    }
                    // A failed flush only sets a flag, and compaction is still tried afterwards.
                    try {
                        it.flushPending()
                    } catch (e: IOException) {
                        it.flushFailed = true
                    }
                    try {
                        // Compaction runs only at a size of 2000 or more, so a size of 1999 skips
                        // it.
                        if (it.size >= 2000) {
                            it.compact()
                        }
                    } catch (e: IOException) {
                        // Further writes go to a sink that keeps nothing
                        it.rebuildFailed = true
                        it.sink = blackholeSink().buffer()
                    }
                }
                return Unit
            }
            2 -> {
                val it = target as BackupJournalWriter
                // Unlike kind 1, this locks on the writer object itself and not on a separate lock
                // field.
                synchronized(it) {
                    if (!it.initialized || it.closed) {
                        return@invoke Unit
                    }
                    try {
                        it.flushPending()
                    } catch (e: IOException) {
                        it.flushFailed = true
                    }
                    try {
                        if (it.size >= 2000) {
                            it.compact()
                        }
                    } catch (e: IOException) {
                        // Further writes go to a sink that keeps nothing
                        it.compactFailed = true
                        it.sink = blackholeSink().buffer()
                    }
                }
                return Unit
            }
            3 -> {
                val it = target as Refresher
                it.refresh()
                return Unit
            }
            4 -> {
                val s = target as ScreenState
                // The state's value becomes the current screen first, and only then is loading set
                // to true.
                val screen = UiState.screen
                val value = s.value
                val expr = value
                screen.setValue(expr)
                UiState.loading.setValue(true)
                return Unit
            }
            5 -> {
                val category = target as String
                RequestEvent.send(category, "mainScreen")
                return Unit
            }
            6 -> {
                val l = target as Loader
                // The result is stored on the Loader as well as being returned.
                l.result = Loaders.load(l.key, l.source)
                return l.result
            }
            7 -> {
                val url = target as URL
                val conn = url.openConnection() as HttpURLConnection
                // Both timeouts are 10000 ms.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "GET"
                // Reading a header sends the request, and the Content-Disposition value, or null,
                // is kept in shared DownloadState.
                DownloadState.contentDisposition = conn.getHeaderField("Content-Disposition")
                // The stream is returned open, so the caller must close it.
                return conn.inputStream
            }
            8 -> {
                val block = target as SuspendBlock
                // The block's only argument is false.
                block.invoke(false)
                return Unit
            }
            9 -> {
                // Bytes taken by the debug_info table, summed from the dbstat virtual table
                val it = target as DebugInfoDB
                val cursor = it.query(SimpleSQLiteQuery(
                    18,
                    "SELECT SUM(pgsize) FROM dbstat WHERE name = ?",
                    arrayOf<Any?>("debug_info")
                ))
                // use closes the cursor, and a query with no row yields 0.
                return cursor.use { c ->
                    if (c.moveToFirst()) c.getLong(0) else 0L
                }
            }
            else -> {
                // Every kind above 9, and any negative kind, lands here.
                val c = target as Cleanup
                c.invoke()
                return Unit
            }
        }
    }
}
