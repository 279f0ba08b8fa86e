// Stand-in for com.google.firebase.firestore.remote.ConnectivityMonitor (Cloud Firestore): the
// network states it reports.
package com.google.firebase.firestore.remote

interface ConnectivityMonitor {
    enum class NetworkStatus {
        UNREACHABLE,
        REACHABLE
    }
}
