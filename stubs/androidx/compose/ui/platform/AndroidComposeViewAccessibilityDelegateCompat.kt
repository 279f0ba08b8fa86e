// Stand-in for androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat (Compose UI
// for Android): reports semantics changes of a compose view to accessibility services.
package androidx.compose.ui.platform

import android.view.View
import android.view.accessibility.AccessibilityEvent

class AndroidComposeViewAccessibilityDelegateCompat(@JvmField val view: View) {
    companion object {
        /** The deferred semantics check: the view's content is reported as changed. */
        @JvmStatic
        fun checkForSemanticsChanges(delegate: AndroidComposeViewAccessibilityDelegateCompat) {
            // One whole-view event here; Compose diffs semantics and sends per-node events.
            delegate.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        }
    }
}
