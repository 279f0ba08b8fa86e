// Stand-in for com.google.firebase.firestore.local.SQLiteOverlayMigrationManager (Cloud Firestore):
// runs the one-time migration of pending writes to document overlays.
package com.google.firebase.firestore.local

class SQLiteOverlayMigrationManager(private val migration: Runnable) {
    private var migrated = false

    companion object {
        /** Runs the migration unless it already ran. */
        @JvmStatic
        fun runMigration(manager: SQLiteOverlayMigrationManager) {
            synchronized(manager) {
                if (manager.migrated) return
                manager.migration.run()
                manager.migrated = true
            }
        }
    }
}
