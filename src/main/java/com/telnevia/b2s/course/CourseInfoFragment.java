/*
 * Shows the detail page for one booked class or one past live lesson, with its tab cards,
 * countdown, animated banner and a one-shot Lottie animation. The arguments pick the mode and
 * supply a JSON bean, onResume asks the server for fresh detail, and onHttpOK passes the returned
 * CourseBean to applyCourseBean, which binds the teacher, the preview/class/review/playback cards
 * and the start-time timers. Timing runs through sendMessage/onMessage: delayed messages tagged
 * with the REQ_ constants drive the minute countdown, the three-stage description banner and the
 * Lottie load-then-play sequence. Server time is estimated as local seconds plus serverTimeOffset,
 * so every time comparison depends on applyCourseBean having run. selectTabCard shares
 * selectedCardLayout and selectedImage, so only the latest selected card stays enlarged.
 */
package com.telnevia.b2s.course;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.CourseBeans.ClassTaskBean;
import com.telnevia.b2s.bean.CourseBeans.CourseBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.course.AfterClassShareBean;
import com.telnevia.b2s.bean.livehistory.LiveHistoryBean.LiveHistoryItemBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.task.TaskInfoFragment;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.pay.WebFragment;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.io.InputStream;

import android.support.annotation.Nullable;
import z.store.ConfigStore.PrefsStore;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.SpeechRecorder;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.io.AssetCopier;

public class CourseInfoFragment extends BaseTitleFragment implements ListConstants, HttpCallback, ApiCodes {

    private static final String TITLE = "子母班课程详情";
    /**
     * Values of pageType, read from the "type" argument; TYPE_LIVE decodes "data" as a
     * LiveHistoryItemBean and binds the playback card, and any other value is treated as a course.
     */
    public static final int TYPE_COURSE = 0;
    public static final int TYPE_LIVE = 1;
    /**
     * Used both as the asset folder holding data.json and images, and as the folder name under the
     * app files dir where the images are copied.
     */
    private static final String lottieDirName = "lottie_class_info";
    private static String lottieDataFile = "data.json";
    private static String lottieImagesDir = "images";
    /**
     * REQ_COURSE_DETAIL and REQ_RECORD_REPORT are HTTP request codes, REQ_DIALOG_SHOW is the
     * dialog id, and the LOTTIE and DESC tags are message tags handled in onMessage.
     */
    public static final int REQ_CLASS_BEGIN = 18500;
    public static final int REQ_COURSE_DETAIL = 18501;
    public static final int REQ_DIALOG_SHOW = 18502;
    public static final int REQ_DIALOG_HIDE = 18503;
    public static final int REQ_RECORD_REPORT = 18504;
    public static final int REQ_COUNTDOWN_TICK = 18505;
    public static final int REQ_LOTTIE_READY = 18506;
    public static final int REQ_DESC_ANIM = 18507;
    public static final int REQ_LOTTIE_LOAD = 18508;

    public static final int STATE_NONE = 0;
    public static final int STATE_PREVIEW = 1;
    public static final int STATE_REVIEW = 2;
    public static final int STATE_VIDEO = 3;

    /**
     * Equals 300 and is compared against endTime in the same units as getServerNow, so the Lottie
     * load fires once server time is within 300 of endTime or past it.
     */
    public static final long DESC_DELAY_MS = 200 + 100;

    private LinearLayout infoLayout;

    // 时间
    private CustomTextView timeText;
    //状态描述
    private CustomTextView stateDescText;
    /**
     * 预习题 复习题 视频回放
     */
    private CustomTextView previewDescText;
    private CustomTextView reviewDescText;
    private CustomTextView videoDescText;

    // 班级
    private CustomTextView classText;

