// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): logEvent
// records each event in memory, in order, so a test can read it from [events].
package com.google.firebase.analytics

import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {
    val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(mutableListOf())

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params?.let { Bundle(it) })
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
