/*
 * Moves compiled composable code to the next sibling replace group: the open group is ended before
 * key's group starts, and then its remembered slot is read.
 */
package app.core

import androidx.compose.runtime.Composer

/** Compiled-composable helper: closes the current replace group and opens the next one, then reads its remembered slot. */
object ComposerGroups {
    @JvmStatic
    fun nextRememberedValue(composer: Composer, key: Int): Any? {
        composer.endReplaceGroup()
        composer.startReplaceGroup(key)
        return composer.rememberedValue()
    }
}
