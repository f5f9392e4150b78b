/*
 * Shows a slide-in course rating panel. The course title, time and picture come from the fragment
 * arguments, a star bar picks a rating, and each rating shows its own row of selectable reason
 * tags. Picking stars posts the rating at once and swaps the header for the satisfaction area. The
 * submit button posts the rating, the joined tag ids and the typed text to the same evaluation
 * URL. View animations all report to one shared listener that chains them, while delayed messages
 * drive a repeating star wobble and, on older systems, a step-by-step line growth; HTTP replies
 * are told apart by the request code each call sets.
 */
package com.telnevia.b2s.course;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.course.EvaluateCourBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomRantingBar;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FlowLabelLayout;
import com.gardenor.afast.utils.DimensionPixelUtil;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import z.store.ConfigStore;
import app.frame.Logger2;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 课程评估
 */

public class CourseEvaluateFragment extends BaseTitleFragment implements HttpRequest.HttpCallback, CustomRantingBar.CountChangeListener {

    public static final String STAT_PAGE_NAME = "课程评价";
    public static final String KEY_BEAN = "key_bean";
    /**
     * Compared against FROM_CLASS when closing and after a successful submit.
     */
    public static final String KEY_IN_TYPE = "inTYpe";// 进入该页面的方式

    public static final int MSG_INIT = 6000;
    /** 提交评估 **/
    public static final int MSG_SUBMIT = 6001;
    /** 提交评价成功并关闭 **/
    public static final int MSG_SUCCESS_CLOSE = 6002;
    /** 线高度 **/
    public static final int MSG_GROW_HEIGHT = 6003;
    /** 星星抖动 **/
    public static final int MSG_STAR_ANIM = 6004;
    /** 选中星星评价 **/
    public static final int MSG_STAR_SELECTED = 6005;

    /**
     * Values of the KEY_IN_TYPE argument; only FROM_CLASS changes behaviour here, making close and
     * submit store courseId in preferences.
     */
    public static final String FROM_CLASS = "from_class";
    public static final String FROM_COURSE_DETAIL = "from_cour_detail";

    /**
     * Distance in dp that hideBgAnim moves the picture up; converted with screen.dpToPx when the
     * animation is built.
     */
    public static final int ANIM_OFFSET_DP = 158;// 图片隐藏动画偏移

    /** 内容区高度 **/
    public static int CONTENT_HEIGHT;

    // ----滑动动画start----
    private View rootView;// 根布局：滑动使用
    private View tagView;// 标签视图
    private View contentView;// 内容视图
    private View reminderView;// 提醒视图

    private View lineView;// 线：动画使用
    private View sectionView;// 切区域
    private View titleView;// 标题view
    private View dashLine;// 虚线View

    private Animation slideInAnim;// 进入滑动动画
    private Animation editMoveAnim;// evalute view 从上往下滑动动画
    private Animation closeAnim;// 关闭动画

    /**
     * Set by showContentView; once true, onCountChanged no longer tries to reveal the content
     * area.
     */
    private boolean contentShown = false;// 内容是否显示
    // ----滑动动画end----

    // ----底部view----
    private EditText editContent;// 评价内容EditText
    private View submitView;// 提交view

    // ----图片相关start---
    private DisplayImageOptions background;// 背景

    private View bgContainer;// 背景容器
    private RecycleImageView bgImage;
    // ----图片相关end---

    private View evaluateLine;// 评价线
    private View satisfactionLayout;// 满意度布局
    private TextView levelText;// 评价对应级别
    private TextView whereGoodText;// 评价对应 tag
    private FlowLabelLayout reasonLayout;// 原因布局

    /**
     * Created lazily by showReasonTags and reused by position across star changes; a click finds
     * its view here by the index stored under tag_first.
     */
    private List<CustomTextView> reasonViews;// 原因tag

    private View successView;// 评价提交成功view
    private Animation alphaAnim;// 渐显动画

    // ---评价星动画start----
    private CustomRantingBar starBar;// 评价星级 customView
    private Animation starAnim;// 星星放大动画
    // ---评价星动画end----

