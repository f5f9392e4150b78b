/*
 * Renders course rows in one of two layouts chosen by the constructor's mode. Modes 1 and 3 show a
 * timetable row with time text and an animated image near class time. Modes 2 and 6 show a preview
 * row with original price, a subscribe button and a countdown to the course end. getView reuses a
 * CourseHolder per row, and bind fills it from items and the time given to setNowMillis. onClick
 * routes by mode and course type to a page, a host message or an analytics event. One
 * CountDownTimer field is shared by all rows, and each holder tracks whether it owns it so it can
 * pause and resume as its row leaves and returns to the window.
 */
package com.telnevia.b2s.course2;

import android.content.Context;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.activity.SecondHorizontalAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.course.CourseLauncher;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.register.SelectGradeFragment;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionChecker;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.util.TimeFormatter;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.AdapterGroup;
import z.store.ConfigStore;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CurrentCourseAdapter extends AdapterGroup<CourseBeans.CourseBean> implements ListConstants, ViewHelper {
    public DisplayImageOptions photoOptions = null;
    private PageHost host;
    private int mode;

    private UserBean user;
    private Context context;
    /**
     * Compared directly with course.startTime and course.endTime, so it is in their units, which
     * bind multiplies by MILLIS_PER_SECOND to get milliseconds; rows bound before setNowMillis
     * compare against zero.
     */
    private long nowMillis;

    private static final long MILLIS_PER_SECOND = 1000;

    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

    /**
     * Adapter-wide, so at most one countdown runs for the whole list; starting one in any row
     * cancels the one left here by another row.
     */
    private CountDownTimer timer;

    public CurrentCourseAdapter(PageHost host, int mode) {
        this.host = host;
        this.mode = mode;

        context = host.getActivity();
        user = PrefKeys.UserSession.getCurrentUser();

        int padding = DensityUtil.dpToPx(8.0F);
        photoOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, padding, padding, padding,
                padding);

        items = new ArrayList<>();
    }

    public void setNowMillis(long nowMillis) {
        this.nowMillis = nowMillis;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CourseHolder mHolder;
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_timetable_current, null);
            mHolder = new CourseHolder(convertView);
            convertView.setTag(mHolder);
        } else {
            mHolder = (CourseHolder) convertView.getTag();
        }
        mHolder.bind(position);
        return convertView;
    }

    private class CourseHolder implements View.OnClickListener {

        public CustomTextView tagView;
        public RecycleImageView bgImage;
        public TextView contentText;
        public CustomTextView stateText;
        public CustomTextView timeText;
        public CustomTextView originalPriceText;
        public CustomTextView descText;
        private CourseBeans.CourseBean course;
        private PermissionChecker clickListener;

        private View rootView;

        private CustomButton subscribeBtn;
        private LinearLayout countDownLayout;
        private ImageView timeIcon;
        private CustomTextView dayText;
        private CustomTextView hourText;
        private CustomTextView minuteText;
        private CustomTextView secondText;
        private RelativeLayout btnLayout;
        private ImageView heroHand;
        /**
         * The timer this holder last created; comparing it with the shared timer tells whether
         * this row still owns the running countdown.
         */
        private CountDownTimer ownTimer;
        /**
         * SystemClock.elapsedRealtime() value at which the countdown ends, so a resumed countdown
         * continues from the real time left instead of restarting.
         */
        private long countDownEndAt;
        private boolean countDownPaused;

        public CourseHolder(View rootView) {
            tagView = (CustomTextView) rootView.findViewById(R.id.mTvCourseTag);
            stateText = (CustomTextView) rootView.findViewById(R.id.btn_cour_state);
            bgImage = (RecycleImageView) rootView.findViewById(R.id.public_iv_cour_bg);
            contentText = (TextView) rootView.findViewById(R.id.mTvCourseContent);
            subscribeBtn = (CustomButton) rootView.findViewById(R.id.mBtnSubscribe);
            countDownLayout = (LinearLayout) rootView.findViewById(R.id.mLlCountDown);
            originalPriceText = (CustomTextView) rootView.findViewById(R.id.mTvCourseOriginalPrice);
            descText = (CustomTextView) rootView.findViewById(R.id.mTvContent);
            btnLayout = (RelativeLayout) rootView.findViewById(R.id.mRlBtn);

            dayText = (CustomTextView) rootView.findViewById(R.id.mTvDay);
            hourText = (CustomTextView) rootView.findViewById(R.id.mTvHour);
            minuteText = (CustomTextView) rootView.findViewById(R.id.mTvMinute);
            secondText = (CustomTextView) rootView.findViewById(R.id.mTvSecond);

            timeText = (CustomTextView) rootView.findViewById(R.id.mTvTime);
            timeIcon = (ImageView) rootView.findViewById(R.id.mIvTime);
            this.rootView = rootView.findViewById(R.id.root);
            heroHand = (ImageView) rootView.findViewById(R.id.mIvHeroHand);
            this.rootView.setOnClickListener(this);
            subscribeBtn.setOnClickListener(this);
            // Detach stops an off-screen row from ticking, and attach recomputes the remaining
            // time from countDownEndAt, so time spent detached still counts: 60 s left at detach
            // and 20 s away resumes with about 40 s, and a countdown that expired meanwhile is
            // reset and hidden.
            this.rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (countDownPaused) {
                        countDownPaused = false;
                        long remaining = countDownEndAt - SystemClock.elapsedRealtime();
                        if (remaining > 0) {
                            startCountDown(remaining);
                        } else {
                            resetCountDown();
                        }
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The identity check keeps a row from cancelling a countdown that another row
                    // started after it.
                    if (timer != null && timer == ownTimer) {
                        timer.cancel();
                        timer = null;
                        countDownPaused = true;
                    }
                }
            });
        }

        public void bind(int position) {
            // Cleared first so a recycled row paused for its previous course does not resume that
            // course's countdown on the next attach.
            countDownPaused = false;
            course = items.get(position);
            if (course == null) {
                return;
            }

            String url = ImageLoaderUtil.buildResizedUrl(course.picUrl, 90, 90);
            bgImage.init(url, photoOptions);

            rootView.setTag(course);

            // Width is the screen width less two 20 dp and two 15 dp margins, with 450 dp as
            // fallback if nothing is left, and height keeps a 311:156 ratio: at 3 px per dp on a
            // 1080 px screen, 1080 - (60 + 45) * 2 = 870 wide and 870 * 156 / 311 = 436 high after
            // integer division.
            int bannerWidth = DensityUtil.screenWidth - ((DensityUtil.dpToPx(20f) + DensityUtil.dpToPx(15f)) * 2);
            if (bannerWidth <= 0) {
                bannerWidth = DensityUtil.dpToPx(450f);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bgImage.getLayoutParams();
            lp.height = bannerWidth
                    * 156 / 311;
            lp.width = bannerWidth;
            host.log("lp.width=" + bannerWidth + ", lp.height=" + lp.height);
            bgImage.setLayoutParams(lp);

            long startMillis = course.startTime * MILLIS_PER_SECOND;
            long endMillis = course.endTime * MILLIS_PER_SECOND;
            String yyymnd = AppUtils.formatDayLabel(startMillis);
            String startTimeText = AppUtils.formatTime(startMillis);
            String endTimeText = AppUtils.formatTime(endMillis);

            String startDate = TimeFormatter.formatTime(startMillis, "MM-dd HH:mm");
            String endDate = TimeFormatter.formatTime(endMillis, "MM-dd HH:mm");

            if (mode == 1 || mode == 3) {
                if (position == 0) {
                    tagView.setVisibility(View.VISIBLE);
                    tagView.setText(yyymnd);
                } else {
                    tagView.setVisibility(View.GONE);
                }

                contentText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                timeIcon.setVisibility(View.VISIBLE);

                btnLayout.setVisibility(View.GONE);
                countDownLayout.setVisibility(View.GONE);

                // Statuses 3 and 4 each replace the time range with a fixed text; any other status
                // shows start - end.
                if (course.courseStatus == 3) {
                    timeText.setText("正在上课");
                } else if (course.courseStatus == 4) {
                    timeText.setText("老师排课中");
                } else {
                    timeText.setText(startTimeText + " - " + endTimeText);
                }

                //显示英雄之手
                if (course.startTime - nowMillis < 300 && nowMillis < course.endTime) {
                    showHeroAnimation();
                } else {
                    heroHand.clearAnimation();
                    heroHand.setVisibility(View.GONE);
                }
            } else if (mode == 2 || mode == 6) {
                if (position == 0) {
                    tagView.setVisibility(View.VISIBLE);
                    tagView.setText("课程预告");
                } else {
                    tagView.setVisibility(View.GONE);
                }
                originalPriceText.setText("原价:" + course.price + "元");
                originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                descText.setText(course.content);
                // The per-textbook key, "key_subscribe_share" plus textbookId, picks one of two
                // button labels here and the click path in onClick.
                boolean share = ConfigStore.PrefsStore.getBoolean("key_subscribe_share", "key_subscribe_share"
                        + course.textbookId);
                subscribeBtn.setText(share ? "立即预约" : "限时预约");
                btnLayout.setVisibility(View.VISIBLE);
                countDownLayout.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                timeIcon.setVisibility(View.GONE);

                //微课预告特使显示是否开始倒计时
                if (startMillis == 0 || endMillis == 0) {
                    countDownLayout.setVisibility(View.GONE);
                } else {
                    // Counts toward the course end, not its start: endTime 5000 and nowMillis 4000
                    // give 1,000,000 ms, about 16 minutes 40 seconds; an end already passed zeroes
                    // and hides the countdown.
                    long countDown = (course.endTime - nowMillis) * 1000;
                    if (countDown <= 0) {
                        resetCountDown();
                    } else {
                        startCountDown(countDown);
                        countDownLayout.setVisibility(View.VISIBLE);
                    }

                }
            }

            if (subscribeBtn.getVisibility() == View.VISIBLE) {
                ScaleAnimation scaleAnimation = AnimUtil.scale(null, 1, 0.90f, 400, false, -1);
                // REVERSE makes each repeat play back toward full size, so the button pulses
                // between full and 90% size.
                scaleAnimation.setRepeatMode(Animation.REVERSE);
                subscribeBtn.startAnimation(scaleAnimation);
            }

            contentText.setText(course.title);
        }

        private void showHeroAnimation() {
            // An animation already attached means the image is moving, so rebinding does not
            // restart it; the hide path clears the animation so this check lets it start again
            // later.
            if (heroHand.getAnimation() != null) {
                return;
            }

            TranslateAnimation translate = AnimUtil.translate(null, DensityUtil.dpToPx(25.0F), 0.0F,
                    DensityUtil.dpToPx(40.0F), 0.0F, 800L, false, -1);
            translate.setRepeatMode(Animation.REVERSE);
            heroHand.startAnimation(translate);
            heroHand.setVisibility(View.VISIBLE);
        }

        /**
         * The digits are zeroed before hiding so a recycled row never shows stale values when its
         * countdown is made visible again.
         */
        private void resetCountDown() {
            dayText.setText("0");
            hourText.setText("0");
            minuteText.setText("0");
            secondText.setText("0");
            countDownLayout.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            int vId = v.getId();

            if (vId == R.id.mBtnSubscribe ||
                    vId == R.id.root) {
                if (clickListener != null) {
                    clickListener.cancel();
                }

                if (course == null) {
                    return;
                }

                //选择年级
                if (mode == 2) {
                    if (!UserBean.isSelectGrade()) {
                        new PageHost.IntentBuilder(host, new SelectGradeFragment())
                                .start();
                        return;
                    }
                    boolean share = ConfigStore.PrefsStore.getBoolean("key_subscribe_share", "key_subscribe_share"
                            + course.textbookId);
                    if (share || host == null) {
                        trackCourseTrail(course.courseIndex, "appoint");
                        SecondAct.gotoFrag(rootView.getContext(), 17200, "data", course.textbookId);
                    } else {
                        trackCourseTrail(course.courseIndex, "preAppoint");
                        if (host != null) {
                            host.sendMessage(14809, 0, JsonWrapper.toJsonString(course), 0);
                        }
                    }

                } else if (mode == 6) {
                    if (!UserBean.isSelectGrade()) {
                        new PageHost.IntentBuilder(host, new SelectGradeFragment())
                                .start();
                        return;
                    }
                    boolean share = ConfigStore.PrefsStore.getBoolean("key_subscribe_share", "key_subscribe_share"
                            + course.textbookId);
                    if (share || host == null) {
                        trackCourseTrail(course.courseIndex, "appoint");
                        if (host != null) {
                            // Mode 6 sends the course index to the host instead of opening a page.
                            host.sendMessage(14812, 0, course.courseIndex, 0);
                        }
                    } else {
                        trackCourseTrail(course.courseIndex, "preAppoint");
                        if (host != null) {
                            host.sendMessage(14809, 0, JsonWrapper.toJsonString(course), 0);
                        }
                    }
                } else if (CourseLauncher.isLiveClassStyle(course.courseType)) {
                    // 直播课
                    if(host == null) {
                        return;
                    }
                    // Types 20, 23 and 26 open SecondHorizontalAct, and other live types open
                    // SecondAct; both receive the whole course as JSON.
                    switch (course.courseType) {
                        case 20:
                        case 23:
                        case 26:
                            new PageHost.IntentBuilder(host.getContext(), SecondHorizontalAct.class,
                                    18500)
                                    .put("data", JsonWrapper.toJsonString(course))
                                    .start();
                            break;
                        default:
                            new PageHost.IntentBuilder(host.getContext(), SecondAct.class,
                                    15700)
                                    .put("data", JsonWrapper.toJsonString(course))
                                    .start();
                            break;
                    }

                } else {
                    // Other courses open page 3600 with their ids, and startTime is passed as a
                    // String.
                    new PageHost.IntentBuilder(host.getContext(), SecondAct.class, 3600)
                            .put("courId", course.courseId)
                            .put("courType", course.courseType)
                            .put("textBookId", course.textbookId)
                            .put("startTime", "" + course.startTime)
                            .start();
                }
            }
        }

        /**
         * Reports one CK_COURSE_TRAIL event whose JSON body holds the given course index and
         * category.
         */
        public void trackCourseTrail(int coursePos, String category) {
            JsonWrapper json = new JsonWrapper();
            json.put("course_index", coursePos)
                    .put("category", (Object) category);
            SyncManager.reportEvent("CK_COURSE_TRAIL", json.toString());
        }

        public void startCountDown(long time) {
            // Cancelling here, whichever row created the timer, keeps only one row ticking at a
            // time.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timer = new CountDownTimer(time, MILLIS_PER_SECOND) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Converts the remaining milliseconds to whole seconds and splits them:
                    // 90,061,000 ms is 90,061 s, which is 1 day with 3,661 s left, so 1 hour, 1
                    // minute and 1 second.
                    millisUntilFinished = millisUntilFinished / 1000;

                    long day = millisUntilFinished / (24 * 60 * 60);
                    millisUntilFinished = millisUntilFinished % (24 * 60 * 60);
                    long hour = millisUntilFinished / 3600;
                    millisUntilFinished = millisUntilFinished % 3600;
                    long min = millisUntilFinished / 60;
                    long sec = millisUntilFinished % 60;

                    dayText.setText(day + "");
                    hourText.setText(hour + "");
                    minuteText.setText(min + "");
                    secondText.setText(sec + "");
                }

                @Override
                public void onFinish() {
                    resetCountDown();
                }
            };
            // Recorded together so the detach listener can see this holder owns the shared timer
            // and the attach listener can compute the time left.
            ownTimer = timer;
            countDownEndAt = SystemClock.elapsedRealtime() + time;
            countDownPaused = false;
            timer.start();
        }
    }
}
