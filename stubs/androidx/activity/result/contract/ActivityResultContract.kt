// Stand-in for androidx.activity.result.contract.ActivityResultContract (AndroidX Activity): turns
// an input into the Intent to start and the answer into the output.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

/**
 * No getSynchronousResult here, which the library's class has.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
