// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult and
// ManagedActivityResultLauncher (AndroidX Activity Compose). launch starts the contract's Intent
// for a result from the activity behind LocalContext; the app's activities are plain
// android.app.Activity, so a headless android.app.Fragment added on first launch starts it and
// receives the answer, which goes to the latest onResult.
@file:Suppress("DEPRECATION")

package androidx.activity.compose

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(context) { ManagedActivityResultLauncher(context, currentContract, currentOnResult) }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val contract: State<ActivityResultContract<I, O>>,
    private val onResult: State<(O) -> Unit>
) : ActivityResultLauncher<I>() {
    private val tag = "androidx.activity.compose.launcher:" + System.identityHashCode(this)

    override fun launch(input: I) {
        var activity = context
        while (activity !is Activity) {
            activity = (activity as? ContextWrapper)?.baseContext ?: throw IllegalStateException("Launcher needs an Activity context")
        }
        val manager = activity.fragmentManager
        val fragment = manager.findFragmentByTag(tag) as? ResultFragment
            ?: ResultFragment().also { manager.beginTransaction().add(it, tag).commitNow() }
        val forContract = contract.value
        fragment.onResult = { resultCode, data -> onResult.value(forContract.parseResult(resultCode, data)) }
        fragment.startActivityForResult(forContract.createIntent(activity, input), REQUEST_CODE)
    }

    private companion object {
        const val REQUEST_CODE = 1
    }
}

/** Headless fragment that starts the launcher's Intent and hands its answer back. */
internal class ResultFragment : Fragment() {
    internal var onResult: ((Int, Intent?) -> Unit)? = null

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any request code reaches onResult, and a fragment the system recreates has no onResult,
        // so its answer is dropped; the library's registry keys results by request code and keeps
        // pending ones across recreation.
        onResult?.invoke(resultCode, data)
    }
}
