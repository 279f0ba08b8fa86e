/*
 * Adapts an SQLiteStatement to ExecutableStatement: inserts return the new row ID, and updates and
 * deletes return the affected row count.
 */
package app.core

import android.database.sqlite.SQLiteStatement

class SQLiteStatementWrapper(private val delegate: SQLiteStatement) : SQLiteProgramWrapper(delegate), ExecutableStatement {

    override fun insertRow(): Long = delegate.executeInsert()

    override fun updateOrDeleteRows(): Int = delegate.executeUpdateDelete()
}
