/*
 * Shows a paged, pull-to-refresh list of posts whose source is chosen by the "type" argument, with
 * "id" naming the category or tag to load. onCreateView reads the arguments and sets up the list
 * only when the root view is first built, then loadPosts sends a request carrying the paging
 * cursor lastData. onHttpOK appends the returned posts to postList, clearing it first when
 * lastData is 0. refreshAdapter then rebuilds the composite adapter of post rows and divider from
 * the whole list. A shared overlay shows a retry screen when nothing could be loaded and an empty
 * screen when the server returned no posts.
 */
package com.telnevia.b2s.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.forum.PostBean;
import com.telnevia.b2s.bean.forum.PostListResp;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.adapter.DrawableGroup;
import app.drawable.ColorBarDrawable;
import app.frame.Logger2;
import app.frame.ViewHelper;

/**
 * @des 帖子列表页面，使用情景
 *      1. 分类页
 *      2. 标签页
 *      3. 全部帖子页
 *      4. 我参与的帖子页
 */
public class PostListFragment extends BaseTitleFragment implements View.OnClickListener,
        ListConstants, HttpRequest.HttpCallback, PullRefreshListView.PullRefreshListener {

    /**
     * Values of the "type" argument; each one selects an endpoint in loadPosts.
     */
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_TAG = 2;
    public static final int TYPE_HOT = 3;
    public static final int TYPE_MY_POSTS = 4;

    /**
     * Request code used when PostListAdapter opens a tag list.
     */
    public static final int REQUEST_CODE = 5400;

    private static final int DEFAULT_TYPE = TYPE_CATEGORY;

    private int listType;
    private String targetId;

    private PullRefreshListView listView;
    private View netErrorView;
    private CompositeAdapter mergeAdapter;
    private DrawableGroup dividerAdapter;
    private PostListAdapter postAdapter;

    /**
     * Paging cursor sent to the server: 0 requests the first page, and each response's lastData
     * replaces it.
     */
    private int lastData;
    private String title;
    /**
     * Set from the response's isLast; while it is true, onLoadMore sends nothing.
     */
    private boolean isLastPage;
    private ArrayList<PostBean> postList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_base_listview, container, false);
            setTitle("任意分类帖子列表");
            listView = (PullRefreshListView) findView(R.id.mLv);
            Bundle arguments = this.getArguments();

            // Without arguments, nothing is set up or loaded.
            if (arguments != null) {
                listType = arguments.getInt("type");
                targetId = arguments.getString("id");
                String catData = arguments.getString("data");
                if (listType == TYPE_CATEGORY) {
                    // Only the category, tag and my-posts types set a title here. For TYPE_HOT it
                    // stays null, and that value becomes the logging event name and is handed to
                    // the adapter.
                    title = catData + "分类页";
                } else if (listType == TYPE_TAG) {
                    title = "家长圈标签页";
                } else if (listType == TYPE_MY_POSTS) {
                    title = "我参与的帖子";
                }

                Logger2.onEvent(title, "进入");
                setupListView();
                loadPosts();
            }
        }
        return rootView;
    }

    private void setupListView() {
        listView.setDivider(null);
        listView.setCanRefresh(true);
        listView.setPullRefreshListener(this);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        lp.bottomMargin = 0;
        listView.setLayoutParams(lp);

        // Tag clicks are enabled for every list type except TYPE_TAG.
        postAdapter = new PostListAdapter(this, title, listType != TYPE_TAG);

        dividerAdapter = new DrawableGroup();

        // 分隔线
        int color = 0xFFEBEBEB;
        ColorBarDrawable.EdgeDrawable drawable = new ColorBarDrawable.EdgeDrawable();
        drawable.setSides(Color.WHITE, DensityUtil.dpToPx(15), DensityUtil.dpToPx(15)).setColorAndHeight(color, DensityUtil.dpToPx(0.5f));
        // The divider group holds this single 0.5dp light-gray bar; refreshAdapter passes its item
        // id when adding posts.
        dividerAdapter.addDrawable(drawable);
        mergeAdapter = new CompositeAdapter();
        // The composite holds the post group first and the divider group second.
        mergeAdapter.addGroup(postAdapter);
        mergeAdapter.addGroup(dividerAdapter);

        listView.setAdapter(mergeAdapter);
        listView.setOffset(5);
    }

    @Override
    public void onPageChanged(int pageShowType) {
        super.onPageChanged(pageShowType);
    }

    private void loadPosts() {
        // Offline, both pull indicators stop. An empty list gets the retry screen; a list with
        // rows keeps them and only shows a toast.
        if (!NetUtil.checkNet(getContext())) {
            listView.stopLoadMore();
            listView.stopRefresh(null);
            if (mergeAdapter.getCount() == 0) {
                showErrorOrEmpty(true, true);
            } else {
                showToast(R.string.net_connect_exception);
            }
        } else {
            HttpRequest request = new HttpRequest();
            switch (listType) {
                // 对应的api地址
                case TYPE_CATEGORY:
                    request.setUrl(ApiUrls.CATEGORY_POST_LIST_URL).addParam("categoryId", targetId);
                    break;
                case TYPE_TAG:
                    request.setUrl(ApiUrls.TAG_POST_LIST_URL).addParam("tagId", targetId);
                    break;
                case TYPE_HOT:
                    request.setUrl(ApiUrls.ALL_POST_LIST_URL);
                    break;
                case TYPE_MY_POSTS:
                    request.setUrl(ApiUrls.POST_LIST_JOIN_BY_ME_URL);
                    break;
            }

            // A nonzero cursor means this request is for a later page, which is logged as paging.
            if (lastData != 0) {
                Logger2.onEvent(title, "分页加载");
            }

            request.setCallback(this)
                    .setRequestCode(1)
                    .addParam("lastData", lastData)
                    .send(this);

            // The full loading view shows only for an empty list; refresh and load-more use the
            // list's own indicators.
            if (mergeAdapter.getCount() == 0) {
                showLoading(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the retry screen hides the overlay and reloads; every click then goes on to
            // the base class below.
            case R.id.mRlNetError:
                showErrorOrEmpty(false, true);
                loadPosts();
                break;
        }
        super.onClick(v);
    }

    private void showErrorOrEmpty(boolean isShown, boolean isError) {
        if (isShown) {
            // The overlay is inflated once and reused for both the error and the empty state.
            if (netErrorView == null) {
                netErrorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.network_error, (ViewGroup) rootView, false);
                netErrorView.setBackgroundColor(0xFF07A2EE);
            }
            if (isError) {
                CustomTextView mTvNetError1 = (CustomTextView) netErrorView.findViewById(R.id.mTvNetError);
                CustomTextView mTvNetError2 = (CustomTextView) netErrorView.findViewById(R.id.mTvNetError2);
                mTvNetError2.setVisibility(View.VISIBLE);
                mTvNetError1.setText("网络连接失败了");
                mTvNetError2.setText("点击页面重试");
                ViewHelper.ViewUtil.setClickListener(netErrorView, R.id.mRlNetError, this);
            } else {
                // Empty state: an icon above the text, no click handling, and the second line
                // hidden.
                CustomTextView mTvNetError1 = (CustomTextView) netErrorView.findViewById(R.id.mTvNetError);
                mTvNetError1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_empty, 0, 0);
                if (listType == TYPE_MY_POSTS) {
                    // The my-posts empty state also sets the title to "我参与的".
                    this.setTitles(null, "我参与的", null);
                    mTvNetError1.setText("还没有参与过帖子哦");
                } else {
                    mTvNetError1.setText("还没有帖子哦");
                }
                ViewHelper.ViewUtil.setClickListener(netErrorView, R.id.mRlNetError, (View.OnClickListener) null);
                ViewHelper.ViewUtil.setVisibility(netErrorView, R.id.mTvNetError2, View.INVISIBLE);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Placed below the title bar so the title stays visible over the overlay.
            lp.addRule(RelativeLayout.BELOW, R.id.RlTitle);
            ViewHelper.ViewUtil.attachView(netErrorView, (ViewGroup) rootView, lp);
        } else {
            // Passing no parent detaches the overlay.
            ViewHelper.ViewUtil.attachView(netErrorView, null, null);
        }
    }

    private void refreshAdapter() {
        // Rows are rebuilt from the whole postList every time, so earlier pages stay visible after
        // a new page is appended.
        mergeAdapter.clearItems();
        ArrayList<Long> ids = mergeAdapter.getItemIds();
        if (postList.size() != 0) {
            postAdapter.addItems(ids, postList, dividerAdapter.getItemId(0), true);
        }
        mergeAdapter.notifyDataSetChanged();
        // Emptiness is judged from the composite's ids after the rebuild, which either shows the
        // empty screen or removes the overlay.
        if (mergeAdapter.getItemIds().size() == 0) {
            showErrorOrEmpty(true, false);
        } else {
            showErrorOrEmpty(false, false);
        }
    }

    @Override
    public void onRefresh() {
        // Resetting the cursor makes onHttpOK clear postList when the first page comes back.
        lastData = 0;
        loadPosts();
    }

    @Override
    public void onLoadMore() {
        if (!isLastPage) {
            loadPosts();
        }
    }

    @Override
    public void onHttpError(int eid, int statusCode, String message, Throwable e) {
        // Failures stop both indicators. The retry screen shows only when no rows are displayed;
        // otherwise the current rows stay.
        hideLoading();
        listView.stopLoadMore();
        listView.stopRefresh(null);

        if (mergeAdapter.getCount() == 0) {
            showErrorOrEmpty(true, true);
        }
    }

    @Override
    public boolean onHttpOK(String content, BaseResponse response) {
        hideLoading();
        listView.stopLoadMore();
        listView.stopRefresh(null);

        // Only code 1 is handled; any other code just stops the indicators.
        if (response.code == 1) {
            PostListResp resp = response.getBean(PostListResp.class, "data");
            if (resp != null && resp.postList != null && resp.postList.size() != 0) {
                // lastData still holds this request's cursor here, because it is replaced only
                // after the rows are rebuilt, so 0 means a first page or a refresh.
                if (lastData == 0) {
                    postList.clear();
                }
                String titleText;
                if (listType == TYPE_TAG) {
                    // Tag list titles are wrapped in # marks, like the tag text in the rows.
                    titleText = "#" + resp.title + "#";
                } else {
                    titleText = resp.title;
                }
                setTitles(null, titleText, null);
                postList.addAll(resp.postList);
                refreshAdapter();

                lastData = resp.lastData;
                // isLast equal to 1 marks the last page and turns off load-more.
                isLastPage = resp.isLast == 1;
                listView.setCanLoadMore(!isLastPage);
            } else {
                // An empty page shows the empty screen only when nothing has been loaded; after
                // earlier pages, the current rows and cursor stay.
                if (postList.size() == 0) {
                    showErrorOrEmpty(true, false);
                }
            }
        }

        return false;
    }
}
