/*
 * Lists the courses of one category, given by the "data" argument, in a pull-to-refresh list,
 * keeping only entries of type 1 and switching to an error or empty view when there is nothing to
 * show. initData or a retry requests the first page, and onLoadMore requests page + 1. loadPage
 * records the page so onHttpOK knows whether to clear the adapter and whether more pages remain.
 * Refresh is turned off while a next page loads and turned back on by either callback. Course
 * selections arrive as message 1002 and are passed to CourseLauncher.
 */
package com.telnevia.b2s.course2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.PullRefreshListView;
import com.telnevia.b2s.view.PullRefreshListView.PullRefreshListener;

import java.util.ArrayList;

import app.adapter.CompositeAdapter;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * ### 某一类别的课程
 */
public class CategoryCourseFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants, HttpCallback, ApiCodes,
        PullRefreshListener {

    public static final int REQ_COURSES = 13000;
    public static final int FIRST_PAGE = 1;

    /**
     * onClick asks it first and ignores any click it reports as too fast, so a quick double tap on
     * the error view sends one request.
     */
    private ClickThrottle clickGuard = new ClickThrottle();

    private DisplayImageOptions imageOptions;

    private PullRefreshListView listView;

    private String courseTitle;

    private String emptyMessage;
    /**
     * Outer adapter holding courseAdapter as its only group; clearing and the item-id list go
     * through it.
     */
    private CompositeAdapter adapter;
    private CourseAdapter courseAdapter;


    private View errorView5;
    private ImageView errorIcon;
    private TextView errorText1;
    private TextView errorText2;


    private String tabType;
    /**
     * Page of the latest request, stored before sending so onHttpOK can compare it with
     * totalPageNum and decide whether to clear.
     */
    private int page = FIRST_PAGE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.frg_category_cour, null);

            View titleView = findView(R.id.RlTitle);
            titleView.setBackgroundColor(0xFF5DC6F4);

            // 图片加载配置
            imageOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_workbook_def, 300);

            this.setPageName("某一类型的课程");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        errorView5 = findView(R.id.view_error);
        errorIcon = (ImageView) errorView5.findViewById(R.id.iv_error_bg);
        errorText1 = (TextView) errorView5.findViewById(R.id.tv_error_content1);
        errorText2 = (TextView) errorView5.findViewById(R.id.tv_error_content2);
        // All three parts of the error view retry the first page, also when they show the
        // empty-list message.
        errorIcon.setOnClickListener(this);
        errorText1.setOnClickListener(this);
        errorText2.setOnClickListener(this);


        // 列表
        listView = (PullRefreshListView) findView(R.id.lv_cour_list);
        listView.setPullRefreshListener(this);
        listView.setCanRefresh(true);

        adapter = new CompositeAdapter();
        courseAdapter = new CourseAdapter(this);
        adapter.addGroup(courseAdapter);
        listView.setAdapter(adapter);
    }

    private void initData() {
        Bundle b = getArguments();
        // Without arguments there is no category to ask for, so the error view is shown and no
        // request is sent.
        if (b == null) {
            showError(R.drawable.bg_net_error, "数据加载异常", "点击重试");
            return;
        }
        String title = b.getString("title");
        this.setTitleText(TextUtils.isEmpty(title) ? "课程列表" : title);

        this.tabType = b.getString("data");

        // 开始加载
        this.showLoading(true);

        this.loadPage(FIRST_PAGE);
    }

    /**
     * Each call replaces the stored page, even if an earlier request has not returned yet.
     */
    private void loadPage(int pageN) {
        // 保存当前的页码
        this.page = pageN;

        // 开始请求
        HttpRequest httpRequest = new HttpRequest().setCallback(this);
        // No request code is set, so the callbacks treat every response as a course page.
        httpRequest.addParam("tabType", tabType).addParam("page", pageN);
        httpRequest.setUrl(ApiUrls.STU_COURSE_LIST_URL).send(this);
    }

    @Override
    public void onClick(View v) {
        if (clickGuard.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.tv_error_content1:
            case R.id.tv_error_content2:
            case R.id.iv_error_bg:
                this.showLoading(true);
                this.loadPage(FIRST_PAGE);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onHttpError(int taskId, int code, String msg, Throwable tr) {
        hideLoading();
        // Turns refresh back on after onLoadMore disabled it, then replaces the list with the
        // retry view, also when only a later page failed.
        listView.setCanRefresh(true);

        showError(R.drawable.bg_net_error, "数据加载异常", "点击重试");
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse r) {
        // 关闭等待Loading界面
        hideLoading();

        // 统计页数
        int totalPage = r.getInt(0, "data", "totalPageNum");

        // 解析响应对象
        CourseBeans response = r.getBean(CourseBeans.class, "data");

        // 获取msg字段
        emptyMessage = r.getString("msg");

        // 隐藏下拉加载
        listView.stopRefresh(null);
        // Both pull gestures are stopped, whichever one started the request.
        listView.stopLoadMore();
        listView.setCanRefresh(true);

        // 重置加载更多状态
        listView.setCanLoadMore(this.page < totalPage);

        // Only page 1 clears the adapter; load-more stays on while page < totalPageNum, so page 2
        // of 3 keeps it on, and a missing totalPageNum reads as 0, which turns it off.
        if (this.page == FIRST_PAGE) {
            adapter.clearItems();
        }

        // Any earlier error view is hidden before rows are added; addCourses shows it again if
        // nothing remains.
        errorView5.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        // 复制列表
        addCourses(response);

        return true;
    }

    /**
     * Adds each type-1 course to courseAdapter and its id to the composite's item-id list, then
     * shows the empty view if that list is still empty. A null response or list adds nothing.
     */
    private void addCourses(CourseBeans courseList) {

        // 当前所有列表项目
        ArrayList<Long> itemIds = this.adapter.getItemIds();

        ArrayList<CourseBeans.CourseBean> ids = courseList == null ? null : courseList.list;
        int size2 = ids == null ? 0 : ids.size();

        for (int i = 0; i < size2; i++) {
            CourseBeans.CourseBean item = ids.get(i);

            // 只保留 type 为 1 的课程
            if (item.type != 1) {
                continue;
            }

            // addItem returns the id that is appended to itemIds for this row.
            long itemId = courseAdapter.addItem(item);

            // 最后将itemId追加到列表
            itemIds.add(itemId);
        }

        // 通知数据列表更新
        this.adapter.notifyDataSetChanged();

        // 显示界面无数据
        String text = TextUtils.isEmpty(this.emptyMessage) ? "课程列表为空" : this.emptyMessage;
        // Counts all rows, not just this page's; e.g. page 1 with 4 courses of which none has type
        // 1 shows the empty text.
        if (itemIds.size() == 0) {
            showError(R.drawable.icon_empty, text, "");
        }
    }

    /**
     * 隐藏中间列表,显示错误view
     */
    private void showError(int iconId, String text1, String text2) {
        // List and error view swap visibility; the next successful response swaps them back.
        listView.setVisibility(View.GONE);

        errorView5.setVisibility(View.VISIBLE);
        errorIcon.setImageResource(iconId);
        errorText1.setText(text1);
        errorText2.setText(text2);
    }

    @Override
    public void onRefresh() {
        // Refresh always restarts at page 1, which clears the adapter once the response arrives.
        this.loadPage(FIRST_PAGE);
    }

    @Override
    public void onLoadMore() {
        Logger2.onEvent("选修课", "上拉加载更多");
        // Pull to refresh waits until this page has come back.
        listView.setCanRefresh(false);
        // Asks for the page after the last one requested; loadPage stores it before sending.
        this.loadPage(this.page + 1);
    }

    @Override
    public void onMessage(int what, int arg1, Object arg2) {
        switch (what) {
            case 1002: {
                // Message 1002 is handed to CourseLauncher with this page as host, together with
                // arg1 and arg2.
                CourseLauncher.onCourseSelected(this, arg1, arg2);
            }
            break;
            default:
                super.onMessage(what, arg1, arg2);
                break;
        }
    }

}
