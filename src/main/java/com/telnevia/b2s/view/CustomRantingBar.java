/*
 * Builds a row of clickable star ImageViews whose selected state marks a rating. Count, size,
 * spacing, background drawable and initial count come from XML, and buildStars recreates every
 * star whenever the count or the selection is set. onMeasure and onLayout place the stars by hand
 * from starWidth, starHeight and starSpacing. onClick selects every star up to the clicked one and
 * reports the choice to an optional listener.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.frame.ViewHelper;
import com.telnevia.b2s.R.styleable;

public class CustomRantingBar extends LinearLayout implements OnClickListener, ViewHelper {
	private int					starCount		= 5;	// 数量
	private float				starWidth		= 0;	// 宽度
	private float				starHeight		= 0;	// 高度
	private int					lastSelected	= 0;
	private boolean				clickable;											// 事件属性
	private int					selCount;											// 默认值
	private float				starSpacing;
	private Context	context;
	private int starResId;
	private CountChangeListener	countChangeListener;

	public CustomRantingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, styleable.CustomRantingBar);
		starCount = a.getInt(4, 5);
		clickable = a.getBoolean(0, true);
		selCount = a.getInt(1, 0);
		// lastSelected is a zero-based star index, one less than the count; a count of 0 gives -1,
		// so any star click counts as a change.
		lastSelected = selCount - 1;
		starResId = a.getResourceId(2, -1);
		starSpacing = a.getDimension(3, 0);
		starWidth = a.getDimension(6, DensityUtil.dpToPx(26.0F));
		starHeight = a.getDimension(5, DensityUtil.dpToPx(26.0F));
		a.recycle();

		buildStars(starCount, selCount);
	}

	private void buildStars(int startCount, int selCount) {
		removeAllViews();
		// One LayoutParams object is shared by all stars.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.width = (int) starWidth;
		lp.height = (int) starHeight;

		for (int i = 0; i < startCount; i++) {
			ImageView start = new ImageView(getContext());
			start.setBackgroundResource(starResId);
			start.setOnClickListener(this);
			start.setTag(i);
			start.setLayoutParams(lp);
			if (i < selCount)
				start.setSelected(true);
			else
				start.setSelected(false);
			addView(start);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Width comes from the stars alone: five 26 px stars with 4 px spacing give 5 * 26 + 4 * 4
		// = 146. The spec size is used only when the count or width is not positive, the height is
		// always starHeight, and children are not measured here.
		float viewSpanWidth = starCount > 0 && starWidth > 0 ? starWidth * starCount + (starCount - 1) * starSpacing : widthSize;
		setMeasuredDimension((int) viewSpanWidth, (int) starHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int amount = getChildCount();
		int currentL = 0;
		for (int i = 0; i < amount; i++) {
			View view = getChildAt(i);
			if (view == null)
				continue;
			if (view instanceof ImageView) {
				ImageView star = (ImageView) view;
				// Listener and tag are set again, so each tag matches the child's current index.
				star.setOnClickListener(this);
				star.setTag(i);
				// Each star is laid out from starWidth and starHeight.
				star.layout(currentL, 0, (int) (currentL + starWidth), (int) (starHeight));
				currentL += (starWidth + starSpacing);
			}
		}
	}
	@Override
	public void onClick(View v) {
		if (!clickable)
			return;
		Object object = v.getTag();
		if (!(object instanceof Integer))
			return;
		int currentSelected = (Integer) object;
		// Tapping the star that is already the last selected does nothing, so a rating cannot be
		// cleared by tapping it again.
		if (currentSelected == lastSelected)
			return;
		for (int i = 0; i < starCount; i++) {
			ImageView start = (ImageView) this.getChildAt(i);
			if (i <= currentSelected) {
				start.setSelected(true);
			} else {
				start.setSelected(false);
			}
		}
		if (countChangeListener != null)
			countChangeListener.onCountChanged(currentSelected);
		selCount = currentSelected + 1;
		lastSelected = currentSelected;
	}

	public int getSelCount() {
		return selCount;
	}

	/**
	 * Overloads View.setSelected(boolean) with a star count; it rebuilds all stars and does not
	 * notify the listener.
	 */
	public void setSelected(int selCount) {
		this.selCount = selCount;
		lastSelected = selCount - 1;
		buildStars(starCount, selCount);
	}

	public void setStarCount(int starCount) {
		this.starCount = starCount;
		buildStars(this.starCount, selCount);
	}

	public void setCountChangeListener(CountChangeListener countChangeListener) {
		this.countChangeListener = countChangeListener;
	}

	public static interface CountChangeListener {
		public void onCountChanged(int count);
	}
}
