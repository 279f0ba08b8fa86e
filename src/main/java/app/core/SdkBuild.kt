package app.core

import android.os.ext.SdkExtensions

/** Platform SDK extension queries (API 30+). */
object SdkBuild {
    /** The version of the SDK extension [level] on this device; 0 when it is absent. */
    fun checkLevel(level: Int): Int = SdkExtensions.getExtensionVersion(level)
}
