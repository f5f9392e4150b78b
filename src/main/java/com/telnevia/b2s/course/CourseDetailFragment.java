/*
 * Shows the detail page for one booked class, either as an upcoming course or as a class-history
 * entry, chosen by the "type" argument. onCreateView reads the arguments, builds the views,
 * registers for app events and fires one course-info request. onHttpOK stores the reply in course
 * and showCourse fills every section from it. Click handlers, app events and the mobile-data
 * dialog then act on that stored course. Later events can refresh it silently or upload the
 * locally counted class record, which opens a learning summary page.
 */
package com.telnevia.b2s.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.adapter2.TeacherAdapter;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.course.AfterClassShareBean;
import com.telnevia.b2s.bean.livehistory.LiveHistoryBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.task.TaskInfoFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import z.store.ConfigStore.PrefsStore;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/**
 * 课程详情
 */
public class CourseDetailFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {

    /**
     * Page mode read from the "type" argument; it picks the request URL and parameters, the title
     * text, the time styling, whether the history status row shows and whether the bottom button
     * is set up.
     */
    public static final int TYPE_COURSE = 0;//课程
    public static final int TYPE_HISTORY = 1;//上课历史

    /**
     * Request ids are offsets from this base: info is 15701, exit dialog 15702, enter classroom
     * 15703, upload 15704, and REQUEST_CODE_LAST (15705) is one past the last.
     */
    public static final int REQUEST_CODE_BASE = 15700;
    public static final int REQUEST_COURSE_INFO = REQUEST_CODE_BASE + 1;//请求课程详情信息
    public static final int REQUEST_EXIT = REQUEST_CODE_BASE + 2;
    public static final int REQUEST_ENTER_CLASSROOM = REQUEST_CODE_BASE + 3;
    public static final int REQUEST_UPLOAD_RECORD = REQUEST_CODE_BASE + 4;//上传上课记录
    public static final  int REQUEST_CODE_LAST = REQUEST_UPLOAD_RECORD + 1;

    private static final String PAGE_TITLE = "子母班课程详情";

    private RelativeLayout mRlInfo;//上课信息模块
    private RecycleImageView mIvCourBg; // 上面的课程图片
    private RecyclerView mRecyclerView; // 老师列表
    private CustomTextView mTvTitle; // 标题
    private CustomTextView mTvTime; // 上课时间
    private CustomTextView mTvIntroduceDesc;//课程简介内容
    private LinearLayout mLlIntroduce; // 简介模块
    private CustomTextView mTvIntroduceMore; // 展开更多
    private CustomTextView mTvStateDesc; // 上课状态
    private CustomTextView mTvPreviewDesc; // 预习题状态
    private CustomTextView mTvReviewDesc; // 复习题状态