    private RelativeLayout previewLayout;
    private RelativeLayout classLayout;
    private RelativeLayout reviewLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout previewCardLayout;
    private RelativeLayout classCardLayout;
    private RelativeLayout reviewCardLayout;
    private RelativeLayout videoCardLayout;
    /**
     * Starts as the bean decoded from the arguments and is replaced by the server copy in
     * onHttpOK, even when that copy is null.
     */
    public CourseBean courseBean = null;
    private RecycleImageView teaPicView; // 老师头像
    private ImageView previewBaseImage;
    private ImageView classBaseImage;
    private ImageView videoBaseImage;
    private ImageView reviewBaseImage;
    /**
     * Step icons given in order to the visible cards: preview, class, review in course mode;
     * preview, review, playback in live mode, so each index stays within 0..2.
     */
    private Integer[] stateIconResIds = {R.drawable.ic_multi_info_one, R.drawable.ic_multi_info_two, R.drawable.ic_multi_info_three};
    private int pageType;
    private CustomTextView classStateText;
    private View notWifiDialogView;
    /**
     * 霸王魔 图像
     */
    private ImageView heroHandImage;
    /**
     * Built in initData with 200dp padding on every side and used as the teacher photo
     * placeholder.
     */
    private DisplayImageOptions placeholderDrawable;
    /**
     * Set when a banner sequence is scheduled and cleared only in fadeOutDesc's end callback, so a
     * second showDescAnimated call in between is ignored.
     */
    private boolean descShowing = false;
    /**
     * 老师资质界面
     */
    private String qualificationUrl;
    /**
     * 选中的3个图标
     */
    private ImageView previewImage;
    private ImageView classImage;
    private ImageView reviewImage;
    private RelativeLayout selectedLayout;
    /**
     * The card and image currently enlarged; selectTabCard shrinks them back to normal size before
     * enlarging a new pair.
     */
    private RelativeLayout selectedCardLayout;
    private ImageView selectedImage;
    private RelativeLayout stateDescLayout;
    /**
     * Server seconds minus local seconds, set in applyCourseBean; it is zero before the first
     * response, so getServerNow falls back to local time.
     */
    private long serverTimeOffset;
    private LottieAnimationView lottieView;
    /**
     * Written by the background thread in loadLottieAnimation and consumed and cleared by
     * playLottie on the message thread.
     */
    private LottieComposition lottieComposition;
    private LiveHistoryItemBean liveHistoryBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view re-creation, so inflation, view lookup and argument parsing run
        // once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_multiinfo_horizontal, null);
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {

        infoLayout = (LinearLayout) findView(R.id.mLlInfo);

        timeText = (CustomTextView) findView(R.id.mTvTime);
        stateDescText = (CustomTextView) findView(R.id.mTvStateDesc);
        previewDescText = (CustomTextView) findView(R.id.mTvPreviewDesc);
        reviewDescText = (CustomTextView) findView(R.id.mTvReviewDesc);
        videoDescText = (CustomTextView) findView(R.id.mTvVideoDesc);
        classText = (CustomTextView) findView(R.id.mTvClass);
        previewLayout = (RelativeLayout) findView(R.id.mRlPreview);
        classLayout = (RelativeLayout) findView(R.id.mRlClass);
        reviewLayout = (RelativeLayout) findView(R.id.mRlReview);
        videoLayout = (RelativeLayout) findView(R.id.mRlVideo);
        previewCardLayout = (RelativeLayout) findView(R.id.mRlPreviewCard);
        classCardLayout = (RelativeLayout) findView(R.id.mRlClassCard);
        reviewCardLayout = (RelativeLayout) findView(R.id.mRlReviewCard);
        videoCardLayout = (RelativeLayout) findView(R.id.mRlVideoCard);
        teaPicView = (RecycleImageView) findView(R.id.mIvTeaPic);
        previewBaseImage = (ImageView) findView(R.id.mIvPreviewBase);
        classBaseImage = (ImageView) findView(R.id.mIvClassBase);
        videoBaseImage = (ImageView) findView(R.id.mIvVideoBase);
        reviewBaseImage = (ImageView) findView(R.id.mIvReviewBase);
        classStateText = (CustomTextView) findView(R.id.mTvClassState);
        heroHandImage = (ImageView) findView(R.id.mIvHeroHand);
        previewImage = (ImageView) findView(R.id.mIvPreview);
        classImage = (ImageView) findView(R.id.mIvClass);
        reviewImage = (ImageView) findView(R.id.mIvReview);
        stateDescLayout = (RelativeLayout) findView(R.id.mRlStateDesc);
        lottieView = (LottieAnimationView) findView(R.id.mLottieView);
    }

