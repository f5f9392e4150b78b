/*
 * Shows a paged list of this week's class activity details, grouped under day labels, with the
 * class total in a header. onCreateView inflates once. initViews builds a composite adapter from
 * the date labels, header, today-empty placeholder, empty view and detail rows. loadData requests
 * page 1 when a network is available. Each response goes to onHttpOK, which resets or appends the
 * records and calls renderRecords to rebuild the whole list; load-more asks for the next page, and
 * onHttpError rolls the page back. Background music plays while the page is resumed, but only
 * after loadData found a network.
 */
package com.telnevia.b2s.active;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.activetask.ActiveRecordListBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.game.BgmPlayer;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.DateTimeUtils;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.Logger2;
import app.frame.ViewHelper;

/**
 * 用于显示本周班级总活跃-明细
 */
public class ActiveRecordFragment extends BaseTitleFragment implements HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
    private PullRefreshListView listView;
    private View headerView;
    private TextView typeText;
    private TextView numText;

    private CompositeAdapter adapter;
    private SingleViewGroup headerHolder;
    private SingleViewGroup emptyHolder;
    private SingleViewGroup totalNullHolder;
    private ActiveRecordDateAdapter dateHeader;
    private ActiveRecordAdapter activeAdapter;

    private View emptyView, netErrorView;

    private View totalNullView;

    public static final int FIRST_PAGE = 1;

    /**
     * The page most recently requested; it is set before each request so the callbacks can tell
     * whether it was page 1.
     */
    private int pageNum = FIRST_PAGE;
    private int totalPage;
    /**
     * All records loaded so far across pages; cleared when page 1 returns.
     */
    private ArrayList<ActiveRecordListBean.ActiveRecordBean> records = new ArrayList<>();
    /**
     * Date of the previous record during renderRecords, used to start a new day label only when
     * the date changes.
     */
    private String lastDate = "";

    private BgmPlayer statsManager;

    public static final String PAGE_NAME = "本周班级总活跃首页";
    public static final int ACTIVE_RECORD_ID = 12400;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_active_record, null);
            initViews();
            loadData();
        }
        return rootView;
    }

    private void initViews() {
        Logger2.onEvent(PAGE_NAME, "页面进入");
        listView = (PullRefreshListView) findView(R.id.lv_active_record);
        headerView = View.inflate(rootView.getContext(), R.layout.header_active_record, null);
        typeText = (TextView) headerView.findViewById(R.id.tv_active_type);
        numText = (TextView) headerView.findViewById(R.id.tv_active_num);

        netErrorView = findView(R.id.mRlNetError);
        emptyView = View.inflate(rootView.getContext(), R.layout.layout_active_empty, null);

        listView.setPullRefreshListener(this);
        // Only loading more is enabled; pull-to-refresh is off, which is why onRefresh does
        // nothing.
        listView.setCanLoadMore(true);
        listView.setCanRefresh(false);


        adapter = new CompositeAdapter();

        totalNullView = View.inflate(rootView.getContext(), R.layout.achieve_total_null, null);

        totalNullHolder = new SingleViewGroup(totalNullView);

        headerHolder = new SingleViewGroup(headerView);
        dateHeader = new ActiveRecordDateAdapter();
        emptyHolder = new SingleViewGroup(emptyView);
        activeAdapter = new ActiveRecordAdapter(this);
        // The groups are added once here; renderRecords fills their entries on every response.
        adapter.addGroup(dateHeader);
        adapter.addGroup(headerHolder);
        adapter.addGroup(totalNullHolder);
        adapter.addGroup(emptyHolder);
        adapter.addGroup(activeAdapter);
        listView.setAdapter(adapter);
    }

    private void loadData() {
        // Without a network the error view replaces the list and statsManager stays null, so no
        // music plays; tapping the error text retries page 1.
        if (!NetUtil.checkNet(rootView.getContext())) {
            netErrorView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }

        statsManager = BgmPlayer.getInstance();

        showLoading(true);
        requestPage(FIRST_PAGE);
    }

    private void requestPage(int page) {
        // pageNum is updated before the response arrives, so onHttpError can undo it.
        pageNum = page;

        HttpRequest request = new HttpRequest();
        request.addParam("page", pageNum);
        request.setUrl(ApiUrls.STUDENT_TASK_DYNAMICS_URL).setCallback(this).send((Object) this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvNetError: //网络错误点击
                showLoading(true);
                requestPage(FIRST_PAGE);
                break;
            case R.id.iv_left:  //返回
            case R.id.iv_error_left:
                Logger2.onEvent(PAGE_NAME, "返回");
                close(true);
                break;
            default:
                super.onClick(v);
        }
    }

    private void renderRecords() {
        // Rebuilds the list from scratch each time, starting with the header entry, so the full
        // record list is laid out again after every page.
        adapter.clearItems();
        ArrayList<Long> ids = adapter.getItemIds();
        ids.add(headerHolder.getItemId(0));

        int size = (records == null) ? 0 : records.size();

        if (size == 0) { //无数据时显示空视图
            ids.add(emptyHolder.getItemId(0));
            adapter.notifyDataSetChanged();
            return;
        }

        for (int i = 0; i < size; i++) {
            ActiveRecordListBean.ActiveRecordBean record = records.get(i);
            if (record == null) {
                continue;
            }

            // When the newest record is not from today (its day offset is non-zero), a 今天 label
            // and the no-activity-today placeholder come first, e.g. when the first record is from
            // yesterday.
            if (i == 0 && DateTimeUtils.getDayOffset(record.timestamp) != 0) { //今日无活跃记录
                dateHeader.addDate(ids, "今天");
                ViewHelper.ViewUtil.setText(totalNullView, R.id.mTvDate, "今日暂无活跃记录");
                ids.add(totalNullHolder.getItemId(0));
            }
            // Records with the same date as the previous one share a single label. The label text
            // comes from the timestamp, not from the date string.
            if (!TextUtils.equals(lastDate, record.date)) {
                dateHeader.addDate(ids, DateTimeUtils.getDayLabel(record.timestamp));
            }
            activeAdapter.addItems(ids, record.details, null);

            lastDate = record.date;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHttpError(int requestId, int errCode, String errString, Throwable err) {
        hideLoading();
        listView.stopRefresh(null);
        listView.stopLoadMore();
        // A failed first page hides the list behind the error view. A failed later page shows a
        // toast and decrements pageNum: if page 3 fails, pageNum returns to 2 and the next
        // load-more asks for 3 again.
        if (pageNum == FIRST_PAGE) {
            netErrorView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            showToast("网络连接失败，请重试");
            pageNum--;
        }
    }

    @Override
    public boolean onHttpOK(String json, BaseResponse response) {
        hideLoading();
        netErrorView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listView.stopRefresh(null);
        listView.stopLoadMore();
        totalPage = response.getInt(0, "data", "totalPage");
        String activeNum = response.getString("data", "classActiveNum");

        ActiveRecordListBean bean = response.getBean(ActiveRecordListBean.class, "data");
        // Page 1 replaces the records; later pages are appended to them.
        if (pageNum == FIRST_PAGE) {
            records.clear();
        }
        if (bean != null && bean.list != null) {
            records.addAll(bean.list);
        }


        numText.setText(activeNum);

        // Reset so that renderRecords compares from the first record and emits the first day
        // label.
        lastDate = "";
        renderRecords();

        // More pages are offered only while pageNum < totalPage, e.g. page 2 of 3 allows one more,
        // and page 3 of 3 stops.
        listView.setCanLoadMore(pageNum < totalPage);
        return false;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        requestPage(pageNum + 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // statsManager is set only in loadData when a network is available; otherwise these calls
        // are skipped.
        if (statsManager != null) {
            statsManager.playBgm(4);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statsManager != null) {
            statsManager.stopBgm();
        }
    }
}
