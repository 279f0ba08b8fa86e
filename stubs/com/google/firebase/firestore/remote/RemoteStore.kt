// Stand-in for com.google.firebase.firestore.remote.RemoteStore (Cloud Firestore): the client's link
// to the backend, which follows the network status the connectivity monitor reports.
package com.google.firebase.firestore.remote

class RemoteStore {
    @Volatile
    internal var networkStatus = ConnectivityMonitor.NetworkStatus.REACHABLE

    companion object {
        @JvmStatic
        fun setNetworkStatus(store: RemoteStore, status: ConnectivityMonitor.NetworkStatus) {
            store.networkStatus = status
        }
    }
}
