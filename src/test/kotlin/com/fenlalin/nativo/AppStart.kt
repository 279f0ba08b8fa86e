/*
 * Starts one activity by its simple class name and reports what ends up on screen. A Compose scene
 * is saved as an image and its texts are printed, and the latest alert dialog's title and message
 * are printed too.
 */
package com.fenlalin.nativo

import android.app.Activity
import android.os.Looper
import app.core.ComposeContentHelper
import app.core.SceneTestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start under Robolectric (README): boots FenlalinApplication, then the activity named by
 * -Dstart.activity (MainActivity by default), renders the screen that shows to
 * target/screens/NAME.png and prints its texts. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // A blank or missing property falls back to MainActivity. The name is resolved inside this
        // package, so an unknown name throws ClassNotFoundException, and a non-activity class
        // fails the asSubclass cast.
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        val activity = Robolectric.buildActivity(Class.forName("com.fenlalin.nativo.$name").asSubclass(Activity::class.java)).setup().get()
        // Lets a screen that moves on by itself (AuthActivity's splash) reach the one it shows.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        // This is null when the activity has no Compose content, for example while a security
        // alert stands in front of it; then only the dialog line can print.
        val scene = ComposeContentHelper.scene(activity)
        if (scene != null) {
            SceneTestSupport.savePng(scene, name)
            println("SCREEN $name: " + SceneTestSupport.texts(scene).joinToString(" | "))
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let { dialog ->
            val shadow = shadowOf(dialog)
            println("DIALOG ${shadow.title}: ${shadow.message}")
        }
    }
}
