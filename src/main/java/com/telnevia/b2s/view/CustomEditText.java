/*
 * EditText that implements ViewHelper and sends each of its three constructors through initView,
 * whose body is empty, so it behaves as a plain EditText.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.frame.ViewHelper;

public class CustomEditText extends EditText implements ViewHelper {

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CustomEditText(Context context) {
		super(context);
		initView();
	}

	private void initView() {
	}

}
