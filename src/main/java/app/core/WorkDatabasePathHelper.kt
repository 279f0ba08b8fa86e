/*
 * Holds a logging tag and the suffixes of the side files that accompany a SQLite database file.
 */
package app.core

/** Helper for the work database's file paths. */
object WorkDatabasePathHelper {
    private val TAG = WorkLogger.tagWithPrefix("WrkDbPathHelper")

    /**
     * These SQLite side files must move or be deleted together with the database.
     */
    val SIDECAR_SUFFIXES = arrayOf("-journal", "-shm", "-wal")
}
