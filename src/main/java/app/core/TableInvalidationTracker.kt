/*
 * Lazily creates a temporary modification-log table and a compiled statement that clears its
 * invalidated flags, once the database is open, and keeps the observers to notify.
 * cleanupStatement stays null until ensureInitialization has succeeded, so that call must come
 * first.
 */
package app.core

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.os.CancellationSignal
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Tracks which tables of [database] changed: triggers (not set up here) mark a table's row in
 * room_table_modification_log as invalidated; a refresh (TaskRunnable kind 12) reads and resets
 * those rows and tells every observer in [observerMap].
 */
class TableInvalidationTracker(@JvmField val database: Database) {
    /** Set when a refresh is due; a refresh consumes it. */
    @JvmField
    val pendingRefresh = AtomicBoolean(false)

    /**
     * Keyed by the caller's observer object. A LinkedHashMap visits observers in the order they
     * were added.
     */
    @JvmField
    val observerMap = LinkedHashMap<Any, ObserverEntry>()

    /** Resets the invalidated flags; compiled by [ensureInitialization]. */
    @JvmField
    var cleanupStatement: SQLiteStatement? = null

    @Volatile
    private var initialized = false

    /** Creates the modification log on first use; false while the database is closed. */
    fun ensureInitialization(): Boolean {
        // A closed database returns false at once without creating anything, so a later call can
        // still initialize.
        if (!database.isOpen) return false
        if (!initialized) {
            synchronized(this) {
                // Checked again under the lock so that two threads passing the first check create
                // the table and statement only once.
                if (!initialized) {
                    val db = database.openHelper().writableDatabase()
                    // A TEMP table belongs to this connection only and disappears when it closes.
                    // IF NOT EXISTS makes a repeated run harmless.
                    db.execSQL(
                        "CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log " +
                            "(table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)"
                    )
                    cleanupStatement = db.compileStatement(
                        "UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1"
                    )
                    // Set last, so the volatile write publishes cleanupStatement to any thread
                    // that later reads initialized as true.
                    initialized = true
                }
            }
        }
        return true
    }

    /** A database the tracker watches, with the lock its refresh reads under. */
    class Database(private val sqlite: SQLiteDatabase) {
        @JvmField
        val readWriteLock = ReentrantReadWriteLock()

        private val helper = OpenHelper(sqlite)

        val isOpen: Boolean
            get() = sqlite.isOpen

        fun openHelper(): OpenHelper = helper

        fun query(query: SqlQuery, signal: CancellationSignal?): Cursor = sqlite.rawQuery(query.sql, null, signal)
    }

    class OpenHelper(private val sqlite: SQLiteDatabase) {
        fun writableDatabase(): SQLiteDatabase = sqlite
    }
}

/** A query's SQL, with the number of argument slots reserved for it. */
class SqlQuery(@JvmField val sql: String, @JvmField val capacity: Int)

/** An observer of some tables, told which of them were invalidated. */
class ObserverEntry(private val tableIds: Set<Int>, private val observer: (Set<Int>) -> Unit) {
    fun notifyInvalidated(invalidatedIds: Set<Int>) {
        // For example, an observer of tables {1, 2} told {2, 5} receives {2}; told {5} alone, it
        // is not called.
        val changed = invalidatedIds.intersect(tableIds)
        if (changed.isNotEmpty()) observer(changed)
    }
}
