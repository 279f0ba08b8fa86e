// Stand-in for androidx.compose.ui.contentcapture.AndroidContentCaptureManager (Compose UI for
// Android): sends a compose view's content changes to the content-capture service.
package androidx.compose.ui.contentcapture

import android.view.View

class AndroidContentCaptureManager(@JvmField val view: View) {
    /** True while a check for content changes is scheduled. */
    @Volatile
    internal var checkScheduled = false

    companion object {
        /** The scheduled check: it ends, and the view's current content is reported to the session. */
        @JvmStatic
        fun checkForContentCaptureChanges(manager: AndroidContentCaptureManager) {
            manager.checkScheduled = false
            val session = manager.view.contentCaptureSession ?: return
            // Reports only the root view, every time; Compose diffs its semantics nodes.
            session.notifyViewAppeared(session.newViewStructure(manager.view))
        }
    }
}
