/*
 * Arranges children left to right in rows, wrapping a child to a new row when the space left in
 * the current row cannot hold it, with fixed horizontal and vertical gaps and equal padding above
 * the first row and below the last. The constructor reads the spacing, the padding and a centering
 * flag from XML attributes, falling back to dimen resources. onMeasure and onLayout run the same
 * wrap test on the children's measured widths, so the row count behind the height matches the rows
 * that are placed. When centering is on, onLayout first computes each row's left edge into
 * childOffsets and then places the children from it.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.R.styleable;

import java.util.HashMap;

public class FlowLabelLayout extends ViewGroup {

    private int paddingTopBottom = 25;
    private int verticalSpacing = 25;
    private int horizontalSpacing = 25;
    private boolean centered = false;
    /**
     * Maps the index of the first child in each row to that row's left edge. It is filled only
     * when centered and cleared at the start of every layout, so an uncentered layout starts each
     * row at x 0.
     */
    HashMap<Integer, Integer> childOffsets = new HashMap<Integer, Integer>();

    private Context context;

    public FlowLabelLayout(Context context) {
        this(context, null);
    }

    public FlowLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        final Resources resources = context.getResources();
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                styleable.FlowLabelLayout);

        // The attribute indices (2, 0, 3, 1) are positions in R.styleable.FlowLabelLayout. Each
        // dimension falls back to its dimen resource when the attribute is absent.
        paddingTopBottom = (int) a.getDimension(
                2, resources
                        .getDimension(R.dimen.flow_label_padding_top_bottom));
        horizontalSpacing = (int) a.getDimension(
                0, resources
                        .getDimension(R.dimen.flow_label_padding_horizontal));
        verticalSpacing = (int) a.getDimension(
                3,
                resources
                        .getDimension(R.dimen.flow_label_padding_vertical_space));
        centered = a.getBoolean(1, false);

        a.recycle();
    }

    /**
     * Width is always the full size from the spec; height adds the row heights, the gaps between
     * rows and both paddings. Example: width 300, spacing 25, three children 100 wide: free space
     * goes 300, 175, 50, and the third child wraps, giving two rows and one vertical gap.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int row = 1;
        int rowHeight = 0;
        int freeSpace = 0;

        int count = getChildCount();
        int maxW = MeasureSpec.getSize(widthMeasureSpec);

        freeSpace = maxW;
        int tempHeight = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Each child may be at most the width minus one horizontal gap wide, and may be any
            // height.
            child.measure(MeasureSpec.makeMeasureSpec(maxW - horizontalSpacing,
                    MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (freeSpace < childWidth) {
                row++;
                tempHeight += rowHeight;
                freeSpace = maxW;
                rowHeight = 0;
            }
            rowHeight = Math.max(rowHeight, childHeight);
            freeSpace = freeSpace - childWidth - horizontalSpacing;
        }

        setMeasuredDimension(maxW, tempHeight + rowHeight
                + (row - 1) * verticalSpacing + 2 * paddingTopBottom);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int maxW = r - l;
        int rowHeight = 0;
        int freeSpace = 0;
        int xPos = 0;
        int yPos = paddingTopBottom;
        childOffsets.clear();
        if (centered) {
            // Left offset of the first child of each row, so the row is centered
            freeSpace = maxW;
            int firstIndex = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                if (freeSpace < childWidth) {
                    // One extra gap was subtracted after the row's last child, so adding it back
                    // gives the unused width, and half of that is the left margin. Example: width
                    // 300, two children 100 wide: free space ends at 50, so left is (50 + 25) / 2
                    // = 37.
                    int left = (freeSpace + horizontalSpacing) / 2;
                    childOffsets.put(firstIndex, left);
                    freeSpace = maxW;
                    firstIndex = i;
                }
                freeSpace = freeSpace - childWidth - horizontalSpacing;
            }
            // The last row never reaches the wrap test, so its offset is stored after the loop.
            int left = (freeSpace + horizontalSpacing) / 2;
            childOffsets.put(firstIndex, left);
        }
        freeSpace = maxW;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // This is the same wrap test as in onMeasure, so rows break at the same children.
            if (freeSpace < childWidth) {
                yPos += rowHeight + verticalSpacing;
                freeSpace = maxW;
                rowHeight = 0;
                xPos = 0;
            }
            // Only the first child of a row has an entry; later children in the row follow on from
            // xPos.
            if (childOffsets.containsKey(i)) {
                xPos = childOffsets.get(i);
            }
            child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);
            rowHeight = Math.max(rowHeight, childHeight);
            xPos += horizontalSpacing + childWidth;
            freeSpace = freeSpace - childWidth - horizontalSpacing;
        }
    }

}
