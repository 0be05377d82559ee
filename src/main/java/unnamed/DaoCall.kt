package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** A debug-info DAO call run on a database connection. Kind 12 inserts a LogRecord into debug_info. */
class DaoCall(private val kind: Int, @Suppress("unused") private val dao: Any?, private val arg: Any?) : UnaryFunction {
    /** Returns the new row id; a failed insert throws. */
    override fun invoke(p1: Any?): Any? {
        if (kind != 12) throw UnsupportedOperationException("DAO call of kind $kind")
        val record = arg as LogRecord
        val values = ContentValues()
        values.put("id", record.id)
        values.put("timestamp", record.timestamp)
        values.put("tag", record.tag)
        values.put("message", record.message)
        values.put("thread", record.thread)
        values.put("source", record.source)
        values.put("status", record.status)
        values.put("level", record.level)
        values.put("extra", record.extra)
        values.put("flagged", record.flagged)
        return (p1 as SQLiteDatabase).insertOrThrow("debug_info", null, values)
    }
}
