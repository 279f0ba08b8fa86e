/*
 * Answers whether the device runs Vanilla Ice Cream or a later release, counting a preview build
 * whose codename sorts at or after that name.
 */
package app.core

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object SdkVersions {

  /** Whether [buildCodename] is a pre-release codename at or after [targetCodename]. */
  @JvmStatic
  fun isCodenameAtLeast(targetCodename: String, buildCodename: String): Boolean {
    // Release builds report "REL" as their codename.
    if (buildCodename == "REL") {
      return false
    }

    // Uppercasing with Locale.ROOT makes the comparison case-insensitive and independent of the
    // device locale.
    val targetCodenameUpper = targetCodename.uppercase(Locale.ROOT)
    val buildCodenameUpper = buildCodename.uppercase(Locale.ROOT)
    // The comparison is plain string order: build "VanillaIceCream" against target
    // "VanillaIceCream" gives 0 and true, while "UpsideDownCake" sorts before it and gives false.
    return buildCodenameUpper.compareTo(targetCodenameUpper) >= 0
  }
  init {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      @Suppress("UNUSED_VARIABLE")
      val extensionVersion = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      @Suppress("UNUSED_VARIABLE")
      val extensionVersion = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      @Suppress("UNUSED_VARIABLE")
      val extensionVersion = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      @Suppress("UNUSED_VARIABLE")
      val extensionVersion = SdkExtensions.getExtensionVersion(1000000)
    }
  }
  @JvmStatic
  fun isVanillaIceCreamOrLater(): Boolean {
    // A final release is recognized by SDK_INT alone. An Upside Down Cake level build qualifies
    // only when its codename passes isCodenameAtLeast, which rejects REL.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            isCodenameAtLeast("VanillaIceCream", Build.VERSION.CODENAME)))
  }
  const val baseLevel: Int = 0
}
