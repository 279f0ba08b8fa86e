// Stand-in for androidx.appcompat.widget.SearchView (AppCompat, served only as an AAR): a search
// field whose text view shows the keyboard once a pending request is run.
package androidx.appcompat.widget

import android.content.Context
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

class SearchView(context: Context) : LinearLayout(context) {
    /**
     * Nothing here acts on the flag, unlike AppCompat.
     */
    class SearchAutoComplete(context: Context) : AutoCompleteTextView(context) {
        /** Set while the keyboard should be shown as soon as the view can take it. */
        @JvmField
        var mHasPendingShowSoftInputRequest = false
    }
}
