/*
 * Hands the system a fresh OverlayAssistSession for every assist request and ignores the arguments
 * bundle, so no session state carries over between requests.
 */
package com.fenlalin.nativo

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import app.core.OverlayAssistSession

/** Creates the session of each assist request: OverlayAssistSession reads the offer. */
class AssistSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = OverlayAssistSession(this)
}
