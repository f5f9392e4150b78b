/*
 * Clickable span drawn in its own colour without underline. On click it stores its tag on the
 * clicked view as an Integer, then calls the shared listener, which can read getTag() to tell
 * spans apart.
 */
package com.telnevia.b2s.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickTagSpan extends ClickableSpan
{
  private View.OnClickListener listener;
  private int tagValue;
  private int textColor;

  public ClickTagSpan(View.OnClickListener listener, int tagValue, int textColor)
  {
    this.listener = listener;
    this.tagValue = tagValue;
    this.textColor = textColor;
  }

  public void updateDrawState(TextPaint textPaint)
  {
    super.updateDrawState(textPaint);
    textPaint.setColor(this.textColor);
    textPaint.setUnderlineText(false);
  }

  public void onClick(View view)
  {
    view.setTag(Integer.valueOf(this.tagValue));
    this.listener.onClick(view);
  }
}