    private void initData() {

        Bundle extras = getArguments();
        if (extras != null) {
            pageType = extras.getInt("type");
            String data = extras.getString("data");
            if (pageType == TYPE_LIVE) {
                liveHistoryBean = JsonWrapper.fromJson(data, LiveHistoryItemBean.class);
            } else {
                courseBean = JsonWrapper.fromJson(data, CourseBean.class);
            }
        }
        // With neither bean decoded the content is hidden and no events are registered, and
        // loadCourseDetail returns early on every resume.
        if (liveHistoryBean == null && courseBean == null) {
            setContentVisible(false);
            return;
        }
        // Registers the tags so onMessage receives them: 15603 triggers a silent reload and 14804
        // opens the force-leave dialog.
        registerEvent(REQ_LOTTIE_LOAD);

        int dp = DensityUtil.dpToPx(200);
        placeholderDrawable = ImageLoaderUtil.buildPaddedOptions(R.drawable.icon_bear_photo, dp, dp, dp, dp);
        registerEvent(15603);
        registerEvent(14804);
        if (pageType == TYPE_LIVE) {
            ViewUtil.setText(rootView, R.id.tv_title, liveHistoryBean.lessonName);
        } else {
            ViewUtil.setText(rootView, R.id.tv_title, courseBean.title);
        }
        // Lottie images are read from the copied files through LottieImageLoader, not from assets;
        // loop(false) makes each playLottie call play once.
        lottieView.setImageAssetDelegate(new LottieImageLoader());
        lottieView.loop(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume with the loading view, so the cards and timers are rebound
        // each time the page returns.
        loadCourseDetail(true);
    }

    private void loadCourseDetail(boolean loading) {
        // Checks the bean that the current mode needs; the request below reads its fields.
        if (pageType == TYPE_LIVE ? liveHistoryBean == null : courseBean == null) return;

        // When offline an error view with a retry action is shown; hideErrorView is overridden to
        // call this method again.
        if (!NetUtil.checkNet(getActivity())) {
            showErrorView(infoLayout, R.drawable.bg_net_error, "网络异常", "点击重试", -1);
            return;
        }
        if (loading) showLoading(true);
        HttpRequest send = new HttpRequest().setCallback(this);
        send.setRequestCode(REQ_COURSE_DETAIL);
        // Live mode sends roomId as lessonId plus relCourseId, course mode sends courseId; both
        // use REQ_COURSE_DETAIL, so the response takes the same path.
        if (pageType == TYPE_LIVE) {
            send
                    .addParam("appointId", liveHistoryBean.appointId)
                    .addParam("lessonId", liveHistoryBean.roomId)
                    .addParam("courseType", liveHistoryBean.courseType)
                    .addParam("relCourseId", liveHistoryBean.relCourseId)
                    .setUrl(ApiUrls.PLAT_COURSE_HISTORY_DETAIL_URL);
        } else {
            send
                    .addParam("appointId", courseBean.appointId)
                    .addParam("courseType", courseBean.courseType)
                    .addParam("courseId", courseBean.courseId)
                    .setUrl(ApiUrls.COURSE_INFO_ALT_URL);

        }
        send.send(this);
    }

    /**
     * Sends the class-entry time and answer and interaction counters stored for this appointment;
     * the response is handled under REQ_RECORD_REPORT in onHttpOK, which opens
     * LearningDetailsFragment.
     */
    private void reportClassRecord(boolean loading) {
        if (courseBean == null) return;
        if (loading) showLoading(true);
        // The three counters are read from PrefsStore under keys suffixed with this appointment's
        // id.
        int entertime = PrefsStore.getInt("k_class_record", "k_class_time" + courseBean.appointId);
        int questionTime = PrefsStore.getInt("k_class_record", "k_record_class_answer" + courseBean.appointId);
        int msgTime = PrefsStore.getInt("k_class_record", "k_record_class_MSG" + courseBean.appointId);
        HttpRequest send = new HttpRequest().setCallback(this);
        // In DEBUG builds the current seconds replace appointId, so each report uses a different
        // id.
        String appointId = AppConfig.DEBUG ? SyncManager.nowSeconds() + "" : courseBean.appointId;
        send.setRequestCode(REQ_RECORD_REPORT).setUrl(ApiUrls.AFTER_CLASS_GET_INFO_URL)
                .addParam("appointId", appointId)
                .addParam("inTime", entertime)
                .addParam("answerTimes", questionTime)
                .addParam("interactiveTimes", msgTime)
                .send(this);
    }

    @Override
    public void onHttpError(int reqcode, int stateCode, String errorMsg, Throwable t) {
        hideLoading();
        if (REQ_COURSE_DETAIL == reqcode) {
            if (TextUtils.isEmpty(errorMsg)) {
                showErrorView(infoLayout, R.drawable.bg_bear_course, "查询课程详情信息失败", "点击重试", -1);
            } else {
                showErrorView(infoLayout, R.drawable.bg_bear_course, errorMsg, "点击重试", -1);
            }
        }
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {

        hideLoading();
        // Branches on response.code using the same constants as the request codes; any other code
        // only hides loading, and false is returned in every case.
        switch (response.code) {
            case REQ_COURSE_DETAIL:

                courseBean = response.getBean(CourseBean.class, "data");
                applyCourseBean(courseBean);
                break;
            case REQ_RECORD_REPORT:
                // show record
                AfterClassShareBean shareData = response.getBean(AfterClassShareBean.class, "data");
                if (shareData != null) {
                    new IntentBuilder(this, new LearningDetailsFragment()).put("data", JsonWrapper.toJsonString(shareData))
                            .start();
                }
                break;
        }
        return false;
    }

    private void applyCourseBean(CourseBean courseBean) {
        if (courseBean == null) {

            showErrorView(infoLayout, R.drawable.bg_bear_course, "查询课程详情信息失败", "点击重试", -1);
            return;
        }

        // In DEBUG builds or when the server sent no time, local seconds are used, which makes the
        // offset zero.
        if (AppConfig.DEBUG || courseBean.serverTime == 0) {
            courseBean.serverTime = SyncManager.nowSeconds();
        }
        // Example: serverTime 1000 with local 990 gives an offset of 10, so getServerNow later
        // returns local seconds plus 10.
        serverTimeOffset = courseBean.serverTime - SyncManager.nowSeconds();

        infoLayout.setVisibility(View.VISIBLE);
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        // 获取老师
        bindTeacher(courseBean);

        // The bottom chain area is shown only when at least one of preview, review or playback
        // exists.
        if (courseBean.tabs != null && (courseBean.tabs.preview != null || courseBean.tabs.review != null || courseBean.tabs.playback != null)) {
            ViewUtil.setVisibility(rootView, R.id.rl_bottom_chains, View.VISIBLE);
            ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.VISIBLE);
        } else {
            ViewUtil.setVisibility(rootView, R.id.rl_bottom_chains, View.GONE);
            ViewUtil.setVisibility(rootView, R.id.rl_bottom, View.GONE);
        }

        // Counts the visible cards for the icons. Example: course mode with preview and review
        // gives preview 0, class 1, review 2; live mode with only review and playback gives review
        // 0, playback 1.
        int index = 0;
        if (courseBean.tabs != null) {
            // 预习
            index = bindPreviewTab(courseBean, index);
            // 直播课 学习清单 无 课程信息
            if (pageType == TYPE_COURSE) {
                // In course mode the class card takes an icon even with no preview tab.
                classBaseImage.setImageResource(stateIconResIds[index]);
                index++;
            }
            // 复习
            index = bindReviewTab(courseBean, index);
            // 视频回放
            if (pageType == TYPE_LIVE) {
                bindPlaybackTab(courseBean, index);
            }
        }
        // 直播课 学习清单 无查看资料
        if (pageType != TYPE_LIVE) {

            // 开课时间
            scheduleClassStart();
            bindClassState(courseBean);

            // Example: endTime 5000 starts the Lottie load once getServerNow reaches 4700.
            if (getServerNow() >= courseBean.endTime - DESC_DELAY_MS) {
                sendMessage(REQ_LOTTIE_LOAD, 0, null, 0);
            }
        }
    }

    /**
     * Status 1 (not done) enlarges the preview card; status 2 (done) enlarges the class card
     * instead in course mode; other statuses leave the label as it was. Returns index plus one
     * when the card is shown.
     */
    private int bindPreviewTab(CourseBean courseBean, int index) {
        if (courseBean.tabs.preview != null) {

            if (courseBean.tabs.preview.status == 1) {
                previewDescText.setVisibility(View.VISIBLE);
                previewDescText.setText("未预习");
                previewDescText.setBackgroundResource(R.drawable.bg_rectangle_red3);
                selectTabCard(previewLayout, previewCardLayout, previewImage);
            } else if (courseBean.tabs.preview.status == 2) {
                previewDescText.setText("已完成");
                previewDescText.setVisibility(View.VISIBLE);
                previewDescText.setBackgroundResource(R.drawable.bg_rectangle_blue11);
                if (pageType == TYPE_COURSE) {
                    selectTabCard(previewLayout, classCardLayout, classImage);
                }
            }
            ViewUtil.setVisibility(rootView, R.id.mRlPreview, View.VISIBLE);
            previewBaseImage.setImageResource(stateIconResIds[index]);
            index++;
        } else {
            ViewUtil.setVisibility(rootView, R.id.mRlPreview, View.GONE);
        }
        return index;
    }

    private void selectTabCard(RelativeLayout selected, RelativeLayout card, ImageView selectedImageView) {
        // Selecting the current card again, or passing a null card or image, does nothing, so
        // repeated binds on resume do not resize twice.
        if (selectedCardLayout == card || card == null || selectedImageView == null) {
            return;
        }
        if (selectedLayout != null) {
            LinearLayout.LayoutParams previousLayout = (LinearLayout.LayoutParams) selectedLayout.getLayoutParams();
            previousLayout.weight = 1;
            selectedLayout.setLayoutParams(previousLayout);
        }
        // 重新选中
        if (selectedCardLayout != null) {
            // Restores the previous card to 131x138dp with a 57dp top margin, and its image to
            // 119x79dp.
            RelativeLayout.LayoutParams previousParams = (RelativeLayout.LayoutParams) selectedCardLayout.getLayoutParams();
            previousParams.width = DensityUtil.dpToPx(131);
            previousParams.height = DensityUtil.dpToPx(138);
            previousParams.topMargin = DensityUtil.dpToPx(57);
            selectedCardLayout.setLayoutParams(previousParams);
        }
        if (selectedImage != null) {
            RelativeLayout.LayoutParams previousImageParams = (RelativeLayout.LayoutParams) selectedImage.getLayoutParams();
            previousImageParams.width = DensityUtil.dpToPx(119);
            previousImageParams.height = DensityUtil.dpToPx(79);
            selectedImage.setLayoutParams(previousImageParams);
        }
        selectedCardLayout = card;
        selectedImage = selectedImageView;
        // Each float is cast to int before conversion, so the enlarged card is 162x171dp with a
        // 10dp top margin and the image is 146x97dp.
        RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) card.getLayoutParams();
        newParams.width = DensityUtil.dpToPx((int) 162.352f);
        newParams.height = DensityUtil.dpToPx((int) 171.248f);
        newParams.topMargin = DensityUtil.dpToPx(10);
        card.setLayoutParams(newParams);
        RelativeLayout.LayoutParams newImageParams = (RelativeLayout.LayoutParams) selectedImageView.getLayoutParams();
        newImageParams.width = DensityUtil.dpToPx((int) 146.784f);
        newImageParams.height = DensityUtil.dpToPx((int) 97.856f);
        selectedImageView.setLayoutParams(newImageParams);
    }

