// Stand-in for androidx.appcompat.widget.Toolbar (AppCompat, served only as an AAR): an app bar
// whose menu view, once it has one, can show its overflow menu.
package androidx.appcompat.widget

import android.content.Context
import android.view.ViewGroup

class Toolbar(context: Context) : ViewGroup(context) {
    @JvmField
    var mMenuView: ActionMenuView? = null

    /**
     * Lays out no children, unlike AppCompat's Toolbar.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
