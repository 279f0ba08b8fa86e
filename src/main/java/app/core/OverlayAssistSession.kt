/*
 * Handles an assist request by flattening the text and content descriptions of every window in the
 * assist structure into one comma-separated string. That string goes to TripCalculator, and any
 * result it returns is sent to OverlayService as an UPDATE_DATA intent. The calculator settings
 * are reloaded from shared preferences on each request before parsing, so saved changes apply from
 * the next assist. The session finishes whether the calculation succeeds, returns null or throws.
 */
package app.core

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.util.Log
import com.fenlalin.nativo.OverlayService

class OverlayAssistSession(context: Context) : VoiceInteractionSession(context) {

    companion object {
        /**
         * Depth-first pre-order walk: a node's text comes before its content description, and both
         * come before its children. Each non-empty value gets a trailing comma, so a node with
         * text "12 km", no description and one child with text "5 min" adds "12 km,5 min,".
         */
        @JvmStatic
        fun collectText(node: AssistStructure.ViewNode?, builder: StringBuilder) {
            if (node == null) return

            val text = node.text
            if (!text.isNullOrEmpty()) {
                builder.append(text).append(",")
            }

            val contentDescription = node.contentDescription
            if (!contentDescription.isNullOrEmpty()) {
                builder.append(contentDescription).append(",")
            }

            val count = node.childCount
            for (i in 0 until count) {
                collectText(node.getChildAt(i), builder)
            }
        }
    }

    override fun onHandleAssist(
        data: Bundle?,
        structure: AssistStructure?,
        content: AssistContent?
    ) {
        super.onHandleAssist(data, structure, content)
        val prefs = getContext().getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
        // The defaults 400, 290 and 37 apply when a key was never saved. These values are written
        // into TripCalculator's shared fields, so they must be set before calculateTrip runs
        // below.
        TripCalculator.targetEarnings = prefs.getFloat("target_earnings", 400f)
        TripCalculator.fuelPrice = prefs.getFloat("fuel_price", 290f)
        TripCalculator.kmPerGallon = prefs.getFloat("km_per_gallon", 37f)

        try {
            if (structure != null) {
                val sb = StringBuilder()
                val windowCount = structure.windowNodeCount
                for (i in 0 until windowCount) {
                    val window = structure.getWindowNodeAt(i)
                    collectText(window.rootViewNode, sb)
                }

                // An empty builder means no window had any text, so neither the calculation nor
                // the service start happens.
                if (sb.isNotEmpty()) {
                    val results = TripCalculator.calculateTrip(this.context, sb.toString())

                    if (results != null) {
                        val serviceIntent = Intent(getContext(), OverlayService::class.java)
                        serviceIntent.action = "UPDATE_DATA"
                        serviceIntent.putExtra("earningsPerHour", results.earningsPerHour)
                        serviceIntent.putExtra("pricePerKm", results.pricePerKm)
                        serviceIntent.putExtra("netProfit", results.netProfit)
                        serviceIntent.putExtra("profitPercent", results.profitPercent)
                        serviceIntent.putExtra("color", results.color)

                        // From Android O onward, the start goes through NotificationHelper's
                        // foreground-service path; older versions use a plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationHelper.startForegroundService(getContext(), serviceIntent)
                        } else {
                            getContext().startService(serviceIntent)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the walk, the calculation or the service start is only logged,
            // and no result is delivered.
            Log.e("Rideflow", "Error: ${e.message}")
        } finally {
            // Ends the session in every case, so each assist request is handled exactly once.
            finish()
        }
    }
}
