/*
 * Turns every window change in one ride app into a posted request for an assist session. Bursts of
 * changes collapse into a single post on the main thread.
 */
package com.fenlalin.nativo

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import app.core.RunnableDispatcher

/**
 * Watches the Uber driver app: each window change there asks for an assist request
 * (RunnableDispatcher 23 broadcasts TRIGGER_ASSIST to AssistService), whose session reads the offer.
 */
class UberAccessibilityService : AccessibilityService() {
    private val handler = Handler(Looper.getMainLooper())
    private val triggerAssist = RunnableDispatcher(this, 23)

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Null events and events from any other package are ignored, so other apps never trigger
        // an assist.
        if (event == null || event.packageName?.toString() != RIDE_APP_PACKAGE) return
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
            event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        ) {
            // Changes that arrive before the post runs share one request.
            handler.removeCallbacks(triggerAssist)
            handler.post(triggerAssist)
        }
    }

    override fun onInterrupt() {
    }

    companion object {
        /**
         * Matched as an exact string against the event's package name.
         */
        const val RIDE_APP_PACKAGE = "com.ubercab.driver"
    }
}
