/*
 * Runs the growth battle home page: it requests growth data over HTTP, shows one ViewPager page
 * per big level, loops spoken level descriptions, and plays share, PK-result and lose animations.
 * onCreateView binds the views and sends the first request. onHttpOK stores growBean, and
 * bindGrowth then rebuilds the pager, jumps to page category-1 and opens any reward dialogs. The
 * pager adapter gives page category-1 the single shared animated item and gives other pages pooled
 * level items. All of this runs through onMessage. MSG_REFRESH_LEVEL ticks pass through
 * playDescription, animateInView and playSoundThenFade, which schedules the next tick, and
 * playState gates each step.
 */
package com.telnevia.b2s.fragment;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.growth.GrowBean;
import com.telnevia.b2s.bean.growth.PKResultBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.growth.GrowAnimItem;
import com.telnevia.b2s.growth.GrowItemHolder;
import com.telnevia.b2s.growth.GrowLevelItem;
import com.telnevia.b2s.growth.GrowthDialogFragment;
import com.telnevia.b2s.growth.MatchRivalFragment;
import com.telnevia.b2s.growth.PKRankFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.AdHelper;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.frame.PageHost;
import app.frame.PageHost.IntentBuilder;
import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.ViewHelper.ViewUtil;

public class GrowthFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, ListConstants, HttpCallback, ApiCodes {
    /**
     * Appended to numbers to turn them into strings for setText, and used as the avatar URL when
     * no avatar is stored.
     */
    public static final String EMPTY = "";
    public static final int MSG_INIT = 12500;

    /** 请求成长 */
    public static final int MSG_LOAD_GROWTH = 12501;

    public static final int MSG_LOAD_OTHER = 12502;

    /** 播放描述 */
    public static final int MSG_REFRESH_LEVEL = 12503;

    /** 页面状态 */
    public static final int MSG_PAGE_STATE = 12504;

    /** 重新加载页面 */
    public static final int MSG_RELOAD = 12505;

    /** 发送战斗结果 */
    public static final int MSG_PK_RESULT = 12506;

    /** 分享成长战斗结果 */
    public static final int MSG_SHARE = 12507;
    /** 显示/隐藏背景层 */
    public static final int MSG_LAYER = 12508;

    /** 缩放各阶位 */
    public static final int MSG_SCALE_ITEMS = 12509;

    /** 默认间隔 */
    public static final int DEFAULT_DELAY = 10000;

    /** 页面关闭 */
    private static final int STATE_HIDDEN = 0;

    /** 空闲 */
    private static final int STATE_IDLE = 1;

    /** 描述正在播放 */
    private static final int STATE_PLAYING = 2;

    /** 等级背景图片 */
    public static final int LEVEL_BG_RES[] = { R.drawable.share_image1, R.drawable.share_image2, R.drawable.share_image3,
            R.drawable.share_image4, R.drawable.share_image5, R.drawable.share_image6, R.drawable.share_image7,
            R.drawable.share_image8, R.drawable.share_image9, R.drawable.share_image10_grey };

    /** 等级背景图片 */
    public static final int LEVEL_BG_GREY_RES[] = { R.drawable.share_image1_grey, R.drawable.share_image2_grey,
            R.drawable.share_image3_grey, R.drawable.share_image4_grey, R.drawable.share_image5_grey, R.drawable.share_image6_grey,
            R.drawable.share_image7_grey, R.drawable.share_image8_grey, R.drawable.share_image9_grey,
            R.drawable.share_image10_grey };

    /**
     * Content container: hidden while the error view shows, recoloured for locked or unlocked
     * levels, and used as the parent the share view is attached to.
     */
    private RelativeLayout rootLayout;
    private CustomTextView shieldText, powerText, msgText1, msgText2, consumeText;
    private LinearLayout pkFailLayout;
    private ViewPager levelPager;

    /**
     * Parsed data from the last successful growth response. It is null before the first load, and
     * bindGrowth shows the error view if it or its list is null.
     */
    private GrowBean growBean;

    /** Share Holder */
    private ScrollView shareScroll;
    private RecycleImageView shareBearBg;
    private TextView shareLevelText;
    private RatingBar shareRating;
    private RecycleImageView sharePhoto;
    private RecycleImageView shareAdImage;

    private CustomTextView activeMsgText;
    private View shareView;
    /**
     * The single animated holder reused for page category-1. It also receives events forwarded
     * from onMessage and is resumed or detached by setItemActive.
     */
    private GrowAnimItem currentItem;
    /**
     * Set to this in onCreateView and passed to every holder the adapter creates.
     */
    private PageHost host;

