// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore): set replaces the
// document, update changes one field of an existing document (a missing one fails the task, as the
// server answers NOT_FOUND), get reads a snapshot.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(path) { LinkedHashMap(data) }

    fun update(field: String, value: Any?): Task<Void> = firestore.write(path) { current ->
        current ?: throw IllegalStateException("NOT_FOUND: No document to update: $path")
        // A dotted name stays one key here; Firestore reads it as a nested field path.
        LinkedHashMap(current).apply { put(field, value) }
    }

    fun get(): Task<DocumentSnapshot> =
        TaskCompletionSource<DocumentSnapshot>().apply { setResult(DocumentSnapshot(firestore.read(path))) }.task
}
