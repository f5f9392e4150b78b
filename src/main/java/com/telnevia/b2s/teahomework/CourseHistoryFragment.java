/*
 * Builds a page that, the first time its view is created, requests one course's history detail
 * from the server. On success it parses the course from the response's "data" field and opens
 * SecondAct, passing the course as a JSON string. On failure it hides the list and shows an error
 * panel, and tapping that panel sends the request again. Every request and retry goes through
 * loadData, with this fragment as the HTTP callback. Both onHttpOK and onHttpError hide the
 * loading indicator before doing anything else.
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
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.adapter2.HomeworkHistoryAdapter;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;

import app.frame.JsonWrapper;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

public class CourseHistoryFragment extends BaseTitleFragment implements View.OnClickListener,ListConstants,HttpCallback,
        ApiCodes{
    public static final int REQUEST_COURSE = 15500;
    public static final int REQUEST_COURSE_DETAIL = 15501;
    /**
     * Tags the history request so that onHttpOK and onHttpError can recognise its results.
     */
    public static final int REQUEST_HISTORY = 15503;
    public static final int TYPE_HISTORY = 1;

    public static String title = "直播课历史";
    private View errorLayout;
    private PullRefreshListView listView;
    private View errorView19;

    private ImageView errorImage9;

    private TextView errorText1;

    private TextView errorText2;

    private HomeworkHistoryAdapter adapter;

    /**
     * Filled from the "data" field of a successful history response and stays null until then.
     */
    public CourseBeans.CourseBean course = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached, so views, the adapter and the first request are set up only once per
        // fragment instance. A later call returns the same view tree and does not reload.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_home_homeworkistory_page, null);
            initViews();
            initData();
        }

        return rootView;
    }

    private void initViews() {
        errorView19 = findView(R.id.view_error);
        errorImage9 = (ImageView) errorView19.findViewById(R.id.iv_error_bg);
        errorText1 = (TextView) errorView19.findViewById(R.id.tv_error_content1);
        errorText2 = (TextView) errorView19.findViewById(R.id.tv_error_content2);
        errorView19.setOnClickListener(this);

        // This layout is inflated but never attached here. The click listeners set on it below
        // lead to the same retry ids that onClick handles.
        errorLayout = View.inflate(rootView.getContext(), R.layout.layout_lesson_error, null);
        listView = (PullRefreshListView) findView(R.id.mLvCourse);
        adapter = new HomeworkHistoryAdapter(this);
        listView.setAdapter(adapter);

        ViewUtil.setClickListener(errorLayout, R.id.iv_error_bg, this);
        ViewUtil.setClickListener(errorLayout, R.id.view_error, this);

        // The task entry is made visible and clickable only when UserBean.isOutSideSystem()
        // returns false. Otherwise it keeps the visibility set in the layout.
        if(!UserBean.isOutSideSystem()){
            ViewUtil.setVisibility(rootView, R.id.mRlTask, View.VISIBLE);
            ViewUtil.setClickListener(rootView, R.id.mRlTask, this);
        }
    }

    private void initData() {
        Bundle args = getArguments();
        if (args != null) {
            String type = args.getString("type");
            log("type=" + type);
        }
        loadData(true);
    }

    private void loadData(boolean showLoading) {
        // With no network, the method shows a toast and returns before showing the loading
        // indicator, so no request is sent and no callback runs.
        if (!NetUtil.checkNet(getActivity())) {
            showToast("网络异常");
            return;
        }
        if (showLoading) {
            showLoading(true);
        }
        HttpRequest h = new HttpRequest().setCallback(this);
        h.setRequestCode(REQUEST_HISTORY);
        // Every parameter is a fixed literal. The URL is set last in the chain, and then send
        // starts the request.
        h.addParam("appointId","94128446")
                .addParam("lessonId", "36376715")
                .addParam("courseType", "23")
                .addParam("relCourseId", "36376907")
        .setUrl(ApiUrls.PLAT_COURSE_HISTORY_DETAIL_URL);
        h.send((Object) this);
    }

    @Override
    public void onHttpError(int mark, int code, String msg, Throwable e) {
        hideLoading();
        if (mark == REQUEST_HISTORY) {
            // An empty msg falls back to a default first line. Code 10002 leaves the second line
            // blank, while any other code shows a retry hint. The panel's click listener retries
            // either way.
            showError(R.drawable.bg_net_error,TextUtils.isEmpty(msg)?"数据加载异常":msg,  code == 10002 ? "" : "点击重试");
        }
    }

    private void showError(int ivid, String tvContent1, String tvContent2) {
        // The list is only hidden, not emptied, before the error panel is filled and shown.
        listView.setVisibility(View.GONE);
        errorView19.setVisibility(View.VISIBLE);
        errorImage9.setImageResource(ivid);
        errorText1.setText(tvContent1);
        errorText2.setText(tvContent2);
    }

    @Override
    public boolean onHttpOK(String json, BaseResponse request) {
        hideLoading();
        // Only REQUEST_HISTORY is acted on: it parses the "data" bean and starts SecondAct with
        // page id 17600 and the course JSON under "data". The method returns false for every code.
        switch (request.code) {
            case REQUEST_HISTORY:
                course = request.getBean(CourseBeans.CourseBean.class, "data");
                new IntentBuilder(getContext(), SecondAct.class, 17600)
                        .put("data", JsonWrapper.toJsonString(course)).start();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the view tree exists are ignored.
        if (rootView == null)
            return;
        int id = v.getId();
        if (id == R.id.view_error || id == R.id.iv_error_bg) {
            loadData(true);
        }
        // super.onClick runs for every id, including after a retry, so the base class's own click
        // handling still applies.
        super.onClick(v);
    }

    @Override
    public void onMessage(int what, int arg1, Object arg2) {

    }

}
