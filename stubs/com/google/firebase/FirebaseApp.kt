// Stand-in for com.google.firebase.FirebaseApp (Firebase Android SDK core): the default app of the
// process, made once by initializeApp from the application context.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(private val applicationContext: Context) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        /** Makes the default app, or gives the one already made. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(apps) {
            // Never null here; Firebase gives null when no default options are found.
            apps.firstOrNull() ?: FirebaseApp(context.applicationContext ?: context).also { apps.add(it) }
        }
    }
}
