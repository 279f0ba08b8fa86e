// Stand-in for androidx.appcompat.widget.ActionMenuPresenter (AppCompat, served only as an AAR):
// shows a menu's items that do not fit the bar in an overflow menu.
package androidx.appcompat.widget

class ActionMenuPresenter {
    private var overflowShowing = false

    /** Opens the overflow menu; false if it was already open. */
    fun showOverflowMenu(): Boolean {
        // Flips a flag only; AppCompat opens a popup.
        synchronized(this) {
            if (overflowShowing) return false
            overflowShowing = true
            return true
        }
    }
}
