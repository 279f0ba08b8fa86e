package app.core

/** This installation of the app, as registered in Firestore's "installations". */
data class Installation(
    val installId: String,
    val device: String,
    val appVersion: String,
    val installedAt: Long,
    val lastActive: Long
) {
    /** The document written to Firestore; keys are the property names. */
    fun toMap(): Map<String, Any> = mapOf(
        "installId" to installId,
        "device" to device,
        "appVersion" to appVersion,
        "installedAt" to installedAt,
        "lastActive" to lastActive
    )
}
