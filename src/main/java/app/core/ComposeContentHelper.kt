/*
 * Renders an activity's Compose content into an offscreen ImageComposeScene, keeping one scene per
 * activity. setContent sizes the scene from the display metrics and font scale and stores it in a
 * weak map, closing any scene it replaces. For lifecycle owners, it also closes the scene on
 * ON_DESTROY. scene() reads the current one back.
 */
package app.core

import android.app.Activity
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import java.util.WeakHashMap

/**
 * Hosts an activity's Compose content in an [ImageComposeScene] sized from the activity's display
 * metrics, with [LocalContext] provided as the activity. The scene is kept for the activity and
 * replaces any earlier one; it is closed when the activity is destroyed.
 */
object ComposeContentHelper {
    private val scenes = WeakHashMap<Activity, ImageComposeScene>()

    fun setContent(activity: Activity, content: Any) {
        @Suppress("UNCHECKED_CAST")
        val body = content as (Composer, Int) -> Unit
        val metrics = activity.resources.displayMetrics
        val scene = ImageComposeScene(
            width = metrics.widthPixels,
            height = metrics.heightPixels,
            density = Density(metrics.density, activity.resources.configuration.fontScale),
            content = { CompositionLocalProvider(LocalContext provides activity) { body(currentComposer, 0) } }
        )
        // put returns the activity's earlier scene, if any, and that scene is closed after the
        // lock is released.
        synchronized(scenes) { scenes.put(activity, scene) }?.close()
        if (activity is LifecycleOwner) {
            activity.lifecycle.addObserver(object : LifecycleStateObserver {
                override fun onStateChanged(source: LifecycleOwner, event: LifecycleEvent) {
                    if (event == LifecycleEvent.ON_DESTROY) {
                        activity.lifecycle.removeObserver(this)
                        // The two-argument remove drops the entry only while it still holds this
                        // scene. A newer setContent's scene is therefore left open, and a scene
                        // already closed when it was replaced is not closed again.
                        if (synchronized(scenes) { scenes.remove(activity, scene) }) scene.close()
                    }
                }
            })
        }
    }

    /** The scene hosting [activity]'s content, if it has set one. */
    fun scene(activity: Activity): ImageComposeScene? = synchronized(scenes) { scenes[activity] }
}
