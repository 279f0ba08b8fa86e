// Stand-in for com.google.firebase.firestore.core.FirestoreClient (Cloud Firestore): the client
// behind a FirebaseFirestore instance; the steps its async queue runs.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.auth.User

class FirestoreClient {
    /** The user whose credentials the client uses. */
    @Volatile
    internal var user: User? = null

    @Volatile
    internal var terminated = false

    /** The last batch of snapshots raised to the client's listeners. */
    @Volatile
    internal var raisedSnapshots: List<*> = emptyList<Any?>()

    companion object {
        /** Terminates the client, then completes [source]. */
        @JvmStatic
        fun terminate(client: FirestoreClient, source: TaskCompletionSource<*>) {
            client.terminated = true
            @Suppress("UNCHECKED_CAST")
            (source as TaskCompletionSource<Any?>).setResult(null)
        }

        /** Switches the client to the credentials of [user]. */
        @JvmStatic
        fun changeUser(client: FirestoreClient, user: User) {
            client.user = user
        }

        /** Raises a batch of view snapshots. */
        @JvmStatic
        fun raiseSnapshots(client: FirestoreClient, snapshots: List<*>) {
            client.raisedSnapshots = snapshots
        }
    }
}
