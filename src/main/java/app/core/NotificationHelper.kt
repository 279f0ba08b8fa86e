/*
 * Creates a low-importance notification channel and uses it to run a service in the foreground
 * with an ongoing notification. The channel is created before every start; creating an existing
 * channel again does not duplicate it. Each startForegroundService call must be followed by the
 * service's own call to startForeground, or the system stops the service.
 */
package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent

/** Starts the overlay as a foreground service and gives it its ongoing notification. */
object NotificationHelper {
    private const val CHANNEL_ID = "fenlalin_widget"
    /**
     * A fixed id, so each start replaces the same notification instead of adding another.
     */
    private const val NOTIFICATION_ID = 1

    /** Starts [intent]'s service in the foreground; the service must then call [startForeground]. */
    @JvmStatic
    fun startForegroundService(ctx: Context, intent: Intent) {
        createChannel(ctx)
        // Context.startForegroundService is available from API 26.
        ctx.startForegroundService(intent)
    }

    /** Same as [startForegroundService]; minSdk is 26, so no plain startService fallback is needed. */
    @JvmStatic
    fun startForegroundCompat(ctx: Context, intent: Intent) = startForegroundService(ctx, intent)

    /** Puts [service] in the foreground with the widget notification (each start must do so). */
    fun startForeground(service: Service) {
        createChannel(service)
        val notification = Notification.Builder(service, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Fenlalin")
            .setContentText("Widget activo")
            .setOngoing(true)
            .build()
        service.startForeground(NOTIFICATION_ID, notification)
    }

    private fun createChannel(ctx: Context) {
        // `!!` fails at once if the NotificationManager service is unavailable.
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Widget Fenlalin", NotificationManager.IMPORTANCE_LOW)
        )
    }
}
