// Stand-in for com.google.firebase.firestore.local.LocalStore (Cloud Firestore): the client's local
// store; keeps the metadata of loaded bundles and the entries saved to it.
package com.google.firebase.firestore.local

import app.core.StoreEntry
import com.google.firebase.firestore.bundle.BundleMetadata

class LocalStore {
    internal val bundles = HashMap<String, BundleMetadata>()
    internal val entries = HashMap<String, StoreEntry>()

    companion object {
        /** Saves [metadata] under its bundle id. */
        @JvmStatic
        fun saveBundle(store: LocalStore, metadata: BundleMetadata) {
            synchronized(store) { store.bundles[metadata.bundleId] = metadata }
        }

        /** Saves [entry] under its key. */
        @JvmStatic
        fun saveEntry(store: LocalStore, entry: StoreEntry) {
            synchronized(store) { store.entries[entry.key] = entry }
        }
    }
}
