/*
 * Describes the inputs and outputs of the app's device security checks. It lists the root-manager
 * packages and su binary paths to probe, the threat types and severities, and the per-issue and
 * overall report records. ItemFormatter renders one issue as a bulleted alert line, and
 * ActivityDialogListener acts on the alert's button. Both are callable classes, so they can be
 * passed where a function or a listener is expected.
 */
package app.core

import android.app.Activity
import android.content.DialogInterface

/** Package names of root managers and files of su binaries, as runSecurityChecks probes them. */
object RootSignatures {
    val ROOT_PACKAGES = listOf(
        "com.topjohnwu.magisk",
        "eu.chainfire.supersu",
        "com.noshufou.android.su",
        "com.noshufou.android.su.elite",
        "com.koushikdutta.superuser",
        "com.thirdparty.superuser",
        "com.yellowes.su",
        "com.kingroot.kinguser",
        "com.kingo.root",
        "com.smedialink.oneclickroot",
        "com.zhiqupk.root.global",
        "com.alephzain.framaroot"
    )

    val ROOT_FILES = listOf(
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    )
}

enum class ThreatType {
    ROOT_DETECTED,
    TAMPERING_DETECTED,
    DEBUGGER_ATTACHED,
    EMULATOR_DETECTED,
    INTEGRITY_FAILED
}

/** Only CRITICAL blocks the app; HIGH and MEDIUM are warnings. */
enum class Severity {
    CRITICAL,
    HIGH,
    MEDIUM
}

/** One finding of the security checks, with the codes of the signals behind it (e.g. "R7"). */
data class DetectionResult(
    val type: ThreatType,
    val severity: Severity,
    val description: String,
    val signals: List<String>
)

/** The outcome of runSecurityChecks: safe when no CRITICAL issue was found. */
data class SecurityReport(
    val isSafe: Boolean,
    val hasWarnings: Boolean,
    val issues: List<DetectionResult>
)

/** Formats one issue as one line of the security alert, e.g. "• Dispositivo con root detectado (R7)". */
class ItemFormatter(val kind: Int) : (DetectionResult) -> CharSequence {
    override fun invoke(issue: DetectionResult): CharSequence =
        "\u2022 ${issue.description} (${issue.signals.joinToString(", ")})"
}

/** Dialog button listener; kind 0 closes the activity. */
class ActivityDialogListener(val activity: Activity, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Other kinds do nothing here, so their button only dismisses the dialog.
        if (kind == 0) activity.finish()
    }
}
