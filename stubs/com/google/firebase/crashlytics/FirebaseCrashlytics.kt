// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics): keeps
// the user id that reports would carry.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    @Volatile
    private var keptUserId: String? = null

    val userId: String? get() = keptUserId

    fun setUserId(identifier: String) {
        keptUserId = identifier
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance

        private val instance = FirebaseCrashlytics()
    }
}
