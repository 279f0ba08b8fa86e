// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore): the handle of
// a snapshot listener; remove() stops the listener.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
