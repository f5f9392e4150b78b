/*
 * Drives a ViewPager of focus images as an endless carousel: with two or more images the pager
 * holds size+2 pages, page 0 repeating the last image and the final page repeating the first, so
 * swiping past either end can jump silently to the matching real page. setFocuses stores the data
 * and dot row, builds the dots if asked, and starts auto-scroll. Auto-scroll posts this Runnable
 * on the host every five seconds; each run advances currentPosition. onPageSelected then wraps the
 * position, reposts the next tick and moves the highlighted dot. Once scrolling stops,
 * onPageScrollStateChanged snaps the pager to currentPosition. A tap on any image opens a page
 * based on the bean type and logs analytics events. Item views are recycled through a local pool
 * filled by destroyItem.
 */
package com.telnevia.b2s.forum;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.forum.ForumFocusBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.gardenor.afast.utils.DimensionPixelUtil;
import com.gardenor.afast.view.RecycleImageView;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 焦点图
 */

public class FocusPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener, ListConstants, Runnable {

    /**
     * Delay in milliseconds passed to host.postDelayed between automatic page advances.
     */
    private static final int SCROLL_DELAY = 5000; // 滚动间隔5秒钟
    private Context context; // 上下文
    private LinearLayout dotsLayout; // 点线性布局
    private List<View> dotViews = new ArrayList<View>(); // 点集合
    private ViewPager pager;
    private ArrayList<ForumFocusBean> focuses; // 焦点图数据集合
    private PageHost host;
    /**
     * A pager page index, not a data index; after run or onPageSelected wraps it, it lies in
     * 1..size and the shown image is focuses[currentPosition-1].
     */
    public int currentPosition = 0; // 当前位置
    /**
     * Views removed by destroyItem wait here and are reused first by instantiateItem, so only a
     * few image views are ever created.
     */
    private ArrayList<View> recycledViews = new ArrayList<View>(); // 存放的垃圾桶，被回收的item View的集合
    private boolean showDots;
    private DisplayImageOptions imageOptions;

    private String bannerTag, dotTag; // 焦点图和焦点点的事件分析标签

