// Stand-in for com.google.firebase.firestore.LoadBundleTask (Cloud Firestore): the loading of a
// data bundle, which tells its progress listeners the latest progress snapshot.
package com.google.firebase.firestore

class LoadBundleTask {
    /** The latest progress snapshot; null before loading reports any. */
    @Volatile
    internal var progress: Any? = null

    companion object {
        /** Tells [listener] the task's latest progress. */
        @JvmStatic
        fun notifyProgress(task: LoadBundleTask, listener: OnProgressListener<*>) {
            @Suppress("UNCHECKED_CAST")
            (listener as OnProgressListener<Any?>).onProgress(task.progress)
        }
    }
}