    /** pk 结果 */
    public PKResultBean pkResult;

    /** 前一个格子 */
    public GrowItemHolder previousItem;

    /**
     * Parallel to descAudios; both are indexed by descOrder[descCursor] - 1, so entry i of each
     * must describe the same line.
     */
    private int descTexts[] = new int[] { R.string.grow_desc_01, R.string.grow_desc_02, R.string.grow_desc_03,
            R.string.grow_desc_04, R.string.grow_desc_05 };

    private int descAudios[] = new int[] { R.raw.grow_desc_01, R.raw.grow_desc_02, R.raw.grow_desc_03, R.raw.grow_desc_04,
            R.raw.grow_desc_05 };

    /**
     * One-based play order of the five descriptions; playDescription subtracts one before
     * indexing.
     */
    private int descOrder[] = new int[] { 1, 2, 3, 4, 5 };

    /**
     * Position in descOrder. playDescription resets it to 0 once it passes 4, so the five
     * descriptions repeat in a cycle.
     */
    private int descCursor = 0;

    /**
     * Gates the description loop: HIDDEN drops every tick, PLAYING drops repeat ticks while one
     * description is running, and IDLE lets the next tick start one.
     */
    private int playState = STATE_IDLE;

    private ClickThrottle clickGuard = new ClickThrottle();

    /** 首次加载 */
    private boolean firstLoad = true;

    /** 第一次加载页签 */
    private boolean first = true;

    /** 请求标记 */
    private boolean requesting = false;

    private GrowthPagerAdapter pagerAdapter = new GrowthPagerAdapter();

    /**
     * Page index last reported by onPageSelected; isCurrentLevel compares it with category - 1.
     */
    private int currentPage = 0;

    /**
     * Position-to-holder map for the pages the pager currently holds, used for scaling and for
     * finding the selected holder.
     */
    private HashMap<Integer, GrowItemHolder> pageItems = new HashMap<Integer, GrowItemHolder>(4);
    /**
     * Pool of GrowLevelItem holders removed by destroyItem and reused by instantiateItem.
     */
    private ArrayList<GrowItemHolder> recycledItems = new ArrayList<GrowItemHolder>(3);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view tree is built and the first request sent only once; later calls return the
        // cached rootView without reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frg_grow, null);
            host = this;

            setPageName("成长战斗首页");

            bindViews();

            bindClickListeners();

