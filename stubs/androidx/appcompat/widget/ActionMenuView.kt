// Stand-in for androidx.appcompat.widget.ActionMenuView (AppCompat, served only as an AAR): the
// menu part of a Toolbar, with the presenter of its items.
package androidx.appcompat.widget

import android.content.Context
import android.widget.LinearLayout

class ActionMenuView(context: Context) : LinearLayout(context) {
    /**
     * A public field here; private in AppCompat.
     */
    @JvmField
    var mPresenter: ActionMenuPresenter? = null
}
