/*
 * Gathers identifying device properties into DeviceFingerprint and derives a SHA-256 hex digest
 * from a subset of them; toMap flattens every field plus that digest into a map.
 */
package app.core

import java.security.MessageDigest

data class DeviceFingerprint(
    val androidId: String,
    val buildSerial: String,
    val buildModel: String,
    val buildManufacturer: String,
    val buildBoard: String,
    val buildDevice: String,
    val screenDensity: Int,
    val screenResolution: String,
    val cpuAbi: String
) {
    fun computeHash(): String {
        // Only android_id, serial, board and device feed the hash, so model, screen and ABI
        // changes leave it unchanged; for example, "id-ser-brd-dev" becomes 32 digest bytes, which
        // is 64 lowercase hex characters.
        val raw = "$androidId-$buildSerial-$buildBoard-$buildDevice"
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(raw.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * The hash is recomputed on each call, so the map matches the fields it was built from.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "androidId" to androidId,
        "buildSerial" to buildSerial,
        "buildModel" to buildModel,
        "buildManufacturer" to buildManufacturer,
        "buildBoard" to buildBoard,
        "buildDevice" to buildDevice,
        "screenDensity" to screenDensity,
        "screenResolution" to screenResolution,
        "cpuAbi" to cpuAbi,
        "hash" to computeHash()
    )
}

/** This device's fingerprint: android_id, Build fields, screen metrics and primary ABI. */
@Suppress("DEPRECATION")
fun android.content.Context.getDeviceFingerprint(): DeviceFingerprint {
    val metrics = resources.displayMetrics
    // A missing android_id becomes an empty string and a null serial becomes Build.UNKNOWN, so the
    // hash input keeps four dash-separated parts.
    return DeviceFingerprint(
        androidId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "",
        buildSerial = android.os.Build.SERIAL ?: android.os.Build.UNKNOWN,
        buildModel = android.os.Build.MODEL,
        buildManufacturer = android.os.Build.MANUFACTURER,
        buildBoard = android.os.Build.BOARD,
        buildDevice = android.os.Build.DEVICE,
        screenDensity = metrics.densityDpi,
        screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}",
        cpuAbi = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: ""
    )
}