            requestGrowth(true);
        }
        return rootView;
    }

    /**
     * Marks the loop idle and resumes the animated item. Removing pending ticks before scheduling
     * a new one keeps a single tick queued, due DEFAULT_DELAY (10 s) later.
     */
    private void resumePlayback() {
        playState = STATE_IDLE;

        setItemActive(true);

        if (growBean != null) {
            // 开始滚动
            removeMessages(MSG_REFRESH_LEVEL);
            sendMessage(MSG_REFRESH_LEVEL, 0, 0, DEFAULT_DELAY);
        }
    }

    /**
     * HIDDEN makes any queued or in-flight tick return early. Clearing activeMsgText stops a
     * pending fade callback from touching a text view hidden here.
     */
    private void pausePlayback() {
        playState = STATE_HIDDEN;
        activeMsgText = null;

        setItemActive(false);

        removeMessages(MSG_REFRESH_LEVEL);
        msgText1.setVisibility(View.GONE);
        msgText2.setVisibility(View.GONE);
    }

    private void bindViews() {
        rootLayout = (RelativeLayout) findView(R.id.mRlRoot);
        errorView = findView(R.id.view_error);

        shieldText = (CustomTextView) findView(R.id.mTvShield);
        powerText = (CustomTextView) findView(R.id.mTvPower);
        consumeText = (CustomTextView) findView(R.id.mTvConsumePower);

        msgText1 = (CustomTextView) findView(R.id.mTvMsg1);
        msgText2 = (CustomTextView) findView(R.id.mTvMsg2);

        pkFailLayout = (LinearLayout) findView(R.id.mLlPKFail);
        levelPager = (ViewPager) findView(R.id.vp_growth_level);

        // With a limit of 2 the pager keeps up to two pages on each side of the current one, so
        // pageItems holds at most five holders.
        levelPager.setOffscreenPageLimit(2);
        levelPager.setAdapter(pagerAdapter);
        levelPager.addOnPageChangeListener(this);
    }

    private void bindClickListeners() {
        // Subscribes to event 1803, which onMessage answers by closing the page.
        registerEvent(1803);
        ViewUtil.setClickListener(rootView, R.id.mTvStage, this);
        ViewUtil.setClickListener(rootView, R.id.mLlBattleRank, this);
        ViewUtil.setClickListener(rootView, R.id.mLlPower, this);
        ViewUtil.setClickListener(rootView, R.id.mLlShield, this);
        ViewUtil.setClickListener(rootView, R.id.mIvStageDesc, this);
        ViewUtil.setClickListener(rootView, R.id.rl_btn, this);
        ViewUtil.setClickListener(rootView, R.id.mBtnPKbg, this);

        ViewUtil.setClickListener(errorView, R.id.iv_error_bg, this);
        ViewUtil.setClickListener(errorView, R.id.tv_error_content1, this);
        ViewUtil.setClickListener(errorView, R.id.tv_error_content2, this);

        // These events reach onMessage from other components: MSG_PAGE_STATE pauses or resumes the
        // loop, MSG_RELOAD refetches, and MSG_PK_RESULT delivers battle results.
        registerEvent(MSG_PAGE_STATE);
        registerEvent(MSG_RELOAD);
        registerEvent(MSG_PK_RESULT);
    }

    /**
     * isInit only matters together with first: the loading state is shown for the first init call,
     * and a second call is dropped while one is in flight.
     */
    private void requestGrowth(boolean isInit) {

        if (requesting) {
            log("");
            return;
        }

        if (isInit && first) {
            first = false;
            showLoading(true);
        }

        requesting = true;

        HttpRequest request = new HttpRequest().setCallback(this);
        request.setRequestCode(MSG_LOAD_GROWTH);
        // The reply comes back to onHttpOK or onHttpError, tagged with MSG_LOAD_GROWTH so both
        // callbacks can tell it apart.
        request.setUrl(ApiUrls.FIGHTER_GROW_INDEX_URL).send((Object) this);
    }

    @Override
    public void onResume() {
        super.onResume();

        log("GrowFrag onResume >>>");

        // The loop restarts only when the pager shows the player's own level page; on other pages
        // it stays paused.
        if (isCurrentLevel()) {
            resumePlayback();
        }

    }

    @Override
    public void onMessage(int msg, int arg1, Object arg2) {
        switch (msg) {
        case 1803:
            close(true);
            break;

        // Sharing runs in two steps. arg1 0 attaches and fills the share view, and 200 ms later
        // arg1 1 captures it as a bitmap, so the view is in place before it is captured.
        case MSG_SHARE:
            if (arg1 == 0) {
                Logger2.onEvent("", "");
                buildShareView();
                sendMessage(MSG_SHARE, 1, null, 200);

            } else if (arg1 == 1) {
                Bitmap sharedImg = ScreenShotUtil.capture(shareScroll);
                ViewUtil.attachView(shareView, null, null);

                Logger2 logger = Logger2.share(this, 2).setImage(sharedImg).setTitle("秀一下我的成长等级，不服来战！")
                        .setExtras("", "", "");

                AppVersionBean versionBean = SyncManager.loadVersionBean();
                // shareAdChannel picks the target: 0, or a missing version bean, opens the share
                // panel; 1, 2 and 3 share straight to WEIXIN, WEIXIN_CIRCLE and QQ; any other
                // value shares nothing.
                int channel = versionBean == null ? 0 : versionBean.shareAdChannel;

                if (channel == 0) {
                    logger.show();

                } else if (channel == 1) {
                    logger.shareTo(SHARE_MEDIA.WEIXIN);
                } else if (channel == 2) {
                    logger.shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                } else if (channel == 3) {
                    logger.shareTo(SHARE_MEDIA.QQ);
                }
            }
            // 分享处理后继续走描述播放

        case MSG_REFRESH_LEVEL:
            if (playState == STATE_HIDDEN) {
                return;
            }

            if (playState == STATE_PLAYING) {
                log("重复执行播放 >>>");
                return;
            }

            // 开始播放
            playState = STATE_PLAYING;

            playDescription();
            break;

        case MSG_PAGE_STATE:
            if (arg1 == 0) {
                resumePlayback();

            } else if (arg1 == 1) {
                pausePlayback();
            }
            break;

        case MSG_RELOAD:
            requestGrowth(false);
            break;

        case MSG_PK_RESULT:
            // arg1 0 stores the result for bindGrowth, arg1 1 plays the medal flight over the
            // dimming layer, and arg1 2 plays the lose animation.
            if (arg1 == 0) {// 比赛结束, 发送比赛消息
                if (arg2 != null && arg2 instanceof PKResultBean) {
                    pkResult = (PKResultBean) arg2;
                }
            } else if (arg1 == 1) {// 显示比赛结果详情
                // The medal flight needs the animated item on screen, so it runs only while the
                // level page is selected.
                if (isCurrentLevel() && currentItem != null) {
                    sendMessage(MSG_LAYER, 1, null, 0);
                    currentItem.playMedalFlyAnimation();
                }

            } else if (arg1 == 2) {// 失败, 盾牌懵圈
                playLoseAnimation();
            }

            break;

        case MSG_LAYER:// 显示背景层

            if (arg1 == 0) {
                ViewUtil.setVisibility(rootView, R.id.mLayer, View.GONE);
            } else {
                ViewUtil.setVisibility(rootView, R.id.mLayer, View.VISIBLE);
            }

            break;

        case MSG_SCALE_ITEMS:
            scaleItems();
            break;

        // arg1 5 ends the result display by dropping pkResult and hiding the layer. Other values
        // go to currentItem only, bypassing super.onMessage.
        case 12604:
            if (arg1 == 5) {
                pkResult = null;

                sendMessage(MSG_LAYER, 0, null, 0);
            } else if (currentItem != null) {
                currentItem.handleEvent(msg, arg1, arg2);
            }
            break;

        // Unmatched messages go to the base class first and are then also forwarded to the
        // animated item.
        default:
            super.onMessage(msg, arg1, arg2);
            if (currentItem != null) {
                currentItem.handleEvent(msg, arg1, arg2);
            }
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        log("GrowFrag onPause >>>");

        pausePlayback();

        // Stops audio as well, so a description cut off by leaving the page does not keep playing.
        MediaPlayerManager.stop(true);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps return here before any handling, including super.onClick.
        if (clickGuard.isFastClick()) {
            return;
        }

        switch (v.getId()) {

        case R.id.mTvShare:// 分享
        case R.id.fl_share:
            Logger2.onEvent("", "");

            log("");
            Logger2.onEvent("", "");
            buildShareView();

            sendMessage(MSG_SHARE, 0, null, 200);
            break;

        case R.id.mIvStageDesc:// 我的等级
        case R.id.fl_stagedes:
        case R.id.mTvStage:
            Logger2.onEvent("", "");
            // Records the viewed page in the bean so the dialog built from its JSON opens on the
            // page the user is looking at.
            growBean.curIndex = currentPage;
            GrowthDialogFragment.show(12612, this, JsonWrapper.toJsonString(growBean));
            log("");
            break;

        case R.id.tv_error_content1:// 重新加载
        case R.id.tv_error_content2:
        case R.id.iv_error_bg:
            showLoading(true);
            requestGrowth(true);

            break;

        case R.id.rl_btn:
        case R.id.mBtnPKbg: {
            removeMessages(MSG_SHARE);

            Logger2.onEvent("", "");
            if (growBean != null) {
                // useFight may be stored negative, so its absolute value is compared. For example,
                // useFight -3 with strength.num 2 gives 2 < 3 and opens the strength dialog, while
                // num 5 starts matchmaking.
                int useFight = Math.abs(growBean.useFight);
                if (growBean.strength.num < useFight) {
                    showToast("");
                    GrowthDialogFragment.show(12602, this, JsonWrapper.toJsonString(growBean.strength));
                } else {// 进入PK
                    // Audio is stopped before the match screen opens.
                    MediaPlayerManager.stop(false);

                    new IntentBuilder(this, new MatchRivalFragment()).start();
                }
            } else {
                showToast("");
            }

            break;
        }

        case R.id.mIvBack:
            Logger2.onEvent("", "");
            close(true);

            break;

        case R.id.mLlBattleRank:// PK排行
            Logger2.onEvent("", "");

            new IntentBuilder(this, new PKRankFragment()).start();
            break;

        case R.id.mLlPower:// 体力
            Logger2.onEvent("", "");
            if (growBean == null) {
                // With no data these taps return early and skip super.onClick.
                return;
            }
            GrowthDialogFragment.show(12602, this, JsonWrapper.toJsonString(growBean.strength));

            break;

        case R.id.mLlShield:// 盾牌
            Logger2.onEvent("", "");
            if (growBean == null) {
                return;
            }
            GrowthDialogFragment.show(12601, this, JsonWrapper.toJsonString(growBean.shield));

            break;
        }

        // Reached by every click the switch did not end with return, so the base class still sees
        // ids handled above, such as mIvBack.
        super.onClick(v);
    }

    @Override
    public void reset() {
        super.reset();

        showLoading(true);

        requestGrowth(true);
    }

    /** 创建分享View */
    private void buildShareView() {
        // The share layout is inflated once and its views cached; later shares reuse it and only
        // refill the data below.
        if (shareView == null) {
            shareView = View.inflate(rootView.getContext(), R.layout.layout_growth_share, null);
            shareScroll = (ScrollView) shareView.findViewById(R.id.mScrollView);
            shareBearBg = (RecycleImageView) shareView.findViewById(R.id.riv_bear_bg);

            shareLevelText = (TextView) shareView.findViewById(R.id.tv_growth_level);
            shareRating = (RatingBar) shareView.findViewById(R.id.rb_share);

            sharePhoto = (RecycleImageView) shareView.findViewById(R.id.iv_share_photo);
            shareAdImage = (RecycleImageView) shareView.findViewById(R.id.riv_share_ad);
        }

        // 添加到根布局
        ViewUtil.attachView(shareView, rootLayout, null);

        if (growBean == null || growBean.list == null) {
            return;
        }

        // category is the one-based main level. Below 1 the share view stays attached but keeps
        // its previous content.
        int mainLevel = growBean.category;

        if (mainLevel < 1) {
            return;
        }

        int mainPosition = mainLevel - 1;

        // Clamped to the ninth entry. For example, category 12 gives position 11, clamped to 8, so
        // share_image9 is shown and the last entry is never used.
        if (mainPosition > 8) {
            mainPosition = 8;
        }

        shareBearBg.setImageResource(LEVEL_BG_RES[mainPosition]);

        // Assumes the list has more than mainPosition entries; the same index picks the level
        // shown as text and stars.
        GrowBean.BigLevelBean levelInfo = growBean.list == null ? null : growBean.list.get(mainPosition);

        // 设置层级和星星数
        if (levelInfo != null) {
            shareLevelText.setText(levelInfo.mainDanGrading + levelInfo.curDanGrading);
            shareRating.setRating(levelInfo.honor);
        }

        // 获取头像
        UserBean.AvatarBean picInfo = UserSession.getAvatar();
        com.nostra13.universalimageloader.core.DisplayImageOptions photoOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_1dui1, DensityUtil.dpToPx(300.0f));
        // With no stored avatar the image loads from an empty URL, and the icon_1dui1 placeholder
        // from the options is expected to show.
        String url = picInfo == null ? EMPTY : picInfo.path;

        sharePhoto.init(url, photoOptions);

        // The ad picture is loaded only when the returned bean has a non-empty shareAdPicture.
        AppVersionBean adBean = AdHelper.loadShareAd(shareAdImage, shareView, R.id.iv_def_ad);

        if (adBean != null && !TextUtils.isEmpty(adBean.shareAdPicture)) {
            com.nostra13.universalimageloader.core.DisplayImageOptions options = ImageLoaderUtil.simpleOptions(R.drawable.ic_activetask_arrow);

            shareAdImage.init(adBean.shareAdPicture, options);
        }

    }

    @Override
    public void onHttpError(int what, int errorNo, String strMsg, Throwable error) {
        // Loading is hidden for any failed request, but only a growth request failure shows the
        // error view and unblocks requestGrowth.
        hideLoading();
        if (what != MSG_LOAD_GROWTH) {
            return;
        }

        showErrorView(errorNo, strMsg);

        requesting = false;

    }

    /**
     * The first error line shows the server message, or stays empty when there is none; the second
     * line is always cleared.
     */
    private void showErrorView(int error, String strMsg) {
        rootLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        String msg1 = "";
        String msg2 = "";
        if (!TextUtils.isEmpty(strMsg)) {
            msg1 = strMsg;
        }
        ViewUtil.setText(errorView, R.id.tv_error_content1, msg1);
        ViewUtil.setText(errorView, R.id.tv_error_content2, msg2);
    }

    @Override
    public boolean onHttpOK(String url, BaseResponse response) {
        hideLoading();

        if (response.code == MSG_LOAD_GROWTH) {

            // The bean is read from the "data" field and may be null, which bindGrowth turns into
            // the error view.
            growBean = response.getBean(GrowBean.class, new String[] { "data" });

            showContent();

            bindGrowth();

            requesting = false;

        }
        return false;
    }

    private void showContent() {
        rootLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

    }

    private void bindGrowth() {
        // Called before the null check so the pager rebuilds or empties itself; getItemPosition
        // makes every existing page re-instantiate against the new growBean.
        pagerAdapter.notifyDataSetChanged();

        if (growBean == null || growBean.list == null) {
            showErrorView(0, null);
            return;
        }

        ViewUtil.setVisibility(rootView, R.id.rl_btn, View.VISIBLE);

        setupLevelPager();

        // Queues the first description tick DEFAULT_DELAY after the data arrives.
        sendMessage(MSG_REFRESH_LEVEL, 0, 0, DEFAULT_DELAY);

        if (growBean.strength != null) {
            powerText.setText(growBean.strength.num + EMPTY);
        }

        consumeText.setText(growBean.useFight + EMPTY);

        // The promotion hint is hidden but keeps its space when toNumPromote is 0.
        ViewUtil.setVisibility(rootView, R.id.ll_desc, growBean.toNumPromote == 0 ? View.INVISIBLE : View.VISIBLE);

        hidePkFail();

        // 每日成长奖励
        if (growBean.dailyGrowthBox != null) {
            GrowthDialogFragment.show(12605, this, JsonWrapper.toJsonString(growBean.dailyGrowthBox));
        }

        // 如果可以升级, 提示升级奖励
        if (growBean.promoteAward != null) {
            GrowthDialogFragment.show(12603, this, JsonWrapper.toJsonString(growBean.promoteAward));
        }

        // 如果有战斗结果, 直接执行战斗结果, 如果界面切换到其他页面, 不处理动画
        if (pkResult != null) {
            if (isCurrentLevel()) {
                if (currentItem != null) {

                    // 胜利且有荣誉时, 刷新盾牌数
                    if (pkResult.isWinner == 1 && currentItem.bigLevel != null) {
                        if (currentItem.bigLevel.honor > 0 && growBean.shield != null) {
                            shieldText.setText(growBean.shield.num + EMPTY);
                        }
                    }

                    currentItem.showBattleResult(pkResult);
                }

            } else {
                // Away from the level page only a loss is acted on: the shield and fail animation
                // runs 700 ms later through MSG_PK_RESULT arg1 2.
                if (pkResult.isWinner == 0 && !isCurrentLevel()) {
                    sendMessage(MSG_PK_RESULT, 2, null, 700);
                }
            }
        } else {
            // With no pending result the shield count is shown directly.
            if (growBean.shield != null) {
                shieldText.setText(growBean.shield.num + EMPTY);
            }
        }
    }

    private void setupLevelPager() {
        int size = 0;
        ArrayList<GrowBean.BigLevelBean> bigLevels = growBean.list;
        size = bigLevels == null ? 0 : bigLevels.size();

        // Jumps without smooth scrolling to the page for the player's level, for example category
        // 4 to page 3, unless it is already selected.
        if (currentPage != growBean.category - 1) {
            levelPager.setCurrentItem(growBean.category - 1, false);
        }

        // 放大当前阶位
        sendMessage(MSG_SCALE_ITEMS, 0, null, 0);

        // 根据第一个levelBean选择背景层
        if (size > 0) {
            GrowBean.BigLevelBean firstLevel = bigLevels.get(0);
            // The whole page background follows whether the first level has any honour.
            applyBackground(firstLevel.honor == 0 ? false : true);
        }

        // 首次加载标记, 在加载完成后, 需要将标记防止执行动画
        if (firstLoad) {
            firstLoad = false;
        }
    }

    /** 放大当前阶位 */
    private void scaleItems() {
        if (growBean == null || pageItems == null) {
            return;
        }

        // The holder at category - 1 is enlarged to 1.13 and every other held page is reset to
        // 1.0.
        int selected = growBean.category - 1;

        for (final Map.Entry<Integer, GrowItemHolder> entry : pageItems.entrySet()) {
            Integer key = entry.getKey();
            GrowItemHolder holder = entry.getValue();

            if (key == selected) {
                setItemScale(holder, 1.13f);
            } else {
                setItemScale(holder, 1.0f);
            }
        }
    }

    /** 设置大小角色的放大倍数 */
    private void setItemScale(GrowItemHolder holder, float scale) {
        if (holder == null) {
            return;
        }

        // Writes the scale only when it changes, which avoids redundant redraws and log lines on
        // repeated calls.
        if (holder.itemView.getScaleX() != scale) {
            log("scale -->item=" + scale);
            holder.itemView.setScaleX(scale);
            holder.itemView.setScaleY(scale);
        }
    }

    private void applyBackground(boolean isUnlock) {
        int resId = isUnlock ? R.drawable.shape_bg_color : R.drawable.growth_bg_color_lock;

        rootLayout.setBackgroundResource(resId);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // An offset of 0 means the pager has settled, and the selected scale is then left to
        // onPageSelected and scaleItems.
        if (positionOffset == 0.0f) {
            return;
        }

        GrowItemHolder holder = pageItems.get(position);
        if (holder != null) {
            // The left page shrinks from 1.13 to 1.0 while the right one grows from 1.0 to 1.13.
            // At offset 0.5 both are 1.065.
            float scale = (1.0f - positionOffset) * 0.13f + 1.0f;

            holder.itemView.setScaleX(scale);
            holder.itemView.setScaleY(scale);
        }

        holder = pageItems.get(position + 1);
        if (holder != null) {
            float scale = 1.0f + 0.13f * positionOffset;

            holder.itemView.setScaleX(scale);
            holder.itemView.setScaleY(scale);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;

        if (growBean == null) {
            return;
        }

        // Locked and unlocked pages use different backgrounds; status 1 counts as unlocked.
        applyBackground(growBean.list.get(position).status == 1);

        GrowItemHolder holder = pageItems.get(position);
        // Returning to the level page resumes its holder and broadcasts state 0, which resumes the
        // loop. Leaving broadcasts 1, which pauses it, and detaches the previous animated item.
        if (position == growBean.category - 1) {
            holder.onRecycle();

            sendEvent(MSG_PAGE_STATE, 0, null);
        } else {
            sendEvent(MSG_PAGE_STATE, 1, null);

            if (previousItem != null && previousItem instanceof GrowAnimItem) {
                previousItem.onDetach();
            }
        }

        previousItem = holder;

        // Neighbours are reset to 1.0 so a page left half-scaled by an interrupted swipe does not
        // stay enlarged.
        setItemScale(pageItems.get(position + 1), 1.0f);
        setItemScale(pageItems.get(position - 1), 1.0f);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * A medal loss (type 1) fades the medal on the level page. Any other loss drifts the fail
     * layout 20 dp down while fading it over 800 ms, and runs a shield animation from 400 ms to
     * 700 ms. Exceptions, including a missing pkResult, are printed and swallowed.
     */
    private void playLoseAnimation() {
        try {
            if (pkResult.loseProp == null) {
                return;
            }

            if (pkResult.loseProp.type == 1) {// 丢奖牌
                if (isCurrentLevel()) {
                    if (currentItem != null) {
                        currentItem.fadeOutMedal();
                    }
                }

            } else {// 宝箱, 盾牌懵圈

                // 向下飘走
                TranslateAnimation translate = AnimUtil.translateY(null, 0.0f, DensityUtil.dpToPx(20.0f));
                AlphaAnimation alpha = AnimUtil.alpha(null, 1.0f, 0.0f);

                AnimationSet animSet = new AnimationSet(false);
                animSet.setDuration(800);
                animSet.addAnimation(translate);
                animSet.addAnimation(alpha);

                animSet.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        pkFailLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pkFailLayout.clearAnimation();
                        pkFailLayout.setVisibility(View.INVISIBLE);
                    }
                });

                pkFailLayout.startAnimation(animSet);

                // 盾牌懵圈
                translate = AnimUtil.translateY(null, 0.0f, DensityUtil.dpToPx(4.0f));
                alpha = AnimUtil.alpha(null, 1.0f, 0.0f);

                animSet = new AnimationSet(false);
                animSet.setDuration(300);
                animSet.setStartOffset(400);

                animSet.addAnimation(translate);
                animSet.addAnimation(alpha);

                animSet.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (growBean.shield != null) {
                            // The pre-loss count is shown as num + 1 while the shield fades; for
                            // example, num 2 shows 3 and then settles to 2 when the animation
                            // ends.
                            shieldText.setText((growBean.shield.num + 1) + EMPTY);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        shieldText.clearAnimation();

                        if (growBean.shield != null) {
                            shieldText.setText(growBean.shield.num + EMPTY);
                        }

                        // The result is consumed here, so a later bindGrowth does not replay it.
                        pkResult = null;
                    }
                });
                shieldText.startAnimation(animSet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playDescription() {
        // A random 0 or 1 picks which text view is used and which side the text enters from.
        int animType = new Random().nextInt(2);

        // Wraps the cursor after the fifth description. For example, cursor 5 becomes 0, giving
        // index descOrder[0] - 1 = 0 and grow_desc_01.
        if (descCursor > 4) {
            descCursor = 0;
        }

        int messageIndex = descOrder[descCursor] - 1;

        log("" + animType + ", index=" + messageIndex);

        if (animType == 0) {
            activeMsgText = msgText1;
            msgText1.setVisibility(View.VISIBLE);
            msgText2.setVisibility(View.GONE);
        } else {
            activeMsgText = msgText2;
            msgText1.setVisibility(View.GONE);
            msgText2.setVisibility(View.VISIBLE);
        }

        activeMsgText.setText(descTexts[messageIndex]);
        animateInView(animType, activeMsgText, descAudios[messageIndex]);

        descCursor++;
    }

    /**
     * When the audio finishes, the next tick is queued DEFAULT_DELAY ahead. The text then fades
     * over 500 ms after a 1000 ms offset, and playState returns to IDLE well before that tick
     * unless the page was hidden meanwhile.
     */
    private void playSoundThenFade(int audioRes) {
        MediaPlayerManager.playResource(rootView.getContext(), audioRes, new MediaPlayerManager.PlayerCallback() {

            @Override
            public void onStarted(MediaPlayer mp, Object audioRes) {
                log("");
            }

            @Override
            public void onFinished(Object audioRes, int play_time) {
                log("");

                sendMessage(MSG_REFRESH_LEVEL, 0, 0, DEFAULT_DELAY);

                AlphaAnimation fadeOut = AnimUtil.alpha(null, 1.0f, 0.0f, 0, 500);
                fadeOut.setStartOffset(1000);
                fadeOut.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (activeMsgText != null) {
                            activeMsgText.clearAnimation();
                            activeMsgText.setVisibility(View.GONE);
                        }

                        // A page paused during the fade stays HIDDEN, so the queued tick is
                        // ignored.
                        if (playState != STATE_HIDDEN) {
                            playState = STATE_IDLE;
                        }
                    }
                });

                if (null != activeMsgText) {
                    activeMsgText.startAnimation(fadeOut);
                }
            }
        });
    }

    private void animateInView(int animatedId, View targetView, final int audioRes) {
        log("");

        // The same 80 dp distance is used for the horizontal and vertical start offsets. Its sign
        // depends on animatedId, so type 0 and type 1 enter from opposite sides.
        final float translateX = DensityUtil.dpToPx(80.0f);

        TranslateAnimation translate = AnimUtil.translate(null, animatedId == 0 ? translateX : -translateX, 0.0f, translateX, 0.0f, 500,
                false, 0);
        translate.setInterpolator(new OvershootInterpolator());

        ScaleAnimation scale = AnimUtil.scale(null, 0.0f, 1.0f);
        scale.setDuration(500);
        scale.setInterpolator(new OvershootInterpolator());

        // Slide and scale run together for 500 ms with overshoot, and the audio starts only when
        // the entrance ends, so the text is in place before it is spoken.
        AnimationSet inAnim = new AnimationSet(false);
        inAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playSoundThenFade(audioRes);
            }
        });

        inAnim.addAnimation(translate);
        inAnim.addAnimation(scale);

        if (targetView != null) {
            targetView.startAnimation(inAnim);
        }
    }

    /**
     * Clears any lose animation and hides the fail layout, so each fresh bind starts without a
     * stale failure marker.
     */
    private void hidePkFail() {
        pkFailLayout.clearAnimation();
        pkFailLayout.setVisibility(View.INVISIBLE);
    }

    /** 当前阶位页面是否选中 */
    public boolean isCurrentLevel() {
        if (growBean == null) {
            return false;
        } else {
            return (growBean.category - 1) == currentPage ? true : false;
        }
    }

    /** 界面state */
    public void setItemActive(boolean state) {
        if (currentItem != null) {
            if (state) {// 显示
                currentItem.onRecycle();
            } else {
                currentItem.onDetach();
            }
        }

    }

    /**
     * One page per big level. The page for category - 1 always gets the shared animated item, and
     * other pages take a pooled GrowLevelItem or a new one.
     */
    private class GrowthPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return growBean == null || growBean.list == null ? 0 : growBean.list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GrowItemHolder holder;

            // Pooled holders are never used for the level page, which must be the animated item.
            if (recycledItems.size() > 0 && position != growBean.category - 1) {
                holder = recycledItems.remove(0);
            } else if (position == growBean.category - 1) {
                if (currentItem == null) {
                    currentItem = new GrowAnimItem(host);
                }

                currentItem.setPlayIntro(firstLoad);
                holder = currentItem;
            } else {
                holder = new GrowLevelItem(host);
            }

            // Every holder is rebound on instantiation, so a pooled one shows its new position's
            // data.
            holder.bind(growBean, position);
            pageItems.put(position, holder);

            container.addView(holder.itemView);

            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            GrowItemHolder holder = (GrowItemHolder) object;

            // Only level items return to the pool; the animated item stays in currentItem for
            // reuse.
            if (holder instanceof GrowLevelItem) {
                recycledItems.add(holder);
            }

            container.removeView(holder.itemView);

            // Keeps pageItems limited to live pages so the scaling code does not touch removed
            // views.
            pageItems.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((GrowItemHolder) object).itemView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so each
            // one rebinds to the latest growBean.
            return POSITION_NONE;
        }
    }
}
