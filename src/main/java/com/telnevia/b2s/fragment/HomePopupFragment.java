/*
 * Shows one home-screen popup at a time from a bitmask of pending popup kinds, and chains the
 * remaining kinds into fresh instances. Static show*IfNeeded helpers read a config store (mostly
 * its needShow boolean) to build the mask, then start a HomePopupFragment with the mask in the
 * "type" argument. onCreateView picks the lowest set flag and inflates that layout, and most kinds
 * also write needShow false so they are not queued again. Closing through dismissAndShowNext
 * clears that bit and starts the next instance with the rest of the mask. onClick and onMessage
 * handle navigation, sharing and the progress of the update download.
 */
package com.telnevia.b2s.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.RedFlagFragment;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.MainApplication;
import com.telnevia.b2s.forum.PostDetailFragment;
import com.telnevia.b2s.game.HolidayGameFragment;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.service.LocalService;
import com.telnevia.b2s.task.ReadingFragment;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.store.ConfigStore.ConfigKey;
import z.store.ConfigStore.PrefsStore;

/**
 * Each popup registers this instance as the click listener of its views, so every click in every
 * layout this class inflates reaches onClick, which switches on the view id.
 */
public class HomePopupFragment extends PageHost implements ListConstants, View.OnClickListener {
    /**
     * Config store name whose needShow boolean queues the picture-book VIP popup through
     * picbookVipFlag.
     */
    public static final String PICBOOK_VIP_TAG = "picbookvip";                  // sp,是否需要显示vip弹窗

    // 我的礼包_绘本cache
    public static final String MY_GIFT_PICBOOK_TAG = "my_gift_picbook";         // sp,我的礼包
    /**
     * Key in the MY_GIFT_PICBOOK_TAG store that holds the SyncManager.currentDay() value on which
     * the gift popup was last shown. showGiftIfNeeded skips the popup while this equals today.
     */
    public static final String LAST_TIME_KEY = "last_time";                     // 记录今日弹窗是否已经显示
    /**
     * Key for a string in the gift store. showGiftIfNeeded requires it to be non-empty, and the
     * gift button passes it on as the "data" extra.
     */
    public static final String IS_SHOW_KEY = "isShow";

    /**
     * Held per instance; the remaining mask is passed to the next instance through its arguments.
     */
    private int dialogType;

    public static final String JOIN_GROUP_TITLE = "首页加群";                     // 首页加群
    /**
     * Base for private message ids: REQ_DOWNLOAD_DONE is 3200 + 1 = 3201, posted through
     * sendMessage and handled in onMessage.
     */
    public static final int REQ_PURCHASE_FLAG_BASE = 3200;
    public static final int REQ_DOWNLOAD_DONE = REQ_PURCHASE_FLAG_BASE + 1;     // 下载完成

    /**
     * Every FLAG_ value is a distinct power of two, so several can be ORed into one mask.
     * onCreateView tests them from 1 upward, so the lowest set bit is shown first.
     * FLAG_FORCE_UPDATE equals 1, the value getUpdateState returns when an update popup is due,
     * which lets showHomeDialogs OR that result in directly.
     */
    public static final int FLAG_FORCE_UPDATE = 1;                              // 新版安装提示
    public static final int FLAG_JOIN_GROUP = 2;                                // 加群提示
    public static final int FLAG_PURCHASE_PAGE = 4;                            // 购买页面广告图
    public static final int FLAG_ENTER_TEST = 8;                               // 进入考试页面广告图
    public static final int FLAG_ENTER_GAME = 16;                              // 进入游戏页面广告图
    public static final int FLAG_POST_DIALOG = 32;                             // 社区活动弹窗
    /**
     * This kind is started by showFlagCount with its own bundle, not from a needShow store entry.
     */
    public static final int FLAG_RED_FLAG_COUNT = 64;                          // 小红旗总数弹窗
    public static final int FLAG_ASK = 128;                                    // 提问送小红旗弹框
    public static final int FLAG_HOLIDAY_GAME = 256;                           // 假期游戏弹窗
    public static final int FLAG_NEW_FUNCTION = 512;                           // 2.9.10 新功能引导
    public static final int FLAG_PICBOOK_VIP = 1024;                           // 绘本vip提示弹窗
    public static final int FLAG_GIFT = 2048;                                  // 我的礼包领取提示弹窗

    // sp 中的字段名字
    public static final String PURCHASE_KEY = "showPurchase";
    /**
     * Each of these names a config store whose needShow boolean marks its popup as pending.
     * showPurchaseDialog sets it to false once that popup is shown.
     */
    public static final String ENTER_TEST_KEY = "enterTest";
    public static final String ENTER_GAME_KEY = "enterGame";
    public static final String POST_DIALOG_KEY = "postDialog";
    public static final String ASK_FLAG_KEY = "askFlag";
    public static final String HOLIDAY_GAME_KEY = "holidayGame";
    public static final String NEW_FUNCTION_KEY = "newfunction2910";

