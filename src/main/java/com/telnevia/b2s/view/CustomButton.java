/*
 * Button that, whichever of its three constructors runs, sets its typeface to the shared
 * DensityUtil.typeface; a RuntimeException from setTypeface is printed and the button keeps its
 * default typeface.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.frame.ViewHelper;

public class CustomButton extends Button implements ViewHelper {

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CustomButton(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		try {
			setTypeface(DensityUtil.typeface);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

}