    private Animation hideBgAnim;// 向上隐藏图片动画 158

    private EvaluateCourBean evaluateBean;
    private String courseId = "";// 该课程id
    private String courseType;// 该课程类型
    private String inType;// 进入该页面的方式
    /**
     * Holds the star bar's zero-based index plus one after any change; while it is 0 or less, the
     * star wobble keeps repeating.
     */
    private int starCount = 0;// 星级数量
    private String content = "";// 提交内容
    /**
     * Sent as the tagId parameter and empty until a submit builds it, so rating requests made
     * before then send an empty value.
     */
    private String tagIds = "";
    /**
     * Tag ids as strings in click order; cleared whenever the star count changes, since the tag
     * row is rebuilt.
     */
    private List<String> selectedTags = new LinkedList<String>();

    /**
     * Single listener shared by every view animation; onAnimationEnd compares hash codes to decide
     * which finished animation it is handling.
     */
    private Animation.AnimationListener animListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // starAnim is null once a star has been picked, so it is checked first; while no star
            // is chosen, each end schedules another wobble 3000 ms later, forming a loop.
            if (starAnim != null && starAnim.hashCode() == animation.hashCode()) {
                if (starCount <= 0) {
                    sendMessage(MSG_STAR_ANIM, 0, 0, 3000);
                }
            } else if (slideInAnim.hashCode() == animation.hashCode()) {
                // Slide-in finished, so the first star wobble starts here and then loops through
                // the branch above.
                log("执行第一次进入从下往上的动画 >>>");
                if (starBar != null) {
                    starBar.startAnimation(starAnim);
                }
            } else if (hideBgAnim.hashCode() == animation.hashCode()) {
                // The picture has moved up out of view; GONE also frees the space its container
                // took in the layout.
                log("执行图片消失的动画 >>>");
                bgContainer.setVisibility(View.GONE);
            } else if (editMoveAnim.hashCode() == animation.hashCode()) {
                // The edit area has slid down and fillAfter keeps it there; the submit button and
                // edit box are then shown by id on the fragment view.
                log("执行editText从上往下动画>>>");
                ViewHelper.ViewUtil.setVisibility(getView(), com.telnevia.b2s.R.id.btn_submit, View.VISIBLE);
                ViewHelper.ViewUtil.setVisibility(getView(), com.telnevia.b2s.R.id.edit_evaluate_content, View.VISIBLE);
            } else if (closeAnim.hashCode() == animation.hashCode()) {
                // Close animation ended, so the success layout takes the place of the evaluation
                // panel.
                log("执行渐显动画>>>");
                ViewHelper.ViewUtil.setVisibility(getView(), com.telnevia.b2s.R.id.layout_evaluate_success, View.VISIBLE);
                rootView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page's view (PageHost.rootView, hidden here by this page's own rootView) survives view
        // recreation, so views and data are set up only on the first call.
        if (super.rootView == null) {
            super.rootView = inflater.inflate(R.layout.frg_cour_evaluate, null);
            initViews();
            initData();
        }
        return super.rootView;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Resize mode lets the keyboard shrink the window so the edit box stays reachable;
        // onDestroy switches back to pan mode.
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        background = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, 12, 12, 12, 12);
        // This field is the inner evaluation panel, while super.rootView is the whole inflated
        // page, which also holds the success layout.
        rootView = super.rootView.findViewById(R.id.ll_evaluate_root);
        contentView = rootView.findViewById(R.id.ll_content);
        tagView = rootView.findViewById(R.id.ll_tag);
        reminderView = rootView.findViewById(R.id.tixing);
        lineView = rootView.findViewById(R.id.mLine);
        sectionView = rootView.findViewById(R.id.mRlSec);
        titleView = rootView.findViewById(R.id.mRlTitle);
        dashLine = rootView.findViewById(R.id.rl_dash_line);
        starBar = (CustomRantingBar) rootView.findViewById(R.id.rb_satisfaction);
        editContent = (EditText) rootView.findViewById(R.id.edit_evaluate_content);
        submitView = rootView.findViewById(R.id.btn_submit);

        bgImage = (RecycleImageView) rootView.findViewById(R.id.iv_cour_bg);
        bgContainer = rootView.findViewById(R.id.rl_cour_bg);
        satisfactionLayout = rootView.findViewById(R.id.ll_satisfaction);
        evaluateLine = rootView.findViewById(R.id.rl_evaluate_line);
        levelText = (TextView) rootView.findViewById(R.id.tv_satisfaction_level);
        whereGoodText = (TextView) rootView.findViewById(R.id.tv_where_good);
        reasonLayout = (FlowLabelLayout) rootView.findViewById(R.id.label_reason);

        successView = rootView.findViewById(R.id.layout_evaluate_success);

        starBar.setCountChangeListener(this);

        // Star wobble; its end is handled in animListener, which reschedules it while no star is
        // chosen.
        starAnim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_evaluate_star);
        starAnim.setAnimationListener(animListener);

        // 内容区高度
        CONTENT_HEIGHT = screen.dpToPx(198f);

        // 进入动画
        slideInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in_evaluate);
        slideInAnim.setAnimationListener(animListener);
        // evaluate edit从上往下移动动画
        editMoveAnim = new TranslateAnimation(0f, 0f, 0f, CONTENT_HEIGHT - screen.dpToPx(8f));
        // Moves the edit area down by CONTENT_HEIGHT minus 8 dp over 500 ms; fillAfter keeps the
        // final offset, because a view animation otherwise snaps back at its end.
        editMoveAnim.setDuration(500l);
        editMoveAnim.setFillAfter(true);// 停在最后一个动画帧
        editMoveAnim.setAnimationListener(animListener);
        // hide bg animation
        hideBgAnim = new TranslateAnimation(0f, 0f, 0f, -screen.dpToPx(ANIM_OFFSET_DP));
        // Moves the picture up by ANIM_OFFSET_DP (158 dp) over 500 ms; the listener then hides its
        // container.
        hideBgAnim.setDuration(500l);
        hideBgAnim.setAnimationListener(animListener);

        // Fade-in loaded without a listener, so its end triggers nothing here.
        alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_evaluate);

        closeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_evaluate_close);
        closeAnim.setAnimationListener(animListener);
        // 开始滑动动画
        rootView.startAnimation(slideInAnim);
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // Without arguments nothing is read, and courseId keeps its empty default for later
        // requests.
        Bundle bd = getArguments();
        if (bd == null) {
            return;

        }
        evaluateBean = (EvaluateCourBean) bd.getSerializable(KEY_BEAN);
        courseId = bd.getString("courId");
        courseType = bd.getString("courType");
        inType = bd.getString(KEY_IN_TYPE);// 进入该页面的方式
        // Without a bean the header stays unfilled, but the course id and type read above are
        // still sent by requests.
        if (evaluateBean == null) {
            return;
        }
        // Starts from the bar's current selection rather than zero.
        starCount = starBar.getSelCount();
        String title = evaluateBean.title;
        // Bean times are in seconds; they are converted to milliseconds before formatting.
        long start = evaluateBean.startTime * 1000L;
        long end = evaluateBean.endTime * 1000L;

        String day = AppUtils.formatRelativeDate(start);
        String startHour = AppUtils.formatTime(start);
        String endHour = AppUtils.formatTime(end);

        // Joins the day and the start and end hours as "上课时间 day start-end".
        ViewHelper.ViewUtil.setText(rootView, R.id.tv_cour_time, "上课时间 " + day + " " + startHour + "-" + endHour);
        ViewHelper.ViewUtil.setText(rootView, R.id.tv_cour_title, title);
        bgImage.init(evaluateBean.picUrl, background);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btn_ok) {// 关闭按钮
            close(true);
        } else if (vId == R.id.view_close) {// 空白处 点击关闭
            Logger2.onEvent(STAT_PAGE_NAME, "关闭");
            // The course id is stored only when the page was opened from class; other entry types
            // close without writing preferences.
            if (TextUtils.equals(inType, FROM_CLASS)) {
                // 记录该课程已展示过评价
                ConfigStore.PrefsStore.putString("showEvaluateDialog", "showEvaluateDialog", courseId);
            }
            close(true);
        } else if (vId == R.id.btn_submit) {// 提交按钮
            Logger2.onEvent(STAT_PAGE_NAME, "提交");
            // Without a network, no request is made and no loading state is shown.
            if (!NetUtil.checkNet(getActivity())) {
                showToast("网络连接失败，请稍后再试");
                return;
            }

            // Rebuilt on each submit, with no trailing comma after the last item, so ["3", "7"]
            // gives "3,7" and an empty list gives "".
            tagIds = "";
            int size = selectedTags.size();
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    tagIds = tagIds + selectedTags.get(i);
                } else {
                    tagIds = tagIds + selectedTags.get(i) + ",";
                }
            }
            // Surrounding whitespace is trimmed; empty text is still sent.
            content = editContent.getText().toString().trim();
            // Loading is hidden again in onHttpOK or, for a failed submit, in onHttpError.
            showLoading(true);
            requestEvaluate(MSG_SUBMIT);
        } else if (vId == R.id.tv_evaluate_reason) {
            Logger2.onEvent(STAT_PAGE_NAME, "评价项目");
            // Each tag view carries its position under tag_first and its tag bean under
            // tag_second, both set in showReasonTags; clicks missing either are ignored.
            Object index = v.getTag(R.id.tag_first);
            if (!(index instanceof Integer)) {
                return;
            }
            Object tagObj = v.getTag(R.id.tag_second);
            if (!(tagObj instanceof EvaluateCourBean.ReasonTagBean)) {
                return;
            }

            // Ignores a position past the cached views, including when no views were created.
            if ((Integer) index >= (reasonViews == null ? 0 : reasonViews.size())) {
                return;
            }
            CustomTextView reason = reasonViews.get((Integer) index);

            int tagId = ((EvaluateCourBean.ReasonTagBean) tagObj).tagId;
            // Toggles selection; the id is kept as a string, and remove drops the first equal
            // entry.
            if (reason.isSelected()) {// 已经选中做反选操作
                reason.setSelected(false);
                selectedTags.remove(tagId + "");
            } else {// 选中
                reason.setSelected(true);
                selectedTags.add(tagId + "");
            }
        } else {
            // Ids not handled here go to the base fragment's onClick.
            super.onClick(v);
        }
    }

    @Override
    public void onMessage(int what, final int arg1, Object arg) {
        switch (what) {
        case MSG_STAR_ANIM:// 星星抖动动画
            // arg1 0 restarts the wobble. Any other value stops it for good by clearing the
            // animation and nulling starAnim, so later wobble messages return early.
            if (arg1 == 0) {
                // 如果animation为null，说明已经停止星星动画
                if (starAnim == null) {
                    return;
                }
                starBar.startAnimation(starAnim);
            } else {
                starBar.clearAnimation();
                starAnim = null;
            }
            break;
        case MSG_GROW_HEIGHT:// 线增长
            // Grows the line by 3 dp per message, capped at CONTENT_HEIGHT, and re-posts itself
            // every 10 ms until full; for example, a 6 px step and a 396 px limit take 66 steps
            // before the content is shown.
            int h = arg1 + screen.dpToPx(3);
            if (h > CONTENT_HEIGHT) {
                h = CONTENT_HEIGHT;
            }
            setLineHeight(h);
            if (h < CONTENT_HEIGHT) {
                sendMessage(MSG_GROW_HEIGHT, h, 0, 10);
            } else {// 内容全部展示
                showContentView();
            }
            break;
        default:
            break;
        }
    }

    /**
     * count is the bar's zero-based index; each change posts the rating at once, stops the wobble
     * and rebuilds the reason tags for that rating.
     */
    @Override
    public void onCountChanged(int count) {
        Logger2.onEvent(STAT_PAGE_NAME, "评星");
        Logger2.onEvent(STAT_PAGE_NAME, "评价项目");
        // Stored one-based, so index 2 becomes a three-star rating before requestEvaluate reads
        // it.
        starCount = count + 1;
        requestEvaluate(MSG_STAR_SELECTED);
        sendMessage(MSG_STAR_ANIM, 1, 0, 0);// 干掉star动画
        if (evaluateBean == null || evaluateBean.starList == null) {
            return;
        }
        // Old selections belong to the previous rating's tags, so the list and the views are
        // cleared before the new row is added.
        selectedTags.clear();
        reasonLayout.removeAllViews();
        ArrayList<EvaluateCourBean.StarBean> starList = evaluateBean.starList;
        // An index past starList leaves the tag row empty and the level text unchanged.
        if (count < starList.size()) {
            EvaluateCourBean.StarBean bean = starList.get(count);
            showStarInfo(bean);
        }
        // 点击星星，将最上方的信息都被隐藏
        bgContainer.setVisibility(View.GONE);
        evaluateLine.setVisibility(View.GONE);
        tagView.setBackgroundColor(Color.WHITE);

        satisfactionLayout.setVisibility(View.VISIBLE);

        // The first change reveals the content area. Above API level 11 it is shown at once;
        // otherwise the line grows step by step through MSG_GROW_HEIGHT until showContentView
        // runs.
        if (!contentShown) {
            if (Build.VERSION.SDK_INT > 11) {
                dashLine.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.VISIBLE);
            } else {
                sendMessage(MSG_GROW_HEIGHT, 0, 0, 10);
            }
        }
    }

    /**
     * Slides the section and title up by CONTENT_HEIGHT together over 600 ms; the section
     * animation's end listener reveals the content area.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startPropertyAnim() {
        log("属性动画 >>>");
        ObjectAnimator contentAnim = ObjectAnimator.ofFloat(sectionView, "translationY", 0f, -CONTENT_HEIGHT);
        ObjectAnimator titleAnim = ObjectAnimator.ofFloat(titleView, "translationY", 0f, -CONTENT_HEIGHT);
        titleAnim.setDuration(600l);
        contentAnim.setDuration(600l);
        contentAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showContentView();
            }
        });
        contentAnim.start();
        titleAnim.start();
    }

    /**
     * 显示 评价内容区
     */
    private void showContentView() {
        contentView.setVisibility(View.VISIBLE);
        ViewHelper.ViewUtil.setVisibility(rootView, R.id.rl_dash_line, View.VISIBLE);
        // Marks the content as shown so later star changes skip the reveal.
        contentShown = true;
    }

    /**
     * 设置 线高度
     * 
     * @param height
     */
    private void setLineHeight(int height) {
        // Edits the existing layout params and sets them back, which makes the view lay out again
        // with the new height.
        ViewGroup.LayoutParams params = lineView.getLayoutParams();
        params.height = height;
        lineView.setLayoutParams(params);
    }

    /**
     * 请求
     * 
     * @param who
     */
    private void requestEvaluate(final int who) {
        // Posts the current courseId, courseType, starCount, tagIds and content; who becomes the
        // request code, which onHttpError receives to tell a submit from a star pick.
        String postUrl = ApiUrls.UPLOAD_COURSE_EVALUATION_URL;
        HttpRequest request = new HttpRequest().setCallback(this);
        request.setRequestCode(who);
        request.addParam("courseId", courseId);
        request.addParam("courseType", courseType);
        request.addParam("star", starCount + "");
        request.addParam("tagId", tagIds);
        request.addParam("content", content);
        request.setUrl(postUrl).send((Object) this);
    }

    /**
     * 设置星级展示
     * 
     * @param info
     */
    private void showStarInfo(EvaluateCourBean.StarBean info) {
        // Icon and text colour follow starCount, not the StarBean. Values 1 to 4 each have their
        // own look, and any other value, including 0 or above 5, uses the five-star look.
        if (info == null) {
            return;
        }
        int resourceId = 0;
        int levelTxtColor = 0x000000;
        if (starCount == 1) {
            resourceId = R.drawable.icon_satisfaction1;
            levelTxtColor = 0xffb2b2b2;
        } else if (starCount == 2) {
            resourceId = R.drawable.icon_satisfaction2;
            levelTxtColor = 0xffaac966;
        } else if (starCount == 3) {
            resourceId = R.drawable.icon_satisfaction3;
            levelTxtColor = 0xff71d14b;
        } else if (starCount == 4) {
            resourceId = R.drawable.icon_satisfaction4;
            levelTxtColor = 0xffffc62c;
        } else {
            resourceId = R.drawable.icon_satisfaction5;
            levelTxtColor = 0xffff9700;
        }
        levelText.setTextColor(levelTxtColor);
        levelText.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
        levelText.setVisibility(View.VISIBLE);
        levelText.setText(info.info);
        whereGoodText.setText(info.tagInfo);
        showReasonTags(info.tagList);
    }

    /**
     * 显示选择项
     * 
     * @param list
     */
    private void showReasonTags(List<EvaluateCourBean.ReasonTagBean> list) {

        // Padding of 9 dp top and bottom and 15 dp left and right, applied only to newly created
        // tag views.
        int vTop = (int) DimensionPixelUtil.dip2px(getActivity(), 9);
        int vLeft = (int) DimensionPixelUtil.dip2px(getActivity(), 15);
        // Views are reused by position: with 3 cached views and 5 tags, the first 3 are reused and
        // 2 new ones are created and cached.
        int len = list == null ? 0 : list.size();
        int viewLen = reasonViews == null ? 0 : reasonViews.size();
        for (int i = 0; i < len; i++) {
            CustomTextView reason = null;
            if (viewLen > i) {
                reason = reasonViews.get(i);
            } else {
                reason = new CustomTextView(getContext());
                reason.setId(R.id.tv_evaluate_reason);
                reason.setPadding(vLeft, vTop, vLeft, vTop);
                reason.setSingleLine();
                reason.setBackgroundResource(R.drawable.selector_evaluate_reason);
                reason.setTextColor(getResources().getColorStateList(R.color.selector_black_yellow));
                reason.setEllipsize(TextUtils.TruncateAt.END);
                reason.setOnClickListener(this);
                if (reasonViews == null) {
                    reasonViews = new LinkedList<CustomTextView>();
                }
                reasonViews.add(reason);
            }
            // A null tag still takes up its position and view, but that view is not added to the
            // layout.
            EvaluateCourBean.ReasonTagBean bean = list.get(i);
            if (bean == null) {
                continue;
            }
            // A reused view may still be selected from a previous rating, so selection is reset
            // before it is shown.
            reason.setSelected(false);
            reason.setTag(R.id.tag_first, i);
            reason.setTag(R.id.tag_second, bean);
            reason.setText(bean.tagName);
            reasonLayout.addView(reason);
        }
    }

    @Override
    public void onHttpError(int who, int statusCode, String info, Throwable error) {
        // Only a failed submit is reported to the user; a failed star-pick request is dropped
        // silently.
        if (who == MSG_SUBMIT) {
            hideLoading();
            showToast(TextUtils.isEmpty(info) ? "提交失败，请重试！" : info);
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        // Branches on the response's code field. A value equal to MSG_SUBMIT shows the success
        // layout in place of the panel and sends MSG_SUCCESS_CLOSE; MSG_STAR_SELECTED sends the
        // same event.
        switch (response.code) {
        case MSG_SUBMIT:// 提交成功，关闭弹框
            hideLoading();
            ViewHelper.ViewUtil.setVisibility(super.rootView, R.id.layout_evaluate_success, View.VISIBLE);
            rootView.setVisibility(View.GONE);
            if (TextUtils.equals(inType, FROM_CLASS)) {
                // 记录该课程已展示过评价
                ConfigStore.PrefsStore.putString("showEvaluateDialog", "showEvaluateDialog", courseId);
            }
            sendEvent(MSG_SUCCESS_CLOSE, 0, null);
            break;
        case MSG_STAR_SELECTED:// 星级选择
            sendEvent(MSG_SUCCESS_CLOSE, 0, null);
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        super.onDestroy();
    }

}
