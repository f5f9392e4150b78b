/*
 * Shows a one-line hint as a child of a RelativeLayout, placed next to an anchor view. Its margins
 * come from the anchor's on-screen rectangle minus the parent's on-screen rectangle. show and
 * showAt give a rectangle and a phase to the shared HintAnimator and post it, first removing any
 * pending run so that only the latest request acts; showAbove places the hint at once. The
 * animator's phase picks the placement; after placing the hint it switches to phase 1, whose run
 * hides the view. The layout params must be RelativeLayout.LayoutParams, since every placement
 * path casts them.
 */
package com.telnevia.b2s.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;

public class HintPopupView extends LinearLayout
{
    private static final long HIDE_DELAY_MS = 1000;

    @SuppressLint("NewApi")
    public HintPopupView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public HintPopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public HintPopupView(Context context)
    {
        super(context);
        this.context = context;
        initView();
    }

    private TextView hintView;
    /**
     * Kept for callers and also read by the animator: phases 2 and 3 schedule the automatic hide
     * only when it is above 4.
     */
    private int helpIdx = -1;

    public void show(String hint, View anchor, boolean above)
    {
        if (TextUtils.isEmpty(hint) || anchor == null)
            return;
        hintView.setText(hint);
        // Reuses the animator's rectangle instead of allocating one per call; it is null only
        // before the first request.
        Rect global = animator.anchorRect;
        if (global == null)
            global = new Rect();
        anchor.getGlobalVisibleRect(global);
        removeCallbacks(animator);
        // Phase 2 places the hint above the anchor, phase 3 below it.
        post(animator.prepare(global, above ? 2 : 3));
    }

    public void initView()
    {
        View view = View.inflate(context, R.layout.item_popwin_start_hide, this);
        hintView = (TextView) view.findViewById(R.id.tv_paly_hide);
    }

    private Context context;

    public void setHelpIdx(int helpIdx)
    {
        this.helpIdx = helpIdx;
    }

    public int getHelpIdx()
    {
        return helpIdx;
    }

    private HintAnimator animator = new HintAnimator();

    public void showAt(String word, View moveView, Rect anchorRect)
    {
        removeCallbacks(animator);
        hintView.setText(word);
        // Phase 0 centres the hint above the rectangle and hides it after HIDE_DELAY_MS. The run
        // overwrites the given Rect with the parent's visible rectangle, so callers must not reuse
        // it.
        post(animator.prepare(anchorRect, 0));
    }

    public void showAbove(String hint, View view)
    {
        hintView.setText(hint);
        Rect global = new Rect();
        view.getGlobalVisibleRect(global);
        int left = global.left;
        // Puts the hint's bottom on the anchor's top edge, using the size from the last measure
        // pass.
        int top = -getMeasuredHeight() + global.top;
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) getLayoutParams();
        View parent = (View) getParent();
        if (parent == null)
            return;
        parent.getGlobalVisibleRect(global);
        left -= global.left;
        top -= global.top;
        // Centres the hint on the anchor's left edge, not its middle: anchor left 300, parent left
        // 0 and hint width 200 give a left margin of 200.
        lps.leftMargin = left - getMeasuredWidth() / 2;
        lps.topMargin = top;
        setLayoutParams(lps);
        setVisibility(View.VISIBLE);
    }

    private class HintAnimator implements Runnable
    {

        private Rect anchorRect;
        /**
         * -1 means nothing is pending, and a run in that phase does nothing.
         */
        private int phase = -1;

        public HintAnimator prepare(Rect anchorRect, int phase)
        {
            this.anchorRect = anchorRect;
            this.phase = phase;
            return this;
        }

        @Override
        public void run()
        {
            if (phase == 0)
            {
                // Switching to phase 1 before posting makes the delayed run hide the view.
                phase = 1;
                postDelayed(this, HIDE_DELAY_MS);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) getLayoutParams();
                // Example: an anchor from x 100 to x 300 and an 80 px wide hint give 160, before
                // the parent's left edge is subtracted.
                lps.leftMargin = (anchorRect.left + anchorRect.right - getMeasuredWidth()) / 2;
                lps.topMargin = anchorRect.top - getMeasuredHeight();
                ((View) getParent()).getGlobalVisibleRect(anchorRect);
                lps.leftMargin -= anchorRect.left;
                lps.topMargin -= anchorRect.top;
                setLayoutParams(lps);
                setVisibility(View.VISIBLE);
            }
            else if (phase == 1)
            {
                // Returns to idle so that a stray run does nothing.
                phase = -1;
                setVisibility(View.INVISIBLE);// INVISIBLE
            }
            else if (phase == 2 || phase == 3)
            {
                boolean above = phase == 2;
                phase = 1;
                if (helpIdx > 4)
                    postDelayed(this, HIDE_DELAY_MS);
                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) getLayoutParams();
                View parent = (View) getParent();
                // Without a parent the hint is not placed, although a hide may already be
                // scheduled.
                if (parent == null)
                    return;
                int left = anchorRect.left + anchorRect.width() / 2;
                int top = -getMeasuredHeight() + (above ? anchorRect.top : anchorRect.bottom);
                parent.getGlobalVisibleRect(anchorRect);
                left -= anchorRect.left;
                top -= anchorRect.top;
                lps.leftMargin = left - getMeasuredWidth() / 2;
                // Hints below the anchor get 10 px more. The top is still the anchor's bottom
                // minus the hint height, so the hint's bottom ends 10 px below the anchor's bottom
                // edge.
                lps.topMargin = above ? top : top + 10;
                setLayoutParams(lps);
                setVisibility(View.VISIBLE);
            }
        }

    }
}
