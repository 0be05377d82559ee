package com.web2native.feature_debugger_reporting.debug_screen.data.local

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import unnamed.SimpleSQLiteQuery

/** The debug log database: its debug_info table holds one row per LogRecord. A null name keeps it in memory. */
open class DebugInfoDB(context: Context, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    private val dao = DebugInfoDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE debug_info (id INTEGER PRIMARY KEY, timestamp INTEGER NOT NULL, tag TEXT NOT NULL, " +
                "message TEXT NOT NULL, thread TEXT, source TEXT, status TEXT, level TEXT, extra TEXT, " +
                "flagged INTEGER NOT NULL)"
        )
    }

    // Version 1 is the only one: there is nothing to upgrade.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun debugInfoDao(): DebugInfoDao = dao

    /** Runs [query] with its arguments bound by type. */
    open fun query(query: SimpleSQLiteQuery): Cursor =
        readableDatabase.rawQueryWithFactory({ _, driver, table, program ->
            query.bindTo(program)
            SQLiteCursor(driver, table, program)
        }, query.sql, null, "")
}

/** The access object of the debug_info table, over its database. */
class DebugInfoDao(val database: DebugInfoDB)
