/*
 * Handles the download-complete broadcast for a pending update APK. It ignores any download whose
 * ID differs from pending_download_id in fenlalin_config, finds the file's local path through
 * DownloadManager, checks its SHA-256 against the stored apk_checksum when one exists, then opens
 * the installer through a FileProvider URI. The pending ID is cleared only after an install
 * attempt, so early returns keep it.
 */
package com.fenlalin.nativo.update

import app.core.HexByteFormatter
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class DownloadBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (id == -1L) return

        val prefs = context.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
        val savedId = prefs.getLong("pending_download_id", -1)

        // Only the download this app recorded as pending is handled; any other completed download
        // is ignored.
        if (id != savedId) return

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        
        // Get file URI from DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        val cursor = downloadManager.query(query)
        var file: File? = null
        // An empty cursor means there is no row for this ID; the cursor is closed on both
        // branches.
        if (!cursor.moveToFirst()) {
            cursor.close()
        } else {
            val uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            cursor.close()

            // A null local URI or a URI without a path leaves file null, which leads to the error
            // toast below.
            file = uriString?.let { Uri.parse(it).path }?.let { File(it) }
        }
        if (file == null) {
            Toast.makeText(context, "Error: Archivo descargado no encontrado", Toast.LENGTH_LONG).show()
            return
        }

        // SHA-256 Verification
        val expectedChecksum = prefs.getString("apk_checksum", "") ?: ""
        // A missing or empty stored checksum skips verification and goes straight to install.
        if (expectedChecksum.isNotEmpty()) {
            if (!verifyChecksum(file, expectedChecksum)) {
                Toast.makeText(context, "Error: Archivo corrupto o modificado", Toast.LENGTH_LONG).show()
                // A mismatched file is deleted before returning, so it must be downloaded again.
                file.delete() // Clean up
                return
            }
        }

        // Proceed with installation
        Toast.makeText(context, "Actualización lista. Instalando...", Toast.LENGTH_SHORT).show()
        try {
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK is required because a receiver's context is not an activity; the read
                // grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            // Failures are only logged; execution still goes on to clear the pending ID.
            Log.e("AutoUpdateManager", "Error installing APK", e)
        }
        
        // Clear saved download ID
        prefs.edit().remove("pending_download_id").apply()
    }

    // Compares the file's SHA-256 hex digest with the expected checksum; false on any error
    private fun verifyChecksum(file: File, expectedChecksum: String): Boolean {
        if (expectedChecksum.isEmpty()) return true
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(8192)
                // Hashes the file in 8192-byte chunks, feeding only the bytes actually read.
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
            }
            val hash = digest.digest()
            // Digest bytes are formatted by HexByteFormatter, joined without separators and
            // compared ignoring case.
            hash.joinToString("", transform = HexByteFormatter(0)).equals(expectedChecksum, ignoreCase = true)
        } catch (e: Exception) {
            Log.e("AutoUpdateManager", "Error verifying checksum", e)
            false
        }
    }
}
