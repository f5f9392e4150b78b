/*
 * Shows the outcome of a growth-quiz PK match. It saves the finished fight, waits for the server's
 * result event, binds both players' scores and the prop won or lost, and then plays a timed
 * reveal. Control passes through onMessage: event 20601 fills pkResult and calls bindResultData
 * and playResultReveal. MSG_SHOW_RESULT then runs MSG_STEP_ANIM with arg1 0, 1 and 2 in turn, and
 * each step posts the next after a delay. The isWinner flag set while binding picks the
 * backgrounds, buttons, win icon and music track 8 or 9. After the reveal, the buttons can restart
 * matching, close the page, or share a cropped, rounded screenshot through a delayed MSG_SHARE.
 */
package com.telnevia.b2s.growth;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.growth.MatchRivalBean;
import com.telnevia.b2s.bean.growth.PKResultBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.game.BgmPlayer;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.AdHelper;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * PK结果页面
 */
public class PKResultFragment extends BaseTitleFragment implements ListConstants, ApiCodes {

    /**
     * 0x3200 is 12800, so the local ids 12801 to 12805 stay apart from the event ids 12608, 12609
     * and 20601 that share the same switch in onMessage.
     */
    public static final int MSG_BASE = 0x3200;
    public static final int MSG_STEP_ANIM = MSG_BASE + 1;
    public static final int MSG_SHOW_RESULT = MSG_BASE + 2;
    public static final int MSG_NET_ERROR = MSG_BASE + 3;
    public static final int MSG_LOADING = MSG_BASE + 4;
    public static final int MSG_SHARE = MSG_BASE + 5;

    /**
     * Event category passed to Logger2.onEvent by every button handled in onClick.
     */
    public static final String FIGHT_TAG = "战斗";

    public static final String KEY_FIGHT_ID = "fightId";
    /**
     * Under this key the arguments carry the opponent as JSON, which initData parses into
     * opponent.
     */
    public static final String KEY_OTHER_URL = "otherUrl";

    /**
     * Set in bindResultData. onResume, animation step 0 and showWinLoseIcon read it, so it only
     * means something once pkResult is bound.
     */
    private boolean isWinner = false;
    /**
     * BgmPlayer singleton. It stays null when the fragment has no arguments, which is why each
     * lifecycle method checks it.
     */
    private BgmPlayer statsHelper;
    /**
     * Holds the cropped, rounded capture of rootLayout between the share click and bindScreenshot.
     */
    private Bitmap screenshot;
    private int shareChannel = 0;// 广告的分享渠道

    private String homeWorkId; // 作业Id
    public String fightId; // 对战Id
    /**
     * Null until event 20601 brings a usable bean. The buttons and onResume test it before acting.
     */
    public PKResultBean pkResult; // 对战结果
    /**
     * May be null, and every use checks it first.
     */
    public MatchRivalBean.OpponentUserBean opponent;

    private RelativeLayout transitionBgLayout;
    private RelativeLayout rootLayout, infoLayout, medalRoot, bgLayout, rightLayout, headLayout;
    private LinearLayout medalLayout;

    private LinearLayout btnLayout;
    private CustomTextView descText, medalText, myNameText, otherNameText;
    private CustomTextView myRightText, otherRightText, myTimeText, otherTimeText;
    private View tagView, btnTagView, rightTagView;
    private ImageView myWinIcon, otherWinIcon, mySunIcon, otherSunIcon, medalBigImage, medalImage, bgImage, bottomBgImage,
            backImage;
    private ImageView bgRootImage;
    private RecycleImageView myPhoto, otherPhoto;

    private ScrollView scrollView;
    private RecycleImageView adImage;
    private ImageView bitmapImage;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated only once. A retained rootView is returned as is, so initViews
        // and initData do not run again and the events are not registered twice.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_grow_pkresult, null);
            setPageName("成长答题PK结果页面");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        transitionBgLayout = (RelativeLayout) findView(R.id.mRlTransitionBg);
        rootLayout = (RelativeLayout) findView(R.id.mRlRoot);
        bgRootImage = (ImageView) findView(R.id.mIvBgRoot);
        medalRoot = (RelativeLayout) findView(R.id.mRlMedal);
        infoLayout = (RelativeLayout) findView(R.id.mRlInfo);
        btnLayout = (LinearLayout) findView(R.id.mLlBtn);
        tagView = findView(R.id.mVtag);
        btnTagView = findView(R.id.mVBtnTag);
        descText = (CustomTextView) findView(R.id.mTvDesc);
        medalText = (CustomTextView) findView(R.id.mTvMedal);

