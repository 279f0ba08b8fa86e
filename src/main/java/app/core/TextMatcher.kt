/*
 * Tells precomputed text apart by type. SpannableText wraps a copy of the given text and forwards
 * every Spannable call to that copy.
 */
package app.core

import android.text.Spannable
import android.text.SpannableString

/**
 * Tells precomputed text apart from other text: the base form matches only [SpannableText];
 * PrecomputedTextMatcher also matches the platform's PrecomputedText.
 */
open class TextMatcher(@JvmField val maxScriptRunLength: Int) {
    open fun matches(s: CharSequence?): Boolean = s is SpannableText
}

/** Text whose layout was measured ahead of use; it reads as the spannable text it holds. */
class SpannableText private constructor(private val text: SpannableString) : Spannable by text {
    /**
     * The text and its spans are copied into a new SpannableString, so later edits to the source
     * do not reach the copy.
     */
    constructor(text: CharSequence) : this(SpannableString(text))

    override fun toString(): String = text.toString()
}
