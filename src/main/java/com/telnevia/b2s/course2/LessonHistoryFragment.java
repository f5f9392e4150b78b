/*
 * Shows the learner's lesson history as a paged list that grows as the user scrolls. onCreateView
 * builds the list once, and loadPage requests one page. onHttpOK appends that page's lessons to
 * the lessons list, and refreshList rebuilds the adapter from the whole list. currentPage tracks
 * the page being requested: onLoadMore asks for the next one, and a failed later page steps it
 * back. The error view appears when offline or when page 1 fails, and tapping it reloads that
 * page.
 */
package com.telnevia.b2s.course2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.lesson.Lesson1v4Bean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PullRefreshListView;

import app.adapter.CompositeAdapter;

import java.util.ArrayList;

import app.frame.NetLis;

/**
 * 课程历史记录
 */
public class LessonHistoryFragment extends BaseTitleFragment
        implements ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {

    public static final int PAGE_ID = 10200;

    private static final int REQUEST_HISTORY = 1;

    private int currentPage = 1, totalPages;
    public ArrayList<CourseBeans.CourseBean> lessons;

    private PullRefreshListView listView;
    private CompositeAdapter adapter;
    private CourseAdapter presenter;

    // 空白页面及提示
    private View emptyView;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so the views, the adapter and the first request are set
        // up only on the first call. lessons is created before the first request so onHttpOK can
        // read and append to it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_lesson_history, null);

            initViews();

            adapter = new CompositeAdapter();
            presenter = new CourseAdapter(this);
            adapter.addGroup(presenter);

            listView.setPullRefreshListener(this);
            // Only loading more is enabled; pull-to-refresh is switched off, which is why
            // onRefresh is empty.
            listView.setCanLoadMore(true);
            listView.setCanRefresh(false);
            listView.setAdapter(adapter);

            lessons = new ArrayList<>();

            // 加载数据
            loadPage(currentPage);
        }

        return rootView;
    }

    /**
     * 分页加载数据
     */
    private void loadPage(int page) {
        if (rootView == null) {
            return;
        }

        // When offline, the full error view shows only when page 1 is requested, and later pages
        // get a message and keep their rows.
        if (NetLis.getNetType(rootView.getContext()) == 0) {
            if (page == 1) {
                showEmpty(true, true);
            } else {
                showToast("网络无连接");
            }
            return;
        }

        // currentPage changes only after the network check passes, so a load-more attempt while
        // offline does not skip a page.
        currentPage = page;
        new HttpRequest().setCallback(this).setUrl(ApiUrls.STU_COURSE_LIST_URL)
                .addParam("tabType", "1V4History")
                .addParam("page", page)
                .setRequestCode(REQUEST_HISTORY).send(this);
    }

    private void initViews() {
        listView = (PullRefreshListView) findView(R.id.mLvLesson);

        // 空白页面
        emptyView = findView(R.id.view_error);
        emptyText = (TextView) emptyView.findViewById(R.id.tv_error_content1);
    }

    /**
     * 在空白页面显示提示
     *
     * @param isEmpty 是否显示提示
     * @param isConnectError 是否为网络错误提示
     */
    private void showEmpty(boolean isEmpty, boolean isConnectError) {
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(isConnectError ? "网络连接失败\n请检查您的网络" : "历史课程数据为空");
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        loadPage(currentPage + 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_rank_back:
            close(true);
            break;

        case R.id.view_error:
            showEmpty(false, false);
            // Tapping the error view hides it and requests currentPage again; after a page-1
            // failure that is still 1.
            loadPage(currentPage);
            break;
        }
        super.onClick(view);
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
        case 1002:
            CourseLauncher.onCourseSelected(this, arg1, obj);
            break;

        default:
            super.onMessage(what, arg1, obj);
            break;
        }
    }

    @Override
    public void onHttpError(int id, int errorType, String errorMsg, Throwable e) {
        switch (id) {
        case REQUEST_HISTORY:
            if (currentPage == 1) {
                showEmpty(true, true);
            } else {
                // Stepping back keeps the next load-more on the failed page: if page 3 fails,
                // currentPage returns to 2 and onLoadMore asks for 3 again.
                currentPage--;
            }
            break;
        }
    }

    @Override
    public boolean onHttpOK(String source, BaseResponse response) {
        switch (response.code) {
        case REQUEST_HISTORY:
            // 解析1v4数据
            Lesson1v4Bean bean = response.getBean(Lesson1v4Bean.class, "data");
            // A missing data object shows the connection error text. An empty page shows the empty
            // text only when no rows are loaded yet; otherwise it falls through and appends
            // nothing.
            if (bean == null) {
                showEmpty(true, true);
                break;
            }

            if (bean.list1V4.size() == 0 && lessons.size() == 0) {
                showEmpty(true, false);
                break;
            }

            totalPages = bean.totalPageNum;
            // Page 1 replaces the list and later pages append to it. Load-more stays on while
            // pages remain: page 2 of 3 keeps it on, and page 3 of 3 turns it off.
            if (currentPage == 1) {
                lessons.clear();
            }

            lessons.addAll(bean.list1V4);
            refreshList();

            listView.setCanLoadMore(currentPage < totalPages);
            break;
        }
        return false;
    }

    private void refreshList() {
        // The composite adapter is emptied and refilled with every lesson loaded so far, so each
        // new page rebinds the full list, not just the new rows.
        adapter.clearItems();

        presenter.addItems(adapter.getItemIds(), lessons, null);
        adapter.notifyDataSetChanged();
    }
}