    /**
     * The ended check comes first, so status 5 or a passed endTime beats status 3; the class card
     * stays clickable only while the class has not ended, except in DEBUG builds.
     */
    private void bindClassState(CourseBean courseBean) {
        classLayout.setVisibility(View.VISIBLE);
        classLayout.setOnClickListener(CourseInfoFragment.this);
        String itemBgText = null;
        Integer BgResId = 0;
        // Ended classes get the ended label and a hidden banner.
        if (courseBean.courseStatus == 5 || getServerNow() >= courseBean.endTime) {
            classLayout.setOnClickListener(AppConfig.DEBUG ? this : null);
            setStateDesc(false, "");
            itemBgText = "已结束";
            BgResId = R.drawable.bg_rectangle_blue11;
        } else if (courseBean.courseStatus == 3) {
            // Only users for whom isOutSideSystem is true get this analytics event.
            if (UserBean.isOutSideSystem()) {
                Logger2.onEvent("ente_classroom_O", "正在上课");
            }
            // 上课中
            itemBgText = "上课中";
            BgResId = R.drawable.bg_rectangle_yellow;
            setStateDesc(true, "课程已经开始了，快去上课吧！");
            if (getServerNow() < courseBean.endTime) {
                // Enlarges the class card only while server time is still before endTime.
                selectTabCard(classLayout, classCardLayout, classImage);
            }
        } else if (courseBean.courseStatus == 2) {
            if (UserBean.isOutSideSystem()) {
                Logger2.onEvent("ente_classroom_O", "进入教室");
            }
            itemBgText = "未开始";
            BgResId = R.drawable.bg_rectangle_red3;
        } else if (courseBean.courseStatus == 1) {
            itemBgText = "未开始";
            BgResId = R.drawable.bg_rectangle_red3;
        }
        // For a status outside 1, 2, 3 and 5 before endTime, the text stays null and the
        // background resource 0.
        classStateText.setText(itemBgText);
        classStateText.setBackgroundResource(BgResId);
    }

