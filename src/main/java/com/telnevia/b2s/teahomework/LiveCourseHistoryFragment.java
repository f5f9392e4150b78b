/*
 * Shows a paged list of homework entries fetched from HOMEWORK_DEST_PACKAGES_URL, switching
 * between the pull-refresh list and an error panel. onCreateView inflates the view once, then runs
 * initViews and loadData. Every fetch goes through loadPage, which stores the requested page in
 * mPage before sending. A response comes back through onHttpOK, which clears the accumulated
 * mHomeworks only for a first-page result and then appends via bindData, or through onHttpError,
 * which steps mPage back. Pull-refresh, the REQUEST_HISTORY_REFRESH event and taps on the error
 * panel all restart at page 1, while load-more advances one page.
 */
package com.telnevia.b2s.teahomework;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.HomeworkHistoryAdapter;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.teacherhomework.HistoryHomeworkBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PullRefreshListView;
import app.frame.ViewHelper;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述:直播课历史
 */
public class LiveCourseHistoryFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes, PullRefreshListView.PullRefreshListener {
    public static String TITLE = "直播课历史";

    public static final int REQUEST_HISTORY_INIT = 15500;
    public static final int REQUEST_HISTORY_REFRESH = 15501;
    public static final int REQUEST_HISTORY_PAGE = 15502;
    public static final int REQUEST_MSG_COUNT = 15503;
    public static final int FIRST_PAGE = 1;

    private PullRefreshListView mListView;
    private View mErrorView;
    private View mErrorContainer;
    private ImageView mErrorImage;
    private TextView mErrorTitle;
    private TextView mErrorSubtitle;

    private HomeworkHistoryAdapter mAdapter;

