// Stand-in for com.google.firebase.firestore.bundle.BundleMetadata (Cloud Firestore): the metadata
// of a loaded data bundle, kept by its id.
package com.google.firebase.firestore.bundle

class BundleMetadata(@JvmField val bundleId: String)
