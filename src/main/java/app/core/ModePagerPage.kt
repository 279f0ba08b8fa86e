/*
 * Builds the content lambda for a pager in which the page index picks one of three mode cards.
 * Each card shows as selected when the shared state holds its mode, and a click writes that mode
 * into the state. On the next recomposition the other cards then read as unselected.
 */
package app.core

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Pager page content: one selectable card per color mode. */
fun modePagerPage(modeState: MutableState<ColorMode>): @Composable PagerScope.(Int) -> Unit =
    { page ->
        when (page) {
            // Any page index other than 0, 1 or 2 matches no branch and draws nothing.
            0 -> ModeOptionCard.balancedOption(
                selected = modeState.value == ColorMode.BALANCED,
                onClick = { modeState.value = ColorMode.BALANCED }
            )
            1 -> ModeOptionCard.dualIntelligentOption(
                selected = modeState.value == ColorMode.DUAL_INTELLIGENT,
                onClick = { modeState.value = ColorMode.DUAL_INTELLIGENT }
            )
            2 -> ModeOptionCard.contextualOption(
                selected = modeState.value == ColorMode.CONTEXTUAL,
                onClick = { modeState.value = ColorMode.CONTEXTUAL }
            )
        }
    }