    private HistoryHomeworkBean mHistoryBean;
    /**
     * Accumulates rows across pages; the adapter is handed this same list, so clearing it on a
     * page-1 response resets what is shown.
     */
    private List<HomeworkBean> mHomeworks = new ArrayList<>();
    /**
     * Page most recently requested; it is set before the response arrives, so onHttpOK and
     * onHttpError can tell first-page results from later ones.
     */
    private int mPage = FIRST_PAGE;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreations, so views are wired and the first page
        // requested only the first time; later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_home_homeworkistory_page, null);
            initViews();
            loadData();
        }
        return rootView;
    }

    private void initViews() {
        mErrorContainer = findView(R.id.view_error);
        mErrorImage = (ImageView) mErrorContainer.findViewById(R.id.iv_error_bg);
        mErrorTitle = (TextView) mErrorContainer.findViewById(R.id.tv_error_content1);
        mErrorSubtitle = (TextView) mErrorContainer.findViewById(R.id.tv_error_content2);
        mErrorContainer.setOnClickListener(this);

        mErrorView = View.inflate(rootView.getContext(), R.layout.layout_lesson_error, null);
        mListView = (PullRefreshListView) findView(R.id.mLvCourse);
        mAdapter = new HomeworkHistoryAdapter(this);
        mListView.setAdapter(mAdapter);

        ViewHelper.ViewUtil.setClickListener(mErrorView, R.id.iv_error_bg, this);
        ViewHelper.ViewUtil.setClickListener(mErrorView, R.id.view_error, this);

        // The task entry R.id.mRlTask is shown and made clickable only when
        // UserBean.isOutSideSystem() returns false.
        if (!UserBean.isOutSideSystem()) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlTask, View.VISIBLE);
            ViewHelper.ViewUtil.setClickListener(rootView, R.id.mRlTask, this);
        }
    }

    private void loadData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            setTitleText("type=" + bundle.getString("type"));
        }

        // Subscribing here lets another screen post REQUEST_HISTORY_REFRESH, and onMessage then
        // reloads page 1 without the spinner.
        registerEvent(REQUEST_HISTORY_REFRESH);

        mListView.setPullRefreshListener(this);
        // Load-more stays disabled until a response reports hasNextPage; pull-to-refresh is also
        // switched off here.
        mListView.setCanLoadMore(false);
        mListView.setCanRefresh(false);
        loadPage(mPage, true);
    }

    private void loadPage(int page, boolean progress) {
        // Without a network no request is sent and the error panel is shown instead; tapping the
        // panel reloads from page 1.
        if (!NetUtil.checkNet(getActivity())) {
            showError(R.drawable.bg_net_error, "网络异常", "点击重试");
            return;
        }
        mPage = page;
        if (progress) {
            showLoading(true);
        }
        new HttpRequest()
                .setCallback(this)
                .setRequestCode(REQUEST_HISTORY_PAGE)
                .setUrl(ApiUrls.HOMEWORK_DEST_PACKAGES_URL)
                .addParam("page", page)
                .send((Object) this);
    }

    @Override
    public void onHttpError(int requestId, int errorNo, String strMsg, Throwable e) {
        hideLoading();
        if (requestId == REQUEST_HISTORY_PAGE) {
            mPage--;
            if (mPage < FIRST_PAGE) mPage = FIRST_PAGE;
            // Example: load-more moved mPage from 2 to 3 and page 3 fails, so mPage goes back to 2
            // and the next load-more asks for 3 again. A failure on page 1 is clamped and stays at
            // 1. When errorNo is 10002 the retry hint is left blank.
            showError(R.drawable.bg_bear_homework, TextUtils.isEmpty(strMsg) ? "数据加载异常" : strMsg, errorNo == 10002 ? "" : "点击重试");
        }
    }

    private void showError(int resId, String title, String retryStr) {
        mListView.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);
        mErrorImage.setImageResource(resId);
        mErrorTitle.setText(title);
        mErrorSubtitle.setText(retryStr);
    }


    @Override
    public boolean onHttpOK(String json, BaseResponse data) {
        hideLoading();
        if (data.code == REQUEST_HISTORY_PAGE) {
            // Only a first-page result discards earlier rows; later pages append to them.
            if (mPage == FIRST_PAGE && mHomeworks != null) {
                mHomeworks.clear();
            }
            // Both indicators are stopped, whichever gesture started the request.
            mListView.stopRefresh(null);
            mListView.stopLoadMore();
            mHistoryBean = data.getBean(HistoryHomeworkBean.class, new String[]{"data"});
            if (mHistoryBean == null) {
                showError(R.drawable.bg_bear_homework, "暂时没有内容哦～", "");
            } else {
                // The response's hasNextPage flag decides whether the list offers load-more.
                mListView.setCanLoadMore(mHistoryBean.hasNextPage);
                bindData();
            }
        }
        return false;
    }

    private void bindData() {
        // msgNum from the response is posted as a REQUEST_MSG_COUNT event before the rows are
        // bound.
        sendEvent(REQUEST_MSG_COUNT, mHistoryBean.msgNum, null);
        mHomeworks.addAll(mHistoryBean.list);
        // Emptiness is judged on the accumulated list, so an empty later page still leaves the
        // earlier rows visible.
        if (mHomeworks == null || mHomeworks.size() == 0) {
            showError(R.drawable.bg_bear_homework, "暂时没有内容哦～", "");

        } else {
            mErrorContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        mAdapter.setHomeworks(mHomeworks);
    }

    @Override
    public void onClick(View v) {
        if (rootView == null) return;
        switch (v.getId()) {
            case R.id.view_error://加载错误
                // A retry restarts at page 1 with the spinner.
                loadPage(FIRST_PAGE, true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onMessage(int key, int value1, Object value2) {
        switch (key) {
            case REQUEST_HISTORY_REFRESH:
                loadPage(FIRST_PAGE, false);
                break;
        }

    }


    @Override
    public void onRefresh() {
        loadPage(FIRST_PAGE, false);
    }

    @Override
    public void onLoadMore() {
        // The pre-increment passes the next page number; loadPage stores it back into mPage, and
        // onHttpError undoes the step if the request fails.
        loadPage(++mPage, false);
    }
}
