/*
 * Checks that a finished update download is handed to the package installer only when the file's
 * SHA-256 matches the stored checksum. completeDownload sets up the state the update prompt leaves
 * behind. That state is a file in the app's external Downloads directory, a DownloadManager entry
 * pointing at it, and the pending id and expected checksum in the config preferences. It then
 * sends the completion broadcast straight to a new receiver.
 */
package com.fenlalin.nativo.update

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class DownloadBroadcastReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A finished download of [bytes] whose expected checksum is [checksum]; returns the file. */
    private fun completeDownload(bytes: ByteArray, checksum: String): File {
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fenlalin-update.apk")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        val downloads = app.getSystemService(DownloadManager::class.java)!!
        // The returned id is both stored as the pending download and sent in the completion
        // broadcast.
        val id = downloads.enqueue(DownloadManager.Request(Uri.parse("https://updates.example.com/fenlalin.apk")).setDestinationUri(Uri.fromFile(file)))
        app.getSharedPreferences("fenlalin_config", 0).edit().putLong("pending_download_id", id).putString("apk_checksum", checksum).commit()
        DownloadBroadcastReceiver().onReceive(app, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        return file
    }

    @Test
    fun fileWithAnotherChecksumIsDeletedAndNotInstalled() {
        // Sixty-four zero hex digits have the length of a SHA-256 hex string but are not the
        // digest of these bytes.
        val file = completeDownload("apk".toByteArray(), "00".repeat(32))
        assertFalse(file.exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun fileWithTheExpectedChecksumIsHandedToTheInstaller() {
        val bytes = "apk".toByteArray()
        // The uppercase hex SHA-256 of the bytes, the same form as the stored checksum.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
        val file = completeDownload(bytes, sha)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's file provider for the same file name,
        // not a file URI.
        assertEquals("content://com.fenlalin.nativo.fileprovider/downloads/fenlalin-update.apk", install.data.toString())
        assertTrue(file.exists())
        // After the hand-off the file remains for the installer to read, and the pending id is
        // removed.
        assertFalse(app.getSharedPreferences("fenlalin_config", 0).contains("pending_download_id"))
    }
}
