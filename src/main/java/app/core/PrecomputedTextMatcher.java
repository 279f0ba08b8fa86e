/*
 * A TextMatcher that accepts only PrecomputedText or SpannableText values.
 */
package app.core;

import android.text.PrecomputedText;

public final class PrecomputedTextMatcher extends TextMatcher {
  public PrecomputedTextMatcher(int maxScriptRunLength) {
    super(maxScriptRunLength);
  }





  @Override
  public boolean matches(CharSequence s) {
    return s instanceof PrecomputedText || s instanceof SpannableText;
  }
}
