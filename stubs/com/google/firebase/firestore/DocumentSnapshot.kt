// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): the fields of a
// document as read, or no data when it does not exist.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val data: Map<String, Any?>?)
