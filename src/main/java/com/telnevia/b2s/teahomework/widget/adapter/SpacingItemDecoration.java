/*
 * Gives every item the same offset on all four sides, so neighbouring items end up twice the
 * spacing apart, e.g. 8 px at the edges and 16 px between items.
 */
package com.telnevia.b2s.teahomework.widget.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private int offset;

	public SpacingItemDecoration(int spacing) {
		this.offset = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		outRect.left = offset;
		outRect.top = offset;
		outRect.right = offset;
		outRect.bottom = offset;
	}
}
