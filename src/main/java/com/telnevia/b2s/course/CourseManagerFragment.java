/*
 * Shows the detail page of one course. It reads the course id, type, textbook, start time,
 * appointment and entry flags from the fragment arguments, asks the server for the course detail,
 * and fills the response into the cover, title, teacher, schedule, keyword or dialogue text,
 * video, notice, PDF entry and a list of action buttons built at run time. HTTP callbacks are
 * routed by request code: REQ_COURSE_DETAIL leads to bindCourse, and REQ_EVALUATE opens
 * CourseEvaluateFragment. A failed detail load replaces the content with an error view whose retry
 * text sends the request again. Events registered in initData reach onMessage, which can reload
 * the detail or open the evaluation, punch-clock or forced-leave screens. courseBean holds the
 * last bound detail, and the buttons, PDF opener and teacher link all read it.
 */
package com.telnevia.b2s.course;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.PunchClockFragment;
import com.telnevia.b2s.activity.OpenClassAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.course.EvaluateCourBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.task.TaskInfoFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionChecker;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.DimensionPixelUtil;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import z.util.SignUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 课程管理
 */
public class CourseManagerFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {

    private TextView keyWordText;
    private TextView conversationText;
    private TextView titleText;
    private TextView tagText;
    private RecycleImageView coverImage;
    /**
     * Uid of the current session user, set in initData and sent with every course detail request.
     */
    private String uid;
    /**
     * Taken from the arguments; also sent in the evaluation request and passed on to the
     * evaluation page opened from the HTTP path.
     */
    private String courseId;
    private String appointId;
    /**
     * Error layout that showErrorView shows in place of contentRoot; a successful detail response
     * hides it again through hideErrorView2.
     */
    private View errorView3;
    private ImageView errorImage2;
    private TextView errorText1;
    private TextView errorText2;

    /**
     * REQ_COURSE_DETAIL and REQ_EVALUATE tag HTTP requests, REQ_COURSE_INFO and
     * REQ_EVALUATE_STATUS are registered as event types, and REQ_CLASS_GATE is compared with the
     * param of event 3806.
     */
    public static final int REQ_CLASS_GATE = 3600;
    public static final int REQ_COURSE_INFO = 3601;
    public static final int REQ_COURSE_DETAIL = 3602; //请求课程详情
    public static final int REQ_EVALUATE = 3603;
    public static final int REQ_EVALUATE_STATUS = 3604;
    /**
     * Argument keys read in initData; EXTRA_START_TIME and EXTRA_APPOINT_ID are also used as
     * request parameter names, and EXTRA_COURSE_ID and EXTRA_COURSE_TYPE as keys for the
     * evaluation page.
     */
    public static final String EXTRA_COURSE_ID = "courId";
    public static final String EXTRA_COURSE_TYPE = "courType";
    public static final String EXTRA_TEXTBOOK_ID = "textBookId";
    public static final String EXTRA_START_TIME = "startTime";
    public static final String EXTRA_APPOINT_ID = "appointId";
    public static final String EXTRA_MEMBER = "member";
    public static final String EXTRA_ENTER_TYPE = "enterType";

    // push进入该页面标记
    public static final int PUSH_FLAG = 1;

    private static final String EMPTY_TEXT = "";

    /**
     * Placeholder display options for the cover and teacher photo, created in initData before any
     * detail can be bound.
     */
    private DisplayImageOptions defaultCoverOptions;
    private DisplayImageOptions defaultTeacherOptions;

    private View contentRoot;
    private LinearLayout buttonContainer;
    private ImageView backButton;
    private View tipsLayout;
    private View keyWordTitle;
    private View conversationTitle;

    private CustomTextView enterClassTips;
    private CustomTextView playText;
    private CustomTextView tipsText;
    private CustomTextView downPdfText;
    private RecycleImageView teacherPhoto;
    private CustomTextView teacherName;

    private TextView stateText;

    /**
     * Null until the first non-null detail is bound; each later successful load replaces it.
     */
    private CourseBeans.CourseBean courseBean;
    /**
     * Set to uid only when the session user's role is "teacher", otherwise it stays null; it is
     * passed as studentId to the task page.
     */
    private String teacherUid;
    private String textbookId;
    private String startTime;
    /**
     * Only onClick consults this guard; buttons from createButtonView call onButtonClick directly,
     * so they are not throttled.
     */
    private ClickThrottle clickGuard = new ClickThrottle();

