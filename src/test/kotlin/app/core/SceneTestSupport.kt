/*
 * Drives Compose content in tests by reaching the ImageComposeScene an activity shows and reading
 * its semantics tree. Every read or action first calls settle, which runs queued main-looper work,
 * flushes snapshot changes and renders a frame at a later time. That way recompositions and
 * time-based changes land before the tree is inspected. Text matching covers plain text, editable
 * text and content descriptions of merged nodes. securePrefs and savePng set up encrypted
 * preferences and write rendered frames to disk.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Reads, clicks, types into and saves the Compose scene an activity shows (ComposeContentHelper). */
object SceneTestSupport {
    /**
     * Fails the test at once, naming the activity, when it shows no Compose content.
     */
    fun scene(activity: Activity): ImageComposeScene =
        ComposeContentHelper.scene(activity) ?: error("no Compose content on $activity")

    /** ImageComposeScene has no public semantics accessor: scene -> scene.mainOwner -> getSemanticsOwner(). */
    private fun owner(scene: ImageComposeScene): SemanticsOwner {
        // getDeclaredField finds only fields declared on that exact class. Each step therefore
        // asks the runtime class of the object it has just read.
        val inner = ImageComposeScene::class.java.getDeclaredField("scene").apply { isAccessible = true }.get(scene)
        val root = inner.javaClass.getDeclaredField("mainOwner").apply { isAccessible = true }.get(inner)
        return root.javaClass.getMethod("getSemanticsOwner").invoke(root) as SemanticsOwner
    }

    /**
     * A node contributes all three sources together. For example, a button with text "Save" and a
     * description "save changes" yields both strings.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Weak keys let a finished test's scene be garbage-collected together with its frame clock.
     */
    private val frameTimes = java.util.WeakHashMap<ImageComposeScene, Long>()

    /** Lets pending main-thread work and snapshot writes land, then draws a frame half a second on. */
    fun settle(scene: ImageComposeScene) {
        shadowOf(Looper.getMainLooper()).idle()
        Snapshot.sendApplyNotifications()
        // merge starts a new scene at 500,000,000 and adds the same amount on each call, so
        // successive settles render at 0.5 s, 1 s, 1.5 s and so on. The time has to keep growing
        // for time-based animation to move on.
        scene.render(frameTimes.merge(scene, 500_000_000L, Long::plus)!!)
    }

    fun texts(scene: ImageComposeScene): List<String> {
        settle(scene)
        // With merging enabled, child semantics fold into the merged node, so a button's label is
        // found on the button itself.
        return owner(scene).getAllSemanticsNodes(mergingEnabled = true).flatMap { it.texts() }
    }

    fun node(scene: ImageComposeScene, text: String): SemanticsNode? {
        settle(scene)
        // Matches by substring, unlike click, which needs an exact text entry.
        return owner(scene).getAllSemanticsNodes(mergingEnabled = true).firstOrNull { n -> n.texts().any { text in it } }
    }

    /** Waits (up to [ms]) until some node's text contains [text]. */
    fun waitFor(scene: ImageComposeScene, text: String, ms: Long = 5000): Boolean {
        val end = System.currentTimeMillis() + ms
        // Polls on the wall clock with 50 ms sleeps. Each try settles the scene, so work posted to
        // the main looper in the meantime gets run.
        while (System.currentTimeMillis() < end) {
            if (node(scene, text) != null) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Clicks the [nth] node showing exactly [text]: its click action, or a pointer press at its centre. */
    fun click(scene: ImageComposeScene, text: String, nth: Int = 0) {
        settle(scene)
        // Picks the nth exact match in tree order. When there is no such match, the error lists
        // every visible text.
        val n = owner(scene).getAllSemanticsNodes(mergingEnabled = true).filter { text in it.texts() }.getOrNull(nth)
            ?: error("no node with text '$text' in ${texts(scene)}")
        val action = n.config.getOrNull(SemanticsActions.OnClick)?.action
        // Nodes without an OnClick action get a real Move, Press and Release sequence at the
        // centre of their bounds, which reaches pointer-input handlers.
        if (action != null) action() else {
            val c = n.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Move, c)
            scene.sendPointerEvent(PointerEventType.Press, c)
            scene.sendPointerEvent(PointerEventType.Release, c)
        }
        settle(scene)
    }

    /** Types [value] into the text field whose label or content contains [label] (its SetText action). */
    fun type(scene: ImageComposeScene, label: String, value: String) {
        settle(scene)
        val field = owner(scene).getAllSemanticsNodes(mergingEnabled = true).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { label in it }
        } ?: error("no text field '$label' in ${texts(scene)}")
        // SetText replaces the field's whole content instead of typing keystrokes one at a time.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle(scene)
    }

    /** The encrypted app prefs ("fenlalin_secure") the activities read, set as SubscriptionPrefs.prefs, with [values] written. */
    fun securePrefs(context: Context, vararg values: Pair<String, Any>): SharedPreferences {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val prefs = EncryptedSharedPreferences.create(
            context, "fenlalin_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        val edit = prefs.edit()
        // Booleans and Longs keep their types. Anything else, an Int included, is stored as its
        // string form.
        for ((k, v) in values) when (v) {
            is Boolean -> edit.putBoolean(k, v)
            is Long -> edit.putLong(k, v)
            else -> edit.putString(k, v.toString())
        }
        // commit writes synchronously, so the values are in place before the prefs are handed out.
        edit.commit()
        // This replaces a global, so it must run before the activity under test reads its
        // preferences.
        SubscriptionPrefs.prefs = prefs
        return prefs
    }

    fun savePng(scene: ImageComposeScene, name: String) {
        // The screens.dir system property chooses the folder; without it, target/screens relative
        // to the working directory is used.
        val dir = File(System.getProperty("screens.dir") ?: "target/screens").apply { mkdirs() }
        settle(scene)
        // Renders again at the time settle just reached, so the saved image shows the settled
        // frame without moving the clock on.
        File(dir, "$name.png").writeBytes(scene.render(frameTimes[scene]!!).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }
}