    private Button mBtnEnter; // 底部按钮
    private TeacherAdapter mTeacherAdapter;
    /**
     * Tracks the introduction toggle; false means the text is clamped to 4 lines.
     */
    private boolean mIntroduceExpanded = false;
    private com.nostra13.universalimageloader.core.DisplayImageOptions mImageOptions;
    private com.nostra13.universalimageloader.core.ImageLoader mImageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    /**
     * Null until the first successful info reply; every click path that reads it checks for null
     * first, and updateEnterButton runs only after showCourse has a non-null value.
     */
    public CourseBeans.CourseBean course = null;
    private String mAppointId;
    /**
     * Parsed from the "data" argument; loadCourse reads its ids in both modes, so the arguments
     * must carry it whichever type is passed.
     */
    private LiveHistoryBean.LiveHistoryItemBean mHistoryItem;
    private int mType = TYPE_COURSE;
    /**
     * Inflated once by showMobileDataDialog and reused on later taps.
     */
    private View mNotWifiView;// 移动网络弹出框

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached, so arguments are parsed, views bound and the first request sent
        // only on the first call; later calls return the existing tree.
        if (rootView == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // A missing "type" key reads as 0, which is TYPE_COURSE.
                mType = bundle.getInt("type");
                mHistoryItem = JsonWrapper.fromJson(bundle.getString("data"), LiveHistoryBean.LiveHistoryItemBean.class);
            }
            rootView = inflater.inflate(R.layout.frag_multiinfo, null);
            initViews();
            loadData();
        }
        return rootView;
    }

    /**
     * Binds the views and sets the teacher list to scroll horizontally; it must run before
     * loadData and showCourse, which use these fields.
     */
    private void initViews() {
        mRlInfo = (RelativeLayout) findView(R.id.mRlInfo);
        mIvCourBg = (RecycleImageView) findView(R.id.mIvCourBg);
        mRecyclerView = (RecyclerView) findView(R.id.mRecyclerView);
        mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
        mTvTime = (CustomTextView) findView(R.id.mTvTime);
        mLlIntroduce = (LinearLayout) findView(R.id.mLlIntroduce);
        mTvIntroduceDesc = (CustomTextView) findView(R.id.mTvIntroduceDesc);
        mTvIntroduceMore = (CustomTextView) findView(R.id.mTvIntroduceMore);
        mTvStateDesc = (CustomTextView) findView(R.id.mTvStateDesc);
        mTvPreviewDesc = (CustomTextView) findView(R.id.mTvPreviewDesc);
        mTvReviewDesc = (CustomTextView) findView(R.id.mTvReviewDesc);
        mBtnEnter = (Button) findView(R.id.mBtnEnter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mTeacherAdapter = new TeacherAdapter(this);
        mRecyclerView.setAdapter(mTeacherAdapter);
    }

    /**
     * 加载课程数据
     */
    private void loadData() {
        // Registers for refresh (15603), force-leave (14804) and record-upload (17403) events;
        // onMessage handles them.
        registerEvent(15603);
        registerEvent(14804);
        registerEvent(17403);

        if (mType == TYPE_HISTORY) {
            mIvCourBg.setVisibility(View.GONE);//上课历史去背景图
            ViewHelper.ViewUtil.setText(rootView, R.id.tv_title, "上课历史详情");
        } else {
            mIvCourBg.setVisibility(View.VISIBLE);
            ViewHelper.ViewUtil.setText(rootView, R.id.tv_title, "课程详情");
        }

        // The image options use bg_multi_logo as their placeholder drawable, which the top image
        // shows while loading.
        mImageOptions = ImageLoaderUtil.simpleOptions(R.drawable.bg_multi_logo);
        loadCourse(true);
    }


    /**
     * 查询课程详情
     *
     * @param showLoading 是否显示加载框
     */
    private void loadCourse(boolean showLoading) {
        // With no network the request is skipped and the error view covers the info block;
        // retrying comes back through hideErrorView.
        if (!NetUtil.checkNet(getActivity())) {
            showErrorView(mRlInfo, R.drawable.bg_net_error, "网络异常", "点击重试");
            return;
        }
        if (showLoading) {
            showLoading(true);
        }
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setRequestCode(REQUEST_COURSE_INFO);

        // History mode sends the room id as lessonId plus relCourseId to the history URL; course
        // mode sends courseId to the course-info URL. Both send appointId and courseType.
        if (mType == TYPE_HISTORY) {
            request.addParam("appointId", mHistoryItem.appointId)//预约id
                    .addParam("lessonId",mHistoryItem.roomId)
                    .addParam("courseType", mHistoryItem.courseType)
                    .addParam("relCourseId",mHistoryItem.relCourseId)
                    .setUrl(ApiUrls.PLAT_COURSE_HISTORY_DETAIL_URL);

        } else {
            request.addParam("appointId", mHistoryItem.appointId)//预约id
                    .addParam("courseType", mHistoryItem.courseType)
                    .addParam("courseId", mHistoryItem.courseId)
                    .setUrl(ApiUrls.COURSE_INFO_ALT_URL);
        }
        // The reply comes back through onHttpOK or onHttpError, tagged with REQUEST_COURSE_INFO.
        request.send((Object) this);
    }

    /**
     * 上传学习纪录
     *
     * @param showLoading 是否显示加载框
     */
    private void uploadStudyRecord(boolean showLoading) {
        // No upload is possible before the course has loaded, since the storage keys need its
        // appointId.
        if (course == null) {
            return;
        }
        if (showLoading) {
            showLoading(true);
        }
        // The counters are stored per class by appending appointId to a fixed prefix, e.g.
        // appointId "A1" reads key "k_class_timeA1" in the "k_class_record" store.
        int classTime = PrefsStore.getInt("k_class_record", "k_class_time" + course.appointId);
        int qaNum = PrefsStore.getInt("k_class_record", "k_record_class_answer" + course.appointId);
        int interactionNum = PrefsStore.getInt("k_class_record", "k_record_class_MSG" + course.appointId);
        String appointId = course.appointId;
        new HttpRequest().setCallback(this)
                .setRequestCode(REQUEST_UPLOAD_RECORD)
                .setUrl(ApiUrls.AFTER_CLASS_GET_INFO_URL)
                .addParam("appointId", appointId)
                .addParam("inTime", classTime)
                .addParam("answerTimes", qaNum)
                .addParam("interactiveTimes", interactionNum)
                .send((Object) this);
    }


    @Override
    public void onHttpError(int requestId, int code, String error, Throwable e) {
        // Loading is hidden for any failed request, but only a failed info request replaces the
        // page with the retry view; a failed upload only hides the loading indicator.
        hideLoading();
        if (requestId == REQUEST_COURSE_INFO) {
            showErrorView(mRlInfo, R.drawable.bg_net_error, TextUtils.isEmpty(error) ? "查询课程详情信息失败" : error, "点击重试");
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();
        // Picks the handler by comparing response.code with this fragment's request constants; any
        // other code only hides the loading indicator.
        switch (response.code) {
            case REQUEST_COURSE_INFO: //处理课程详情信息
                // Stored before showCourse so the click handlers and the upload path can read the
                // same bean.
                course = response.getBean(CourseBeans.CourseBean.class, "data");
                showCourse(course);
                break;
            case REQUEST_UPLOAD_RECORD: //上传学习纪录
                AfterClassShareBean afterClassShareBean = response.getBean(AfterClassShareBean.class, "data");//分享界面
                // The summary page opens only when the reply has a "data" bean, which is passed on
                // to it as JSON.
                if (afterClassShareBean != null) {
                    new PageHost.IntentBuilder(this, new LearningDetailsFragment())
                            .put("data", JsonWrapper.toJsonString(afterClassShareBean))
                            .start();
                }
                break;
        }
        return false;
    }


    private void showCourse(CourseBeans.CourseBean course) {
        // A reply without a usable bean is treated like a failed request and shows the same retry
        // view.
        if (course == null) {
            showErrorView(mRlInfo, R.drawable.bg_net_error, "查询课程详情信息失败", "点击重试");
            return;
        }
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_top, View.VISIBLE);
        mRlInfo.setVisibility(View.VISIBLE);
        // Hides a retry view left from an earlier failure, since a refresh can succeed after one.
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        mImageLoader.displayImage(course.picUrl, mIvCourBg, mImageOptions);
        mTvTitle.setText(course.title);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_time, View.VISIBLE);//上课时间
        // History shows gray text with a prefix and no red dot; course mode shows the bare time in
        // pink with the red dot.
        if (mType == TYPE_HISTORY) {
            mTvTime.setText("上课时间：" + course.courseTime);
            mTvTime.setTextColor(0xFF666666);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvTimeRed, View.GONE);
        } else {
            mTvTime.setText(course.courseTime);
            mTvTime.setTextColor(0xFFFF7187);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvTimeRed, View.VISIBLE);
        }
        //老师列表
        mTeacherAdapter.setTeachers(course.teacherList);
        //课程简介
        if (TextUtils.isEmpty(course.content)) {
            mLlIntroduce.setVisibility(View.GONE);
        } else {
            mLlIntroduce.setVisibility(View.VISIBLE);
            mTvIntroduceDesc.setText(course.content);
            // Only text over 100 characters is clamped and gets the toggle, e.g. 150 characters
            // shows 4 ellipsized lines plus the "more" link; shorter text keeps the layout's
            // settings.
            if (course.content.length() > 100) {
                mTvIntroduceDesc.setMaxLines(4);
                mTvIntroduceDesc.setEllipsize(TextUtils.TruncateAt.END);
                mTvIntroduceMore.setVisibility(View.VISIBLE);
            }
        }
        //老师列表
        mTeacherAdapter.setTeachers(course.teacherList);
        //核心词汇
        if (TextUtils.isEmpty(course.coreWords)) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_CoreWords, View.GONE);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_CoreWords, View.VISIBLE);
            ViewHelper.ViewUtil.setText(rootView, R.id.mTvCoreWordsDesc, course.coreWords);
        }
        // 简介和核心词汇模块
        if (TextUtils.isEmpty(course.content) && TextUtils.isEmpty(course.coreWords)) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_middle_chains, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_middle, View.GONE);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_middle_chains, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_middle, View.VISIBLE);
        }
        // 预习、复习、回放模块
        if(course.tabs != null && (course.tabs.preview != null || course.tabs.review != null || course.tabs.playback != null)) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_bottom_chains, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.VISIBLE);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_bottom_chains, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.GONE);
        }
        if (course.tabs != null) {
            //预习题
            if (course.tabs.preview != null) {
                // Status 1 shows "not previewed" with a red dot, 2 shows "done" without it; any
                // other status leaves the label as it was, while the row itself still shows.
                if (course.tabs.preview.status == 1) {
                    mTvPreviewDesc.setVisibility(View.VISIBLE);
                    mTvPreviewDesc.setText("未预习");
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvPreviewRed, View.VISIBLE);
                } else if (course.tabs.preview.status == 2) {
                    mTvPreviewDesc.setText("已完成");
                    mTvPreviewDesc.setVisibility(View.VISIBLE);
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvPreviewRed, View.GONE);
                }
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlPreview, View.VISIBLE);
            } else {
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlPreview, View.GONE);
            }
            //复习题
            if (course.tabs.review != null) {
                // This divider shows only when a preview row sits above the review row.
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mVLineBottom02, course.tabs.preview != null ? View.VISIBLE : View.GONE);
                if (course.tabs.review.status == 1) {
                    mTvReviewDesc.setVisibility(View.VISIBLE);
                    mTvReviewDesc.setText("未复习");
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvReviewRed, View.VISIBLE);
                } else if (course.tabs.review.status == 2) {
                    mTvReviewDesc.setVisibility(View.VISIBLE);
                    mTvReviewDesc.setText("已完成");
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvReviewRed, View.GONE);
                }
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlReview, View.VISIBLE);
            } else {
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlReview, View.GONE);
            }
            //课堂回放
            if (course.tabs.playback != null) {
                if (TextUtils.isEmpty(course.tabs.playback.desc)) {
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlVideo, View.GONE);
                } else {
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mRlVideo, View.VISIBLE);
                    ViewHelper.ViewUtil.setText(rootView, R.id.mTvVideoDesc, course.tabs.playback.desc);
                    ViewHelper.ViewUtil.setText(rootView, R.id.mTvVideoDesc2, course.tabs.playback.desc);
                    // The divider above playback shows when either the preview or the review row
                    // exists.
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mVLineBottom03, course.tabs.preview == null && course.tabs.review == null ? View.GONE : View.VISIBLE);
                }

                // Both labels carry the same text. Without videos the plain label shows; with
                // videos the arrow and the second label show instead, marking the row as openable.
                if (course.tabs.playback.videos == null || course.tabs.playback.videos.size() == 0) {//回放视频
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvVideoArrow, View.GONE);
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvVideoDesc2, View.GONE);
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvVideoDesc, View.VISIBLE);
                } else {
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvVideoArrow, View.VISIBLE);
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvVideoDesc2, View.VISIBLE);
                    ViewHelper.ViewUtil.setVisibility(rootView, R.id.mTvVideoDesc, View.GONE);
                }
            }
        }

        //上课历史状态
        if (mType == TYPE_HISTORY) {
            // Statuses 3 and 4 get the red dot and the server text as given; 1 and 2 get the gray
            // dot and fall back to "ended" when the text is empty. Any other status leaves the row
            // as the layout had it.
            if (course.appointStatus == 3 || course.appointStatus == 4) {
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_history_state, View.VISIBLE);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mVTimeGrayPoint, View.GONE);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mVTimeRedPoint, View.VISIBLE);
                mTvStateDesc.setText(course.appointStatusCn);
            } else if (course.appointStatus == 1 || course.appointStatus == 2) {
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_history_state, View.VISIBLE);
                mTvStateDesc.setText(TextUtils.isEmpty(course.appointStatusCn) ? "已结束" : course.appointStatusCn);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mVTimeGrayPoint, View.VISIBLE);
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mVTimeRedPoint, View.GONE);
            }
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_history_state, View.GONE);
            mTvStateDesc.setText("");
        }

        //底部按钮
        if (mType != TYPE_HISTORY) {
            updateEnterButton();
        }
    }


    /**
     * 更新底部进入教室按钮
     */
    private void updateEnterButton() {

        // The button is made visible for every status, but only 1, 2, 3 and 5 set its look and
        // listener; the server's button name replaces the default label when present.
        mBtnEnter.setVisibility(View.VISIBLE);
        if (course.courseStatus == 5) {//课程结束
            mBtnEnter.setBackgroundResource(R.drawable.selector_gray_btn);
            mBtnEnter.setText(course.button == null ? "课程已结束" : course.button.buttonName);
            // Ended and not-started classes get a gray button that is clickable only in debug
            // builds.
            mBtnEnter.setOnClickListener(AppConfig.DEBUG ? this : null);

        } else if (course.courseStatus == 3) {//上课中
            // For outside-system users, entering or joining a class is also logged as an analytics
            // event.
            if (UserBean.isOutSideSystem()) {
                Logger2.onEvent("ente_classroom_O", "正在上课");

            }
            mBtnEnter.setBackgroundResource(R.drawable.selector_blue_btn);
            mBtnEnter.setText(course.button == null ? "正在上课" : course.button.buttonName);
            mBtnEnter.setOnClickListener(this);

        } else if (course.courseStatus == 2) {//进入教室
            if (UserBean.isOutSideSystem()) {
                Logger2.onEvent("ente_classroom_O", "进入教室");
            }

            mBtnEnter.setBackgroundResource(R.drawable.selector_blue_btn);
            mBtnEnter.setText(course.button == null ? "进入教室" : course.button.buttonName);
            mBtnEnter.setOnClickListener(this);

        } else if (course.courseStatus == 1) {//准备上课
            mBtnEnter.setBackgroundResource(R.drawable.selector_gray_btn);
            mBtnEnter.setText(course.button == null ? "课程未开始" : course.button.buttonName);
            mBtnEnter.setOnClickListener(AppConfig.DEBUG ? this : null);
        }
    }


    /**
     * Dismissing the error view doubles as the retry: it reloads with the loading indicator.
     */
    @Override
    public void hideErrorView() {
        super.hideErrorView();
        loadCourse(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Both dialog buttons come from the mobile-data dialog shown under REQUEST_EXIT, so
            // dismissing that id closes it.
            case R.id.btn_exit:
                dismissDialog(REQUEST_EXIT);
                break;

            case R.id.btn_continue:           //移动网络继续进入教室
                dismissDialog(REQUEST_EXIT);
                CourseLauncher.enterCourse(this, course);
                break;

            case R.id.mTvIntroduceMore://课程简介

                // Integer.MAX_VALUE lets the text use as many lines as it needs; collapsing back
                // to 4 lines relies on the ellipsize set in showCourse. The flag flips after the
                // change.
                if (!mIntroduceExpanded) {
                    mTvIntroduceDesc.setMaxLines(Integer.MAX_VALUE);
                    mTvIntroduceMore.setText("收起更多");
                } else {
                    mTvIntroduceDesc.setMaxLines(4);
                    mTvIntroduceMore.setText("更多内容");
                }
                mIntroduceExpanded = !mIntroduceExpanded;
                break;

            case R.id.mBtnEnter: // 底部按钮，进教室
                if (course == null) {
                    return;
                }
                //1,判断网络
                if (!NetUtil.checkNet(rootView.getContext())) {
                    showToast(R.string.net_exception);
                    return;
                }//2,判断wifi
                if (NetUtil.isWIFIConnection(screen.context)) {
                    CourseLauncher.enterCourse(this, course);
                } else {

                    showMobileDataDialog();//如果是移动网络，则需要弹出框提示一下
                }
                break;

            case R.id.mTvReview: // 复习题
                Logger2.onEvent("复习题", "复习题");
                if (course == null) {
                    return;
                }
                // openReviewPage reads course fields, so the null check above must come first.
                openReviewPage("https://www.school.example/learning/efl/review");
                break;

            case R.id.mTvPreview: // 预习题
                Logger2.onEvent("预习题", "预习题");
                if (course == null || course.tabs == null || course.tabs.preview == null) {
                    return;
                }
                // Preview type 1 opens the in-app task page with the homework id; any other type
                // opens the landscape activity with the whole course as JSON.
                if (course.tabs.preview.type == 1) {//原生做题
                    new PageHost.IntentBuilder(this, new TaskInfoFragment())
                            .put("", course.tabs.preview.homeWordId).startForResult();
                } else {//第二横屏
                    new PageHost.IntentBuilder(getContext(), SecondHorizontalAct.class, 15600)
                            .put("data", JsonWrapper.toJsonString(course)).startForResult();
                }
                break;

            case R.id.mTvPDF: // 课件
                if (course == null) {
                    return;
                }
                openWebPage(course.pdfUrl);
                break;

            case R.id.mRlVideo: // 视频回放
                Logger2.onEvent("视频回放", "视频回放");
                // Does nothing unless the course has at least one playback video.
                if (course == null || course.tabs == null || course.tabs.playback == null || course.tabs.playback.videos == null || course.tabs.playback.videos.size() == 0) {
                    return;
                }
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                // The player gets the full video list as JSON and uses the course title as its
                // title.
                intent.putExtra("videoUrl_array", JsonWrapper.toJsonString(course.tabs.playback.videos));
                intent.putExtra("videoTitle", course.title);
                startActivity(intent);
                break;

            default:
                super.onClick(v);
                break;

        }
    }

    @Override
    public void onMessage(int eventId, int msgId, Object event) {
        switch (eventId) {
            // The refresh event reloads without the loading indicator, so the page updates in
            // place.
            case 15603: // 刷新课程详情
                loadCourse(false);
                break;

            case 17403: // 上传学习纪录
                uploadStudyRecord(true);
                break;

            case 14804: // 强制下线
                CourseLauncher.getInstance().showForceLeaveDialog(this);
                break;

            // Passes the message id and payload on to CourseLauncher.onCourseSelected.
            case 1002: // 跳转
                CourseLauncher.onCourseSelected(this, msgId, event);
                break;

        }
    }

    /**
     * 打开网页
     *
     * @param url 网页地址
     */
    public void openWebPage(String url) {
        // Opens the page for a result; the "flags" value is passed through unchanged.
        new PageHost.IntentBuilder(this, new WebFragment())
                .put("url", url)
                .put("flags", 518)
                .startForResult();
    }

    /**
     * Opens the review URL in the landscape activity with request code 5100, passing textbook,
     * room and user ids; course must be non-null when called.
     */
    public void openReviewPage(String url) {
        new PageHost.IntentBuilder(getContext(), SecondHorizontalAct.class, 5100)
                .put("url", url)
                .put("courseId", course.textbookId)
                .put("lessonId", course.roomId)
                .put("uId", UserBean.getId())
                .put("flags", 518)
                .startForResult();
    }

    /**
     * 移动网络时弹出框进入教室
     */
    public void showMobileDataDialog() {
        // Does nothing before the view tree exists, since the dialog view is inflated from its
        // context.
        if (rootView == null) {
            return;
        }
        //弹出信息框
        if (mNotWifiView == null) {
            mNotWifiView = View.inflate(rootView.getContext(), R.layout.dialog_not_wifi, null);
            ViewHelper.ViewUtil.setText(mNotWifiView, R.id.mTvTitle, "温馨提示");
            ViewHelper.ViewUtil.setText(mNotWifiView, R.id.mTvDesc, "您正在使用移动网络,继续使用会消耗流量");
            ViewHelper.ViewUtil.setText(mNotWifiView, R.id.btn_continue, "进入教室");
            ViewHelper.ViewUtil.setVisibility(mNotWifiView, R.id.mTvDesc, View.VISIBLE);
        }
        // Shown under REQUEST_EXIT so that onClick's exit and continue buttons can dismiss it by
        // that id.
        showDialog(REQUEST_EXIT, mNotWifiView, true, R.style.NormalDialog);
    }

    /**
     * Adds nothing beyond the base class teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
