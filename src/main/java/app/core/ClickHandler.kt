/*
 * A callback that, for mode 0, finishes the AuthActivity held in target and, for any other mode,
 * opens a fixed web address in a browser.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenlalin.nativo.AuthActivity
import kotlin.jvm.internal.Ref

class ClickHandler(
    @JvmField val target: Any,
    @JvmField val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> (target as AuthActivity).finish()
            else -> {
                val browserIntent = Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("https://rideflow.example/")
                )
                ((target as Ref.ObjectRef<*>).element as Context).startActivity(browserIntent)
            }
        }
    }
}
