/*
 * Loads the finished-lesson list page by page over HTTP and shows it in a pull list, or an error
 * view in its place. onCreateView runs initViews and then initData once, and initData sends the
 * first request through loadPage. Each request carries REQUEST_HISTORY_PAGE, and its result comes
 * back to onHttpOK or onHttpError. The page number is shared between request and response through
 * currentPage, so the handlers know whether to replace the lesson list (page 1) or append to it.
 * Retries, refresh and load-more all go back through loadPage.
 */
package com.telnevia.b2s.livehistory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.frame.ViewHelper;
import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.LiveHistoryAdapter;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.livehistory.LiveHistoryBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 上课历史
 */
public class LiveHistoryPageFragment extends BaseTitleFragment implements View.OnClickListener,ListConstants,HttpRequest.HttpCallback,ApiCodes,PullRefreshListView.PullRefreshListener{

    public static String TITLE="直播课历史";
    private PullRefreshListView mListView;
    public static final int REQUEST_HISTORY_INIT=15500;
    public static final int REQUEST_HISTORY_REFRESH=15501;
    /**
     * Every request sent by loadPage is tagged with this code, and both HTTP callbacks match on
     * it.
     */
    public static final int REQUEST_HISTORY_PAGE=15502;
    public static final int FIRST_PAGE=1;
    private View errorLayout;
    private View mErrorView;
    private ImageView mErrorImage;
    private TextView mErrorTitle;
    private TextView mErrorSubtitle;
    private LiveHistoryBean mHistoryBean;
    private LiveHistoryAdapter adapter;
    /**
     * Holds the lessons of all loaded pages; it is cleared when page 1 arrives, and the same list
     * object is handed to the adapter each time.
     */
    private List<LiveHistoryBean.LiveHistoryItemBean> mLessons = new ArrayList<>();
    /**
     * The page most recently requested: set in loadPage, stepped back on error, and compared with
     * the response's page value to decide whether more can be loaded.
     */
    private int currentPage=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_home_livehistory_page, null);
            initViews();
            initData();
        }
        return rootView;

    }

    private void initViews() {
        mErrorView = findView(R.id.view_error);
        mErrorImage = (ImageView) mErrorView.findViewById(R.id.iv_error_bg);
        mErrorTitle = (TextView) mErrorView.findViewById(R.id.tv_error_content1);
        mErrorSubtitle = (TextView) mErrorView.findViewById(R.id.tv_error_content2);
        mErrorView.setOnClickListener(this);
        errorLayout = View.inflate(rootView.getContext(), R.layout.layout_lesson_error, null);
        mListView = (PullRefreshListView) findView(R.id.mLvCourse);
        adapter = new LiveHistoryAdapter(this);
        mListView.setAdapter(adapter);

        ViewHelper.ViewUtil.setClickListener(errorLayout, R.id.iv_error_bg, this);
        ViewHelper.ViewUtil.setClickListener(errorLayout, R.id.view_error, this);
        // The task entry is shown and made clickable only when UserBean.isOutSideSystem() returns
        // false.
        if (!UserBean.isOutSideSystem()) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlTask, View.VISIBLE);
            ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlTask, this);
        }
    }



    private void initData() {
        Bundle arguments=getArguments();
        if(arguments!=null) {
            log("type="+arguments.getString("type"));
        }
        registerEvent(REQUEST_HISTORY_REFRESH);
        mListView.setPullRefreshListener(this);
        // Both gestures start disabled; load-more is switched on in onHttpOK while pages remain,
        // and refresh is never switched on here.
        mListView.setCanLoadMore(false);
        mListView.setCanRefresh(false);
        // The first request asks for page 1 without a loading indicator.
        loadPage(currentPage, false);
    }
    private void loadPage(int page, boolean needShowLoading) {
        // When offline, the network error view is shown and neither currentPage nor a request is
        // touched.
        if (!NetUtil.checkNet(getActivity())) {
            showError(R.drawable.bg_net_error, "网络异常", "点击重试");
            return;
        }
        // currentPage is set before sending so the response handlers know which page they are
        // handling.
        currentPage=page;
        if (needShowLoading) {
            showLoading(true);
        }
        new HttpRequest()
                .setCallback(this)
                .setRequestCode(REQUEST_HISTORY_PAGE)
                .setUrl(ApiUrls.STUDENT_HISTORY_COURSE_LIST_URL)
                .addParam("page_no", page)
                .send((Object) this);
    }
    @Override
    public void onHttpError(int what, int status, String message, Throwable throwable) {
        hideLoading();
        // A failed page steps back one, but never below 1. For example, a load-more from 2 to 3
        // that fails leaves currentPage at 2, so the next load-more asks for 3 again.
        if(what==REQUEST_HISTORY_PAGE) {
            currentPage--;
            if(currentPage<1)
                currentPage=1;
            // An empty server message falls back to a default title; status 10002 gets an empty
            // subtitle, and every other status gets the tap-to-retry hint.
            showError(R.drawable.bg_bear_course,TextUtils.isEmpty(message) ? "数据加载异常" : message, status == 10002 ? "" : "点击重试");

        }
    }

    /**
     * 显示错误界面
     */
    private void showError(int image, String title, String sub) {
        mListView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mErrorImage.setImageResource(image);
        mErrorTitle.setText(title);
        mErrorSubtitle.setText(sub);
    }

    @Override
    public boolean onHttpOK(String rawData, BaseResponse response) {
        hideLoading();
        // response.code is the request code set on the request, not the server status, so this
        // matches only list responses.
        if(response.code==REQUEST_HISTORY_PAGE) {
            // Page 1 comes from the first load, a refresh or a retry, and it replaces the list
            // instead of appending to it.
            if(currentPage==FIRST_PAGE&& mLessons !=null) {
                mLessons.clear();
            }
            mListView.stopRefresh(null);
            mListView.stopLoadMore();
    switch (response.code) {
        case REQUEST_HISTORY_PAGE:
            mHistoryBean = response.getBean(LiveHistoryBean.class, "data");
            // A response without a data object is shown as the empty-list message.
            if(mHistoryBean==null){
                showError(R.drawable.bg_bear_course,"当前没有已完成的课程哦~", "");
                return false;
            }
            // For example, with a page value of 3, load-more stays on at pages 1 and 2 and turns
            // off at page 3.
            mListView.setCanLoadMore(currentPage<mHistoryBean.page);
           bindData();
    }
        }
        return false;
    }

    private void bindData() {
        // Appends the new page; if the list is still empty afterwards, the empty message replaces
        // the list view.
        mLessons.addAll(mHistoryBean.list);
        if(mLessons==null||mLessons.size()==0){
            showError(R.drawable.bg_bear_course,"当前没有已完成的课程哦~", "");
        }else {
            mErrorView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        adapter.setLessons(mLessons);

    }


    @Override
    public void onClick(View v) {
        if (rootView == null) {
            return;
        }
        // Tapping the error view retries from page 1 with a loading indicator, so a success
        // replaces the whole list.
        if (v.getId() == R.id.view_error) {
            // 再次请求
            loadPage(FIRST_PAGE,true);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh reloads page 1, which clears the old lessons once the response arrives.
        loadPage(FIRST_PAGE, false);
    }

    @Override
    public void onLoadMore() {
        // The pre-increment sets the next page before the request; onHttpError undoes it if the
        // request fails.
        loadPage(++currentPage, false);
    }

    /**
     * REQUEST_HISTORY_REFRESH, registered in initData, arrives here and causes no action.
     */
    @Override
    public void onMessage(int what, int arg1, Object obj) {
    }
}
