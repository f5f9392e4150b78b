/*
 * Shows the forum home list (a focus strip, banners and posts) through one CompositeAdapter whose
 * rows are chosen by an id list. onCreateView builds the views once, shows whatever the "PostList"
 * disk cache holds, then calls loadData to fetch the home page. A successful reply replaces the
 * three lists, rewrites the cache and rebuilds the rows in refreshContent. A failed request or no
 * network shows the full-screen error only while the list is still empty. Pull-to-refresh reruns
 * loadData, and the title's right text and the "全部" footer open other post lists.
 */
package com.telnevia.b2s.forum;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.bean.forum.ForumBannerBean;
import com.telnevia.b2s.bean.forum.ForumFocusBean;
import com.telnevia.b2s.bean.forum.PostBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.adapter.DrawableGroup;
import app.adapter.SingleViewGroup;
import z.cache.DiskCache;
import app.drawable.ColorBarDrawable.EdgeDrawable;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * 家长圈首页
 */
public class ParentCircleFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, PullRefreshListView.PullRefreshListener {

    private static final String TITLE = "家长圈首页";
    /**
     * Keys for the three lists in the "PostList" disk cache. onHttpOK writes them and onCreateView
     * reads them back, so both sides must use the same keys.
     */
    private static final String KEY_POST_LIST = "postlist";
    private static final String KEY_FOCUS_LIST = "focuslist";
    private static final String KEY_BANNER_LIST = "bannerlist";

    /**
     * Used as the request code of the home page request, the only request this fragment sends.
     */
    private static final int FIRST_PAGE = 1;

    private PullRefreshListView listView;

    private CompositeAdapter adapter;

    private ForumFocusView focusItem;
    private ForumBannerView bannerItem;
    private PostListAdapter postItem;

    private DrawableGroup divider;

    private SingleViewGroup moreHolder;
    private CustomTextView moreButton;

    private ArrayList<ForumFocusBean> focusList;
    private ArrayList<ForumBannerBean> banners;
    private ArrayList<PostBean> posts;

    private View networkErrorView;
    private View emptyView;

