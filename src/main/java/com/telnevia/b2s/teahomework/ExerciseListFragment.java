/*
 * Loads and shows the exercise books for one homework, which comes in as JSON under the "data"
 * argument. onCreateView builds the views once, then loadExercises sends a REQUEST_LIST call. The
 * reply arrives in onHttpOK or onHttpError, which leads to showExercises or showError. The list
 * view and the error panel take turns being visible. When the list status is 2, an upload button
 * appears; it opens the picture page with the pictures of the first picture-type exercise. A tap
 * on the error panel and event 18005 both run loadExercises again.
 */
package com.telnevia.b2s.teahomework;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.teacherhomework.HomeworkBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkExerciseBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkExerciseListBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.gardenor.afast.utils.NetUtil;
import app.adapter.CompositeAdapter;
import app.adapter.SingleViewGroup;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;

import java.util.ArrayList;

/**
 * 练习册列表
 */
public class ExerciseListFragment extends BaseTitleFragment
        implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {

    public static String TAG_PAGE = "Teacher_Homework_Exercise";

    /**
     * Request codes start at 17700, so REQUEST_LIST is 17701 and REQUEST_UPLOAD is 17702;
     * onMessage also uses REQUEST_UPLOAD as a message "what".
     */
    public static final int REQUEST_NONE = 17700;
    public static final int REQUEST_LIST = REQUEST_NONE + 1;
    public static final int REQUEST_UPLOAD = REQUEST_NONE + 2;
    public static final int STATUS_ONE = 1;
    public static final int STATUS_TWO_BASE = STATUS_ONE;
    public static final int CATEGORY_PICTURE = 2;
    public static final int CATEGORY_THREE = 3;
    public static final int CATEGORY_FOUR = 4;

    private static final int MARGIN_DP = 17;
    // Fragment数据
    private HomeworkExerciseAdapter exerciseAdapterHelper;
    private HomeworkExerciseListBean exerciseListBean;
    private ArrayList<HomeworkExerciseBean> exercises; // 练习册的列表
    private String listMessage;
    private HomeworkExerciseBean selectedExercise;


    // 对应的作业
    private HomeworkBean homework;

    // 视图
    private ListView exerciseListView;

    private View loadingFooterView;
    private View errorView20;
    private ImageView errorImageView;
    private TextView errorTitleView, errorActionView;
    /**
     * Holds two groups in order: the exercise rows, then a footer with loadingFooterView. An empty
     * getItemIds() is used as the test for whether anything has been shown yet.
     */
    private CompositeAdapter exerciseAdapter;
    private SingleViewGroup footerAdapter;
    /**
     * Starts empty, so uploadHomework sends an empty JSON list unless showExercises finds a
     * picture exercise while status is 2.
     */
    private ArrayList<String> pictures = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between view recreations, so the views are built and the data is
        // requested only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tea_homework_exercise, null);
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        errorView20 = findView(R.id.view_error);
        errorImageView = (ImageView) errorView20.findViewById(R.id.iv_error_bg);
        errorTitleView = (TextView) errorView20.findViewById(R.id.tv_error_content1);
        errorActionView = (TextView) errorView20.findViewById(R.id.tv_error_content2);
        // The footer reuses the error layout. In onClick only its view_error id starts a reload;
        // the iv_error_bg id matches no case there.
        loadingFooterView = View.inflate(rootView.getContext(), R.layout.layout_lesson_error, null);
        exerciseListView = (ListView) findView(R.id.mLvHomework);
        // 初始化
        exerciseAdapter = new CompositeAdapter();
        exerciseAdapterHelper = new HomeworkExerciseAdapter(this);
        footerAdapter = new SingleViewGroup(loadingFooterView);
        exerciseAdapter.addGroup(exerciseAdapterHelper);
        exerciseAdapter.addGroup(footerAdapter);
        // 绑定适配器
        exerciseListView.setAdapter(exerciseAdapter);
        // 点击事件
        errorView20.setOnClickListener(this);
        ViewHelper.ViewUtil.setClickListener(loadingFooterView, R.id.iv_error_bg, this);
        ViewHelper.ViewUtil.setClickListener(loadingFooterView, R.id.view_error, this);
        ViewHelper.ViewUtil.setClickListener(rootView, R.id.left, this);
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // If there are no arguments, or the JSON fails to parse into a bean, homework stays
            // null and the page closes below.
            homework = JsonWrapper.fromJson(bundle.getString("data"), HomeworkBean.class);
        } //
        // Registered before the null check, so onMessage can reload the list on event 18005.
        registerEvent(18005);
        if (homework == null) {
            // 关闭当前界面
            close(false);
            return;
        } // if
        // 加载中(加载练习册字段)
        loadExercises(true);
    }

    // 获取练习册列表
    private void loadExercises(boolean loading) {
        // With no network, a full-screen error appears only if no rows are shown yet; otherwise
        // the current rows stay and a toast is shown.
        if (!NetUtil.checkNet(rootView.getContext())) {
            if (exerciseAdapter.getItemIds().size() == 0) {
                showError(R.drawable.bg_net_error, "网络异常，请检查你的网络状况", "点击重试");
            } else {
                showToast("网络异常，请检查你的网络状况");
            } // if
            return;
        } // if

        // The flag only controls the loading indicator; every caller in this class passes true.
        if (loading) showLoading(true);
        new HttpRequest()
                .setCallback(this)
                .setRequestCode(REQUEST_LIST)
                .addParam("id", homework.id)
                .setUrl(ApiUrls.HOMEWORK_DEST_EXERCISES_URL)
                .send((Object) this);
    }

    @Override
    public boolean onHttpOK(String msg, BaseResponse res) {
        hideLoading();
        if (res.code == REQUEST_LIST) {
            // 解析列表数据
            exerciseListBean = res.getBean(HomeworkExerciseListBean.class,
                    new String[] {"data"});
            listMessage = msg;
            // Clearing first makes a reload replace the old rows instead of adding to them.
            exerciseAdapter.clearItems();
            exerciseListView.setVisibility(View.VISIBLE);
            errorView20.setVisibility(View.GONE);
            // 显示数据
            exercises = exerciseListBean == null ? null : exerciseListBean.list;
            // A null bean, a null list and an empty list all show the error panel, with the server
            // message or a default text and a retry hint.
            if (exerciseListBean == null || exercises == null || exercises.size() == 0) {
                showError(R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? "数据加载异常" : msg, "点击重试");
            } else {
                // 显示练习册的列表
                showExercises();
            } // if
        } // if
        return false;
    }

    @Override
    public void onHttpError(int requestCode, int error, String msg, Throwable e) {
        hideLoading();
        switch (requestCode) {
            case REQUEST_LIST: // 列表加载错误
                // If rows are already shown, a failed reload keeps them and shows no error.
                if (exerciseAdapter.getItemIds().size() == 0) { // 没有显示过
                    // For error 10002 the action text is empty, so no retry hint appears.
                    showError(R.drawable.bg_net_error, TextUtils.isEmpty(msg) ?
                            "数据加载异常" : msg, error == 10002 ? "" : "点击重试");
                }
                break;
        } // switch
    }

    /**
     * Hides the list and fills the error panel; a tap on that panel reloads through onClick.
     */
    private void showError(int resourceId, String text, String action) {
        exerciseListView.setVisibility(View.GONE);
        errorView20.setVisibility(View.VISIBLE);
        errorImageView.setImageResource(resourceId);
        errorTitleView.setText(text);
        errorActionView.setText(action);
    }

    // 刷新练习册的列表数据
    private void showExercises() {
        // 状态为2时，取出第一个图片类练习的图片
        if (exerciseListBean.status == 2) {
            // Scans in order and stops at the first exercise of category 2 whose list is not
            // empty, taking the pictures of its first item. For example, with categories [3, 2, 2]
            // and both category-2 lists filled, index 1 is used.
            for (int index = 0; index < exercises.size(); index++) {
              HomeworkExerciseBean exerciseBean = exercises.get(index);
              if (exerciseBean != null
                      && exerciseBean.category == CATEGORY_PICTURE
                      && exerciseBean.list != null && exerciseBean.list.size() > 0) {
                pictures = exerciseBean.list.get(0).pictures;
                break;
              }
            } // for
        }
        // 显示的内容
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnUpload,
                exerciseListBean.status == 2 ?
                        View.VISIBLE : View.GONE);
        // 列表数据
        ArrayList<Long> ids = exerciseAdapter.getItemIds();
        // 将数据显示到列表上
        exerciseAdapterHelper.setType(exerciseListBean.status);
        // ids was taken after onHttpOK cleared the adapter. If it is still empty after addItems,
        // the adapter is cleared and the empty message is shown with no retry hint.
        exerciseAdapterHelper.addItems(ids, exercises, null);
        if (ids.size() <= 0) {
            // 清除所有的数据
            exerciseAdapter.clearItems();
            // 显示列表为空
            showError(R.drawable.icon_empty, TextUtils.isEmpty(listMessage) ?
                    "练习册列表为空" : listMessage, "");
        }
        // 更新适配器
        exerciseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the root view exists are ignored.
        if (rootView == null) return;
        switch (v.getId()) {
            case R.id.left: // 关闭
                close(false);
                break;
            case R.id.view_error: // 重新加载
                loadExercises(true);
                break;
            case R.id.mBtnUpload: // 提交作业结果
                uploadHomework();
                break;
        } // switch
    }

    // 提交作业结果
    private void uploadHomework() {
        // 跳转到图片提交界面
        new PageHost.IntentBuilder(this, new HomeworkPicSelectFragment())
                .put("id", homework.id)
                .put("type", homework.status)
                .put("data", JsonWrapper.toJsonString(pictures)).start();
    }

    @Override
    public void onMessage(int what, int obj, Object data) {
        switch(what) {
            // An upload message starts the same flow as the upload button.
            case REQUEST_UPLOAD:// 提交作业的事件
                uploadHomework();
                break;
            case 18005: // 重新加载
                loadExercises(true);
                break;
        } // switch
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