    /**
     * Stays -1 when the argument is missing; sent as-is in the detail request.
     */
    private int courseType;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * When 1, bindCourse hides the enter-class tips view at the end of every bind.
     */
    private int enterType = 0;
    /**
     * Empty until a detail is bound; a tap on the play text does nothing while it is empty.
     */
    private String videoUrl = EMPTY_TEXT;

    // 是否push进入
    private int isPush;

    /**
     * When non-null, it is cancelled before any button action runs.
     */
    private PermissionChecker dialogHelper;

    /**
     * rootView is inflated once and kept, so initViews and initData run only on the first call;
     * later calls return the same tree without a new request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_cour_manager, null);
            initViews();

            initData();
        }
        return rootView;
    }

    // 课程数据绑定后调用，默认空实现
    public void onRefresh() {
    }

    /**
     * Looks up all views once; the retry text gets this fragment as listener and is handled by the
     * tv_error_content2 case of onClick.
     */
    private void initViews() {
        contentRoot = rootView.findViewById(R.id.rl_root);
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.ll_btn_container);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        coverImage = (RecycleImageView) rootView.findViewById(R.id.iv_courMana_bg);
        stateText = (CustomTextView) rootView.findViewById(R.id.tv_cour_state);
        playText = (CustomTextView) rootView.findViewById(R.id.tv_cour_play);
        titleText = (CustomTextView) rootView.findViewById(R.id.tv_cour_title);
        tipsLayout = rootView.findViewById(R.id.ll_tips);
        tipsText = (CustomTextView) rootView.findViewById(R.id.tv_tips);
        tagText = (CustomTextView) rootView.findViewById(R.id.tv_cour_tag);
        conversationText = (CustomTextView) rootView.findViewById(R.id.tv_conversation_cont);
        keyWordTitle = rootView.findViewById(R.id.tv_key_word_title);
        conversationTitle = rootView.findViewById(R.id.tv_conversation_title);
        keyWordText = (CustomTextView) rootView.findViewById(R.id.tv_key_word);
        downPdfText = (CustomTextView) rootView.findViewById(R.id.tv_down_pdf);
        enterClassTips = (CustomTextView) rootView.findViewById(R.id.tv_enter_class_tips);
        teacherPhoto = (RecycleImageView) rootView.findViewById(R.id.mIvTeaPic);
        teacherName = (CustomTextView) rootView.findViewById(R.id.mTvTeaName);

