// Stand-in for com.google.firebase.auth.FirebaseAuth and FirebaseUser (Firebase Authentication):
// a plain sign-in stand-in; currentUser is the signed-in user, null until someone signs in.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    /**
     * Always null here; in Firebase, sign-in sets it.
     */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String)
