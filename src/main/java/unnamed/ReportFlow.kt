package unnamed

import android.database.sqlite.SQLiteException
import android.util.Log
import com.web2native.feature_debugger_reporting.debug_screen.data.local.DebugInfoDB

/**
 * Reports how many bytes the debug_info table takes, read from SQLite's dbstat table. Where
 * SQLite has no dbstat, it reports that the size is unknown.
 */
class ReportFlow(private val db: DebugInfoDB, completion: Continuation?) : SuspendLambda(2, completion), TwoArgFunction {

    override fun create(value: Any?, completion: Continuation?): Continuation = ReportFlow(db, completion)

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1, p2 as Continuation?) as ReportFlow).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        CoroutineHelpers.throwOnFailure(result)
        try {
            val size = db.query(SimpleSQLiteQuery(18, "SELECT SUM(pgsize) FROM dbstat WHERE name = ?", arrayOf<Any?>("debug_info")))
                .use { if (it.moveToFirst()) it.getLong(0) else 0L }
            Log.i("ReportFlow", "debug_info takes $size bytes")
        } catch (e: SQLiteException) {
            Log.i("ReportFlow", "debug_info size unknown: ${e.message}")
        }
        return Unit
    }
}
