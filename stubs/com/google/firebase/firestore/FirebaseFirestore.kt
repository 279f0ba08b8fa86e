// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): a small working
// in-memory document store. Documents are kept by path ("collection/id") as copies of the maps
// written; every operation completes at once, as a local write does.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun write(path: String, update: (Map<String, Any?>?) -> Map<String, Any?>): Task<Void> {
        val source = TaskCompletionSource<Void>()
        try {
            synchronized(documents) { documents[path] = update(documents[path]) }
            source.setResult(null)
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Clears the store's persisted documents, then completes [source]. */
        @JvmStatic
        fun clearPersistence(firestore: FirebaseFirestore, source: TaskCompletionSource<*>) {
            // Clears even a running store; Firestore fails the task with FAILED_PRECONDITION while
            // the instance is running.
            synchronized(firestore.documents) { firestore.documents.clear() }
            @Suppress("UNCHECKED_CAST")
            (source as TaskCompletionSource<Any?>).setResult(null)
        }
    }
}
