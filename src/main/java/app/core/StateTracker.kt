/*
 * Small shared types: a listener and holder for a tracked state, a strict-mode violation
 * exception, a font-retrieval callback and a keyed store entry.
 */
package app.core

import android.graphics.Typeface

/** Told the tracked state (DispatchRunnable kind 5). */
fun interface StateListener {
    fun onValueChanged(value: Any?)
}

/** Holds a state that listeners are told of. */
class StateTracker(initial: Any?) {
    /**
     * Volatile, so a state set on one thread is seen by readers on others.
     */
    @Volatile
    var currentState: Any? = initial
}

/** A strict-mode policy violation; with the death penalty it is rethrown (DispatchRunnable kind 12). */
open class PolicyViolation(message: String) : RuntimeException(message)

/** Told of a font once it has been retrieved. */
fun interface FontLoadCallback {
    fun onFontRetrieved(typeface: Typeface)
}

/** An entry saved to the local store under [key]. */
class StoreEntry(@JvmField val key: String, @JvmField val value: Any?)
