// Stand-in for com.google.firebase.firestore.OnProgressListener (Cloud Firestore): told of a
// task's progress.
package com.google.firebase.firestore

fun interface OnProgressListener<ProgressT> {
    fun onProgress(progress: ProgressT)
}
