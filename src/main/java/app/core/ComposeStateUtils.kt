/*
 * Gives Java code a typed read of a Compose state that holds a Boolean; a state holding any other
 * type throws ClassCastException.
 */
package app.core

import androidx.compose.runtime.MutableState

/** Reads Compose state values for Java callers (SettingsSaveAction). */
object ComposeStateUtils {
    @JvmStatic
    fun getBoolean(state: MutableState<*>): Boolean = state.value as Boolean
}
