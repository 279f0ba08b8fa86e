// Stand-in for androidx.activity.result.contract.ActivityResultContracts (AndroidX Activity): the
// StartActivityForResult contract (the Intent as given in, an ActivityResult out).
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * Only StartActivityForResult of the library's contracts.
 */
class ActivityResultContracts private constructor() {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent): Intent = input

        override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult = ActivityResult(resultCode, intent)
    }
}
