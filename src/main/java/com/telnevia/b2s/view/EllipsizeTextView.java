/*
 * A CustomTextView whose text is cut, just before drawing, to fit the width between its compound
 * paddings, with an ellipsis at the end.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

public class EllipsizeTextView extends CustomTextView {

	private CharSequence ellipsizedText = null;

	public EllipsizeTextView(Context context) {
		super(context);
	}

	public EllipsizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CharSequence text = getText();
		// Reference comparison: after setText the next pass ellipsizes again, finds nothing left
		// to cut and draws.
		if(!TextUtils.isEmpty(text) && ellipsizedText != text) {
			ellipsizedText = TextUtils.ellipsize(text, getPaint(),
					getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(), TextUtils.TruncateAt.END);
			if (!ellipsizedText.equals(text)) {
				setText(ellipsizedText);
				invalidate();
				// This pass draws nothing; invalidate schedules the pass that draws the shortened
				// text.
				return;
			}
		}
		super.onDraw(canvas);
	}
}