    private int bindReviewTab(CourseBean courseBean, int index) {
        if (courseBean.tabs.review != null) {
            // The divider before the review card shows only when a preview card precedes it.
            ViewUtil.setVisibility(rootView, R.id.mVLineBottom02, courseBean.tabs.preview != null ? View.VISIBLE : View.GONE);
            if (courseBean.tabs.review.status == 1) {
                reviewDescText.setVisibility(View.VISIBLE);
                reviewDescText.setText("未复习");
                reviewDescText.setBackgroundResource(R.drawable.bg_rectangle_red3);
                // The unreviewed card is enlarged only after the class has ended, so during class
                // the class card keeps the highlight.
                if (courseBean.courseStatus == 5
                        || getServerNow() >= courseBean.endTime) {
                    selectTabCard(reviewLayout, reviewCardLayout, reviewImage);
                }
            } else if (courseBean.tabs.review.status == 2) {
                reviewDescText.setVisibility(View.VISIBLE);
                reviewDescText.setText("已完成");
                reviewDescText.setBackgroundResource(R.drawable.bg_rectangle_blue11);
            }
            reviewBaseImage.setImageResource(stateIconResIds[index]);
            index++;
            ViewUtil.setVisibility(rootView, R.id.mRlReview, View.VISIBLE);
        } else {
            ViewUtil.setVisibility(rootView, R.id.mRlReview, View.GONE);
        }
        return index;
    }

