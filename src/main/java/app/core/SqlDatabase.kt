package app.core

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** The app's view of an open SQLite database (android.database.sqlite). */
class SqlDatabase(@JvmField val database: SQLiteDatabase) {
    /** Runs [sql] and returns its rows; the caller closes the cursor. */
    fun query(sql: String): Cursor = database.rawQuery(sql, null)
}
