// Stand-in for androidx.compose.ui.platform.AndroidComposeView (Compose UI for Android; the desktop
// artifacts have no Android view): the view that hosts a composition in an Android window.
package androidx.compose.ui.platform

import android.content.Context
import android.view.ViewGroup

class AndroidComposeView(context: Context) : ViewGroup(context) {
    /**
     * Empty here; Compose lays out its nodes and child views.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    companion object {
        /** The deferred redraw after the composition changed: the view is drawn again. */
        @JvmStatic
        fun redraw(view: AndroidComposeView) {
            view.invalidate()
        }
    }
}
