// Stand-in for com.google.firebase.installations.FirebaseInstallations (Firebase Installations): the
// app installation's id (FID), made on the first registration.
package com.google.firebase.installations

import java.util.UUID

class FirebaseInstallations {
    @Volatile
    internal var id: String? = null

    companion object {
        /** Registers the installation: gives it an id unless it has one. */
        @JvmStatic
        fun registerInstallation(installations: FirebaseInstallations) {
            synchronized(installations) {
                // The id is made here with no server call; the real SDK also registers it with the
                // Firebase backend.
                if (installations.id == null) installations.id = UUID.randomUUID().toString().replace("-", "")
            }
        }
    }
}
