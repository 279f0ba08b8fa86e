/*
 * Tracks connectivity by reading the active network once at construction and again whenever the
 * connectivity broadcast arrives. Each reading is published into a StateFlow. The receiver is
 * registered on the application context inside the constructor, so tracking starts as soon as an
 * instance exists.
 */
package app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@JvmField
val initialValue: Int = 0

/**
 * Computed when this file's top-level values are first initialized.
 */
private val TAG: String = WorkLogger.tagWithPrefix("BrdcstRcvrCnstrntTrckr")

/**
 * Follows the active network through the connectivity broadcast: [state] holds whether a network
 * is connected and whether it is metered, and changes when the broadcast arrives.
 */
class NetworkStateTracker(context: Context) {
    private val appContext = context.applicationContext
    // `!!` turns a missing ConnectivityManager into an exception during construction.
    private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)!!
    // Seeded with a synchronous read so that state holds a real value before any broadcast
    // arrives. read() uses connectivity, so this line must stay declared after it.
    private val current = MutableStateFlow(read())

    val state: StateFlow<NetworkState> = current

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val now = read()
            Log.d(TAG, "Network state changed: $now")
            current.value = now
        }
    }

    init {
        @Suppress("DEPRECATION")
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // RECEIVER_NOT_EXPORTED exists from API 33. Older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    /** Reads the active network now. */
    @Suppress("DEPRECATION")
    fun read(): NetworkState {
        val info = connectivity.activeNetworkInfo
        val connected = info != null && info.isConnected
        // Metered is reported only while connected, so a disconnected state is always (false,
        // false).
        return NetworkState(connected, connected && connectivity.isActiveNetworkMetered)
    }

    data class NetworkState(val isConnected: Boolean, val isMetered: Boolean)
}
