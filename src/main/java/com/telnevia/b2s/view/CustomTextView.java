/*
 * A TextView that shows a number as "+n" and can count up to it from 0 in a 600 ms ease-in-out
 * animation.
 */
package com.telnevia.b2s.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import app.frame.ViewHelper;

public class CustomTextView extends TextView implements ViewHelper
{

	float		number;

	int			duration	= 600;

	public CustomTextView(Context context)
	{
		super(context);
		init();
	}

	public CustomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{

	}

	@TargetApi(11)
	public void animateNumber(int number)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			// ObjectAnimator finds setNumber(int) by reflection from the "number" name and calls
			// it each frame, so renaming that setter or changing its parameter type stops the
			// animation.
			ObjectAnimator animator = ObjectAnimator.ofInt(this, "number", 0, number);
			animator.setDuration(duration);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.start();
		} else
		{
			setNumber(number);
		}
	}

	public float getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
		setText("+" + number);
	}
	
	
}
