// Stand-in for com.google.firebase.firestore.local.LruGarbageCollector (Cloud Firestore): removes
// least-recently-used cached documents; its GCScheduler runs a collection when its timer fires.
package com.google.firebase.firestore.local

class LruGarbageCollector(private val collection: Runnable) {
    class GCScheduler(@JvmField val collector: LruGarbageCollector) {
        companion object {
            /** Runs one collection. */
            @JvmStatic
            fun runCollection(scheduler: GCScheduler) {
                scheduler.collector.collection.run()
            }
        }
    }
}
