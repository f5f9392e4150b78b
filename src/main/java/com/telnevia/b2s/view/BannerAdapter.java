/*
 * Adapts a looping banner for a ViewPager. With n > 1 items the pager gets n + 2 pages: page 0
 * repeats the last item, pages 1..n are the real items, and page n + 1 repeats the first. The
 * adapter posts itself on the host page every 5000 ms to advance one page. When an edge copy is
 * selected, it maps the position back to a real page and sends delayed message 13506, which
 * onDelayedMessage handles by jumping there without animation. Pages are bound through
 * BannerItemCallbacks, and destroyed views are recycled.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.util.ImageLoaderUtil;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, ViewHelper, Runnable {
    private static final int DELAY_MS = 5000;

    private ArrayList<View> recycledViews = new ArrayList<>();
    private ViewPager viewPager;
    private Context context;
    private boolean playing;
    private boolean autoPlay;
    /**
     * Pager position of the shown page; after onPageSelected it is always one of the real pages
     * 1..itemCount.
     */
    public int currentPosition = 0;
    private LinearLayout indicatorLayout;
    private List<View> indicatorViews = new ArrayList<>();
    private int itemCount;
    private DisplayImageOptions imageOptions;
    private PageHost fragment;
    private BannerItemCallbacks callbacks;

    public interface BannerItemCallbacks {
        View createItemView();
        void onItemBound(View itemView, int position, DisplayImageOptions imageOptions);
        void onItemDestroyed(int index, View itemView);
    }

    /**
     * The two constructors differ only in the image options handed to onItemBound: a fade here,
     * and equal corner padding in the other.
     */
    public BannerAdapter(PageHost fragment, ViewPager viewPager, BannerItemCallbacks callbacks) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.viewPager = viewPager;
        this.callbacks = callbacks;
        viewPager.setOnPageChangeListener(this);
        imageOptions = ImageLoaderUtil.buildFadeOptions(R.drawable.cour_bg_def);
    }

    public BannerAdapter(PageHost fragment, ViewPager viewPager, BannerItemCallbacks callbacks, int cornerSize) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.viewPager = viewPager;
        this.callbacks = callbacks;
        viewPager.setOnPageChangeListener(this);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def,cornerSize,cornerSize,cornerSize,cornerSize);
    }

    public void start(int itemCount, boolean autoPlay, LinearLayout indicator) {
        start(true, itemCount, autoPlay, indicator);
    }

    /**
     * notifyDataSetChanged must run before setCurrentItem(1) so the pager knows the n + 2 page
     * count, and page 1 is the first real item. Indicators are rebuilt only when autoPlay is set.
     */
    public void start(boolean playing, int itemCount, boolean autoPlay, LinearLayout indicator) {
        this.playing = playing;
        this.autoPlay = autoPlay;
        this.itemCount = itemCount;
        this.indicatorLayout = indicator;
        if (autoPlay) updateIndicators();
        notifyDataSetChanged();
        viewPager.setCurrentItem(1);
        scheduleNext();
    }

    /**
     * Removing before posting keeps at most one pending advance. stop() cancels it the same way.
     */
    private void scheduleNext() {
        if (playing == false) return;
        if (fragment != null) {
            fragment.removeCallbacks(this);
            fragment.postDelayed(this, DELAY_MS);
        }
    }

    public void updateIndicators() {
        // With no items the old indicators stay as they are. Otherwise one 8dp dot with 4dp side
        // margins is created per item.
        if (itemCount == 0) return;

        indicatorLayout.removeAllViews();
        indicatorViews.clear();

        LinearLayout.LayoutParams params;
        ImageView iv;

        for (int i = 0; i < itemCount; i++) {
            iv = new ImageView(context);
            params = new LinearLayout.LayoutParams(DensityUtil.dpToPx(8.0F), DensityUtil.dpToPx(8.0F));
            params.leftMargin = DensityUtil.dpToPx(4.0F);
            params.rightMargin = DensityUtil.dpToPx(4.0F);

            indicatorLayout.addView(iv, params);
            indicatorViews.add(iv);
        }
        indicatorLayout.setVisibility(autoPlay ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getCount() {
        // Zero or one item gets no edge copies, so the banner neither loops nor auto-advances (run
        // returns for itemCount < 2).
        if (itemCount <= 1) return itemCount;
        return itemCount + 2;
    }

    public int getRealPosition() {
        return toRealPosition(currentPosition);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be rebuilt on notifyDataSetChanged, so a new itemCount rebinds all
        // views.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycledViews.add(view);
        callbacks.onItemDestroyed(position, view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        int size = recycledViews.size();
        if (size > 0) {
            view = recycledViews.get(0);
            recycledViews.remove(0);
        } else {
            view = callbacks.createItemView();
        }

        // pages past the last item wrap around to the first one
        int realIndex = 0;
        if (position == 0) {
            realIndex = itemCount - 1;
        } else if (position <= itemCount) {
            realIndex = position - 1;
        }
        if (realIndex >= 0 && realIndex < itemCount) {
            callbacks.onItemBound(view, realIndex, imageOptions);
        }

        container.addView(view);

        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // Stopping on a page other than currentPosition means an edge copy is showing, so
                // a jump back is scheduled 300 ms later.
                if (currentPosition != viewPager.getCurrentItem()) {
                    fragment.sendMessage(13506, 0, null, 300);
                }
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                viewPager.removeCallbacks(this);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    private void updateIndicator(int position) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            if (i == position) {
                indicatorViews.get(position).setBackgroundResource(R.drawable.icon_dot_white);
            } else {
                indicatorViews.get(i).setBackgroundResource(R.drawable.icon_dot_white2);
            }
        }
    }

    @Override
    public void run() {
        if (itemCount < 2) return;
        // E.g. with 3 items, page 3 advances to (3 + 1) % 5 = 4, which onPageSelected maps to 1.
        // run does not repost itself; onPageSelected schedules the next advance.
        int nextPosition = (currentPosition + 1) % (itemCount + 2);
        viewPager.setCurrentItem(nextPosition);
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = toRealPosition(position);
        // toRealPosition changed the value only for an edge copy. The jump-back message is sent
        // instead of scheduling, and the next advance is scheduled when the real page is selected.
        if (position != currentPosition) {
            fragment.sendMessage(13506, 0, null, 300);
            return;
        }
        scheduleNext();
        // Indicators are 0-based, while real pages are 1..n, so page 1 lights dot 0.
        updateIndicator(currentPosition - 1);
    }

    public int toRealPosition(int position) {
        // For n = 3, position 0 maps to 3, position 4 maps to 1, and 1..3 are unchanged.
        if (position == 0) {
            position = itemCount;
        } else if (position > itemCount) {
            position = 1;
        }
        return position;
    }

    public void stop() {
        if (fragment != null) fragment.removeCallbacks(this);
    }

    public void onDelayedMessage(int what, int arg1, Object object) {
        switch (what) {
            case 13506:
                // jump back to the real page without animation after passing an edge copy
                viewPager.setCurrentItem(currentPosition, false);
                break;
        }
    }
}
