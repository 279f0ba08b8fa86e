/*
 * Sets up Firebase for the given context and then the app's FirebaseManager.
 */
package app.core

import android.content.Context
import com.fenlalin.nativo.firebase.FirebaseManager
import com.google.firebase.FirebaseApp

/** Makes sure Firebase and FirebaseManager are set up before an activity uses them; repeat calls do nothing more. */
object AppInitializer {
    fun initialize(context: Context) {
        FirebaseApp.initializeApp(context)
        // The application context is passed, so no activity is held.
        FirebaseManager.initialize(context.applicationContext)
    }
}