    /**
     * 构造函数
     */
    public FocusPagerAdapter(PageHost host, ViewPager pager, String bannerTag, String dotTag) {
        this.context = host.getActivity();
        this.host = host;
        this.pager = pager;
        // Registering as the page change listener is how this adapter tracks currentPosition and
        // the highlighted dot.
        this.pager.setOnPageChangeListener(this);
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, 0, 0, 0, 0);
        this.bannerTag = bannerTag;
        this.dotTag = dotTag;
    }

    //设置焦点图数据集合
    public void setFocuses(ArrayList<ForumFocusBean> focuses, boolean showDots, LinearLayout layout) {
        this.showDots = showDots;
        this.focuses = focuses;
        this.dotsLayout = layout;

        // Because getItemPosition returns POSITION_NONE, this notification rebuilds every page
        // from the new list.
        notifyDataSetChanged();
        // When showDots is false, buildDots is skipped and the dot row is left as it was.
        if (showDots) {
            //构建点点
            buildDots();
        }
        // Auto-scroll is scheduled even for a single image; run then returns without moving.
        startAutoScroll();
    }

    //开始自动滚动
    private void startAutoScroll() {
        if (host != null) {
            // Removing any pending callback first keeps a single tick queued, so repeated calls
            // don't speed up scrolling.
            host.removeCallbacks(this);
            host.postDelayed(this, SCROLL_DELAY);
        }
    }

    //构建点点
    public void buildDots() {
        // Empty data leaves the old dots in place and does not move the pager.
        if (focuses == null || focuses.size() == 0) {
            return;
        }

        dotsLayout.removeAllViews();
        dotViews.clear();
        // 生成点view
        for (int i = 0; i < focuses.size(); i++) {
            ImageView image = new ImageView(context);
            // Each dot is 8dp square with a 4dp margin on each side, converted to pixels.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) DimensionPixelUtil.dip2px(context, 8), (int) DimensionPixelUtil.dip2px(context, 8));
            lp.leftMargin = (int) DimensionPixelUtil.dip2px(context, 4);
            lp.rightMargin = (int) DimensionPixelUtil.dip2px(context, 4);
            dotsLayout.addView(image, lp);
            dotViews.add(image);
        }
        // 移动到第一个
        pager.setCurrentItem(1);
        // Page 1 is the first real image, so dot 0 is lit to match.
        highlightDot(0);
        // Covers direct calls of this public method, where showDots may be false.
        dotsLayout.setVisibility(showDots ? View.VISIBLE : View.GONE); // 根据条件显示点点
    }

    @Override
    public int getCount() {
        // Zero or one image needs no wrap pages; otherwise two extra pages frame the list, e.g. 3
        // images give 5 pages showing [img3, img1, img2, img3, img1].
        if (focuses == null || focuses.size() == 0) return 0;
        if (focuses.size() == 1) return 1;
        return focuses.size() + 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object key) {
        return view == key;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and re-create every page instead of
        // keeping the old ones.
        return POSITION_NONE; //不要缓存 即每次加载
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // A pooled view keeps the click listener it was given when it was first created.
        recycledViews.add(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (recycledViews.size() > 0) {
            view = recycledViews.get(0); // 取第一个
            recycledViews.remove(0);
        } else { // 创建新的
            view = new RecycleImageView(context);
            ((RecycleImageView) view).setScaleType(ImageView.ScaleType.FIT_XY); // 设置填充父控件
            view.setOnClickListener(this);
        }

        // Maps a pager page to a data index: with 3 images, page 0 gives 2, pages 1..3 give 0..2,
        // and page 4 gives 0.
        int dataIndex = 0;
        if (position == 0) {
            dataIndex = focuses.size() - 1;
        } else if (position <= focuses.size()) {
            dataIndex = position - 1;
        } else {
            dataIndex = 0;
        }
        // The view is added to the container only for a valid index, but it is returned either
        // way.
        if (dataIndex >= 0 && dataIndex < focuses.size()) {
            ForumFocusBean data = focuses.get(dataIndex);
            ((RecycleImageView) view).init(data.imageUrl, imageOptions); // 加载图片
            container.addView(view);
        }

        return view;
    }

    /**
     * 根据实体类跳转
     */
    public void handleJump(ForumFocusBean bean){
        // Beans with a null or empty type are ignored, and types other than the two below do
        // nothing.
        if (bean == null || TextUtils.isEmpty(bean.type)) return;
        switch (bean.type) {
            case "h5":
                // The URL or post id is read from the bean's ext JSON and passed to SecondAct
                // under request code 3300 or 5200.
                String url = JsonWrapper.extractString(bean.ext, "url");
                new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 3300).put("url", url).start();
                break;
            case "forum_detail":
                String postId = JsonWrapper.extractString(bean.ext, "postId");
                new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 5200).put("id",
                        postId).start();
                break;
        }
    }

    /**
     * 设置选中点
     */
    private void highlightDot(int position) {
        // Only the dot at position gets the yellow background and all others are gray; a position
        // outside the range leaves every dot gray.
        for (int i = 0; i < dotViews.size(); i++) {
            if (i == position) {
                dotViews.get(position).setBackgroundResource(R.drawable.icon_dot_yellow);
            } else {
                dotViews.get(i).setBackgroundResource(R.drawable.icon_dot_gray);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The image is chosen from currentPosition, not from the tapped view; wrapPosition keeps
        // it in 1..size, so get(position-1) is the image on screen, and the logged label uses that
        // 1-based number.
        int position = wrapPosition(currentPosition);
        handleJump(focuses.get(position - 1));
        Logger2.onEvent(bannerTag, "第" + position + "张焦点图");
        if (dotTag != null) Logger2.onEvent(dotTag, "焦点图");
    }

    @Override
    public void run() {
        // Auto-advance needs at least two images.
        if (focuses == null || focuses.size() < 2) return;
        // Advances one page modulo size+2 and then wraps: with 3 images, page 3 becomes 4, which
        // wraps to 1, so the pager is sent straight to page 1.
        currentPosition = (currentPosition + 1) % (focuses.size() + 2);
        currentPosition = wrapPosition(currentPosition);
        pager.setCurrentItem(currentPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // 滚动轮播图相应的点点
        currentPosition = wrapPosition(position);
        // Reposting here restarts the five-second timer after every page change, manual or
        // automatic.
        startAutoScroll(); // 开始下一次滚动
        // Dots are zero-based while real pages start at 1.
        highlightDot(currentPosition - 1);
        if (position != currentPosition) {
            return;
        }
    }

    /**
     * 根据超出的一个或者两个页面,进行包裹，回归到拼接好的集合
     */
    private int wrapPosition(int position) {
        // Page 0, the copy of the last image, maps to size, and any page past size, the copy of
        // the first image, maps to 1; real pages pass through unchanged.
        if (position == 0) {
            position = focuses.size(); // 进行包裹
        } else if (position > focuses.size()) {
            position = 1; // 进行包裹
        }
        return position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 等待滚动到指定位置时，设置到设定停止的页面，不做动画
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE: // 停止
                // When scrolling ends on a wrap page, the pager jumps without animation to the
                // real page showing the same image, so the user can keep swiping in either
                // direction.
                if (currentPosition != pager.getCurrentItem()) {
                    pager.setCurrentItem(currentPosition, false);
                }
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                // Cancels any callback of this runnable queued on the pager while a page settles.
                pager.removeCallbacks(this);
                break;
            default:
                break;
        }
    }

    //暂停自动滚动
    public void stopAutoScroll(){
        // Cancels the pending tick; auto-scroll resumes on the next setFocuses call or page
        // selection.
        if (host!=null) host.removeCallbacks(this);
    }
}
