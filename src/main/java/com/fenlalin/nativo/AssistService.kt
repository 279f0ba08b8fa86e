/*
 * Turns an in-app broadcast into an assist session. Once the voice interaction service is ready,
 * it listens for the trigger action, and each broadcast asks the system to show a session with
 * assist data. The receiver lives from onReady to onShutdown.
 */
package com.fenlalin.nativo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession

/**
 * The app's assistant: a TRIGGER_ASSIST broadcast (from UberAccessibilityService) opens an assist
 * session, OverlayAssistSession through AssistSessionService, with the screen's structure.
 */
class AssistService : VoiceInteractionService() {
    private val triggerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast makes a new show request with empty arguments; SHOW_WITH_ASSIST asks
            // the system to give the session the screen's assist data.
            showSession(Bundle(), VoiceInteractionSession.SHOW_WITH_ASSIST)
        }
    }

    /** showSession works only from onReady on, so the receiver is registered here. */
    override fun onReady() {
        super.onReady()
        val filter = IntentFilter("com.fenlalin.nativo.TRIGGER_ASSIST")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver must state whether it is exported; when it is not
            // exported, only this app's broadcasts reach it.
            registerReceiver(triggerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(triggerReceiver, filter)
        }
    }

    override fun onShutdown() {
        unregisterReceiver(triggerReceiver)
        super.onShutdown()
    }
}
