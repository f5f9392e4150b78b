/*
 * Paged dub list screen. Pages come from DUB_LIST_URL with request code 1; onHttpOK replaces the
 * stored weeks on page 1 or appends later pages, then refreshList rebuilds a CompositeAdapter of
 * week headers from WeekInfoAdapter, each followed by its entries from DubListAdapter. Pull to
 * refresh, retry on the error view and event 7003 all reload page 1, and load more asks for the
 * next page. A single inflated view shows either the network error or the empty state below the
 * title bar.
 */
package com.telnevia.b2s.dub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.dub.DubListBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import app.adapter.CompositeAdapter;
import app.frame.ViewHelper;

import java.util.ArrayList;

public class DubListFragment extends BaseTitleFragment implements View.OnClickListener, HttpRequest.HttpCallback,
        ApiCodes, PullRefreshListView.PullRefreshListener {
    public static final int REQUEST_DUB_LIST = 7100;
    private static final int FIRST_PAGE = 1;

    private WeekInfoAdapter weekInfoAdapter;
    private DubListAdapter dubItemAdapter;
    private CompositeAdapter dubListAdapter;
    private PullRefreshListView listView;

    private View networkErrorView;

    /**
     * Last page number the server reported, starting at 1; totalPages likewise comes from the
     * response.
     */
    private int currentPage = FIRST_PAGE;
    private int totalPages;

    private ArrayList<DubListBean> dubList = new ArrayList<DubListBean>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the first page requested only once, since rootView is kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_base_listview, container, false);
            View rlTitle = findView(R.id.RlTitle);
            rlTitle.setBackgroundColor(0xff72d6ff);
            setTitles(null, "爱配音", null);
            initViews();
            loadPage(FIRST_PAGE, true);
        }
        return rootView;
    }

    private void initViews() {
        // Event 7003 triggers a reload of page 1 without the loading indicator, in onMessage.
        registerEvent(7003);

        listView = (PullRefreshListView) findView(R.id.mLv);
        listView.setBackgroundColor(0xff25b7ff);
        listView.setDivider(null);
        listView.setPullRefreshListener(this);
        listView.setCanRefresh(true);
        weekInfoAdapter = new WeekInfoAdapter();
        dubItemAdapter = new DubListAdapter(this);

        // Week headers and dub entries come from two groups in this order; refreshList records the
        // ids with each week header first, then its entries.
        dubListAdapter = new CompositeAdapter();
        dubListAdapter.addGroup(weekInfoAdapter);
        dubListAdapter.addGroup(dubItemAdapter);

        listView.setAdapter(dubListAdapter);
    }

    /**
     * 加载数据页
     * 
     * @param page
     * @param showProgress
     */
    private void loadPage(int page, boolean showProgress) {
        // Without a network an empty list shows the error view, while a filled list keeps its data
        // and only stops the refresh and load-more indicators.
        if (NetUtil.checkNet(rootView.getContext())) {
            showNetError(false);
            new HttpRequest().setRequestCode(1).setUrl(ApiUrls.DUB_LIST_URL).setCallback(this).addParam("page", page)
                    .send(this);
            if (showProgress) {
                showLoading(true);
            }

        } else {
            if (dubList.size() == 0) {
                showNetError(true);
            } else {
                listView.stopRefresh(null);
                listView.stopLoadMore();
            }
        }
    }

    @Override
    public void onRefresh() {
        currentPage = FIRST_PAGE;
        loadPage(currentPage, true);

    }

    @Override
    public void onLoadMore() {
        // currentPage changes only when a response arrives, so repeated load-more calls before it
        // ask for the same next page.
        if (currentPage <= totalPages) {
            loadPage(currentPage + 1, true);
        }

    }

    private void refreshList() {
        // Both the composite items and the last-row indices are cleared before every stored week
        // is added again.
        dubListAdapter.clearItems();

        dubItemAdapter.clearLastItems();
        ArrayList<Long> itemIds = dubListAdapter.getItemIds();
        for (int i = 0; i < dubList.size(); i++) {
            DubListBean dld = dubList.get(i);
            // A week whose items list is null adds neither a header nor rows.
            if (dld.items != null) {
                long id = weekInfoAdapter.addItem(dld.weekInfo);
                itemIds.add(id);
                for (int j = 0; j < dld.items.size(); j++) {
                    // The last entry of each week is flagged: for a week of 3 entries that is j ==
                    // 2.
                    itemIds.add(dubItemAdapter.addItem(dld.items.get(j), j == dld.items.size() - 1));
                }
            }
        }
        dubListAdapter.notifyDataSetChanged();
        // When no ids were added, the empty view is shown and load more is turned off.
        if (itemIds.size() == 0) {
            showEmpty();
        }

    }

    @Override
    public boolean onHttpOK(String url, BaseResponse resp) {
        hideLoading();
        switch (resp.code) {
        case 1:
            // The current values serve as defaults if the response lacks the page fields.
            currentPage = resp.getInt(currentPage, "data", "currentPageNum");
            totalPages = resp.getInt(totalPages, "data", "totalPageNum");
            ArrayList<DubListBean> list = resp.getList(DubListBean.class, "data", "list");
            // Page 1 replaces the stored weeks; any other page is appended.
            if (currentPage == FIRST_PAGE) {
                dubList.clear();
                listView.stopRefresh(null);
            } else {
                listView.stopLoadMore();
            }
            dubList.addAll(list);
            // Load more stays on until the current page equals the total: page 2 of 3 enables it,
            // page 3 of 3 disables it.
            listView.setCanLoadMore(currentPage == totalPages ? false : true);
            refreshList();
            break;

        default:
            break;
        }

        return false;
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String msg, Throwable e) {
        hideLoading();
        switch (requestCode) {
        case 1:
            // A failed request shows the error view even when earlier pages are already on screen.
            showNetError(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mRlNetError) {
            showNetError(false);
            currentPage = FIRST_PAGE;
            loadPage(currentPage, true);
        } else {
            super.onClick(v);
        }

    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
        case 7003:
            currentPage = FIRST_PAGE;
            loadPage(currentPage, false);
            break;
        default:
            break;
        }
    }

    /**
     * 当前页显示网络连接异常
     * 
     * @param show
     */
    private void showNetError(boolean show) {
        // A single networkErrorView serves both the network error and the empty state. show=false
        // detaches it. It is placed below the title bar.
        if (show) {
            if (networkErrorView == null) {
                networkErrorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.network_error, null);
            }
            TextView tv = (TextView) networkErrorView.findViewById(R.id.mTvNetError);
            tv.setText("网络连接失败");
            ViewHelper.ViewUtil.setVisibility(networkErrorView, R.id.mTvNetError2, View.VISIBLE);
            ViewHelper.ViewUtil.setClickListener(networkErrorView, R.id.mRlNetError, this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.RlTitle);
            ViewHelper.ViewUtil.attachView(networkErrorView, (ViewGroup) rootView, params);
        } else {
            ViewHelper.ViewUtil.attachView(networkErrorView, null, null);
        }
    }

    /**
     * 当前页显示为空
     */
    private void showEmpty() {
        if (networkErrorView == null) {
            networkErrorView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.network_error, null);
        }
        // The empty state removes the retry click and hides the second line, which showNetError
        // shows again.
        ViewHelper.ViewUtil.setClickListener(networkErrorView, R.id.mRlNetError, null);

        TextView tv = (TextView) networkErrorView.findViewById(R.id.mTvNetError);
        tv.setText("暂无配音记录");
        ViewHelper.ViewUtil.setVisibility(networkErrorView, R.id.mTvNetError2, View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.RlTitle);
        ViewHelper.ViewUtil.attachView(networkErrorView, (ViewGroup) rootView, params);
        listView.setCanLoadMore(false);
    }
}