        myNameText = (CustomTextView) findView(R.id.mTvMyName);
        otherNameText = (CustomTextView) findView(R.id.mTvOtherName);
        myRightText = (CustomTextView) findView(R.id.mTvMyRight);
        otherRightText = (CustomTextView) findView(R.id.mTvOtherRight);
        myTimeText = (CustomTextView) findView(R.id.mTvMyTime);
        otherTimeText = (CustomTextView) findView(R.id.mTvOtherTime);
        rightTagView = findView(R.id.mVRightTag);

        rightLayout = (RelativeLayout) findView(R.id.mRlRight);
        myWinIcon = (ImageView) findView(R.id.mIvMyWin);
        otherWinIcon = (ImageView) findView(R.id.mIvOtherWin);
        mySunIcon = (ImageView) findView(R.id.mIvMySun);
        otherSunIcon = (ImageView) findView(R.id.mIvOtherSun);
        medalBigImage = (ImageView) findView(R.id.mIvMedalBig);
        medalImage = (ImageView) findView(R.id.mIvMedal);
        bgImage = (ImageView) findView(R.id.mIvBg);
        bottomBgImage = (ImageView) findView(R.id.mIvBottomBg);
        myPhoto = (RecycleImageView) findView(R.id.mIvMyPhoto);
        otherPhoto = (RecycleImageView) findView(R.id.mIvOtherPhoto);

