package com.telnevia.b2s.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.adapter.ScrollListenerList;
import app.frame.ViewHelper;

/**
 * A ListView with pull-to-refresh at the top and load-more at the end.
 * <p>
 * Pulling the list down from its top past the header's height and letting go starts a refresh:
 * onRefresh runs once, and no pull starts another until stopRefresh (or resetState). Scrolling to
 * the last rows (offset rows before the end) starts a load-more: onLoadMore runs once, until
 * stopLoadMore, setCanLoadMore or resetState ends it. Both need a listener and are on until
 * setCanRefresh(false) / setCanLoadMore(false); no load-more starts while a refresh runs.
 */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener, ViewHelper {

    public interface PullRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    /** The header grows by half the finger's travel. */
    private static final float PULL_RATIO = 2.0F;

    private PullRefreshListener listener;
    private boolean canRefresh = true;
    private boolean canLoadMore = true;
    private boolean refreshing;
    private boolean loadingMore;
    /** Rows before the last one at which load-more starts. */
    private int offset;
    private int scrollState = SCROLL_STATE_IDLE;
    private float lastY = -1;

    private ScrollListenerList scrollListeners;

    private LinearLayout headerContent;
    private TextView headerText;
    private ProgressBar headerProgress;
    private String refreshedText;
    /** A release past this pulled height starts a refresh; a refresh keeps the header this high. */
    private int refreshHeight;

    private LinearLayout footerContent;

    public PullRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        refreshHeight = DensityUtil.dpToPx(60.0F);

        // The header's content is as high as it is pulled; the outer layout wraps it.
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        headerContent = new LinearLayout(context);
        headerContent.setGravity(Gravity.CENTER);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.GONE);
        headerContent.addView(headerProgress);
        headerText = new TextView(context);
        headerText.setPadding(DensityUtil.dpToPx(8.0F), 0, 0, 0);
        headerContent.addView(headerText);
        header.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        // The footer shows only while a load-more runs.
        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footerContent = new LinearLayout(context);
        footerContent.setGravity(Gravity.CENTER);
        footerContent.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView footerText = new TextView(context);
        footerText.setPadding(DensityUtil.dpToPx(8.0F), 0, 0, 0);
        footerText.setText("正在加载...");
        footerContent.addView(footerText);
        footerContent.setVisibility(View.GONE);
        footer.addView(footerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(50.0F)));
        addFooterView(footer, null, false);

        setOnScrollListener(null);
    }

    public void setPullRefreshListener(PullRefreshListener listener) {
        this.listener = listener;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    /** Also ends a running load-more: the caller has the page it asked for. */
    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
        stopLoadMore();
    }

    /** Load-more starts once the row offset rows before the last one is shown. */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setHeadBackground(int color) {
        headerContent.setBackgroundColor(color);
    }

    /** The scroll listener is kept beside the list's own one, which drives load-more. */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        if (scrollListeners == null) {
            scrollListeners = new ScrollListenerList();
            scrollListeners.add(this);
            scrollListeners.add(null);
            super.setOnScrollListener(scrollListeners);
        }
        scrollListeners.set(1, l);
    }

    /** Shows the header refreshing and calls onRefresh, as a pull would. */
    public void startRefresh() {
        if (!canRefresh || refreshing || listener == null) {
            return;
        }
        setSelection(0);
        beginRefresh();
    }

    /**
     * Ends the refresh and hides the header.
     *
     * @param text the header's words from now on, or null for the usual ones
     */
    public void stopRefresh(String text) {
        refreshing = false;
        if (text != null) {
            refreshedText = text;
        }
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        footerContent.setVisibility(View.GONE);
    }

    /** Ends both a refresh and a load-more. */
    public void resetState() {
        stopRefresh(null);
        stopLoadMore();
    }

    private void beginRefresh() {
        refreshing = true;
        setHeaderHeight(refreshHeight);
        listener.onRefresh();
    }

    private void setHeaderHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        lp.height = height;
        headerContent.setLayoutParams(lp);
        headerProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (refreshing) {
            headerText.setText("正在刷新...");
        } else if (height >= refreshHeight) {
            headerText.setText("松开刷新");
        } else {
            headerText.setText(refreshedText != null ? refreshedText : "下拉刷新");
        }
    }

    private int getHeaderHeight() {
        return headerContent.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move whose down went to a row starts the count here.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (canRefresh && !refreshing && listener != null && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || dy > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (dy / PULL_RATIO));
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && getHeaderHeight() > 0) {
                    if (getHeaderHeight() >= refreshHeight) {
                        beginRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the person's scrolling starts a load-more, not a layout of a list that ends on screen.
        if (scrollState != SCROLL_STATE_IDLE) {
            checkLoadMore();
        }
    }

    private void checkLoadMore() {
        if (!canLoadMore || loadingMore || refreshing || listener == null) {
            return;
        }
        int lastRow = getCount() - getFooterViewsCount() - 1;
        if (lastRow < getHeaderViewsCount() || getLastVisiblePosition() < lastRow - offset) {
            return;
        }
        loadingMore = true;
        footerContent.setVisibility(View.VISIBLE);
        listener.onLoadMore();
    }
}