    /**
     * Set once any reply, good or failed, has come back. Until then an empty list shows no empty
     * view, so an empty cache on first open does not show "nothing here" before the request
     * answers.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once. When the fragment's view is asked for again, the same
        // rootView is returned with its list and data.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_base_listview, container, false);
            findView(R.id.RlTitle).setBackgroundColor(0xFF25B7FF);
            setPageName("圈子首页");
            setTitles(null, "圈子", null);

            Logger2.onEvent(TITLE, "进入");
            ((TextView) setRightText("我参与的")).setTextColor(0xFFFFFFFF);
            listView = (PullRefreshListView) findView(R.id.mLv);
            // The footer button is made in code and is given no id, which is why onClick matches
            // it by reference in its default branch.
            moreButton = new CustomTextView(listView.getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, -2);
            params.height = DensityUtil.dpToPx(40.0F);
            moreButton.setLayoutParams(params);
            moreButton.setText("全部");
            moreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            moreButton.setTextColor(0xFF999999);
            moreButton.setGravity(Gravity.CENTER);
            moreButton.setOnClickListener(this);
            moreHolder = new SingleViewGroup(moreButton);

            setupList();

            // Cached lists are shown first so the page has content before the network answers.
            // refreshContent skips any of the three that is null or empty.
            DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), "PostList", true);
            cache.open();
            posts = cache.getList(KEY_POST_LIST, PostBean.class);
            focusList = cache.getList(KEY_FOCUS_LIST, ForumFocusBean.class);
            banners = cache.getList(KEY_BANNER_LIST, ForumBannerBean.class);
            refreshContent();

            // loadData runs after refreshContent so it can see whether cached rows exist, and
            // choose a toast rather than the full-screen error.
            loadData();
        }

        return rootView;
    }

    private void setupList() {
        listView.setDivider(null);
        listView.setPullRefreshListener(this);
        listView.setCanRefresh(true);
        listView.setHeadBackground(0xFF07A2EE);

        focusItem = new ForumFocusView(this, TITLE);
        bannerItem = new ForumBannerView(this, TITLE);
        postItem = new PostListAdapter(this, TITLE, true);

        divider = new DrawableGroup();
        divider.addDrawable(
                new EdgeDrawable().setSides(0xFFFFFFFF, DensityUtil.dpToPx(15.0F), DensityUtil.dpToPx(15.0F)).setColorAndHeight(0xFFEBEBEB, DensityUtil.dpToPx(0.5F))
        );

        adapter = new CompositeAdapter();

        // Groups are registered once here. Which of their rows appear, and in what order, is
        // decided by the id list that refreshContent fills.
        adapter.addGroup(divider);
        adapter.addGroup(focusItem.holder);
        adapter.addGroup(bannerItem.holder);
        adapter.addGroup(postItem);
        adapter.addGroup(moreHolder);

        listView.setAdapter(adapter);
    }

    private void loadData() {
        // When offline, the pull header is stopped. The error overlay covers the page only when no
        // rows are shown; with cached rows a toast is enough.
        if (!NetUtil.checkNet(getContext())) {
            listView.stopRefresh(null);
            if (adapter.getItemIds().size() == 0) {
                showNetError(true);
            } else {
                showToast(R.string.net_connect_exception);
            }
            return;
        }

        // The loading indicator is shown only while the list has no rows.
        if (adapter.getItemIds().size() == 0) {
            showLoading(true);
        }

        new HttpRequest()
                .setUrl(ApiUrls.FORUM_HOMEPAGE_URL)
                .setCallback(this)
                .setRequestCode(FIRST_PAGE)
                .send((Object) this);
    }

    @Override
    public void reset() {
        super.reset();
        // listView is null until onCreateView has run, so reset can be called earlier without
        // touching the list.
        if (listView != null) {
            listView.resetState();
        }
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onLoadMore() {
    }

    private void refreshContent() {
        // Rebuilds the row ids from scratch in a fixed order: focus rows, then banner rows
        // followed by one divider, then post rows followed by the "全部" footer. For example, with
        // no banners and three posts, the list holds the focus rows, the posts and the footer, and
        // has no divider after banners.
        adapter.clearItems();
        ArrayList<Long> ids = adapter.getItemIds();
        if (focusList != null && focusList.size() != 0) {
            focusItem.bindFocuses(ids, focusList, true);
        }
        if (banners != null && banners.size() != 0) {
            bannerItem.fillBanners(ids, banners);
            ids.add(divider.getItemId(0));
        }
        if (posts != null && posts.size() != 0) {
            postItem.addItems(ids, posts, divider.getItemId(0), false);
            ids.add(moreHolder.getItemId(0));
        }

        adapter.notifyDataSetChanged();

        // The empty view appears only after a successful reply that left no rows; before any reply
        // it stays hidden. onHttpError sets loaded without calling this method, so a failure shows
        // the network error instead.
        if (adapter.getCount() == 0 && loaded) {
            showEmptyView(true);
        } else {
            showEmptyView(false);
        }
    }

    /**
     * The empty view is inflated on first use and then reused. It is placed below the title bar so
     * the title and its buttons stay usable.
     */
    private void showEmptyView(boolean visible) {
        if (visible) {
            if (emptyView == null) {
                emptyView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.null_error, (ViewGroup) rootView, false);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.BELOW, R.id.RlTitle);
            ViewHelper.ViewUtil.attachView(emptyView, (ViewGroup) rootView, params);
        } else {
            ViewHelper.ViewUtil.attachView(emptyView, null, null);
        }
    }
    /**
     * Inflated once with its texts set, then placed below the title bar. The click listener goes
     * on the mRlNetError view inside it, which onClick handles by hiding the overlay and retrying.
     */
    private void showNetError(boolean visible) {
        if (visible) {
            if (networkErrorView == null) {
                networkErrorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.network_error, (ViewGroup) rootView, false);
                CustomTextView tv = networkErrorView.findViewById(R.id.mTvNetError);
                CustomTextView tv2 = networkErrorView.findViewById(R.id.mTvNetError2);
                networkErrorView.setBackgroundColor(0xFF07A2EE);
                tv.setText("数据加载异常");
                tv2.setText("点击重试");
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.BELOW, R.id.RlTitle);
            ViewHelper.ViewUtil.attachView(networkErrorView, (ViewGroup) rootView, params);
            ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlNetError, this);
        } else {
            ViewHelper.ViewUtil.attachView(networkErrorView, null, null);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRlNetError:
                showNetError(false);
                loadData();
                break;
            case R.id.right: {
                Logger2.onEvent(TITLE, "我参与的");
                new PageHost.IntentBuilder(this, new PostListFragment())
                        .put("type", 4)
                        .start();
            }
            break;
            default:
                // moreButton has no id, so it reaches this branch and is matched by reference; it
                // opens SecondAct with type 3. Any other view goes to the base class.
                if (v == moreButton) {
                    Logger2.onEvent(TITLE, "查看全部帖子");
                    new PageHost.IntentBuilder(getContext(), SecondAct.class, 5400)
                            .put("type", 3)
                            .start();
                } else {
                    super.onClick(v);
                }
                break;
        }
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        super.onMessage(what, arg1, obj);
        // Messages go to the focus view after the base class handles them; focusItem is null
        // before setupList runs.
        if (focusItem != null) focusItem.onDelayedMessage(what, arg1, obj);
    }

    @Override
    public void onHttpError(int reqCode, int errCode, String errMsg, Throwable e) {
        // loaded is set even on failure. Both pull indicators are stopped, and the error overlay
        // is shown only if no rows, cached or fetched, are on screen.
        loaded = true;
        hideLoading();
        listView.stopRefresh(null);
        listView.stopLoadMore();
        if (adapter.getCount() == 0) {
            showNetError(true);
        }
    }

    @Override
    public boolean onHttpOK(String json, BaseResponse res) {
        hideLoading();
        listView.stopRefresh(null);
        listView.stopLoadMore();

        // Only code 1 replaces the lists. Any other code leaves the shown rows and loaded
        // unchanged; only the indicators are stopped.
        if (res.code == 1) {
            focusList = res.getList(ForumFocusBean.class, "data", "focusImgList");
            banners = res.getList(ForumBannerBean.class, "data", "banner");
            posts = res.getList(PostBean.class, "data", "postList");
            // The three fresh lists overwrite the cached ones under the same keys and are saved
            // before the rows are rebuilt, so the next opening shows this reply first.
            DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), "PostList", true);
            cache.put(KEY_POST_LIST, posts);
            cache.put(KEY_BANNER_LIST, banners);
            cache.put(KEY_FOCUS_LIST, focusList);
            cache.save();
            loaded = true;

            refreshContent();
        }

        return false;
    }
}