        errorView3 = findView(R.id.view_error);
        errorImage2 = (ImageView) findView(R.id.iv_error_bg);
        errorText1 = (TextView) findView(R.id.tv_error_content1);
        errorText2 = (TextView) findView(R.id.tv_error_content2);
        // Both error texts are drawn in opaque dark gray (0xff333333).
        errorText2.setTextColor(0xff333333);
        errorText1.setTextColor(0xff333333);
        errorText2.setOnClickListener(this);

    }

    /**
     * Options and uid must be ready before requestCourseDetail runs, because the request sends uid
     * and bindCourse uses the options. With no network it only shows a toast and returns, so no
     * loading, request or error view appears.
     */
    private void initData() {
        registerEvent(6002);
        registerEvent(REQ_COURSE_INFO);
        registerEvent(REQ_EVALUATE_STATUS);
        registerEvent(3806);
        registerEvent(3807);
        registerEvent(14804);

        // Without arguments every id stays null, courseType keeps its default of 0 rather than -1,
        // and the request is still sent.
        Bundle data = getArguments();
        if (data != null) {
            isPush = data.getInt("isPush", 0);
            courseId = data.getString(EXTRA_COURSE_ID);
            courseType = data.getInt(EXTRA_COURSE_TYPE, -1);
            textbookId = data.getString(EXTRA_TEXTBOOK_ID);
            startTime = data.getString(EXTRA_START_TIME);
            appointId = data.getString(EXTRA_APPOINT_ID);
            enterType = data.getInt(EXTRA_ENTER_TYPE, 0);
        }


        defaultCoverOptions = ImageLoaderUtil.simpleOptions(R.drawable.cour_bg_def);
        defaultTeacherOptions = ImageLoaderUtil.simpleOptions(R.drawable.icon_bear_photo);
        UserBean userBean = UserSession.getCurrentUser();
        uid = userBean.uid;
        // Only the "teacher" role copies its own uid into teacherUid.
        if ("teacher".equals(userBean.role)) {
            teacherUid = uid;
        }

        if (!NetUtil.checkNet(getActivity())) {
            showToast(EMPTY_TEXT);
            return;
        }
        showLoading(true);
        requestCourseDetail();
    }

    /**
     * Sends all page ids to the course info URL; results come back through onHttpOK or onHttpError
     * under REQ_COURSE_DETAIL. The retry text and events 6002 and 3807 reuse it, and only the
     * retry shows loading first.
     */
    private void requestCourseDetail() {
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setRequestCode(REQ_COURSE_DETAIL);
        request.addParam("uid", uid);
        request.addParam("courseId", courseId);
        request.addParam("textbookId", textbookId);
        request.addParam("courseType", courseType);
        request.addParam(EXTRA_START_TIME, startTime);
        request.addParam(EXTRA_APPOINT_ID, appointId);
        if (isPush == PUSH_FLAG) {
            request.addParam("isPush", isPush);
        }
        request.setUrl(ApiUrls.COURSE_INFO_URL).send(this);
    }

    /**
     * Shows loading itself, so the tips click, which also calls showLoading, shows it twice before
     * the request goes out.
     */
    private void requestEvaluate() {
        showLoading(true);
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setRequestCode(REQ_EVALUATE);
        request.addParam("courseId", courseId);
        request.setUrl(ApiUrls.COURSE_EVALUATION_URL).send(this);
    }

    /**
     * Hides the normal content while the error is shown; it stays hidden until a successful detail
     * response calls hideErrorView2.
     */
    private void showErrorView(String str1, String str2) {
        errorView3.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);

        errorText1.setText(str1);
        errorText2.setText(str2);
    }

    private void hideErrorView2() {
        errorView3.setVisibility(View.GONE);
        contentRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Throttled taps are dropped before any case runs, including the back button and retry.
        if (clickGuard.isFastClick()) {
            return;
        }
        switch (v.getId()) {

            case R.id.iv_back:
                Logger2.onEvent(EMPTY_TEXT, EMPTY_TEXT);
                close(true);
                break;

            //老师简介
            case R.id.ll_teacher:
                // Returns silently while no detail is bound or the teacher page URL is empty.
                if (rootView == null || courseBean == null || TextUtils.isEmpty(courseBean.teacherH5))
                    return;
                // Opens SecondAct with request code 5100, flags 22 and the teacher page URL.
                new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5100)
                        .put("flags", 22)
                        .put("url", courseBean.teacherH5).start();
                break;

            case R.id.tv_cour_play:
                Logger2.onEvent(EMPTY_TEXT, EMPTY_TEXT);
                if (TextUtils.isEmpty(videoUrl)) {
                    return;
                }
                Intent player = new Intent(getActivity(), VideoActivity.class);
                player.putExtra("videoUrl", videoUrl);
                player.putExtra("videoTitle", "观看预习视频");
                startActivity(player);
                break;

            case R.id.tv_down_pdf:
                // The PDF screen opens only when checkFragmentPermissions returns false; a true
                // result drops the click.
                if (PermissionUtil.checkFragmentPermissions(this, new int[]{18939})) {
                    return;
                }
                Intent openPdf = new Intent(getContext(), OpenClassAct.class);
                // The whole course is serialised to JSON with type 1, the same intent that button
                // types 1 and 7 build.
                openPdf.putExtra("data", JsonWrapper.toJsonString(courseBean));
                openPdf.putExtra("type", 1);
                startActivity(openPdf);
                break;

            case R.id.tv_enter_class_tips:
                // updateEvaluateView sets the tag to 1 only for evaluation status 1, so only that
                // state requests the evaluation; other tags or no tag do nothing.
                Object object = v.getTag();
                if (object instanceof Integer) {
                    int flag = (Integer) object;
                    if (flag == 1) {
                        showLoading(true);
                        Logger2.onEvent(EMPTY_TEXT, EMPTY_TEXT);
                        requestEvaluate();
                    }
                }
                break;
            // Only the error view is hidden here; contentRoot stays hidden until the retried
            // request succeeds.
            case R.id.tv_error_content2:// 错误布局，点击重试
                errorView3.setVisibility(View.GONE);
                showLoading(true);
                requestCourseDetail();
                break;
            default:
                break;
        }
    }

    /**
     * 处理按钮点击
     */
    private void onButtonClick(CourseBeans.ButtonBean bean) {
        // Maps the server button type to an action. Types without a case do nothing, although any
        // pending dialogHelper has already been cancelled.
        if (bean == null) {
            return;
        }

        if (dialogHelper != null) {
            dialogHelper.cancel();
        }
        switch (bean.buttonType) {
            // 仅调试模式下进入教室
            case 0:
            // Types 0, 5 and 6 enter the classroom only when AppConfig.DEBUG is set; otherwise the
            // tap does nothing. bindCourse never creates a view for type 0.
            case 5:
            case 6:
                if (AppConfig.DEBUG) {
                    CourseLauncher.enterCourse(this, courseBean);
                }
                break;

            // Types 1 and 7 open the same PDF screen as the tv_down_pdf click, without the
            // permission check.
            case 1:
            case 7:
                Logger2.onEvent(EMPTY_TEXT, bean.buttonType == 1 ? EMPTY_TEXT : EMPTY_TEXT);
                Intent openPdf = new Intent(getContext(), OpenClassAct.class);
                openPdf.putExtra("data", JsonWrapper.toJsonString(courseBean));
                openPdf.putExtra("type", 1);
                startActivity(openPdf);
                break;

            // Types 3 and 8 both open TaskInfoFragment with the homework id and teacherUid, which
            // is null for users who are not teachers.
            case 3:
                Logger2.onEvent(EMPTY_TEXT, EMPTY_TEXT);
                new PageHost.IntentBuilder(this, new TaskInfoFragment())
                        .put("", courseBean.homeworkId)
                        .put("studentId", teacherUid)
                        .start();
                break;

            // 进入教室
            case 2:
            // Types 2 and 4 enter the classroom in every build; these are also the types drawn
            // yellow.
            case 4:
                Logger2.onEvent(EMPTY_TEXT, bean.buttonType == 2 ? "正在上课，进入教室" : EMPTY_TEXT);
                CourseLauncher.enterCourse(this, courseBean);
                break;

            case 8:
                Logger2.onEvent(EMPTY_TEXT, EMPTY_TEXT);
                new PageHost.IntentBuilder(this, new TaskInfoFragment())
                        .put("", courseBean.homeworkId)
                        .put("studentId", teacherUid)
                        .start();
                break;
        }
    }

    @Override
    public void onMessage(int type, int param, Object object) {
        switch (type) {
            // Both events reload the detail without a loading indicator, and a success rebinds the
            // whole page.
            case 6002:
            case 3807:
                requestCourseDetail();
                break;

            case REQ_EVALUATE_STATUS:
                // This path uses the event bean's own course id and type, while the HTTP path in
                // onHttpOK uses this page's courseId and sends no type.
                if (object instanceof EvaluateCourBean) {
                    EvaluateCourBean mCourseEnterBean = (EvaluateCourBean) object;
                    new PageHost.IntentBuilder(this, new CourseEvaluateFragment())
                            .put("key_bean", mCourseEnterBean)
                            .put(EXTRA_COURSE_ID, mCourseEnterBean.courseId)
                            .put(EXTRA_COURSE_TYPE, mCourseEnterBean.courseType)
                            .put("", "from_cour_detail")
                            .start();
                }
                break;

            case 3806:
                // The punch-clock screen opens only when the event's param equals REQ_CLASS_GATE.
                if (param == REQ_CLASS_GATE) {
                    PunchClockFragment.show(this);
                }
                break;

            case 1002:
                CourseLauncher.onCourseSelected(this, param, object);
                break;

            // Switches the PDF text to the view icon, the same state updatePdfButton sets when the
            // cached file already exists.
            case REQ_COURSE_INFO:
                downPdfText.setText(EMPTY_TEXT);
                downPdfText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_look_pdf, 0, 0, 0);
                break;

            case 14804:
                CourseLauncher.getInstance().showForceLeaveDialog(this);
                break;
            default:
                super.onMessage(type, param, object);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHttpError(int requestCode, int errorCode, String errorString, Throwable tr) {
        switch (requestCode) {
            case REQ_COURSE_DETAIL:
                hideLoading();
                showToast(TextUtils.isEmpty(errorString) ? EMPTY_TEXT : errorString);
                showErrorView(EMPTY_TEXT, EMPTY_TEXT);
                break;
            case REQ_EVALUATE:
                hideLoading();
                showToast(EMPTY_TEXT);
                break;
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        switch (response.code) {
            case REQ_EVALUATE:
                hideLoading();
                EvaluateCourBean mCourseEnterBean = response.getBean(EvaluateCourBean.class, new String[]{"data"});
                // A missing bean returns without navigating; loading has already been hidden.
                if (mCourseEnterBean == null) {
                    return false;
                }
                new PageHost.IntentBuilder(this, new CourseEvaluateFragment())
                        .put("key_bean", mCourseEnterBean)
                        .put(EXTRA_COURSE_ID, courseId)
                        .put("", "from_cour_detail")
                        .start();
                break;
            case REQ_COURSE_DETAIL:
                hideLoading();
                // The error view is hidden before the bean is checked; when the bean is null,
                // bindCourse returns and the page shows whatever it held before.
                hideErrorView2();
                CourseBeans.CourseBean bean = response.getBean(CourseBeans.CourseBean.class, new String[]{"data"});
                bindCourse(bean);
                break;
        }
        return false;
    }

    /**
     * Fills every view from the detail; a null bean or a missing rootView makes it a no-op and
     * leaves courseBean unchanged.
     */
    private void bindCourse(CourseBeans.CourseBean bean) {
        if (bean == null || rootView == null) {
            return;
        }
        courseBean = bean;
        onRefresh();
        imageLoader.displayImage(bean.picUrl, coverImage, defaultCoverOptions);
        titleText.setText(bean.title);
        tagText.setText(bean.tag);
        if (bean.showTeacher == 1) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_teacher, View.VISIBLE);
            String url = ImageLoaderUtil.buildResizedUrl(bean.teacherAvatar, 48, 48);
            teacherPhoto.init(url, defaultTeacherOptions);
            teacherName.setText(bean.teacherName);
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_teacher, View.GONE);
        }

        // Server times are seconds, scaled to milliseconds for the format helpers; for example 90
        // becomes 90000. The builder yields "day start-end".
        long startTime = bean.startTime * 1000L;
        long endTime = bean.endTime * 1000L;
        StringBuilder builder = new StringBuilder();
        String str_day = AppUtils.formatRelativeDate(startTime);
        String str_startTime = AppUtils.formatTime(startTime);
        String str_endTime = AppUtils.formatTime(endTime);
        builder.append(EMPTY_TEXT);
        builder.append(str_day);
        builder.append(" ");
        builder.append(str_startTime);
        builder.append("-");
        builder.append(str_endTime);

        // Statuses 1, 2, 5 and any unlisted status show the time range; statuses 3 and 4 set empty
        // text instead.
        switch (bean.courseStatus) {
            case 1:
            case 2:
            case 5:
                stateText.setText(builder.toString());
                break;
            case 3:
                stateText.setText(EMPTY_TEXT);
                break;
            case 4:
                stateText.setText(EMPTY_TEXT);
                break;
            default:
                stateText.setText(builder.toString());
                break;
        }

        // Course style 8 shows content in the keyword area and always hides the dialogue block.
        // Other styles show core words and dialogue scene, each hidden when empty.
        if (courseBean.courseStyle == 8) {
            int visi = TextUtils.isEmpty(bean.content) ? View.GONE : View.VISIBLE;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_key_word_title, visi);
            ViewHelper.ViewUtil.setText(rootView, R.id.tv_key_word_title, EMPTY_TEXT);
            keyWordText.setText(bean.content);
            keyWordText.setVisibility(visi);
            conversationText.setVisibility(View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_conversation_title, View.GONE);
        } else {
            int visi = TextUtils.isEmpty(bean.coreWords) ? View.GONE : View.VISIBLE;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_key_word_title, visi);
            keyWordText.setText(bean.coreWords);
            keyWordText.setVisibility(visi);
            visi = TextUtils.isEmpty(bean.dialogueScene) ? View.GONE : View.VISIBLE;
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.ll_conversation_title, visi);
            conversationText.setText(bean.dialogueScene);
            conversationText.setVisibility(visi);
        }

        // videoUrl is replaced on every bind, so a reload without a video also disables the play
        // click.
        videoUrl = bean.courseVideo;
        playText.setVisibility(TextUtils.isEmpty(videoUrl) ? View.GONE : View.VISIBLE);
        tipsLayout.setVisibility(TextUtils.isEmpty(bean.importantNotice) ? View.GONE : View.VISIBLE);
        tipsText.setText(bean.importantNotice);
        updateEvaluateView(enterClassTips, courseBean);
        // With canDownloadPdf other than 1, the PDF text is hidden whatever pdfUrl holds.
        if (bean.canDownloadPdf == 1) { // 需要加载pdf
            updatePdfButton(bean.pdfUrl);
        } else { // 不需要加载pdf
            this.downPdfText.setVisibility(View.GONE);
        }
        ArrayList<CourseBeans.ButtonBean> buttons = bean.buttons;
        // removeAllViews runs before adding, so a reload does not duplicate buttons. The container
        // shows whenever the list is non-empty, even when every entry is skipped; for example a
        // list holding one type 0 button leaves it visible and empty.
        int count = buttons == null ? 0 : buttons.size();
        int visi = count == 0 ? View.GONE : View.VISIBLE;
        buttonContainer.setVisibility(visi);
        buttonContainer.removeAllViews();
        CourseBeans.ButtonBean buttonBean;
        View view;
        for (int i = 0; i < count; i++) {
            buttonBean = buttons.get(i);
            if (buttonBean == null || buttonBean.buttonType == 0) {
                continue;
            }
            view = createButtonView(buttonBean);
            buttonContainer.addView(view);
        }
        // Runs after updateEvaluateView, so enterType 1 hides the tips even when the evaluation
        // state made them visible.
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.tv_enter_class_tips, enterType == 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * 更新课后评价
     *
     * @param view 待更新View
     * @param bean 课程详情
     */
    private void updateEvaluateView(TextView view, CourseBeans.CourseBean bean) {
        if (view != null && bean != null) {
            if (TextUtils.isEmpty(bean.enterRoomInfo)) {
                if (bean.evaluationStatus == 1) {
                    view.setVisibility(View.VISIBLE);
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_green, 0);
                    view.setTextColor(0xff55cb42);
                    view.setClickable(true);
                    view.setOnClickListener(this);
                    view.setTag(Integer.valueOf(1));
                    view.setText(EMPTY_TEXT);
                } else if (bean.evaluationStatus == 2) {
                    view.setVisibility(View.VISIBLE);
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    view.setTextColor(0xff999999);
                    // The star number is joined into the label as text; for example 4 gives "4".
                    view.setText(EMPTY_TEXT + bean.evaluationStarNum + EMPTY_TEXT);
                    view.setClickable(false);
                } else {
                    view.setVisibility(View.GONE);
                }
            } else {
                view.setVisibility(View.VISIBLE);
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_warning, 0, 0, 0);
                view.setTextColor(0xff333333);
                view.setText(bean.enterRoomInfo);
                view.setClickable(false);
            }
        }
    }

    /**
     * An empty URL hides the PDF text. Otherwise the cached file name is SignUtils.sign of the URL
     * plus ".pdf" under StoragePaths, and the view icon or the download icon is chosen by whether
     * that file exists.
     */
    private void updatePdfButton(String url) {
        if (TextUtils.isEmpty(url)) {
            this.downPdfText.setVisibility(View.GONE);
        } else {
            this.downPdfText.setVisibility(View.VISIBLE);
            String md5 = SignUtils.sign(url);
            File localFile = StoragePaths.getPdfFile(md5 + ".pdf");
            if (localFile.exists()) {
                this.downPdfText.setText(EMPTY_TEXT);
                this.downPdfText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_look_pdf, 0, 0, 0);
            } else {
                this.downPdfText.setText(EMPTY_TEXT);
                this.downPdfText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_download, 0, 0, 0);
            }

        }
    }

    /**
     * Builds one full-width button (-1 is MATCH_PARENT), 45 dp tall, with 25 dp side margins, 10
     * dp top and 5 dp bottom, converted to pixels through dip2px.
     */
    private View createButtonView(final CourseBeans.ButtonBean button) {
        CustomTextView view = new CustomTextView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, (int) DimensionPixelUtil.dip2px(getActivity(), 45));
        lp.leftMargin = (int) DimensionPixelUtil.dip2px(getActivity(), 25);
        lp.rightMargin = (int) DimensionPixelUtil.dip2px(getActivity(), 25);
        lp.topMargin = (int) DimensionPixelUtil.dip2px(getActivity(), 10);
        lp.bottomMargin = (int) DimensionPixelUtil.dip2px(getActivity(), 5);
        view.setVisibility(View.VISIBLE);
        view.setText(button.buttonName);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        view.setTextColor(0xffffffff);
        // The listener captures this button's bean, so each view runs its own type's action in
        // onButtonClick.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(button);
            }
        });
        // Type 6 is drawn gray, types 2 and 4 yellow, and every other type green.
        if (button.buttonType == 6) {
            view.setBackgroundResource(R.drawable.selector_gray_btn);
        } else if (button.buttonType == 2 ||
                button.buttonType == 4) {
            view.setBackgroundResource(R.drawable.selector_yellow_btn);
        } else {
            view.setBackgroundResource(R.drawable.selector_green_btn);
        }
        view.setLayoutParams(lp);
        return view;
    }
}
