/*
 * Builds an installation record from the package info and the device maker and model. It then
 * registers the record and updates the last-active time, in that order.
 */
package app.core

import android.content.Context
import android.os.Build
import com.fenlalin.nativo.firebase.FirebaseManager
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Run at app start: registers this installation in Firestore and marks it active. The
 * continuation parameter is the lowered form's and is not used.
 */
class StartupSyncTask(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Flags 0 are enough, since only basic fields such as versionName and firstInstallTime are
        // read.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName is recorded as an empty string, and lastActive is the time of this
        // run.
        val installation = Installation(
            installId = FirebaseManager.installId,
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            appVersion = packageInfo.versionName ?: "",
            installedAt = packageInfo.firstInstallTime,
            lastActive = System.currentTimeMillis()
        )
        FirebaseManager.registerInstallation(installation)
        FirebaseManager.updateLastActive()
    }
}
