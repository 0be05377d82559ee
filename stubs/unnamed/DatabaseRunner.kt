/*
 * Stand-in for the database library's runner: it runs a block on the database, in a transaction
 * when asked.
 */
package unnamed

import android.database.sqlite.SQLiteOpenHelper

object DatabaseRunner {
    /** Runs [block] on [db]'s readable or writable database and returns its result; a throw ends the transaction unsuccessful. */
    fun perform(db: SQLiteOpenHelper, readOnly: Boolean, inTransaction: Boolean, block: UnaryFunction): Any? {
        val database = if (readOnly) db.readableDatabase else db.writableDatabase
        if (!inTransaction) return block.invoke(database)
        database.beginTransaction()
        try {
            val result = block.invoke(database)
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }
}
