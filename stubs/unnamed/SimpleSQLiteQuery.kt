/*
 * Stand-in for the database library's bound query: SQL and its arguments, bound by type.
 */
package unnamed

import android.database.sqlite.SQLiteProgram

@Suppress("UNUSED_PARAMETER")
class SimpleSQLiteQuery(kind: Int, val sql: String, val args: Array<Any?>?) {
    /** Binds argument i to parameter i + 1 by its type. */
    fun bindTo(program: SQLiteProgram) {
        args?.forEachIndexed { i, arg ->
            val index = i + 1
            when (arg) {
                null -> program.bindNull(index)
                is ByteArray -> program.bindBlob(index, arg)
                is Float, is Double -> program.bindDouble(index, (arg as Number).toDouble())
                is Number -> program.bindLong(index, arg.toLong())
                is Boolean -> program.bindLong(index, if (arg) 1 else 0)
                else -> program.bindString(index, arg.toString())
            }
        }
    }
}
