// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore).
package com.google.firebase.firestore

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}
