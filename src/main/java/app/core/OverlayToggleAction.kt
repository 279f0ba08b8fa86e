/*
 * Runs one MainActivity action chosen by the action code. The actions are: recreating the
 * activity; signing out; opening the overlay-permission or accessibility settings screens for a
 * result; starting or stopping OverlayService; sending computed widget figures to that service;
 * and checking overlay or accessibility permission. Code 9 and any unlisted code return a Boolean,
 * and all others return Unit. Subscription state is read from and written to SubscriptionPrefs,
 * and sign-out clears the stored user id and authentication flag.
 */
package app.core

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.fenlalin.nativo.MainActivity
import com.fenlalin.nativo.OverlayService

class OverlayToggleAction(@JvmField val activity: MainActivity, @JvmField val action: Int) : () -> Any {
    override fun invoke(): Any {
        when (action) {
            // Codes 0 and 1 behave the same, as do codes 2 and 3.
            0 -> {
                activity.recreate()
            }
            1 -> {
                activity.recreate()
            }
            2 -> { // Cerrar sesión
                activity.stopService(Intent(activity, OverlayService::class.java))
                SubscriptionPrefs.prefs.edit()
                    .remove("user_id")
                    .remove("is_authenticated")
                    .apply()
                // Stopping the service and clearing the prefs both happen before recreate, so they
                // come first in the sign-out sequence.
                activity.flowStarted = false
                activity.recreate()
            }
            3 -> { // Cerrar sesión
                activity.stopService(Intent(activity, OverlayService::class.java))
                SubscriptionPrefs.prefs.edit()
                    .remove("user_id")
                    .remove("is_authenticated")
                    .apply()
                activity.flowStarted = false
                activity.recreate()
            }
            4 -> { // Permitir Superposición
                // The result comes back to onActivityResult with request code 1001; the accessibility
                // settings screen (case 5) uses 1002.
                activity.startActivityForResult(Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${activity.packageName}")
                ), 1001)
            }
            5 -> { // Habilitar Servicio Accesibilidad
                 activity.startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 1002)
            }
            6 -> { // Activar Widget
                if (!app.core.SubscriptionPrefs.isActivated) {
                    Toast.makeText(activity, "Dispositivo no activado.", Toast.LENGTH_SHORT).show()
                } else {
                    val expiresAt = app.core.SubscriptionPrefs.subscriptionExpiresAt
                    val now = System.currentTimeMillis()
                    // An expiry of 0 or less counts as no expiry. After expiry both flags are
                    // cleared, so later taps stop at the not-activated check.
                    if (expiresAt > 0L && now > expiresAt) {
                        Toast.makeText(activity, "Tu suscripción ha expirado. Renueva para usar el widget.", Toast.LENGTH_LONG).show()
                        app.core.SubscriptionPrefs.hasActiveSubscription = false
                        app.core.SubscriptionPrefs.isActivated = false
                    } else if (!app.core.SubscriptionPrefs.hasActiveSubscription) {
                        Toast.makeText(activity, "No tienes una suscripción activa.", Toast.LENGTH_SHORT).show()
                    } else {
                        val intent = Intent(activity, OverlayService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { NotificationHelper.startForegroundCompat(activity, intent) } else activity.startService(intent)
                        Toast.makeText(activity, "Widget activado", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            7 -> { // Desactivar Widget
                activity.stopService(Intent(activity, OverlayService::class.java))
                Toast.makeText(activity, "Widget desactivado", Toast.LENGTH_SHORT).show()
            }
            8 -> { // Actualizar datos del widget
                 // Obtener valores de SharedPreferences
                 val targetEarnings = activity.sharedPrefs.getFloat("target_earnings", 400f).toDouble()
                 val fuelPrice = activity.sharedPrefs.getFloat("fuel_price", 290f).toDouble()
                 val kmPerGallon = activity.sharedPrefs.getFloat("km_per_gallon", 37f).toDouble()
                 // With the defaults, 12.5 / 37 * 290 ≈ 97.97, netProfit ≈ 82.03, profitPercent ≈
                 // 45.6 and profitPerformance ≈ 196.9. That is under 0.7 * 400 = 280, so the color
                 // is red. A stored km_per_gallon of 0 makes the fuel cost infinite, and the color
                 // is red as well.
                 val fuelCostPerTrip = 12.5 / kmPerGallon * fuelPrice
                 val grossEarnings = 180.0
                 val netProfit = grossEarnings - fuelCostPerTrip
                 val profitPercent = (netProfit / grossEarnings) * 100
                 val profitPerformance = (netProfit / 25.0) * 60
                 val color = when {
                     profitPerformance >= targetEarnings -> "#00FF00"
                     profitPerformance >= (targetEarnings * 0.7) -> "#FFFF00"
                     else -> "#FF0000"
                 }
                 // Pasar datos al servicio
                 val intent = Intent(activity, OverlayService::class.java)
                 intent.putExtra("earningsPerHour", profitPerformance)
                 // pricePerKm is the fixed 180 / 12.5 = 14.4 and does not depend on the stored
                 // preferences.
                 intent.putExtra("pricePerKm", 180.0 / 12.5)
                 intent.putExtra("netProfit", netProfit)
                 intent.putExtra("profitPercent", profitPercent)
                 intent.putExtra("color", color)
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { NotificationHelper.startForegroundCompat(activity, intent) } else activity.startService(intent)
            }
            // Code 9 returns Settings.canDrawOverlays. Any other unlisted code returns whether the
            // enabled accessibility services string contains the package name as a substring,
            // which is false when that setting is null.
            9 -> return Settings.canDrawOverlays(activity)
            else -> return android.provider.Settings.Secure.getString(activity.contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty().contains(activity.packageName)
        }
        return Unit
    }
}