    /**
     * Captured as a bitmap by both red-flag share buttons.
     */
    private View flagLayout;
    /**
     * Share link read from the joinGroup store and used by the join-group share button.
     */
    private String shareUrl;
    private RecycleImageView codeImage;
    private RecycleImageView purchaseImage;
    private DisplayImageOptions imageOptions;

    private RelativeLayout progressLayout;
    private ProgressBar updateProgress;

    /**
     * Count text from the "flagNum" argument, read only for FLAG_RED_FLAG_COUNT.
     */
    private String flagNum;
    private TextView flagNumView;
    private TextView nameView;
    private DisplayImageOptions codeImageOptions;
    private View rlDialogView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view only once per instance; a later call returns the existing rootView. The
        // if-else chain picks exactly one popup by testing flags in ascending order. For example,
        // type 2|256 = 258 shows the join-group popup, and the holiday-game popup follows once
        // that one is closed through dismissAndShowNext.
        if (rootView == null) {
            dialogType = getArguments().getInt("type");
            setPageName("新版本弹框");
            if (hasFlag(dialogType, FLAG_FORCE_UPDATE)) {
                showForceUpdateDialog(inflater);// 安装弹框
            } else if (hasFlag(dialogType, FLAG_JOIN_GROUP)) {
                showJoinGroupDialog(inflater);
            } else if (hasFlag(dialogType, FLAG_PURCHASE_PAGE)) {
                showPurchaseDialog(inflater, FLAG_PURCHASE_PAGE);
            } else if (hasFlag(dialogType, FLAG_ENTER_TEST)) {
                showPurchaseDialog(inflater, FLAG_ENTER_TEST);
            } else if (hasFlag(dialogType, FLAG_ENTER_GAME)) {
                showPurchaseDialog(inflater, FLAG_ENTER_GAME);
            } else if (hasFlag(dialogType, FLAG_POST_DIALOG)) {
                showPurchaseDialog(inflater, FLAG_POST_DIALOG);
            } else if (hasFlag(dialogType, FLAG_RED_FLAG_COUNT)) {
                flagNum = getArguments().getString("flagNum");
                showRedFlagDialog(inflater);
            } else if (hasFlag(dialogType, FLAG_ASK)) {
                showPurchaseDialog(inflater, FLAG_ASK);
            } else if (hasFlag(dialogType, FLAG_HOLIDAY_GAME)) {
                showPurchaseDialog(inflater, FLAG_HOLIDAY_GAME);
            } else if (hasFlag(dialogType, FLAG_NEW_FUNCTION)) {
                showNewFunctionGuide(inflater);
            } else if (hasFlag(dialogType, FLAG_PICBOOK_VIP)) {
                showVipDialog(inflater);
            } else if (hasFlag(dialogType, FLAG_GIFT)) {
                showGiftDialog(inflater);

            } else {
                // No recognised bit is set, so the popup closes without chaining and rootView is
                // still null when returned.
                closeDialog(false);
            }
        }
        return rootView;
    }

    /**
     * 我的礼包的提示弹窗
     */
    private void showGiftDialog(LayoutInflater inflater) {
        // Without arguments nothing is inflated and rootView stays null.
        if (getArguments() == null) {
            return;
        }
        Logger2.onEvent("作业", "我的礼包的弹框");
        rootView = inflater.inflate(R.layout.dialog_gift_picbook, null);
        ViewUtil.setClickListener(rootView, R.id.mBtnGiftPicBook, this);
        ConfigKey store = new ConfigKey(MY_GIFT_PICBOOK_TAG);
        // Records today's day value so that showGiftIfNeeded does not start this popup again on
        // the same day.
        store.putInt(LAST_TIME_KEY, SyncManager.currentDay());
        store.save(false);

    }

    /**
     * 新功能引导
     */
    private void showNewFunctionGuide(LayoutInflater inflater) {
        Logger2.onEvent("作业","2.9.9新版本引导加载次数");
        rootView = inflater.inflate(R.layout.frag_new_function, null);
        ViewUtil.setClickListener(rootView, R.id.mRlNewFunction, this);
        ConfigKey store = new ConfigKey(NEW_FUNCTION_KEY);
        store.putBoolean("needShow", false);
        store.save(false);
    }

    /**
     * 绘本vip提示弹窗
     */
    private void showVipDialog(LayoutInflater inflater) {
        Bundle bundle = getArguments();
        if (bundle == null) return;
        // Bundle.getString yields null when "data" is absent; otherwise the string becomes the
        // subtitle as it is.
        String bodyBookTimeStr = bundle.getString("data");
        Logger2.onEvent("作业", "获得绘本VIP弹框");
        rootView = inflater.inflate(R.layout.dialog_vip, null);
        ViewUtil.setText(rootView,R.id.tv_sub_title,bodyBookTimeStr);
        ViewUtil.setClickListener(rootView, R.id.mBtnPicBook, this);

    }

    /**
     * 升级提示弹框
     */
    private void showForceUpdateDialog(LayoutInflater inflater) {
        // Subscribes to event codes 17301 and 20001, which onMessage handles as download progress
        // and as a request to start the download. This popup kind is the only one that registers
        // them.
        registerEvent(17301);
        registerEvent(20001);
        // Dereferenced without a null check. getUpdateState only reports an update when this bean
        // is non-null and has version and upgradeUrl set.
        AppVersionBean bean = SyncManager.loadVersionBean();
        {
            int padding = DensityUtil.dpToPx(5f);
            imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, padding, padding, 0, 0);
        }
        rootView = inflater.inflate(R.layout.frag_force_update, null);
        ImageView ivTop = (ImageView) rootView.findViewById(R.id.iv_top);
        updateProgress = (ProgressBar) rootView.findViewById(R.id.mPbProgress);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.mRlProgress);

        ImageLoaderUtil.displayDrawable(R.drawable.bg_force_update, ivTop, imageOptions);
        ViewUtil.setText(rootView, R.id.tv_version_num, "v" + bean.version);
        ViewUtil.setText(rootView, R.id.mTvContent, TextUtils.isEmpty(bean.upgradeInfo) ? "" : bean.upgradeInfo);

        // On Wi-Fi a tip is shown. For a forced update, Wi-Fi also hides the cancel button, so the
        // update button is the only way forward. Off Wi-Fi, a forced update offers a button
        // labelled as a later Wi-Fi reminder, and clicking it stores showOnlyWifi.
        boolean isWifi = NetUtil.isWIFIConnection(MainApplication.instance);
        ViewUtil.setVisibility(rootView, R.id.tv_wifi_tip, isWifi ? View.VISIBLE : View.GONE);

        // forceUpdate 1 is the forced case; any other value is treated as a normal update that
        // always shows a plain cancel button.
        if (bean.forceUpdate == 1) {
            ViewUtil.setVisibility(rootView, R.id.btn_cancel_update, isWifi ? View.GONE : View.VISIBLE);
            ViewUtil.setText(rootView, R.id.btn_cancel_update, isWifi ? "取消" : "WiFi下再次提示");
        } else {    // 普通升级
            ViewUtil.setVisibility(rootView, R.id.btn_cancel_update, View.VISIBLE);
            ViewUtil.setText(rootView, R.id.btn_cancel_update, "取消");
        }
    }

    private void showJoinGroupDialog(LayoutInflater inflater) {
        // Shows a code image from the stored codeUrl and keeps shareUrl for the share button. The
        // close icon is tagged with FLAG_JOIN_GROUP so onClick can chain to the next popup.
        codeImageOptions = ImageLoaderUtil.simpleOptions(R.drawable.bg_default);
        rootView = inflater.inflate(R.layout.frag_join_group_dialog, null);
        rlDialogView = findView(R.id.rl_dialog_cut);
        codeImage = (RecycleImageView) findView(R.id.iv_code);
        ImageView closeImage = (ImageView) findView(R.id.iv_invitation_dialog_close);
        closeImage.setTag(FLAG_JOIN_GROUP);
        ConfigKey store = new ConfigKey("joinGroup");
        String codeUrl = store.getString("codeUrl");
        shareUrl = store.getString("shareUrl");
        codeImage.init(codeUrl, codeImageOptions);
        // Clearing needShow stops joinGroupFlag from queueing this popup again.
        store.putBoolean("needShow", false);
        store.save(false);
    }

    private void showRedFlagDialog(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.dialog_red_flag, null);
        flagLayout = findView(R.id.ll_flag_dialog);
        nameView = (TextView) findView(R.id.tv_name);
        flagNumView = (TextView) findView(R.id.tv_flag_num);
        nameView.setText(UserSession.getCurrentUser().realName);
        // Builds the count line with the flagNum text coloured differently between two fixed
        // pieces, e.g. 1.2345万 when showFlagCount received 12345.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("一共得到");
        AppUtils.appendColor(ssb, flagNum, 0xFFF4E023);
        ssb.append("个小红旗 —");
        flagNumView.setText(ssb);

        ImageView ivClose = (ImageView) findView(R.id.iv_invitation_dialog_close);
        // onClick reads this tag to choose the red-flag close branch.
        ivClose.setTag(FLAG_RED_FLAG_COUNT);
    }

    /**
     * One layout serves six image popups, and flagType decides which config store is read. Each
     * branch loads the image, stores the values the image click needs as view tags, and clears
     * needShow. tag_first is set before any branch, so it carries flagType in every case and
     * onClick knows which destination to open.
     */
    private void showPurchaseDialog(LayoutInflater inflater, int flagType) {
        Logger2.onEvent("首页弹窗","弹出");
        imageOptions = ImageLoaderUtil.displayOptions(R.drawable.bg_default, DensityUtil.dpToPx(5f));
        rootView = inflater.inflate(R.layout.frag_purchase_dialog, null);
        purchaseImage = (RecycleImageView) findView(R.id.iv_purchase);
        ImageView closeImage = (ImageView) findView(R.id.iv_invitation_dialog_close);
        closeImage.setTag(flagType);
        purchaseImage.setTag(R.id.tag_first, flagType);

        if (flagType == FLAG_PURCHASE_PAGE) {
            ConfigKey store = new ConfigKey(PURCHASE_KEY);
            String url = store.getString("picUrl");
            String infoUrl = store.getString("shareUrl");
            // isLogin defaults to -1 and noShare to 0 when absent; on click both are turned into
            // WebFragment flags.
            int isLogin = store.getInt("isLogin", -1);
            int nosShare = store.getInt("noShare", 0);
            purchaseImage.init(url, imageOptions);
            purchaseImage.setTag(R.id.tag_second, infoUrl);
            purchaseImage.setTag(R.id.tag_third, isLogin);
            purchaseImage.setTag(R.id.tag_fourth, nosShare);
            store.putBoolean("needShow", false);
            store.save(false);
        } else if (flagType == FLAG_ENTER_TEST) {
            ConfigKey store = new ConfigKey(ENTER_TEST_KEY);
            String url = store.getString("picUrl");
            // The examId string and the category int are later passed to ReadingFragment as "id"
            // and "type".
            String infoUrl = store.getString("examId");
            int type = store.getInt("category", -1);
            purchaseImage.init(url, imageOptions);
            purchaseImage.setTag(R.id.tag_second, infoUrl);
            purchaseImage.setTag(R.id.tag_third, type);
            store.putBoolean("needShow", false);
            store.save(false);
        } else if (flagType == FLAG_ENTER_GAME) {
            ConfigKey store = new ConfigKey(ENTER_GAME_KEY);
            String url = store.getString("picUrl");
            purchaseImage.init(url, imageOptions);
            store.putBoolean("needShow", false);
            store.save(false);
        } else if (flagType == FLAG_POST_DIALOG) {
            ConfigKey store = new ConfigKey(POST_DIALOG_KEY);
            String url = store.getString("picUrl");
            String postId = store.getString("postId");
            purchaseImage.setTag(R.id.tag_second, postId);
            purchaseImage.init(url, imageOptions);
            store.putBoolean("needShow", false);
            store.save(false);
        } else if (flagType == FLAG_ASK) {
            ConfigKey store = new ConfigKey(ASK_FLAG_KEY);
            // This kind has no stored image URL and shows a bundled drawable instead.
            int res = R.drawable.dialog_ask_flag;
            purchaseImage.init(res, imageOptions);
            store.putBoolean("needShow", false);
            store.save(false);
        } else if (flagType == FLAG_HOLIDAY_GAME) {
            ConfigKey store = new ConfigKey(HOLIDAY_GAME_KEY);
            String url = store.getString("picUrl");
            purchaseImage.init(url, imageOptions);
            store.putBoolean("needShow", false);
            store.save(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mRlNewFunction:
                closeDialog(true);
                break;
            case R.id.mBtnGiftPicBook:
                closeDialog(true);
                // Passes the gift store's IS_SHOW_KEY string on as the "data" extra. closeDialog
                // runs first, but rootView still supplies the context.
                String data = PrefsStore.getString(MY_GIFT_PICBOOK_TAG,IS_SHOW_KEY);
                SecondAct.gotoFrag(rootView.getContext(), 16400,"data",data);
                break;
            case R.id.mBtnPicBook:
                closeDialog(true);
                SecondAct.gotoFrag(rootView.getContext(), 13900);
                break;
            case R.id.iv_invitation_dialog_close:
                Object tag = view.getTag();
                // Close icons without an Integer tag are ignored.
                if (!(tag instanceof Integer)) {
                    return;
                }

                int viewVal = (int) tag;
                // All image-style popups close the same way. Only FLAG_RED_FLAG_COUNT also posts 1912
                // after closing.
                if (viewVal == FLAG_JOIN_GROUP || viewVal == FLAG_PURCHASE_PAGE
                        || viewVal == FLAG_ENTER_TEST || viewVal == FLAG_POST_DIALOG
                        || viewVal == FLAG_HOLIDAY_GAME || viewVal == FLAG_ENTER_GAME
                        || viewVal == FLAG_ASK) {
                    Logger2.onEvent("首页弹窗","关闭");
                    dismissAndShowNext(viewVal);
                } else if (viewVal == FLAG_RED_FLAG_COUNT) {
                    dismissAndShowNext(viewVal);
                    sendEvent(1912, 0, null);
                }

                break;
            case R.id.iv_purchase:
                Logger2.onEvent("首页弹窗","进入详情");
                Object typeTag = view.getTag(R.id.tag_first);
                // The popup closes through closeDialog rather than dismissAndShowNext, so any
                // flags left in dialogType are not shown after a destination is opened.
                closeDialog(true);
                if (!(typeTag instanceof Integer)) {
                    return;
                }

                int type = (int) typeTag;
                if (type == FLAG_PURCHASE_PAGE) {
                    Object urlObj = view.getTag(R.id.tag_second);
                    Object isLoginObj = view.getTag(R.id.tag_third);
                    Object shareObj = view.getTag(R.id.tag_fourth);

                    if (!(urlObj instanceof String)) {
                        return;
                    }

                    if (isLoginObj instanceof Integer) {
                        String infoUrl = (String) urlObj;
                        int isLogin = (int) isLoginObj;
                        int share = (int) shareObj;
                        // Builds WebFragment flags from base 2, adding 16 when isLogin is 1 and
                        // 256 unless noShare is 1. For example, isLogin 1 with noShare 0 gives
                        // 2|16|256 = 274, and isLogin -1 with noShare 1 gives 2.
                        int mFlag = 2;
                        mFlag |= (isLogin == 1 ? 16 : 0);
                        mFlag |= (share == 1 ? 0 : 256);
                        new IntentBuilder(this, new WebFragment()).put("url", infoUrl).put("flags", mFlag).put("from", 0x3d).start();
                    }
                } else if (type == FLAG_ENTER_TEST) {
                    Object book = view.getTag(R.id.tag_second);
                    Object id = view.getTag(R.id.tag_third);
                    // Needs the examId string and the category Integer set in showPurchaseDialog;
                    // otherwise nothing opens.
                    if (!(book instanceof String)) {
                        return;
                    }

                    if (id instanceof Integer) {
                        new IntentBuilder(this, new ReadingFragment()).put("id", (String) book).put("type", (int) id).start();
                    }
                } else if (type == FLAG_POST_DIALOG) {
                    Object postId = view.getTag(R.id.tag_second);//获取设置的tag
                    if (!(postId instanceof String)) {
                        return;
                    }
                    new IntentBuilder(this, new PostDetailFragment()).put("id", (String) postId).start();
                } else if (type == FLAG_ENTER_GAME) {
                    new IntentBuilder(this, new GameListFragment()).start();
                } else if (type == FLAG_ASK) {
                    new IntentBuilder(this, new RedFlagFragment()).put("type", 1).start();
                } else if (type == FLAG_HOLIDAY_GAME) {
                    new IntentBuilder(this,new HolidayGameFragment()).start();
                }
                break;
            case R.id.btn_join_group:
                Logger2.onEvent("首页加群","分享并加入");
                Logger2.share(this, 3).setTitle("点击加入Brightway家长服务微信群")
                        .setContent("Brightway学堂 互联网+外教进校工程")
                        .setUrl(shareUrl)
                        .setExtras(null, null, null)
                        .shareTo(SHARE_MEDIA.WEIXIN);

                break;
            case R.id.btn_cancel_update:
                // For a forced update, the cancel button is the Wi-Fi reminder, so clicking it
                // stores showOnlyWifi in the "app" store before chaining on. A normal update just
                // closes and chains.
                if (SyncManager.loadVersionBean().forceUpdate == 1) {
                    ConfigKey key = new ConfigKey("app");
                    key.putBoolean("showOnlyWifi", true);
                    key.save(false);
                }
                dismissAndShowNext(FLAG_FORCE_UPDATE);
                break;
            case R.id.btn_force_update:
                // 如果要安装，先要检查权限
                if (PermissionUtil.checkFragmentPermissions(this, new int[]{18937})) {
                    // When the check returns true, the download is not started here. The 20001
                    // message case runs the same check and then calls startForceDownload.
                    return;
                }
                startForceDownload();
                break;
            case R.id.iv_flag_dialog_wechat:
                // Screenshots the flag layout and shares it as an image to WEIXIN; the next case
                // does the same for the WEIXIN_CIRCLE target.
                Bitmap bitmap = ScreenShotUtil.capture(flagLayout);

                Logger2.share(this, 2)
                        .setImage(bitmap)
                        .setContent("我又得了一个小红旗")
                        .setExtras(null, null, null)
                        .shareTo(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.iv_flag_dialog_circle:
                bitmap = ScreenShotUtil.capture(flagLayout);

                Logger2.share(this, 2)
                        .setImage(bitmap)
                        .setContent("我又得了一个小红旗")
                        .setExtras(null, null, null)
                        .shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.mVHappyFrag:
                // Closes the popup and sends event 1803 with value 3.
                closeDialog(true);
                sendEvent(1803, 3, null);
                break;
            case R.id.share_close_iv:
                closeDialog(true);
                break;
        }
    }

    /**
     * Starts the service download and switches the popup into progress mode: it hides the button
     * row, relabels the update button and shows the progress area that 17301 messages update.
     */
    private void startForceDownload() {
        startDownloadService();
        ViewUtil.setVisibility(rootView, R.id.ll_btns, View.GONE);
        ViewUtil.setText(rootView, R.id.btn_force_update, "下载中...");
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A normal update closes the popup and chains on once the download finishes. A forced update
     * stays open and posts REQ_DOWNLOAD_DONE with delay argument 500, which shows the buttons
     * again with a re-download label.
     */
    private void onDownloadFinished() {
        AppVersionBean bean = SyncManager.loadVersionBean();
        if (bean.forceUpdate == 0) {
            dismissAndShowNext(FLAG_FORCE_UPDATE);
        } else {
            sendMessage(REQ_DOWNLOAD_DONE, 0, null, 500);
        }
    }

    /**
     * 启动下载服务
     */
    public static void startDownloadService() {
        // Uses a static context, so it can be called without an instance. Any exception from
        // startService is printed and swallowed, so the caller gets no failure signal.
        Intent intent = new Intent(DensityUtil.context, LocalService.class);
        intent.putExtra("cmdid", 2);
        try {
            DensityUtil.context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(int eventType, int event, Object data) {
        switch (eventType) {
            case REQ_DOWNLOAD_DONE:
                ViewUtil.setText(rootView, R.id.btn_force_update, "重新下载");
                ViewUtil.setVisibility(rootView, R.id.ll_btns, View.VISIBLE);
                break;
            case 20001:
                if (PermissionUtil.checkFragmentPermissions(this, new int[]{18937})) {
                    return;
                }
                startForceDownload();
                break;
            case 17301:
                // When the progress views were never set up, the event is treated as a finished
                // download.
                if (updateProgress == null || progressLayout == null) {
                    onDownloadFinished();
                } else {
                    // event is -1 for failure, otherwise a percentage. For example, 42 sets the
                    // bar and shows "42%", while 100 or more hides the progress area and runs the
                    // finish handling.
                    if (event == -1) {
                        progressLayout.setVisibility(View.GONE);
                        ViewUtil.setText(rootView, R.id.btn_force_update, "重新下载");
                        ViewUtil.setVisibility(rootView, R.id.ll_btns, View.VISIBLE);
                    } else {
                        updateProgress.setProgress(event);
                        if (event >= 100) {
                            progressLayout.setVisibility(View.GONE);
                            ViewUtil.setText(rootView, R.id.tv_update_progress, "下载完成");
                            onDownloadFinished();
                        } else {
                            ViewUtil.setText(rootView, R.id.tv_update_progress, event + "%");
                        }
                    }
                }
                break;
            // Makes the join button visible again, then reports the result: -1 is shown as a
            // failure, 0 as a cancel and any other value as a success.
            case 103:
                ViewUtil.setVisibility(rootView, R.id.btn_join_group, View.VISIBLE);
                if (event == -1) {
                    showToast("邀请失败");
                } else if (event == 0) {
                    showToast("取消邀请");
                } else {
                    AppUtils.showToast("分享成功");
                }
                break;
        }
    }

    /**
     * 取消dialog显示，并显示下一个dialog
     */
    private void dismissAndShowNext(int curType) {
        // Clearing curType and passing this instance as preAct makes createWithType hand the
        // current argument bundle, with the remaining mask, to the next popup. For example,
        // closing the join-group popup of type 6 clears 2 and starts a new instance with type 4; a
        // mask of 0 ends the chain.
        closeDialog(false);
        dialogType = clearFlag(dialogType, curType);
        if (dialogType != 0) {
            startFragment(createWithType(dialogType, this), 3);
        }
    }

    /**
     * 比较新的版本
     */
    public static boolean isNewerVersion(String cur, String next) {
        // Compares dot-separated numeric parts pairwise, up to the shorter length, and treats
        // empty input as newer. Cur 2.9.10 against next 2.10.1 returns true at 9 against 10. 2.9
        // against 2.9.1 finds two equal parts and returns false. Any non-numeric part returns
        // false.
        if (TextUtils.isEmpty(next) || TextUtils.isEmpty(cur)) {
            return true;
        }

        String[] curVer = cur.split("[.]");
        String[] nextVer = next.split("[.]");
        int size = (curVer.length > nextVer.length ? nextVer.length : curVer.length);
        for (int i = 0; i < size; ++i) {
            try {
                int curCode = Integer.parseInt(curVer[i]);
                int nextCode = Integer.parseInt(nextVer[i]);
                if (nextCode > curCode) {
                    return true;
                } else if (nextCode < curCode) {
                    // A lower remote part still counts as newer when the current part exceeds 900;
                    // e.g. cur 2.901 against next 2.5 returns true.
                    if (curCode > 900) {
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * 获取更新状态
     *
     * @return 0：无更新要弹的窗 1：升级
     */
    public static int getUpdateState(boolean noCheckTime) {
        // Returns 1, equal to FLAG_FORCE_UPDATE, when an update popup is due. A forced update, or
        // noCheckTime true, returns 1 whenever the remote version is newer. A normal update goes
        // through the "version" store: it returns 0 when the stored date equals today's day value,
        // and otherwise writes today and returns 1.
        int state = 0;
        AppVersionBean bean = SyncManager.loadVersionBean();
        if (bean == null || TextUtils.isEmpty(bean.version)
                || TextUtils.isEmpty(bean.upgradeUrl)) {
            // 没设置更新url，不弹窗
        } else if (!isNewerVersion(DensityUtil.versionName, bean.version)) {
            // 不是新版本
        } else if (bean.forceUpdate != 1 && !noCheckTime) { // 普通升级
            ConfigKey key = new ConfigKey("version");
            String ver = key.getString("ver");
            int date = key.getInt("date");
            int times = key.getInt("times");
            // The stored version string tells whether this version was seen before; for a new
            // version it is written and times is reset to 0.
            if (!TextUtils.isEmpty(ver) && ver.equals(bean.version)) {
                key.remove("ver");
            } else {
                ver = bean.version;
                times = 0;
                key.putString("ver", ver);
            }
            if (date == SyncManager.currentDay()) {
                return state;
            }
            state = 1;
            key.putInt("date", SyncManager.currentDay());
            key.putInt("times", 0);
            key.save(false);
        } else {
            state = 1;
        }
        return state;
    }

    /**
     * 显示首页弹窗
     */
    public static void showHomeDialogs(PageHost activity) {
        // Considers only the update, join-group and purchase popups, and starts nothing when
        // hasPage reports a HomePopupFragment already present.
        int popFlag = getUpdateState(false);
        popFlag |= joinGroupFlag();
        popFlag |= purchaseFlag();
        if (popFlag == 0 || activity.hasPage(HomePopupFragment.class, true)) return;
        activity.startFragment(createWithType(popFlag, activity), 3);
    }

    /**
     * 显示数据已经准备好的Dialog
     */
    public static void showAllPendingDialogs(PageHost activity) {
        // Collects six needShow-based flags into one mask so their popups show as a chain; e.g.
        // join-group and holiday-game pending give 2|256 = 258. No hasPage check is made here.
        int pendingFlag = joinGroupFlag();
        pendingFlag |= purchaseFlag();
        pendingFlag |= gameFlag();
        pendingFlag |= holidayFlag();
        pendingFlag |= askFlag();// 提问获取弹窗
        pendingFlag |= postFlag();// 社区弹窗
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    /**
     * Each *Flag helper maps one stored needShow boolean to its FLAG_ bit or to 0, so the results
     * can be ORed together.
     */
    private static int joinGroupFlag() {
        ConfigKey store = new ConfigKey("joinGroup");
        return store.getBoolean("needShow") ? FLAG_JOIN_GROUP : 0;
    }

    /**
     * 显示购买页大图Dialog <br/>
     */
    public static void showPurchaseIfNeeded(PageHost activity) {
        // Each show*IfNeeded helper starts a single-kind popup with the same 3 argument as every
        // other start in this class, and does nothing when its flag is 0.
        int pendingFlag = purchaseFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    private static int purchaseFlag() {
        ConfigKey store = new ConfigKey(PURCHASE_KEY);
        return store.getBoolean("needShow") ? FLAG_PURCHASE_PAGE : 0;
    }

    /**
     * 显示答题页大图Dialog <br/>
     */
    public static void showTestIfNeeded(PageHost activity) {
        int pendingFlag = testFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    private static int testFlag() {
        ConfigKey store = new ConfigKey(ENTER_TEST_KEY);
        return store.getBoolean("needShow") ? FLAG_ENTER_TEST : 0;
    }

    /**
     * 显示提问答题页大图Dialog <br/>
     */
    public static void showAskIfNeeded(PageHost activity) {
        int pendingFlag = askFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }


    private static int askFlag() {
        ConfigKey store = new ConfigKey(ASK_FLAG_KEY);
        return store.getBoolean("needShow") ? FLAG_ASK : 0;
    }

    /**
     * 显示假期游戏大图Dialog <br/>
     */
    public static void showHolidayIfNeeded(PageHost activity) {
        int pendingFlag = holidayFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    private static int holidayFlag() {
        ConfigKey store = new ConfigKey(HOLIDAY_GAME_KEY);
        return store.getBoolean("needShow") ? FLAG_HOLIDAY_GAME : 0;
    }

    /**
     * 显示社区活动页大图Dialog <br/>
     */
    public static void showPostIfNeeded(PageHost activity) {
        int pendingFlag = postFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    private static int postFlag() {
        ConfigKey store = new ConfigKey(POST_DIALOG_KEY);
        return store.getBoolean("needShow") ? FLAG_POST_DIALOG : 0;
    }

    /**
     * 显示游戏页面大图Dialog <br/>
     */
    public static void showGameIfNeeded(PageHost activity) {
        int pendingFlag = gameFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    private static int gameFlag() {
        ConfigKey store = new ConfigKey(ENTER_GAME_KEY);
        return store.getBoolean("needShow") ? FLAG_ENTER_GAME : 0;
    }

    /**
     * 显示新功能引导
     */
    public static void showNewFunctionIfNeeded(PageHost activity) {
        int pendingFlag = newFunctionFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    private static int newFunctionFlag() {
        ConfigKey store = new ConfigKey(NEW_FUNCTION_KEY);
        // Defaults to true when never stored, and only applies on version "2.9.10".
        // showNewFunctionGuide then writes false.
        boolean showNewVersion = store.getBoolean("needShow", true);
        return (showNewVersion && "2.9.10".equals(DensityUtil.versionName)) ? FLAG_NEW_FUNCTION : 0;
    }

    /**
     *  绘本vip提示弹窗
     */
    public static void showPicbookVipIfNeeded(PageHost activity) {
        int pendingFlag = picbookVipFlag();
        if (pendingFlag == 0) {
            return;
        }
        activity.startFragment(createWithType(pendingFlag, activity), 3);
    }

    private static int picbookVipFlag() {
        ConfigKey store = new ConfigKey(PICBOOK_VIP_TAG);
        return store.getBoolean("needShow") ? FLAG_PICBOOK_VIP : 0;
    }

    /**
     * 显示小红旗总数
     */
    public static void showFlagCount(PageHost activity, int count) {
        // Counts above 10000 are shown in units of 10000 with the 万 suffix, using float division;
        // e.g. 12345 gives "1.2345万". 10000 itself stays "10000".
        String flagNum = count > 10000 ? count / 10000f + "万" : count + "";
        // Builds the bundle directly instead of through createWithType, so the flagNum string
        // travels with the type.
        HomePopupFragment frag = new HomePopupFragment();
        Bundle bundle = new Bundle();
        bundle.putString("flagNum", flagNum);
        bundle.putInt("type", FLAG_RED_FLAG_COUNT);
        frag.setArguments(bundle);
        activity.startFragment(frag, 3);
    }

    /**
     * 显示我的礼包Dialog <br/>
     */
    public static void showGiftIfNeeded(PageHost activity) {
        ConfigKey store = new ConfigKey(MY_GIFT_PICBOOK_TAG);
        // The gift popup shows only when the last shown day is not today and the IS_SHOW_KEY
        // string is non-empty. showGiftDialog writes today's day value when it displays.
        int lastTime = store.getInt(LAST_TIME_KEY, 0);
        String isShow = store.getString(IS_SHOW_KEY);
        if (lastTime == SyncManager.currentDay() || TextUtils.isEmpty(isShow)) {
            return;
        }
        activity.startFragment(createWithType(FLAG_GIFT, activity), 3);
    }

    /**
     * When called from an existing popup, the same Bundle object is reused and its "type"
     * overwritten, so extras such as flagNum or data carry over to the next popup. From any other
     * host, a fresh bundle holds only the type.
     */
    public static HomePopupFragment createWithType(int type, PageHost preAct) {
        HomePopupFragment frag = new HomePopupFragment();
        Bundle bundle;
        if (preAct instanceof HomePopupFragment) {
            bundle = preAct.getArguments();
        } else {
            bundle = new Bundle();
        }
        bundle.putInt("type", type);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * True when every bit of pos is set in type; e.g. hasFlag(6, 4) computes 6 & 4 = 4 and returns
     * true.
     */
    public static final boolean hasFlag(int type, int pos) {
        return (type & pos) == pos;
    }

    /**
     * Clears the bits of pos; e.g. clearFlag(6, 2) = 6 & ~2 = 4.
     */
    public static final int clearFlag(int type, int pos) {
        return type & ~pos;
    }

    @Override
    public boolean isDismissable() {
        return true;
    }
}
