// Stand-in for androidx.compose.material.ripple.RippleHostView (Compose Material ripple for
// Android): the view that draws a ripple; its deferred reset ends the pressed state.
package androidx.compose.material.ripple

import android.content.Context
import android.view.View

class RippleHostView(context: Context) : View(context) {
    companion object {
        @JvmStatic
        fun resetPressed(view: RippleHostView) {
            view.isPressed = false
        }
    }
}
