// Stand-in for androidx.compose.ui.text.input.TextInputServiceAndroid (Compose UI for Android): the
// text input session of a compose view with the input method.
package androidx.compose.ui.text.input

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class TextInputServiceAndroid(@JvmField val view: View) {
    companion object {
        /** The deferred input restart: the input method restarts its connection to the view. */
        @JvmStatic
        fun restartInput(service: TextInputServiceAndroid) {
            val imm = service.view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.restartInput(service.view)
        }
    }
}
