// Stand-in for com.google.firebase.firestore.local.IndexBackfiller (Cloud Firestore): fills the
// client-side indexes in passes; its Scheduler runs a pass when its timer fires.
package com.google.firebase.firestore.local

class IndexBackfiller(private val pass: Runnable) {
    class Scheduler(@JvmField val backfiller: IndexBackfiller) {
        companion object {
            /** Runs one backfill pass. */
            @JvmStatic
            fun runBackfill(scheduler: Scheduler) {
                scheduler.backfiller.pass.run()
            }
        }
    }
}