        backImage = (ImageView) findView(R.id.mIvBack);
        bgLayout = (RelativeLayout) findView(R.id.mRlBg);
        medalLayout = (LinearLayout) findView(R.id.mLlMedal);
        scrollView = (ScrollView) findView(R.id.mScrollView);
        adImage = (RecycleImageView) findView(R.id.mIvAD);
        bitmapImage = (ImageView) findView(R.id.mIvBitmap);
        headLayout = (RelativeLayout) findView(R.id.mRlHead);
        // The returned bean may be null, which leaves shareChannel at 0.
        AppVersionBean versionBean = AdHelper.loadShareAd(adImage, rootLayout, R.id.mIvAdDefault); // 渠道参数的获取
        if (null != versionBean)
            shareChannel = versionBean.shareAdChannel;
    }

    private void initData() {
        Bundle bundle = getArguments();
        // Without arguments nothing is registered, no music helper is set and nothing is saved, so
        // the page stays on its initial screen.
        if (null == bundle) return;

        MediaPlayerManager.stopSilently(true); // 需要结束掉原音乐才行
        statsHelper = BgmPlayer.getInstance();

        fightId = bundle.getString(KEY_FIGHT_ID);
        homeWorkId = bundle.getString("homeWork");

        String data = bundle.getString("data");

        String otherUrl = bundle.getString(KEY_OTHER_URL);
        // The avatar path from this bean is later passed on by the "again" button and drawn in
        // otherPhoto.
        opponent = JsonWrapper.fromJson(otherUrl, MatchRivalBean.OpponentUserBean.class);

        // 先监听，再结束答题
        registerEvent(12608);
        // 12608 closes the page, 12609 retries after a failure, and 20601 carries the save result;
        // onMessage handles all three.
        registerEvent(12609);
        registerEvent(20601);

        // With no network the error dialog opens at once, but savePk below is still called.
        if (!NetUtil.checkNet(rootView.getContext())) {
            showNetError();
        } else {
            showLoading(true);
        }

        // 保存战斗结果操作
        SyncManager.savePk(data, fightId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Music resumes only after a result has been bound, using the same track mapping as step
        // 0: 8 for a win, 9 for a loss.
        if (null != pkResult && null != statsHelper) {
            statsHelper.playBgm(isWinner ? 8 : 9);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the track, and onResume restarts it. onDestroy releases the player for
        // good.
        if (null != statsHelper) statsHelper.stopBgm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != statsHelper) statsHelper.releaseBgm();
    }

    /**
     * Puts views at their starting positions before the reveal. The medal is hidden, infoLayout
     * jumps 450 dp down, and the button and score rows drop 30 dp. runEnterAnimation later slides
     * them up to the tag views.
     */
    private void prepareAnimation() {
        medalRoot.setVisibility(View.INVISIBLE);

        controlAnimY(infoLayout, 0f, DensityUtil.dpToPx(450f));

        moveViewDown(btnLayout);
        moveViewDown(rightLayout);
    }

    private void moveViewDown(View view) {
        // The zero-length animator ends at the current Y plus 30 dp. For example, Y 900 px at
        // density 3 becomes 990 px. The from value of 0 has no lasting effect.
        controlAnimY(view, 0, view.getY() + DensityUtil.dpToPx(30f));
    }

    /**
     * The target's Y is read when this is called, so the tag views must already be laid out. The
     * move takes 700 ms after a 200 ms delay, ending 900 ms after the call.
     */
    private void animateToY(View view, View target) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", view.getY(), target.getY());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setDuration(700);
        animatorSet.setStartDelay(200);
        animatorSet.start();
    }

    // 立即把View移动到指定的Y位置
    private void controlAnimY(View view, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", from, to);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * The startOffset argument is used as the animation's duration, so 300 gives a 300 ms
     * overshooting pop from 0 to full size. The view is made visible only when the animation
     * starts, so callers can keep it hidden until then.
     */
    public void scaleIn(final View view, int startOffset) {
        ScaleAnimation animation = AnimUtil.scale(null, 0f, 1f);
        animation.setDuration(startOffset);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Step 1 of the reveal. infoLayout slides from its 450 dp offset up to tagView's Y over 600 ms
     * and becomes visible as it starts.
     */
    private void runEnterAnimation() {
        float previousY = infoLayout.getY();
        float target = tagView.getY();
        ObjectAnimator animator = ObjectAnimator.ofFloat(infoLayout, "y", previousY, target);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setDuration(600);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                infoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();

        // Picks up where step 0 left the medal, enlarged to 1.2 and shifted 100 px down, and
        // settles it at scale 1 in its own place over 400 ms. The translate from 100 to 0 undoes
        // step 0's 100 px shift, and fillAfter keeps the final state.
        ScaleAnimation scale = new ScaleAnimation(
                1.2f, 1.0f, 1.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        TranslateAnimation translate = new TranslateAnimation(0, 0, 100f, 0f);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scale);
        set.addAnimation(translate);
        set.setDuration(400);
        set.setRepeatCount(0);
        set.setStartOffset(0);
        set.setFillAfter(true);
        medalRoot.startAnimation(set);

        animateToY(btnLayout, btnTagView);
        animateToY(rightLayout, rightTagView);

        // Step 2 is posted at 1000 ms, after the longest slide (200 ms delay plus 700 ms) has
        // finished.
        sendMessage(MSG_STEP_ANIM, 2, null, 1000); // 下一次动画的处理
    }

    /**
     * Only the winner's side gets the popping win icon and the rotating sun. On a loss, the
     * opponent's side is highlighted.
     */
    private void showWinLoseIcon() {
        if (isWinner) {
            scaleIn(myWinIcon, 300);
            mySunIcon.setVisibility(View.VISIBLE);
            AnimUtil.rotate((View) mySunIcon);
        } else {
            scaleIn(otherWinIcon, 300);
            otherSunIcon.setVisibility(View.VISIBLE);
            AnimUtil.rotate((View) otherSunIcon);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mBtnNext:
                Logger2.onEvent(FIGHT_TAG, "换个对手");
                // With no result yet, the click is only logged. With fewer than 5 strength, for
                // example 4, a toast is shown and the page stays.
                if (null == pkResult) {
                } else if (pkResult.strengthNum < 5) {
                    showToast("体力不足");
                } else {
                    // The current page closes before the matching page opens, so the two are not
                    // stacked.
                    close(true);
                    new PageHost.IntentBuilder(this, new MatchRivalFragment())
                            .put("homeWork", homeWorkId).start();
                }
                break;

            case R.id.mBtnAgain:
                Logger2.onEvent(FIGHT_TAG, "再来一局");
                if (null == pkResult) {
                } else if (pkResult.strengthNum < 5) {
                    showToast("体力不足");
                } else {
                    close(true);
                    // An empty string is passed when the opponent or its avatar is missing.
                    String url = (null == opponent || null == opponent.avatar) ? "" : opponent.avatar.path;
                    new PageHost.IntentBuilder(this, new MatchRivalFragment())
                            .put("fightId", fightId)
                            .put("homeWork", homeWorkId)
                            .put("rivalPhoto", url).start();
                }
                break;

            case R.id.mBtnShare:
                Logger2.onEvent(FIGHT_TAG, "炫耀一下");
                // The back button is hidden only for the synchronous capture on the next line and
                // shown again right after, so it never appears in the image.
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvBack, View.INVISIBLE); // 隐藏此按钮
                screenshot = captureView(rootLayout); // 根部布局
                screenshot = roundCorners(screenshot); // 添加圆角
                bindScreenshot(); // 将根布局截取的bitmap copy进scrollView中的布局
                // MSG_SHARE captures scrollView rather than this bitmap, so the delay lets the
                // image set in bindScreenshot be laid out first.
                sendMessage(MSG_SHARE, 0, null, 300); // 稍后分享
                ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvBack, View.VISIBLE); // 恢复此按钮
                break;

            case R.id.mIvBack:
                Logger2.onEvent(FIGHT_TAG, "关闭按钮");
                close(true);
                // 12506 carries the result and is sent only if one exists. 12505 always follows.
                if (null != pkResult) sendEvent(12506, 0, pkResult);
                sendEvent(12505, 0, null);
                break;
        }
        // Every click, handled here or not, also reaches the base class.
        super.onClick(v);
    }

    private void bindScreenshot() {
        // Fits the capture to the screen width minus 20 dp and keeps its aspect ratio. For
        // example, with a 1080 px screen at density 3 the width is 1020. A 1080 by 1500 capture
        // then scales by about 0.944, giving a height of 1416.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bitmapImage.getLayoutParams();
        float contentWidth = DensityUtil.screenWidth - DensityUtil.dpToPx(20f);
        params.width = (int) contentWidth;
        float scale = contentWidth / screenshot.getWidth();
        params.height = (int) (screenshot.getHeight() * scale);
        bitmapImage.setLayoutParams(params);
        bitmapImage.setImageBitmap(screenshot);
    }

    /**
     * Returns a new ARGB bitmap in which corners with a 5 dp radius are transparent. Null input
     * gives null.
     */
    private Bitmap roundCorners(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = DensityUtil.dpToPx(5f);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF07A2EE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source pixels only where the rounded rectangle was drawn. The fill
        // colour above therefore never shows; it only supplies the opaque mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    @Override
    public void onMessage(int msgId, int arg1, Object obj) {
        switch (msgId) {
            // Closes this page.
            case 12608:
                close(true);
                break;

            case 12609:
                // The loading view is reposted after 200 ms. If there is still no network, the
                // error dialog follows at 700 ms and no sync is triggered.
                sendMessage(MSG_LOADING, 0, null, 200);
                if (!NetUtil.checkNet(rootView.getContext())) {
                    sendMessage(MSG_NET_ERROR, 0, null, 700);
                    return;
                }
                // The failure state is cleared before the daily check, so the retry starts fresh.
                SyncManager.clearFailure();
                SyncManager.triggerDailyCheck();
                break;

            case MSG_LOADING:
                showLoading(true);
                break;

            case MSG_NET_ERROR:
                showNetError();
                break;

            case MSG_SHOW_RESULT: // 展示结果
                hideLoading();
                // The backgrounds appear while loading hides. The medal steps start 1000 ms later.
                bgImage.setVisibility(View.VISIBLE);
                bottomBgImage.setVisibility(View.VISIBLE);
                sendMessage(MSG_STEP_ANIM, 0, null, 1000);
                break;

            case MSG_STEP_ANIM:
                hideLoading();
                // arg1 selects the step: 0 pops the medal, 1 slides the panels in, and 2 shows the
                // win icons and back button. Each step posts the next.
                if (arg1 == 0) {
                    // The medal grows from 0 to 1.2 with overshoot over 800 ms. The zero-length
                    // translate, together with fillAfter, leaves it enlarged and 100 px lower, the
                    // state that runEnterAnimation starts from.
                    ScaleAnimation scale = new ScaleAnimation(
                            0, 1.2f, 0, 1.2f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setInterpolator(new OvershootInterpolator());
                    scale.setDuration(800);
                    TranslateAnimation translate = new TranslateAnimation(0, 0, 0, 100f);
                    translate.setDuration(0);
                    AnimationSet set = new AnimationSet(false);
                    set.addAnimation(scale);
                    set.addAnimation(translate);
                    set.setRepeatCount(0);
                    set.setFillAfter(true);
                    set.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            medalRoot.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    medalRoot.startAnimation(set);

                    statsHelper.releaseBgm(); // 结束掉所有的bgm，再播放胜负音乐
                    statsHelper.playBgm(isWinner ? 8 : 9);
                    // Step 1 is posted as the 800 ms medal scale ends.
                    sendMessage(MSG_STEP_ANIM, 1, null, 800);
                } else if (arg1 == 1) {
                    runEnterAnimation();
                } else if (arg1 == 2) {
                    showWinLoseIcon();
                    backImage.setVisibility(View.VISIBLE);
                }
                break;

            case MSG_SHARE:
                // Captures the scroll view that holds the rounded screenshot, not the live page.
                Bitmap bitmap = ScreenShotUtil.capture(scrollView);
                Logger2 builder = Logger2.share(this, 2)
                        .setImage(bitmap)
                        .setTitle("战斗结果页面")
                        .setExtras(null, null, null);
                // 0 opens the share panel; 1, 2 and 3 go straight to WeChat, WeChat Moments and
                // QQ. Any other value shares nothing.
                if (shareChannel == 0) {
                    builder.show();
                } else if (shareChannel == 1) {
                    builder.shareTo(SHARE_MEDIA.WEIXIN);
                } else if (shareChannel == 2) {
                    builder.shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                } else if (shareChannel == 3) {
                    builder.shareTo(SHARE_MEDIA.QQ);
                }
                break;

            // 12611 is always sent. Only arg1 16 is acted on, and any other value stops after
            // that notice.
            case 20601: // 对战结果
                sendEvent(12611, 0, null);
                if (arg1 == 16) {
                    // A payload that is not a BaseResponse is treated as a failed request, which
                    // opens the error dialog with a retry.
                    if (!(obj instanceof BaseResponse)) {
                        showNetError(); // 接口异常
                        return;
                    }

                    BaseResponse response = (BaseResponse) obj;
                    // The result bean is read from the response's "data" field. When that yields
                    // nothing, the branch below shows the server's message.
                    pkResult = response.getBean(PKResultBean.class, new String[]{"data"});
                    if (null == pkResult) {
                        // 甚至没有数据
                        String msg = response.getMessage();
                        // Falls back to the built-in network message when the server sent none.
                        showErrorMessage(TextUtils.isEmpty(msg) ? "网络异常，请检查后点击重试" : msg);
                        return;
                    }
                    // Binding runs first because it also calls prepareAnimation. The views are at
                    // their starting positions before the cover fades and the timed steps begin.
                    bindResultData();
                    playResultReveal();
                    sendMessage(MSG_SHOW_RESULT, 0, null, 400); // 延迟显示
                }
                break;

            default:
                super.onMessage(msgId, arg1, obj);
        }
    }

    /**
     * Fades the transition cover from opaque to clear over 1000 ms while bgLayout fades in over
     * the same time. When it ends, the cover is cleared and set GONE, so it no longer sits over
     * the page.
     */
    private void playResultReveal() {
        // 揭开效果
        Animation hideAnim = AnimUtil.alpha(transitionBgLayout, 1f, 0f, 0, 1000);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                transitionBgLayout.clearAnimation();
                transitionBgLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimUtil.alpha(bgLayout, 0f, 1f, 0, 1000);
    }

    /**
     * 请求数据成功，绑定展示
     */
    private void bindResultData() {
        // Any nonzero value counts as a win.
        isWinner = pkResult.isWinner != 0;
        DisplayImageOptions options = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, DensityUtil.dpToPx(300f));

        // A win shows only the share button. A loss shows the "next" and "again" buttons and hides
        // share.
        if (isWinner) {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnNext, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnAgain, View.GONE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnShare, View.VISIBLE);
            bgRootImage.setBackgroundResource(R.drawable.bg_gradient_reg_yellow_01);
            medalBigImage.setImageResource(R.drawable.ic_pk_win_medal);
            bgImage.setImageResource(R.drawable.bg_grow_win);
            bottomBgImage.setImageResource(R.drawable.bg_grow_win_bottom);

            PKResultBean.Prop winProp = pkResult.obtainProp; // 胜利获得
            if (null != winProp) {
                // For example, type 1 with num 2 reads "勋章: +2". Any type other than 1 is shown as
                // a shield.
                medalText.setText((winProp.type == 1 ? "勋章" : "盾牌") + ": +" + winProp.num);
                medalImage.setImageResource(winProp.type == 1 ? R.drawable.ic_grow_medal_small_normal : R.drawable.ic_grow_shield);
            }
        } else {
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnNext, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnAgain, View.VISIBLE);
            ViewHelper.ViewUtil.setVisibility(rootView, R.id.mBtnShare, View.GONE);
            bgRootImage.setBackgroundResource(R.drawable.bg_gradient_blue);
            bgImage.setImageResource(R.drawable.bg_grow_lose);
            bottomBgImage.setImageResource(R.drawable.bg_grow_lose_bottom);

            PKResultBean.Prop loseProp = pkResult.loseProp;
            if (null != loseProp) {
                // A loss of 0 hides the row but keeps its space, since INVISIBLE still takes part
                // in layout.
                medalLayout.setVisibility(loseProp.num == 0 ? View.INVISIBLE : View.VISIBLE);
                medalText.setText((loseProp.type == 1 ? "勋章" : "盾牌") + ": -" + loseProp.num); // 添加负号
                // On a loss the large image follows the prop type. On a win it is always the win
                // medal.
                medalBigImage.setImageResource(loseProp.type == 1 ? R.drawable.ic_pk_lose_medal : R.drawable.ic_pk_lose_shield);
                medalImage.setImageResource(loseProp.type == 1 ? R.drawable.ic_grow_medal_small_normal : R.drawable.ic_grow_shield);

            }
        }

        // 然后绑定我和对方的数据信息
        UserBean user = PrefKeys.UserSession.getCurrentUser();
        // The player's own name and photo come from the saved session, not from the result bean.
        myNameText.setText(user.realName);
        myPhoto.init(user.avatar.path, options);
        // The opponent's name and photo are bound only when present, so a missing opponent leaves
        // the layout defaults.
        if (null != opponent) {
            otherNameText.setText(opponent.realName);
            if (null != opponent.avatar) {
                otherPhoto.init(opponent.avatar.path, options);
            }
        }

        // Each answer summary is optional. A missing one leaves that side's score and time
        // unchanged.
        if (null != pkResult.myAnswer) {
            myRightText.setText(pkResult.myAnswer.passNum);
            myTimeText.setText("用时" + pkResult.myAnswer.totalSecond);
        }
        if (null != pkResult.opAnswer) {
            otherRightText.setText(pkResult.opAnswer.passNum);
            otherTimeText.setText("用时" + pkResult.opAnswer.totalSecond);
        }

        prepareAnimation(); // 然后就是动画的预处理啦
    }

    /**
     * Renders the view through its drawing cache and returns it without the bottom 100 dp. If the
     * cache is null, null is returned.
     */
    public static Bitmap captureView(View view) {
        // 开启view的DrawingCache标志，目的是为了后面view.getDrawingCache()能够获得值
        view.setDrawingCacheEnabled(true);

        // 创建缓存
        view.buildDrawingCache();

        Bitmap bitmap = view.getDrawingCache();
        if (null != bitmap) {
            // 截掉底部100dp的高度
            Bitmap cacheBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() - DensityUtil.dpToPx(100f));
            // createBitmap on a sub-area makes a new bitmap, so the crop survives
            // destroyDrawingCache below.
            bitmap = cacheBitmap;
        }
        view.destroyDrawingCache();

        // 关闭缓存，节省内存
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    @Override
    public boolean canGoBack() {
        // Back navigation is always allowed from this page.
        return true;
    }

    /**
     * Hides loading and opens the growth dialog with id 12607, which the dialog uses when it
     * reports back.
     */
    private void showErrorMessage(String msg) {
        hideLoading();
        GrowthDialogFragment.show(12607, this, msg);
    }

    /**
     * A null message shows the dialog with no text of its own.
     */
    private void showNetError() {
        showErrorMessage(null);
    }

}
