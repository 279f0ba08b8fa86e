// Stand-in for androidx.compose.ui.viewinterop.AndroidViewHolder (Compose UI for Android): hosts an
// Android view inside a composition and runs its update block.
package androidx.compose.ui.viewinterop

class AndroidViewHolder {
    companion object {
        /** Runs a view's update block. */
        @JvmStatic
        fun runUpdate(update: Function0<Unit>) {
            update()
        }
    }
}