    /**
     * Status 1 (ready) shows its desc in the banner, 2 leaves the label unchanged, 3 is
     * generating, 4 failed, and any other status is shown as failed only when the video list is
     * empty.
     */
    private void bindPlaybackTab(CourseBean courseBean, int index) {
        if (courseBean.tabs.playback != null) {
            ClassTaskBean playback = courseBean.tabs.playback;
            ViewUtil.setVisibility(rootView, R.id.mRlVideo, View.VISIBLE);

            // index is the number of cards bound before playback; any exception from the icon
            // lookup is printed and binding continues.
            try {
                videoBaseImage.setImageResource(stateIconResIds[index]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (playback.status == 1) {
                videoDescText.setBackgroundResource(R.drawable.bg_rectangle_blue11);
                videoDescText.setText("已生成");
                setStateDesc(true, playback.desc);
            } else if (playback.status == 2) {
            } else if (playback.status == 3) {
                videoDescText.setBackgroundResource(R.drawable.bg_rectangle_yellow);
                videoDescText.setText("生成中");
            } else if (playback.status == 4) {
                videoDescText.setBackgroundResource(R.drawable.bg_rectangle_gray);
                videoDescText.setText("生成失败");
            } else {
                // status = 0  判断videos 为空 还是没有 status
                if (playback.videos == null || playback.videos.size() == 0) {
                    videoDescText.setBackgroundResource(R.drawable.bg_rectangle_gray);
                    videoDescText.setText("生成失败");
                    setStateDesc(false, "");
                }
            }
        }
    }

    /**
     * Only the first teacher is used; with an empty list qualificationUrl keeps its earlier value
     * and the photo is not loaded. The photo URL asks for a 48x48 image.
     */
    private void bindTeacher(CourseBean courseBean) {
        if (courseBean.teacherList != null && courseBean.teacherList.size() > 0) {
            CourseBeans.TeacherInfo teacherInfo = courseBean.teacherList.get(0);
            qualificationUrl = teacherInfo.qualificationH5;
            String teaPicUrl = ImageLoaderUtil.buildResizedUrl(teacherInfo.teaPic, 48, 48);
            teaPicView.init(teaPicUrl, placeholderDrawable);
        }
    }

    /**
     * Returns 3 when ended, 2 once start has passed, 1 within 300 seconds before start, else 0.
     * Example with start 1000 and end 4600: now 800 gives 200 left, so 1; now exactly 1000 gives 0
     * left, which is not below zero, so still 1; now 4600 gives 3.
     */
    private int getClassStatus() {
        long startTime = courseBean.startTime - getServerNow();
        long endTime = courseBean.endTime - getServerNow();

        if (endTime <= 0) {
            // ended
            return 3;
        }
        if (startTime < 0) {
            // should be in class
            return 2;
        }
        if (startTime <= 5 * 60) {
            // in 5min
            return 1;
        }
        return 0;
    }

    /**
     * Server time estimate in seconds.
     */
    private long getServerNow() {
        return SyncManager.nowSeconds() + serverTimeOffset;
    }

    /**
     * Status 2 shows the hand and the class banner, status 1 starts the countdown at once with
     * REQ_LOTTIE_READY arg 0, status 0 schedules arg 1 for five minutes before start, and status 3
     * does nothing.
     */
    private void scheduleClassStart() {
        long startTime = courseBean.startTime - getServerNow();
        long endTime = courseBean.endTime;
        long now = getServerNow();
        int status = getClassStatus();

        if (status == 2) {

            updateHeroHand();
            setStateDesc(true, "课程已经开始了，快去上课吧！");
        } else if (status == 1) {

            updateHeroHand();
            sendMessage(REQ_LOTTIE_READY, 0, null, 0);
            log("time >>> dStartTime=" + startTime);
        } else if (status == 0) {

            // Example: start 10000, now 9000 gives dTime 10000-300-9000 = 700 s, posted with a
            // 700000 ms delay.
            long startTime2 = 5 * 60;
            long dTime = courseBean.startTime - startTime2 - getServerNow();
            log("time >>> dTime=" + dTime);
            sendMessage(REQ_LOTTIE_READY, 1, null, (int) dTime * 1000);
        }
    }

    @Override
    public void hideErrorView() {
        super.hideErrorView();
        loadCourseDetail(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The review card and the review text both open the review page.
            case R.id.mRlReviewCard:
            case R.id.mTvReview:
                Logger2.onEvent("复习题", "复习题");
                if (courseBean == null) return;
                openReviewPage("https://www.school.example/learning/efl/review");
                break;
            case R.id.mRlClass:
                if (courseBean == null) return;
                // Outside DEBUG builds, a class with status 1 that has not yet started shows a
                // hint instead of entering; after that come the network check and, on mobile data,
                // a confirm dialog.
                if (!AppConfig.DEBUG && courseBean.courseStatus == 1 && !isClassStarted()) {
                    showDescAnimated("课前一小时内，可以进入教室");
                    return;
                }
                if (!NetUtil.checkNet(rootView.getContext())) {
                    showToast(R.string.net_exception);
                    return;
                }

                if (NetUtil.isWIFIConnection(DensityUtil.context)) {
                    CourseLauncher.enterCourse(this, courseBean);
                } else {
                    showNotWifiDialog();
                }
                break;
            // 预习题
            case R.id.mRlPreviewCard:
            case R.id.mTvPreview:
                Logger2.onEvent("预习题", "预习题");
                if (courseBean == null || courseBean.tabs == null || courseBean.tabs.preview == null)
                    return;
                // Type 1 opens the homework detail with homeWordId under an empty key; any other
                // type opens the horizontal activity with the whole course as JSON and request
                // code 15600.
                if (courseBean.tabs.preview.type == 1) {
                    // 作业详情
                    new IntentBuilder(this, new TaskInfoFragment()).put("", courseBean.tabs.preview.homeWordId).start();
                } else {
                    new IntentBuilder(getContext(), SecondHorizontalAct.class, 15600)
                            .put("data", JsonWrapper.toJsonString(courseBean)).start();
                }
                break;
            case R.id.mRlVideoCard:
                Logger2.onEvent("视频回放", "视频回放");
                if (courseBean == null || courseBean.tabs == null || courseBean.tabs.playback == null)
                    return;
                ClassTaskBean playback = courseBean.tabs.playback;
                String statusDesc = null;

                int videosNum = courseBean.tabs.playback.videos == null ? 0 : courseBean.tabs.playback.videos.size();

                // Status 1 and 2 clear statusDesc, 3 and 4 take desc, and an empty video list
                // forces desc. Example: status 1 with no videos and desc "x" shows the banner
                // instead of the player.
                if (playback.status == 1 || playback.status == 2) {
                    statusDesc = null;
                } else if (playback.status == 3) {
                    statusDesc = playback.desc;
                } else if (playback.status == 4) {
                    statusDesc = playback.desc;
                }

                if (videosNum == 0) {
                    statusDesc = playback.desc;
                }

                // A null desc leaves statusDesc null and opens the player, since the choice above
                // only copies desc.
                if (statusDesc != null) {
                    showDescAnimated(playback.desc);
                } else {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("videoUrl_array", JsonWrapper.toJsonString(courseBean.tabs.playback.videos));
                    intent.putExtra("videoTitle", courseBean.title);
                    startActivity(intent);
                }
                break;
            case R.id.mTvPDF:
                if (courseBean == null) return;
                openWebPage(courseBean.pdfUrl);
                break;
            case R.id.mRlTeacherPhoto:
                // 老师资质界面
                if (rootView == null || courseBean == null || TextUtils.isEmpty(qualificationUrl))
                    return;
                new IntentBuilder(rootView.getContext(), SecondAct.class,
                        5100).put("flags", 22).put("url", qualificationUrl).start();
                break;

            // Buttons of the not-Wi-Fi dialog; continue dismisses it and enters the class.
            case R.id.btn_exit:
                dismissDialog(REQ_DIALOG_SHOW);
                break;
            case R.id.btn_continue:
                dismissDialog(REQ_DIALOG_SHOW);
                CourseLauncher.enterCourse(this, courseBean);
                // 进入教室
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Schedules three stages: at 100 ms the bar expands over 1 s, at 1100 ms the text fades in, at
     * 4100 ms both fade out. Empty text returns before the flag is set.
     */
    private void showDescAnimated(String desc) {
        if (descShowing) return;
        if (TextUtils.isEmpty(desc)) return;
        descShowing = true;
        stateDescText.setText(desc);

        sendMessage(REQ_DESC_ANIM, 0, null, 100);
        sendMessage(REQ_DESC_ANIM, 1, null, 100 + 1000);
        sendMessage(REQ_DESC_ANIM, 2, null, 100 + 1000 + 3000);
    }

    private void fadeInDesc() {
        AnimUtil.alpha(stateDescText, 0, 1);
    }

    /**
     * Animates the bar width from 0 to its target over 1000 ms. A negative width in the params
     * means a match or wrap size, so the measured width is used, then 200dp if still negative;
     * visibility is set on each frame so the bar appears with the first one.
     */
    private void expandStateBar() {
        final RelativeLayout.LayoutParams lpl = (RelativeLayout.LayoutParams) stateDescLayout.getLayoutParams();
        if (lpl.width < 0) lpl.width = stateDescLayout.getMeasuredWidth();
        if (lpl.width < 0) lpl.width = DensityUtil.dpToPx(200);
        ValueAnimator bgAni = ValueAnimator.ofFloat(0, lpl.width);
        bgAni.setDuration(1000);
        bgAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                stateDescLayout.setVisibility(View.VISIBLE);
                float current = (float) animation.getAnimatedValue();
                lpl.width = (int) current;
                stateDescLayout.setLayoutParams(lpl);
            }
        });
        bgAni.start();
    }

    /**
     * One AlphaAnimation drives both views; its end callback hides them and clears descShowing so
     * the next banner can run.
     */
    private void fadeOutDesc() {
        AlphaAnimation aa = AnimUtil.alpha(null, 1, 0);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stateDescLayout.setVisibility(View.INVISIBLE);
                stateDescText.setVisibility(View.INVISIBLE);
                descShowing = false;
            }
        });
        stateDescLayout.startAnimation(aa);
        stateDescText.startAnimation(aa);
    }

    @Override
    public void onMessage(int tag, int arg1, Object obj) {
        switch (tag) {
            // Arg 0 starts the background load, which posts arg 1 back when done to play on the
            // message thread.
            case REQ_LOTTIE_LOAD:
                if (arg1 == 0) loadLottieAnimation();
                else playLottie();
                break;
            case REQ_DESC_ANIM:
                if (arg1 == 0) {
                    expandStateBar();
                } else if (arg1 == 1) {

                    fadeInDesc();
                } else if (arg1 == 2) {

                    fadeOutDesc();
                }
                break;
            case 15603:
                loadCourseDetail(false);
                break;
            case 1002:
                CourseLauncher.onCourseSelected(this, arg1, obj);
                break;
            case 14804:
                CourseLauncher.getInstance().showForceLeaveDialog(this);
                break;
            // Arg 1 is the delayed trigger from scheduleClassStart and reposts as arg 0 after 1 s.
            // Arg 0 selects the class card and reposts itself every 10 s while start is ahead, so
            // the minute text stays current; once start has passed it shows the in-class banner
            // and the loop stops.
            case REQ_LOTTIE_READY:
                if (arg1 == 1) {
                    sendMessage(REQ_LOTTIE_READY, 0, null, 1000);
                    return;
                } else if (arg1 == 0) {
                    long startTime = courseBean.startTime - getServerNow();
                    stateDescLayout.setVisibility(View.VISIBLE);
                    // 设置上课中
                    // 更新头像
                    updateHeroHand();
                    String text = "课程已经开始了，快去上课吧！";
                    Integer bgId = R.drawable.bg_rectangle_yellow;
                    String classState = "上课中";
                    selectTabCard(classLayout, classCardLayout, classImage);
                    if (startTime > 0) {
                        // Example: 250 s left gives 250/60+1 = 5 minutes, and 300 s gives 6.
                        int minutes = (int) startTime / 60 + 1;
                        text = "还有" + minutes + "分钟就要上课了，抓紧时间进入教室！";
                        bgId = R.drawable.bg_rectangle_red3;
                        classState = "未开始";
                        sendMessage(REQ_LOTTIE_READY, 0, null, 10000);
                    }

                    setStateDesc(true, text);
                    classStateText.setText(classState);
                    classStateText.setBackgroundResource(bgId);
                }
                break;
        }
    }

    /**
     * Opens WebFragment with the url and flags 518.
     */
    public void openWebPage(String url) {
        new IntentBuilder(this, new WebFragment()).put("url", url).put("flags", 518).start();
    }

    /**
     * Sends textbookId as courseId and roomId as lessonId, plus the user id; courseBean must be
     * non-null, which onClick checks.
     */
    public void openReviewPage(String url) {
        new IntentBuilder(getContext(), SecondHorizontalAct.class, 5100).put("url", url)
                .put("courseId", courseBean.textbookId)
                .put("lessonId", courseBean.roomId)
                .put("uId", UserBean.getId())
                .put("flags", 518)
                .start();
    }

    /**
     * The dialog view is inflated once and reused; it is shown under REQ_DIALOG_SHOW, the id the
     * exit and continue buttons dismiss.
     */
    public void showNotWifiDialog() {
        if (rootView == null) return;
        if (notWifiDialogView == null) {
            notWifiDialogView = View.inflate(rootView.getContext(), R.layout.dialog_not_wifi, null);
            ViewUtil.setText(notWifiDialogView, R.id.mTvTitle, "温馨提示");
            ViewUtil.setText(notWifiDialogView, R.id.mTvDesc, "您正在使用移动网络,继续使用会消耗流量");
            ViewUtil.setText(notWifiDialogView, R.id.btn_continue, "进入教室");
            ViewUtil.setVisibility(notWifiDialogView, R.id.mTvDesc, View.VISIBLE);
        }
        showDialog(REQ_DIALOG_SHOW, notWifiDialogView, true, R.style.NormalDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hiding uses INVISIBLE, so the banner keeps its layout space.
     */
    public void setStateDesc(boolean show, String description) {
        if (show) {
            stateDescLayout.setVisibility(View.VISIBLE);
            stateDescText.setVisibility(View.VISIBLE);
            stateDescText.setText(description);
        } else {
            stateDescText.setVisibility(View.INVISIBLE);
            stateDescLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the animated hand only while getClassStatus is 2 and clears it otherwise.
     */
    public void updateHeroHand() {
        if (isClassStarted()) {
            startHeroHand();
        } else {
            heroHandImage.clearAnimation();
            heroHandImage.setVisibility(View.GONE);
        }
    }

    public boolean isClassStarted() {
        return getClassStatus() == 2;
    }

    /**
     * Returns early while an animation is attached, so repeated countdown ticks do not restart it;
     * REVERSE repeat mode makes the hand move back and forth.
     */
    private void startHeroHand() {
        if (heroHandImage.getAnimation() != null) return;
        TranslateAnimation anim = AnimUtil.translate(
                null,
                DensityUtil.dpToPx(25),
                0,
                DensityUtil.dpToPx(40),
                0.0f,
                800,
                false,
                -1);
        anim.setRepeatMode(Animation.REVERSE);
        heroHandImage.startAnimation(anim);
        heroHandImage.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on a background task: copies the images from assets into the files dir if the images
     * folder does not exist, parses data.json from assets, then posts the play message even if
     * parsing failed.
     */
    public void loadLottieAnimation() {
        SpeechRecorder.runAsync(new Runnable() {
            @Override
            public void run() {
                // Skips the work when the fragment has no view.
                if (rootView == null) return;
                // define dir
                File cacheDir = getLottieDir();
                File imagesDir = new File(cacheDir, lottieImagesDir);
                // Only the folder's existence is checked, so a folder left by an earlier copy is
                // reused as is.
                if (!imagesDir.exists()) {
                    initLottieAssets(imagesDir);
                } else {
                    log("动画素材已存在 >> ");
                }
                // init comps
                try {
                    InputStream is = DensityUtil.context.getAssets().open(lottieDirName + "/" + lottieDataFile);
                    lottieComposition = LottieComposition.Factory.fromInputStreamSync(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // notify...
                sendMessage(REQ_LOTTIE_LOAD, 1, null, 0);
            }
        });
    }

    /**
     * The copy result is only logged; on failure fetchBitmap later finds no files.
     */
    private void initLottieAssets(File imagesDir) {
        if (AssetCopier.copyDir(lottieDirName + "/" + lottieImagesDir, imagesDir)) {
            log("动画素材初始化完成 >> ");
        } else {
            log("动画素材初始化失败 >> ");
        }
    }

    private static File getLottieDir() {
        return new File(DensityUtil.context.getFilesDir(), lottieDirName);
    }

    /**
     * The composition is set once and then cleared, so later plays replay the current one without
     * parsing again.
     */
    private void playLottie() {
        if (lottieComposition != null) {
            lottieView.cancelAnimation();
            lottieView.setComposition(lottieComposition);
            lottieComposition = null;
        }
        lottieView.playAnimation();
    }

    /**
     * Resolves each Lottie image by its asset file name inside the copied images folder; a missing
     * file gives a null bitmap.
     */
    private class LottieImageLoader implements ImageAssetDelegate {

        @Nullable
        @Override
        public Bitmap fetchBitmap(LottieImageAsset lottieImageAsset) {
            String filename = lottieImageAsset.getFileName();
            File imagesDir = new File(getLottieDir(), lottieImagesDir);
            File target = new File(imagesDir, filename);
            return BitmapFactory.decodeFile(target.getAbsolutePath());
        }
    }

}
