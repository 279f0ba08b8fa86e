/*
 * Checks whether the device's active network offers internet access.
 */
package com.fenlalin.nativo.firebase

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    /** True when the active network reports internet access. */
    fun isOnline(context: Context): Boolean {
        // A missing connectivity service and a lack of any active network both answer false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
