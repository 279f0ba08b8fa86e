package app.core

import android.os.Build

// ─── Root and hooking tool packages ───
val rootAppPackages = listOf(
    "de.robv.android.xposed.installer",
    "org.meowcat.edxposed.manager",
    "com.topjohnwu.magisk",
    "me.weishu.exp",
    "com.saurik.substrate",
    "de.robv.android.xposed",
    "com.android.vendings",
    "com.formyhm.hideroot"
)

// ─── Frida artifacts ───
val fridaArtifacts = listOf(
    "frida-server",
    "libfrida",
    "frida-agent",
    "frida-gadget",
    "/data/local/tmp/frida",
    "/data/local/tmp/re.frida.server"
)

// ─── Emulator detection ───
fun isEmulator(): Boolean = listOf(
    Build.FINGERPRINT.contains("generic"),
    Build.MODEL.contains("Emulator"),
    Build.MODEL.contains("Android SDK"),
    Build.MANUFACTURER.contains("Genymotion"),
    Build.BRAND.startsWith("generic"),
    Build.DEVICE.startsWith("generic"),
    Build.PRODUCT == "sdk",
    Build.PRODUCT == "google_sdk",
    Build.PRODUCT == "sdk_x86",
    Build.PRODUCT == "vbox86p",
    Build.HARDWARE == "goldfish",
    Build.HARDWARE == "ranchu"
).any { it }
