// Stand-in for com.google.firebase.firestore.core.Transaction (Cloud Firestore): the continuation of
// a transaction's document lookup, which passes the looked-up documents on or fails with the lookup.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.Task

object Transaction {
    @JvmStatic
    fun lookupResult(task: Task<*>): Any? {
        if (!task.isSuccessful) throw task.exception ?: IllegalStateException("Transaction lookup did not complete")
        return task.result
    }
}
