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
        // Only androidId, serial, board and device feed the hash, so changes to model,
        // manufacturer, screen or ABI leave it unchanged.
        val raw = "$androidId-$buildSerial-$buildBoard-$buildDevice"
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(raw.toByteArray())
        // Each byte prints as two lowercase hex digits, so the SHA-256 result is a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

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
