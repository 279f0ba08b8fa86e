package app.core

import android.database.sqlite.SQLiteProgram

/** Base of the app's wrappers around a compiled SQLite program (statement or query). */
open class SQLiteProgramWrapper(private val program: SQLiteProgram)

/** A compiled statement that changes rows. */
interface ExecutableStatement {
    /** Runs an INSERT; returns the new row ID, or -1 if the insert failed. */
    fun insertRow(): Long

    /** Runs an UPDATE or DELETE; returns the number of rows it changed. */
    fun updateOrDeleteRows(): Int
}
