/*
 * Lays children out in wrapping lines, honouring their margins and the container padding, with an
 * optional line gap read from XML. Overlay mode keeps every line at the same y, so the lines draw
 * over each other. onLayout records the usable width inside the padding, and packLines and
 * spreadLines depend on it and on the children's measured widths, so they need a measure and
 * layout pass first. packLines reorders the children with a subset-sum search so each line is
 * filled as fully as possible. spreadLines inserts fixed-width SpacerView children between the
 * children of each full line so the line spans the usable width.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R.styleable;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    private boolean overlay;
    private int lineSpacing = 0;
    /**
     * lastLineWidth holds the total width, margins included and padding excluded, of the line just
     * closed; lastRightMargin holds the right margin of the child that wrapped.
     */
    public int lastRightMargin;
    public int lastLineWidth;
    private int availableWidth;
    /**
     * Holds the views chosen by selectFittingViews, in line order; packLines re-adds them and then
     * empties the list.
     */
    List<View> pendingViews = new ArrayList<View>();

    private Context context;

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs,
                styleable.FlowLayout);
        // Reads index 0 of R.styleable.FlowLayout; when the attribute is missing, lines have no
        // gap between them.
        lineSpacing = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Takes effect on the next measure and layout, because this setter requests neither.
     */
    public void setOverLay(boolean overlay) {
        this.overlay = overlay;
    }

    @Override
    /**
     * 测量布局
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        // x starts with both side paddings, so comparing it with the full width checks the line
        // against the width inside the padding.
        int x = paddingLeft + paddingRight;
        int y = paddingTop;
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE)
                continue;

            // Measure the child.
            measureChildWithMargins(child, widthMeasureSpec, 0,
                    heightMeasureSpec, y);

            // The cast holds because generateLayoutParams and checkLayoutParams keep every child
            // on MarginLayoutParams.
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int rightMargin = lp.rightMargin;

            int spaceLimitHorizontal = childWidth + lp.leftMargin + lp.rightMargin;
            int spaceVertical = childHeight + lp.topMargin + lp.bottomMargin;

            //换行
            if (x + spaceLimitHorizontal > maxWidth) {

                // These public values are overwritten at every wrap, so they hold only what the
                // last wrap gave.
                lastLineWidth = x - paddingLeft - paddingRight;
                lastRightMargin = rightMargin;
                // In overlay mode y never advances, so the height then covers only the last line's
                // height plus padding.
                if (!overlay) {
                    y += lineHeight + lineSpacing;
                }
                // Move back to the initial horizontal position and one line bellow.
                x = paddingLeft + paddingRight;
                lineHeight = 0;
            }

            // Make sure the line height is equals to the largest visible child height.
            if (spaceVertical > lineHeight) {
                lineHeight = spaceVertical;
            }

            // Move for the next child on the current line.
            x += spaceLimitHorizontal;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            height = y + lineHeight + paddingBottom;
        } else {
            height = heightSize;
        }
        setMeasuredDimension(maxWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();

        final int parentLeft = paddingLeft;
        final int parentTop = paddingTop;
        final int parentRight = r - l;

        // This is the usable width inside the padding. packLines and spreadLines read it, and it
        // stays 0 until the first layout.
        availableWidth = parentRight - parentLeft - paddingRight;

        int x = parentLeft;
        int y = parentTop;

        // Width used on the current line, padding included
        int lineWidth = paddingLeft + paddingRight;
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE)
                continue;

            // Get the maximum size of the child
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int spaceLimitHorizontal = childWidth + lp.leftMargin + lp.rightMargin;
            int spaceLimitVertical = childHeight + lp.topMargin + lp.bottomMargin;

            //换行
            if (lineWidth + spaceLimitHorizontal > parentRight) {
                if (!overlay) {
                    y += lineHeight + lineSpacing;
                }
                // Move back to the initial horizontal position and one line bellow.
                x = parentLeft;
                lineWidth = paddingLeft + paddingRight;
                lineHeight = 0;
            }

            // The child's box starts after its left margin; both margins are counted in the
            // advance below.
            child.layout(x + lp.leftMargin,
                    y + lp.topMargin,
                    x + lp.leftMargin + childWidth,
                    y + lp.topMargin + childHeight);

            // Make sure the line height is equals to the largest visible child height.
            if (spaceLimitVertical > lineHeight) {
                lineHeight = spaceLimitVertical;
            }

            // Move for the next child on the current line.
            lineWidth += spaceLimitHorizontal;
            x += spaceLimitHorizontal;
        }
    }

    /**
     * These four overrides give every child MarginLayoutParams, which the casts in measure,
     * layout, packLines and spreadLines need. A child added without params gets wrap content in
     * both directions.
     */
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Reorders the children so that each line is filled as fully as possible.
     */
    public void packLines() {
        final int count = this.getChildCount();
        if (count == 0) {
            return;
        }

        // SpacerView children left by an earlier spreadLines are skipped here, and removeAllViews
        // drops them below, because only the chosen views are re-added.
        int childCount = 0;
        for (int i = 0; i < count; i++) {
            if (getChildAt(i) instanceof SpacerView) {
                continue;
            }
            childCount++;
        }

        View[] children = new View[childCount];
        int[] childWidths = new int[childCount];

        int lastViewIndex = 0;
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child instanceof SpacerView) {
                continue;
            }

            children[lastViewIndex] = child;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            // Widths include margins and come from the last measure pass.
            childWidths[lastViewIndex] = childWidth + lp.leftMargin + lp.rightMargin;
            lastViewIndex++;
        }

        // selectFittingViews appends the chosen views to pendingViews line by line, before the old
        // children are removed.
        selectFittingViews(children, childWidths);
        this.removeAllViews();

        for (View view : pendingViews) {
            this.addView(view);
        }
        pendingViews.clear();
    }

    /**
     * Picks the views that fill one line best (0/1 knapsack over the widths),
     * queues them in pendingViews and repeats with the remaining views.
     */
    private void selectFittingViews(View[] views, int[] viewWidths) {

        int subCount = views.length;
        // Rows are view counts from 0 to n and columns are widths from 0 to availableWidth, so
        // memory grows with the view count times the pixel width.
        int[][] graph = new int[subCount + 1][availableWidth + 1];
        for (int i = 0; i < subCount + 1; i++) {
            for (int j = 0; j < availableWidth; j++) {
                graph[i][j] = 0;
            }
        }
        boolean[] selectedOrNot = new boolean[subCount];
        for (int i = 0; i < subCount; i++) {
            selectedOrNot[i] = false;
        }

        for (int i = 1; i <= subCount; i++) {
            // graph[i][j] is the largest total width not above j using the first i views. Cells
            // narrower than the view copy the row above, which keeps j - width from going negative.
            for (int j = 0; j <= availableWidth; j++) {
                graph[i][j] = (j < viewWidths[i - 1] || graph[i - 1][j] > graph[i - 1][j - viewWidths[i - 1]] + viewWidths[i - 1])
                        ? graph[i - 1][j] : (graph[i - 1][j - viewWidths[i - 1]] + viewWidths[i - 1]);
            }
        }

        // Walks back from the full table: where taking view i-1 explains the best value at width
        // j, that view is chosen and its width taken off j. Example: width 10, views 6, 5, 4: the
        // best total is 10; the 4 is taken, the 5 is not because 6 alone is best at width 6, then
        // the 6 is taken.
        int i = subCount, j = availableWidth;
        while (i > 0) {
            if (j < viewWidths[i - 1]) {
                break;
            } else if (graph[i][j] == graph[i - 1][j - viewWidths[i - 1]] + viewWidths[i - 1]) {
                selectedOrNot[i - 1] = true;
                j -= viewWidths[i - 1];
            }
            i--;
        }
        // A best value of zero means no view fits the line, so the first view is taken alone and
        // the remaining list still shrinks.
        if (subCount > 0 && graph[subCount][availableWidth] == 0) {
            selectedOrNot[0] = true;
        }

        // Chosen views are queued in their original order; subCount becomes the number of views
        // left over.
        for (i = 0; i < selectedOrNot.length; i++) {
            if (selectedOrNot[i]) {
                pendingViews.add(views[i]);
                subCount--;
            }
        }

        if (subCount == 0) {
            return;
        }

        View[] newViews = new View[subCount];
        int[] newViewWidths = new int[subCount];

        j = 0;
        for (i = 0; i < selectedOrNot.length; i++) {
            if (!selectedOrNot[i]) {
                newViews[j] = views[i];
                newViewWidths[j] = viewWidths[i];
                j++;
            }
        }

        // Each call handles one line, so recursion depth grows with the number of lines.
        selectFittingViews(newViews, newViewWidths);
    }

    /**
     * Inserts spacer views between the children of each line so the line spans the full width.
     */
    public void spreadLines() {
        final int count = this.getChildCount();
        if (count == 0) {
            return;
        }

        // Spacers from an earlier call are counted out here and not re-added, so repeated calls do
        // not stack spacers.
        int childCount = 0;
        for (int i = 0; i < count; i++) {
            if (getChildAt(i) instanceof SpacerView) {
                continue;
            }
            childCount++;
        }

        View[] children = new View[childCount];
        int[] childWidths = new int[childCount];

        int lastViewIndex = 0;
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child instanceof SpacerView) {
                continue;
            }

            children[lastViewIndex] = child;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            childWidths[lastViewIndex] = childWidth + lp.leftMargin + lp.rightMargin;
            lastViewIndex++;
        }

        this.removeAllViews();

        int lineAllocatedWidth = 0;
        int lastLineStart = 0;
        for (int i = 0; i < childCount; i++) {

            // Lines are cut greedily in child order against availableWidth, with margins already
            // counted in childWidths.
            if (lineAllocatedWidth + childWidths[i] <= availableWidth) {

                // Child fits on this line so just add it.

                lineAllocatedWidth += childWidths[i];

            } else {

                // Done with the line, so add in the appropriate spacing views
                int widthDiff = availableWidth - lineAllocatedWidth;
                // denom is the number of gaps on the closed line, children lastLineStart to i - 1.
                // Example: width 300, children 100, 100, 150: the third overflows at i = 2,
                // widthDiff is 100, denom is 1 and one 100 px spacer goes between the first two. A
                // child too wide to fit alone at a line start gives denom -1, so no line is closed
                // there.
                int denom = (i - 1) - lastLineStart;
                if (denom >= 0) {
                    // Integer division drops the remainder, so 100 px over 3 gaps gives 33 each. A
                    // single-child line gets 0 and no spacer, since the loop below does not run.
                    int spacingWidth = denom > 0 ? widthDiff / denom : 0;

                    // One params object is shared by every spacer on the line; its height of 0
                    // keeps the spacers from adding to the line height.
                    MarginLayoutParams lp = new MarginLayoutParams(spacingWidth, 0);
                    int viewIndex = lastLineStart;
                    while (viewIndex < i - 1) {
                        this.addView(children[viewIndex]);
                        this.addView(new SpacerView(context), lp);
                        viewIndex++;
                    }
                    this.addView(children[viewIndex]);

                    // i is decremented so the overflowing child is tested again as the first child
                    // of the new line.
                    lastLineStart = i;
                    i--;
                    lineAllocatedWidth = 0;
                }
            }
        }

        // The last line is added without spacers, so it stays left-aligned.
        int viewIndex = lastLineStart;
        while (viewIndex < childCount) {
            this.addView(children[viewIndex]);
            viewIndex++;
        }
    }

    /**
     * Packs the lines, then spreads each line over the full width.
     */
    public void packAndSpreadLines() {
        // Order matters: packing rebuilds the child list without spacers, and spreading then cuts
        // lines in that order and inserts new spacers.
        packLines();
        spreadLines();
    }

    /**
     * Marker type only: the instanceof checks in packLines and spreadLines use it to tell inserted
     * gaps from real children.
     */
    class SpacerView extends View {

        public SpacerView(Context context) {
            super(context);
        }
    }
}
