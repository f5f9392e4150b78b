/*
 * ListView whose height can be forced to a fixed pixel value through setListViewHeight; otherwise
 * it measures with the parent's constraints.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyMaxHeightListView extends ListView {

    public MyMaxHeightListView(Context context) {
        super(context);
    }

    public MyMaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMaxHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int listViewHeight = -1;

    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec;
        // Any value of 0 or more replaces the parent's height spec with an EXACTLY spec, so 0
        // collapses the list and -1 restores normal measuring.
        if (listViewHeight > -1) {
            expandSpec = View.MeasureSpec.makeMeasureSpec(listViewHeight, View.MeasureSpec.EXACTLY);
        } else {
            expandSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
