/*
 * Handles the update dialog's download button. The URL and checksum come from FirebaseManager, and
 * the system DownloadManager does the transfer. The download id written to shared preferences is
 * the only link between this click and whatever later handles the finished file.
 */
package app.core

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import com.fenlalin.nativo.firebase.FirebaseManager

/**
 * "Descargar" of the update dialog: enqueues the APK from remote config with DownloadManager and
 * stores its id and expected SHA-256 for DownloadBroadcastReceiver. A required update leaves no way
 * to go on with the old version, so the activity closes once the download is queued (or fails to).
 */
class UpdateDownloadListener(val activity: Activity, val isRequired: Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val url = FirebaseManager.getApkDownloadUrl()
        // An empty URL means no download is offered, so only a toast is shown; a required update
        // still closes the activity below.
        if (url.isEmpty()) {
            Toast.makeText(activity, "No hay una descarga disponible", Toast.LENGTH_LONG).show()
        } else {
            // The file always goes to the app's external Downloads directory under one fixed name,
            // and the notification stays after completion.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("Actualizaci\u00f3n de Fenlalin")
                .setDescription("Descargando actualizaci\u00f3n...")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "fenlalin-update.apk")
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = downloadManager.enqueue(request)
            // apply() writes asynchronously. A second click overwrites the earlier pending id, so
            // only the latest download stays tracked.
            activity.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE).edit()
                .putLong("pending_download_id", id)
                .putString("apk_checksum", FirebaseManager.getApkChecksum())
                .apply()
            Toast.makeText(activity, "Descargando actualizaci\u00f3n...", Toast.LENGTH_SHORT).show()
        }
        // This runs on both branches, so for a required update the activity closes even when
        // nothing was queued.
        if (isRequired) activity.finish()
    }
}
