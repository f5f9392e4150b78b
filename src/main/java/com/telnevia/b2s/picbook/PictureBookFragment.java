/*
 * Shows a picture-book album page: a list of books laid out two per row, a header with weekly task
 * progress and rewards, a filter popup (all, recorded, unrecorded), and several share and reward
 * dialogs. onResume calls loadCategory, and its HTTP reply lands in onHttpOK, which rebuilds the
 * three filtered lists, the progress bar and the task texts, then fills the list and may pop a
 * reward dialog. Share results come back through onMessage code 103; a success while selectedBook
 * is set sends the unlock request, and that request's success reloads the album without a spinner.
 * Per-task "reward shown" flags, the last seen week start and the last album snapshot live in
 * PrefsStore under keys suffixed with weekKey, the user id, so each user has separate flags.
 */
package com.telnevia.b2s.picbook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.picbooks.PicBookCategoryBean;
import com.telnevia.b2s.bean.picbooks.PictureBookBean;
import com.telnevia.b2s.bean.picbooks.ShareCopy;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.picbook.adapter.PictureBookAdapter;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomNewNodeProgressBar;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import z.store.ConfigStore.PrefsStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;

import java.util.ArrayList;

/**
 * 绘本馆首页
 */
public class PictureBookFragment extends BaseTitleFragment implements View.OnTouchListener, AbsListView.OnScrollListener, PopupWindow.OnDismissListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {

    /**
     * Preference file name used for every task flag, week start and album snapshot read or written
     * below; the guide flag uses a separate file.
     */
    public static final String TASK_PREF = "picbook_task";// 本地缓存文件名
    /**
     * Joined with weekKey to store the weekStart seen last; when the server sends a different
     * weekStart, showTaskRewardDialog clears every per-task flag.
     */
    public static final String TASK_TIMES_KEY = "picbook_task_times";// 本地缓存key「周起始时间」
    /**
     * Prefix for the cached JSON snapshot of the album, stored as UNLOCK_KEY + album id + weekKey;
     * onHttpOK compares the snapshot's lockStatus with the fresh reply.
     */
    public static final String UNLOCK_KEY = "picbook_unlock";// 本地缓存key「专辑数据」
    /**
     * Used as both the preference file name and the key; if the key is present, the guide page has
     * already been launched once.
     */
    public static final String ALBUM_UNLOCK_KEY = "picbook_album_unlock";// 本地缓存key「第一次进入绘本馆」

    /**
     * Request codes and message ids are all offsets from one base so they stay distinct; each
     * REQUEST_* tags an HTTP call that is routed back to onHttpError or onHttpOK, and every dialog
     * here is shown and dismissed under the single DIALOG_ID.
     */
    public static final int REQUEST_BASE = 13100;
    public static final int REQUEST_CATEGORY = REQUEST_BASE + 1;
    public static final int REQUEST_SHARE_UNLOCK = REQUEST_BASE + 2;
    public static final int DIALOG_ID = REQUEST_BASE + 3;
    public static final int REQUEST_GIFT = REQUEST_BASE + 4;
    /**
     * Posted with a 3000 ms delay after the tip fades in, and with no delay on any touch, to hide
     * tipText.
     */
    public static final int MSG_HIDE_TIP = REQUEST_BASE + 5;
    /**
     * Registered as an event in initData and handled in onMessage, where arg1 == 1 opens the gift.
     */
    public static final  int REQUEST_UNLOCK_GIFT = REQUEST_BASE + 6;

    private PictureBookAdapter adapter;
    private PicBookCategoryBean picBookCategory;

    /**
     * Assigned from picBookCategory.taskList on each load; task i is the (i+1)th day, and the
     * header has text views for only three tasks.
     */
    private ArrayList<PicBookCategoryBean.PicTask> taskList;// 任务数据集合
    /**
     * The index in this array is the filter index passed to switchFilter and the tag set on each
     * popup item.
     */
    private String[] filterNames = { "全部", "已录", "未录" };// 过滤项名称
    /**
     * allBooks is replaced with the server's list on each load, while the recorded and unrecorded
     * lists are cleared and refilled from isRecord.
     */
    private ArrayList<PictureBookBean> allBooks = new ArrayList<>();// 所有绘本
    private ArrayList<PictureBookBean> recordedBooks = new ArrayList<>();// 已录绘本
    private ArrayList<PictureBookBean> unrecordedBooks = new ArrayList<>();// 未录绘本
    /**
     * Stays -1 until the first successful load calls switchFilter(0); tapping the popup item that
     * matches it only closes the popup.
     */
    private int filterIndex = -1;// 过滤项索引
    private int shareTarget = 0;// 分享目标平台
    /**
     * Cover of the first book in the list filled most recently; used as the share image and as the
     * common share dialog's cover.
     */
    private String shareImageUrl = "";// 任意分享图
    /**
     * Set by event 9211 and consumed, then cleared, by the next successful album load.
     */
    private boolean unlockFlag = false;
    public static final int ONE = 1;

    private View errorLayout;// 错误视图布局
    private TextView errorText;// 错误提示文字

    private View emptyFooter;// 空布局
    private CustomTextView emptyText;// 空提示文字

    private ImageView giftImage;// 神秘大奖图标
    private Button shareButton;// 免费续 VIP 按钮

    private PopupWindow filterPopup;// 绘本过滤弹窗

    private ListView listView;// 绘本列表
    private RelativeLayout categoryBar;// 绘本馆专辑栏
    private RelativeLayout categoryBarHead;// 绘本列表头部专辑栏
    private View shareLayout;// 分享栏

    private View typeBar;// 绘本馆过滤项（上）
    private View typeHead;// 绘本列表头部过滤项（下）
    private TextView tagHeadText;// 绘本列表头部过滤文字
    private TextView filterTag;// 绘本馆过滤文字
    private View arrowHead;// 绘本列表头部过滤箭头
    private View arrow;// 绘本馆过滤箭头

    private CustomNewNodeProgressBar progressBar;// 进度条
    private CustomTextView categoryNameHead;// 绘本列表头部专辑名称
    private CustomTextView categoryName;// 绘本馆专辑名称

    private CustomTextView proDay1Text;// 第1天任务文字
    private CustomTextView proDay2Text;// 第2天任务文字
    private CustomTextView proDay3Text;// 第3天任务文字

    private CustomTextView reward1Text;// 奖励文字1
    private CustomTextView reward2Text;// 奖励文字2
    private CustomTextView reward3Text;// 星星奖励文字
    private CustomTextView reward4Text;// VIP奖励文字

    /**
     * Lets task index i map straight to header views; rewardTexts has only two slots because the
     * third day's reward is shown through reward3Text or reward4Text by showGiftIcon.
     */
    private CustomTextView[] taskTexts = new CustomTextView[3];// 任务文字
    private CustomTextView[] rewardTexts = new CustomTextView[2];// 奖励文字

    private CustomTextView tipText;// 获奖提示文字
    private ImageLoader imageLoader;// 图片加载器
    private DisplayImageOptions imageOptions;// 图片显示配置

    private CustomTextView shareTipText;// 普通分享提示文字
    private CustomTextView shareSubTitle;// 普通分享弹窗副标题
    private RecycleImageView shareCoverImage;// 普通分享弹窗绘本封面

    private CustomTextView unlockTipText;// 限免绘本分享提示文字
    private CustomTextView unlockSubTitle;// 限免绘本分享弹窗副标题
    private RecycleImageView coverImage;// 限免绘本分享弹窗绘本封面

    private PictureBookBean selectedBook;// 当前选中限免绘本
    private String categoryId;// 绘本馆专辑id
    /**
     * Taken from the session user id and appended to every task preference key, so flags from
     * different users don't mix.
     */
    private String weekKey = "";// 缓存key后缀（用户标识）

    private View shareDialogView;// 普通分享弹窗
    private View unlockDialogView;// 限免绘本分享弹窗
    private View vipDialogView;// 免费续VIP分享弹窗
    private View starDialogView;// 获得星星弹窗
    private View giftOffDialogView;// 预告大奖弹窗
    private View giftOnDialogView;// 开启大奖弹窗
    private View tipsDialogView;// 提示分享弹窗

    /**
     * Reset to 0 on every share result in onMessage.
     */
    private int dialogType = 0;// 当前分享弹窗类型：1-限免绘本，2-续VIP
    /**
     * Count of books with unLock == 1 at the previous load; 0 means no baseline yet, so the next
     * load adopts its own count before comparing.
     */
    private int lastUnlockCount = 0;// 上次页面中解锁绘本数量

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept after the first inflate, so views are found and data is set up once,
        // and later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_picture_book, null);
            setTitle("绘本图书馆首页");
            initViews();
            initData();
        }
        return rootView;
    }

    /**
     * Static tag used for every analytics event on this page; initViews switches it for
     * outside-system users, and since it is static, it keeps that value for later instances too.
     */
    public static String pageName = "picture_book_library";

    private void initViews() {
        boolean isOutSideSystem = UserBean.isOutSideSystem();
        if (isOutSideSystem) {
            pageName = "picture_book_library_album_O";
        }
        // Logged on each first inflate, after pageName is settled, so the event uses the right
        // tag.
        Logger2.onEvent(pageName, "页面进入");

        // Views with the "2" suffix belong to the bar fixed in the fragment layout; their twins
        // without the suffix sit in the list header, and onScroll shows one pair at a time.
        listView = (ListView) findView(R.id.rlv_pic_book);
        categoryName = (CustomTextView) findView(R.id.mTvCategoryName2);
        typeBar = findView(R.id.ll_type2);
        filterTag = (TextView) findView(R.id.mTvTag2);
        arrow = findView(R.id.mIvArrow2);
        categoryBar = (RelativeLayout) findView(R.id.mRlCategory2);
        tipText = (CustomTextView) findView(R.id.mTvTips);
        shareButton = (Button) findView(R.id.btn_share);
        shareLayout = findView(R.id.rl_share);
        errorLayout = findView(R.id.rl_error);
        errorText = (TextView) findView(R.id.tv_error_content);

        // The header is inflated separately and added with addHeaderView, so it scrolls with the
        // list as item 0.
        View headView = View.inflate(rootView.getContext(), R.layout.layout_picbookfrag_head, null);
        categoryBarHead = (RelativeLayout) headView.findViewById(R.id.mRlCategory);
        typeHead = headView.findViewById(R.id.ll_type);
        progressBar = (CustomNewNodeProgressBar) headView.findViewById(R.id.mPb);
        tagHeadText = (TextView) headView.findViewById(R.id.mTvTag);
        arrowHead = headView.findViewById(R.id.mIvArrow);
        proDay1Text = (CustomTextView) headView.findViewById(R.id.mTvProDay1);
        proDay2Text = (CustomTextView) headView.findViewById(R.id.mTvProDay2);
        proDay3Text = (CustomTextView) headView.findViewById(R.id.mTvProDay3);
        reward1Text = (CustomTextView) headView.findViewById(R.id.mTvReward1);
        reward2Text = (CustomTextView) headView.findViewById(R.id.mTvReward2);
        reward3Text = (CustomTextView) headView.findViewById(R.id.mTvReward3);
        reward4Text = (CustomTextView) headView.findViewById(R.id.mTvReward4);
        categoryNameHead = (CustomTextView) headView.findViewById(R.id.mTvCategoryName);
        giftImage = (ImageView) headView.findViewById(R.id.mIvGift);

        // Order matters: slot i must match task i, because onHttpOK and onTaskClick index these
        // arrays by task position.
        taskTexts[0] = proDay1Text;
        taskTexts[1] = proDay2Text;
        taskTexts[2] = proDay3Text;
        rewardTexts[0] = reward1Text;
        rewardTexts[1] = reward2Text;

        emptyFooter = View.inflate(rootView.getContext(), R.layout.null_pic_book_record, null);
        emptyText = (CustomTextView) emptyFooter.findViewById(R.id.mTvContent);

        // The header and footer are added before setAdapter, which older platform releases require
        // for ListView.
        listView.addHeaderView(headView);
        // The empty footer starts attached; fillBookList removes it on every fill and adds it back
        // only when the shown list is empty.
        listView.addFooterView(emptyFooter);
        emptyText.setText("暂无对应的绘本内容");
        emptyText.setTextColor(rootView.getResources().getColor(R.color.white));
        adapter = new PictureBookAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(this);
        // The share bar stays hidden until a successful load decides from isShowPay2 and isVip.
        shareLayout.setVisibility(View.GONE);
    }

    private void initData() {
        Bundle arguments = getArguments();
        // Without arguments, no events are registered and categoryId and imageLoader stay null.
        if (arguments == null) {
            return;
        }
        // Registering these ids routes the matching events to onMessage.
        registerEvent(REQUEST_UNLOCK_GIFT);
        registerEvent(9211);
        weekKey = PrefKeys.UserSession.getUserId();
        categoryId = arguments.getString("id");
        imageLoader = ImageLoader.getInstance();
        int top = DensityUtil.dpToPx(5.0F);
        int right = DensityUtil.dpToPx(5.0F);
        int bottom = DensityUtil.dpToPx(5.0F);
        int left = DensityUtil.dpToPx(5.0F);
        // Placeholder image with 5 dp of padding on each side, used for every cover loaded into
        // the dialogs.
        imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, top, right, bottom, left);

        // 第一次进入绘本馆，展示引导页
        if (!PrefsStore.contains(ALBUM_UNLOCK_KEY, ALBUM_UNLOCK_KEY)) {
            // The flag is written right after the guide starts, so the guide opens only on the
            // first visit.
            new PageHost.IntentBuilder(this, new PicBookAlbumGuideFragment()).start();
            PrefsStore.putBoolean(ALBUM_UNLOCK_KEY, ALBUM_UNLOCK_KEY, true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from another page refreshes unlock state, tasks
        // and progress.
        loadCategory(true);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // firstVisibleItem counts the header, so a value above 0 means the header has scrolled off
        // and the fixed bar takes over; the visibility checks avoid repeating setVisibility on
        // every scroll callback.
        if (firstVisibleItem > 0) {// 展示分类bar，隐藏过滤头
            if (categoryBar.getVisibility() != View.VISIBLE) {
                categoryBar.setVisibility(View.VISIBLE);
                categoryBarHead.setVisibility(View.GONE);
            }
        }

        // Back at the top: the header's own category bar is visible again, so the fixed bar is
        // hidden to avoid showing two.
        if (firstVisibleItem == 0) {// 展示过滤头，隐藏分类bar
            if (categoryBar.getVisibility() != View.GONE) {
                categoryBar.setVisibility(View.GONE);
                categoryBarHead.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void hideErrorView() {
        super.hideErrorView();
        loadCategory(true);
    }

    /**
     * 加载绘本馆数据
     */
    private void loadCategory(boolean isShowLoading) {
        if (isShowLoading) {
            showLoading(true);
        }
        // The reply comes back to onHttpOK or onHttpError with REQUEST_CATEGORY; the album is
        // picked by categoryId from the arguments.
        new HttpRequest().setRequestCode(REQUEST_CATEGORY).setUrl(ApiUrls.PICTURE_BOOK_INDEX_SECOND_URL).addParam("category", categoryId).setCallback(this).send(this);
    }

    /**
     * 领取福利宝箱礼物
     */
    private void requestGift() {
        showLoading(true);
        new HttpRequest().setRequestCode(REQUEST_GIFT).setUrl(ApiUrls.PICTURE_BOOK_COLLECT_BOX_URL).setCallback(this).send(this);
    }

    /**
     * 限免绘本分享成功后，请求解锁
     */
    private void requestUnlock() {
        // Needs selectedBook to be set; onMessage calls this only after checking it, then clears
        // it.
        new HttpRequest().setRequestCode(REQUEST_SHARE_UNLOCK).setUrl(ApiUrls.PICTURE_BOOK_FREE_SHARE_RECORD_URL).addParam("bookId", selectedBook.id).setCallback(this).send(this);

    }

    @Override
    public void onClick(View view) {
        // Routes taps from the page, the header and the dialogs; ids not listed here go to the
        // base class.
        switch (view.getId()) {
        case R.id.iv_back:// 返回按钮
            close(true);
            break;
        case R.id.wx_ll:// 微信
            // Each share button records its target as 1, 2 or 3 before calling share with the
            // matching SHARE_MEDIA.
            shareTarget = 1;
            share(SHARE_MEDIA.WEIXIN);
            break;
        case R.id.wx_moment_ll:// 微信朋友圈
            shareTarget = 2;
            share(SHARE_MEDIA.WEIXIN_CIRCLE);
            break;
        case R.id.qq_ll:// QQ
            shareTarget = 3;
            share(SHARE_MEDIA.QQ);
            break;
        case R.id.rl_reward1:// 奖励第1天
            // The second argument 0 marks a user tap; the gift-opening path passes 1 to show the
            // reward icon instead of a tip.
            onTaskClick(0, 0);
            break;
        case R.id.rl_reward2:// 奖励第2天
            onTaskClick(1, 0);
            break;
        case R.id.rl_reward3:// 奖励第3天
            onTaskClick(2, 0);
            break;
        case R.id.mBtnGift:// 打开神秘大奖
            Logger2.onEvent(pageName, "打开神秘大奖按钮");
            // The gift-off dialog closes first, then the gift request shows its own loading.
            dismissDialog(DIALOG_ID);
            requestGift();
            break;
        case R.id.ll_type2:// 绘本过滤（上）
        case R.id.ll_type:// 绘本过滤（下）
            showFilterPopup();
            break;
        case R.id.tv_item:// 过滤弹窗
            Logger2.onEvent(pageName, "过滤项切换");
            // The tag is the filter index set on each item in showFilterPopup.
            int index = (Integer) view.getTag();
            if (filterIndex == index && filterPopup != null) {// 同类型过滤
                filterPopup.dismiss();
                return;
            }
            // The chosen item turns blue and the rest grey, matching the colours set when the
            // popup was built.
            for (int i = 0; i < filterTextViews.length; i++) {
                if (i == index) {
                    filterTextViews[i].setTextColor(0xff56bcf6);
                } else {
                    filterTextViews[i].setTextColor(0xffb1b1b1);
                }
            }
            // switchFilter updates both labels and closes the popup; fillBookList then redraws the
            // rows from the chosen list.
            ArrayList<PictureBookBean> list = switchFilter(index);
            fillBookList(list);
            break;
        case R.id.share_close_iv:// 关闭分享弹窗
            dismissDialog(DIALOG_ID);
            break;
        case R.id.rl_error:
            loadCategory(true);
            break;
        case R.id.mTvLearningRecord: // 学习记录点击

            Logger2.onEvent(pageName, "学习记录点击");
            new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 14100).start();


            break;
        case R.id.btn_share:// 分享免费续VIP按钮
            // Does nothing until a load has succeeded, because the VIP dialog reads its copy and
            // image from the album.
            if (picBookCategory == null) {
                return;
            }
            Logger2.onEvent(pageName, "免费续VIP按钮");
            showVipShareDialog(picBookCategory);
            break;

        default:
            super.onClick(view);
            break;
        }
    }

    // 第几个按钮被点击,0-2
    public void onTaskClick(int btn, int type) {

        // Any earlier tip is stopped and hidden first, so repeated taps restart the fade instead
        // of stacking.
        Logger2.onEvent(pageName, "学习计划进度区域总点击");
        tipText.clearAnimation();
        tipText.setVisibility(View.INVISIBLE);
        String tip = null;
        if (taskList == null || taskList.size() == 0) {
            showToast("没有任务说明");
            return;
        }
        // btn is 0 to 2 and picks the task for that day.
        PicBookCategoryBean.PicTask taskBean = taskList.get(btn);
        if (taskBean == null) {
            showToast("没有任务说明");
            return;
        }

        // Gives the screen x of the task text's horizontal centre and the screen y of its top
        // edge; the tip is placed from these.
        int[] screenCenter = getScreenCenter(taskTexts[btn]);
        // status >= 1 means the task is finished.
        if (taskBean.status >= 1) {
            // 已完成任务
            setTitleText("已获得奖励，继续加油哦");
            // On the third day, if the reward dialog for index 2 has not been shown this week,
            // that dialog opens instead of a tip; with type 1 (after the gift is opened) the
            // reward icon is shown instead.
            if (btn == 2) {// 有特殊奖励
                boolean hasShowAnimDone = PrefsStore.getBoolean(TASK_PREF, TASK_PREF + btn + weekKey);
                if (!hasShowAnimDone) {// 奖励动画还没展示
                    showTaskRewardDialog();
                    return;
                }

                if (type == 1) {
                    showGiftIcon(taskBean);
                    return;
                }

                if (TextUtils.isEmpty(tip)) {
                    tip = "已获得奖励，继续加油哦";
                }
            } else {
                if (TextUtils.isEmpty(tip)) {
                    tip = "已获得奖励，继续加油哦";
                }
            }
        } else {
            // 未完成任务，点击展示完成提示
            setTitleText("本周完成1天绘本录音 立即获得奖励哦");
            if (TextUtils.isEmpty(tip)) {
                // For example, btn 1 gives "本周完成2天绘本录音,", then either the VIP suffix (third day,
                // with isShowPay2) or the generic reward suffix.
                tip = "本周完成" + (btn + 1) + "天绘本录音,";
                boolean isPay2 = PrefKeys.UserSession.isShowPay2();
                if (isPay2 && (btn == 2)) {
                    tip = tip + "有机会获得VIP卡哦";
                } else {
                    tip = tip + "即可获得奖励哦";
                }
            }

        }
        tipText.setText(tip);

        // Half of 147 dp is subtracted so a tip 147 dp wide is centred over the task text; at
        // density 3 with a centre x of 540 px, 147 dp is 441 px, half is 220, so leftMargin
        // becomes 320.
        int spinnerWidth = DensityUtil.dpToPx(147.0F) / 2;
        screenCenter[0] -= spinnerWidth;
        // tipText must sit in a RelativeLayout for this cast and the margins to apply.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tipText.getLayoutParams();
        lp.leftMargin = screenCenter[0];
        lp.topMargin = screenCenter[1];
        tipText.setLayoutParams(lp);

        // The tip fades from 0 to 1 alpha; the listener below schedules its hiding once the fade
        // ends.
        Animation alphaAnimation = AnimUtil.alpha(tipText, 0.0F, 1.0F);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tip stays fully visible for 3 seconds before MSG_HIDE_TIP hides it, unless a
                // touch hides it sooner.
                sendMessage(MSG_HIDE_TIP, 0, null, 3000);
            }
        });

    }

    private void showGiftIcon(PicBookCategoryBean.PicTask taskBean) {

        // The gift picture is made INVISIBLE, so it keeps its space; giftType 1 shows the star
        // amount on reward3Text, and any other value shows the VIP text on reward4Text.
        giftImage.setVisibility(View.INVISIBLE);
        if (taskBean.giftType == 1) {// 1-星星
            reward3Text.setText(taskBean.star);
            reward3Text.setVisibility(View.VISIBLE);
        } else {// 2-VIP
            reward4Text.setText(taskBean.star);
            reward4Text.setVisibility(View.VISIBLE);
        }

    }

    public int[] getScreenCenter(View v) {
        int[] location = new int[2];
        // The y value stays at the top edge; getMeasuredWidth is 0 until the view has been
        // measured.
        v.getLocationOnScreen(location);
        int width = v.getMeasuredWidth();

        location[0] = location[0] + width / 2;

        return location;
    }

    /**
     * 绘本馆分享
     */
    private void share(SHARE_MEDIA media) {

        if (media == SHARE_MEDIA.WEIXIN) {
            Logger2.onEvent(pageName, "微信分享");
        } else if (media == SHARE_MEDIA.WEIXIN_CIRCLE) {
            Logger2.onEvent(pageName, "朋友圈分享");
        } else {
            Logger2.onEvent(pageName, "QQ分享");
        }

        // The analytics event is logged before this check, so a tap with no album loaded is still
        // counted.
        if (picBookCategory == null) {
            return;
        }
        // Uses the after-share copy from the album and the cover from the last filled list;
        // shareAfterCopy must be present in the reply.
        String image = shareImageUrl;
        String targetUrl = picBookCategory.shareUrl;
        String title = picBookCategory.shareAfterCopy.title;
        String content = picBookCategory.shareAfterCopy.subTitle;
        // The share outcome is handled in onMessage under code 103.
        Logger2.share(this, 3).setImage(image).setUrl(targetUrl).setExtras(null, null, null).setTitle(title).setContent(content).shareTo(media);
    }

    /**
     * 展示任务获奖弹窗
     */
    public void showTaskRewardDialog() {
        // Needs a loaded album with tasks; it is called after every successful load and from the
        // third-day task tap.
        if (picBookCategory == null || taskList == null || taskList.size() == 0) {
            return;
        }
        // 更换周
        String lastTimes = PrefsStore.getString(TASK_PREF, TASK_TIMES_KEY + weekKey);
        // When the week changes, every task flag for this user is cleared and the new weekStart is
        // stored; for example, stored "A" and server "B" clears flags 0 to n-1 and stores "B".
        // weekStart must not be null.
        if (!picBookCategory.weekStart.equals(lastTimes)) {
            for (int i = 0; i < taskList.size(); i++) {
                PrefsStore.putBoolean(TASK_PREF, TASK_PREF + i + weekKey, false);
            }
            PrefsStore.putString(TASK_PREF, TASK_TIMES_KEY + weekKey, picBookCategory.weekStart);
        }

        // 从最后一个任务往前查找已完成的任务
        PicBookCategoryBean.PicTask task = null;
        boolean hasShowAnimDone;
        // Walks from the last task backwards, and the first finished task decides; if its flag is
        // set, it returns without checking earlier ones. For example, statuses [1, 1, 0] with no
        // flags skip index 2, show the star dialog for index 1 with finishDay 2, and set flag 1.
        for (int i = taskList.size() - 1; i >= 0; i--) {
            task = taskList.get(i);
            if (task == null) {
                continue;
            }
            if (task.status < 1) {// 当前任务没有达成，则查看往前的任务
                continue;
            }
            hasShowAnimDone = PrefsStore.getBoolean(TASK_PREF, TASK_PREF + i + weekKey);
            if (hasShowAnimDone) {// 任务要求已经达到，奖励动画已经显示
                return;
            }

            // A type 2 task shows the gift-off dialog without writing its flag; the flag is
            // written only when the gift is opened in the REQUEST_GIFT reply, so this dialog comes
            // back on each load until then.
            if (task.type == 2) {// 显示预告大奖弹窗
                Logger2.onEvent(pageName, "获奖弹窗(" + i + "天)");
                showGiftOffDialog(task, i + 1);
                return;
            }

            Logger2.onEvent(pageName, "获奖弹窗(" + i + "天)");
            // 显示获奖动画弹窗
            showStarDialog(task, i + 1);
            // 存储奖励动画已显示标志
            PrefsStore.putBoolean(TASK_PREF, TASK_PREF + i + weekKey, true);
            return;// 每次只显示最后一条
        }
    }

    /**
     * 获得星星奖励弹窗
     */
    public void showStarDialog(PicBookCategoryBean.PicTask taskAward, int finishDay) {
        // Each dialog view is inflated once and reused, and its texts are refreshed on every show.
        if (rootView == null) {
            return;
        }
        if (starDialogView == null) {
            starDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_star, null);
        }
        CustomTextView mTvSubTitle = (CustomTextView) starDialogView.findViewById(R.id.mTvSubTitle);
        CustomTextView mTvStar = (CustomTextView) starDialogView.findViewById(R.id.mTvStar);
        mTvSubTitle.setText("本周已完成" + finishDay + "天绘本学习");
        mTvStar.setText("获得 " + taskAward.star);
        showDialog(DIALOG_ID, starDialogView, true, R.style.NormalDialog);
    }

    /**
     * 预告大奖弹窗
     */
    public void showGiftOffDialog(PicBookCategoryBean.PicTask taskAward, int finishDay) {
        if (rootView == null) {
            return;
        }
        if (giftOffDialogView == null) {
            giftOffDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_gift_off, null);
        }
        CustomTextView mTvSubTitle = (CustomTextView) giftOffDialogView.findViewById(R.id.mTvSubTitle);
        mTvSubTitle.setText("本周已完成" + finishDay + "天绘本学习");
        showDialog(DIALOG_ID, giftOffDialogView, true, R.style.NormalDialog);

    }

    /**
     * 开启大奖弹窗
     */
    public void showGiftOnDialog(PicBookCategoryBean.PicTask task) {
        if (rootView == null) {
            return;
        }
        if (giftOnDialogView == null) {
            giftOnDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_gift_on, null);
        }
        CustomTextView mTvSubTitle = (CustomTextView) giftOnDialogView.findViewById(R.id.mTvSubTitle);
        CustomTextView mTvStar = (CustomTextView) giftOnDialogView.findViewById(R.id.mTvStar);
        CustomTextView mTvVIP = (CustomTextView) giftOnDialogView.findViewById(R.id.mTvVIP);
        // The subtitle is fixed at three days, since this dialog is shown only from the gift
        // reply.
        mTvSubTitle.setText("本周已完成3天绘本学习");
        // A null task leaves the dialog unshown, even though the subtitle was already set.
        if (task == null) {
            return;
        }
        // giftType 2 shows the crown and the VIP amount, and 1 shows the gift picture and the star
        // amount; any other value keeps whatever visibility the reused view had.
        if (task.giftType == 2) {
            mTvVIP.setText("获得 " + task.star);
            mTvVIP.setVisibility(View.VISIBLE);
            mTvStar.setVisibility(View.INVISIBLE);
            ViewUtil.setVisibility(giftOnDialogView, R.id.riv_crown, View.VISIBLE);
            ViewUtil.setVisibility(giftOnDialogView, R.id.riv_gift, View.GONE);
        } else if (task.giftType == 1) {
            mTvStar.setText("获得 " + task.star);
            mTvStar.setVisibility(View.VISIBLE);
            mTvVIP.setVisibility(View.INVISIBLE);
            ViewUtil.setVisibility(giftOnDialogView, R.id.riv_gift, View.VISIBLE);
            ViewUtil.setVisibility(giftOnDialogView, R.id.riv_crown, View.GONE);
        }
        showDialog(DIALOG_ID, giftOnDialogView, true, R.style.NormalDialog);

    }

    /**
     * 展示引导分享解锁提示弹窗
     */
    public void showLockedTips() {
        // The event is logged even when rootView is null and nothing is shown.
        Logger2.onEvent("picture_book_album_locked_pic_popwindow", "锁定绘本点击弹窗");
        if (rootView == null) {
            return;
        }
        if (tipsDialogView == null) {
            tipsDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_share_tips, null);
        }

        showDialog(DIALOG_ID, tipsDialogView, true, R.style.NormalDialog);
    }

    /**
     * 限免绘本分享弹窗
     */
    public void showUnlockShareDialog(PictureBookBean bookBean) {
        Logger2.onEvent(pageName, "限免绘本分享弹窗");
        if (rootView == null || bookBean == null) {
            return;
        }
        // Marks the open dialog as a free-book share.
        dialogType = 1;
        selectedBook = bookBean;// 缓存当前限免书，用于分享成功后请求解锁
        if (unlockDialogView == null) {
            unlockDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_share_unlock, null);
            // Child views are looked up only on the first inflate; the cover is reloaded on every
            // show from the book passed in.
            unlockTipText = (CustomTextView) unlockDialogView.findViewById(R.id.share_tip_tv);
            unlockSubTitle = (CustomTextView) unlockDialogView.findViewById(R.id.tv_sub_title);
            coverImage = (RecycleImageView) unlockDialogView.findViewById(R.id.riv_pb_cover);
        }
        imageLoader.displayImage(bookBean.cover, coverImage, imageOptions);
        showDialog(DIALOG_ID, unlockDialogView, true, R.style.NormalDialog);

    }

    /**
     * 分享免费续VIP弹窗
     */
    public void showVipShareDialog(PicBookCategoryBean bean) {
        Logger2.onEvent(pageName, "分享免费续VIP");
        if (rootView == null) {
            return;
        }

        if (bean == null) {
            return;
        }
        // Marks the open dialog as a VIP share.
        dialogType = 2;
        if (vipDialogView == null) {
            vipDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_share_vip, null);
        }
        // The subtitle and cover come from the album passed in, so they reflect the most recent
        // load.
        ViewUtil.setText(vipDialogView, R.id.tv_sub_title, bean.vipShareCopy);
        imageLoader.displayImage(bean.imageCover, (RecycleImageView) vipDialogView.findViewById(R.id.riv_pb_cover), imageOptions);
        showDialog(DIALOG_ID, vipDialogView, true, R.style.NormalDialog);
    }

    /**
     * 普通分享弹窗
     */
    public void showShareDialog() {
        if (rootView == null || picBookCategory == null) {
            return;
        }
        if (shareDialogView == null) {
            shareDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_share, null);
            shareTipText = (CustomTextView) shareDialogView.findViewById(R.id.share_tip_tv);
            shareSubTitle = (CustomTextView) shareDialogView.findViewById(R.id.tv_sub_title);
            shareCoverImage = (RecycleImageView) shareDialogView.findViewById(R.id.riv_pb_cover);
        }
        // The subtitle is visible only when lockStatus is 0, and INVISIBLE otherwise so the layout
        // keeps its space.
        shareSubTitle.setVisibility(picBookCategory.lockStatus == 0 ? View.VISIBLE : View.INVISIBLE);
        String shareText = getShareCopy(picBookCategory.lockStatus);
        // The copy may hold a "##" marker, which is replaced by the price in pink; for example,
        // "A##B" with price 9.9 becomes "A", a pink "9.9元", then "B". Only the first two parts are
        // used.
        String[] split = shareText.split("##");
        if (split.length > 1) {
            SpannableStringBuilder ssb;
            ssb = new SpannableStringBuilder(split[0]);
            AppUtils.appendColor(ssb, picBookCategory.price + "元", 0xffff7187);
            ssb.append(split[1]);
            shareTipText.setText(ssb);
        } else {
            shareTipText.setText(shareText);
        }

        imageLoader.displayImage(shareImageUrl, shareCoverImage, imageOptions);
        showDialog(DIALOG_ID, shareDialogView, true, R.style.NormalDialog);

    }

    /**
     * 根据{@link com.telnevia.b2s.bean.picbooks.PicBookCategoryBean#lockStatus}，查找分享话术
     */
    private String getShareCopy(int lockStatus) {
        // A null or empty list gives the default text; otherwise the first entry whose lockStatus
        // matches wins, and no match also gives the default.
        int size = picBookCategory.shareCopy == null ? 0 : picBookCategory.shareCopy.size();
        if (size == 0) {
            return "分享绘本给朋友";
        }
        for (int i = 0; i < size; i++) {
            ShareCopy shareCopy = picBookCategory.shareCopy.get(i);
            if (shareCopy.lockStatus == lockStatus) {
                return shareCopy.copy;
            }
        }
        return "分享绘本给朋友";
    }

    /**
     * 刷新绘本列表
     */
    private void fillBookList(ArrayList<PictureBookBean> list) {
        // A missing album or list shows the error view instead of rows.
        if (picBookCategory == null || list == null) {
            showErrorView(listView, R.drawable.icon_empty, "暂无对应的绘本内容");
            return;
        }
        // The footer is removed on every fill so it is never attached twice; it is added back only
        // for an empty list.
        listView.removeFooterView(emptyFooter);

        // 每次刷新，更新分享按钮文字
        shareButton.setTag(1);
        // The album's button text is used when present, otherwise the built-in label.
        if (TextUtils.isEmpty(picBookCategory.shareButton)) {
            shareButton.setText("免费续VIP");
        } else {
            shareButton.setText(picBookCategory.shareButton);
        }

        // Books are paired into rows of two by i % 2; for example, 5 books give [0,1] and [2,3]
        // inside the loop, and the odd-size check adds [4, null].
        final ArrayList<PictureBookBean[]> rows = new ArrayList<PictureBookBean[]>();
        int size = list == null ? 0 : list.size();
        if (size == 0) {
            listView.addFooterView(emptyFooter);
        } else {
            PictureBookBean[] rowData = null;
            PictureBookBean data = null;
            for (int i = 0; i < size; i++) {
                data = list.get(i);

                // The first book of whichever list is shown becomes the share image, so changing
                // the filter changes the share cover.
                if (i == 0) {// 获取一张绘本封面，用于分享弹窗封面
                    shareImageUrl = data.cover;
                }

                int column = i % 2;
                if (column == 0) {
                    rowData = new PictureBookBean[2];
                }
                rowData[column] = data;
                if (column == 1) {
                    rows.add(rowData);
                }
            }

            if (size % 2 != 0) {
                rows.add(rowData);
            }
        }

        // The adapter gets the album's purchase and lock state with each new set of rows.
        adapter.setModeAndGrade(picBookCategory.isBuy, 1, picBookCategory.lockStatus);
        adapter.setRows(rows);

    }

    private ArrayList<PictureBookBean> switchFilter(int type) {
        // Updates filterIndex and both filter labels, closes the popup, and returns the list
        // itself, not a copy; type must be 0 to 2 because filterNames is indexed first.
        filterIndex = type;
        tagHeadText.setText(filterNames[type]);
        filterTag.setText(filterNames[type]);
        if (filterPopup != null) {
            filterPopup.dismiss();
        }

        switch (type) {
        case 0:// 全部
            return allBooks;
        case 1:// 已录
            return recordedBooks;
        case 2:// 未录
            return unrecordedBooks;
        default:
            break;
        }
        return null;
    }

    @Override
    public void onMessage(int what, int arg1, Object obj) {
        switch (what) {
        // Share result: arg1 0 is cancel, -1 is failure, and any other value is success;
        // dialogType is reset in every case.
        case 103:// 分享结果
            dialogType = 0;
            switch (arg1) {
            case 0:// 取消分享
                showToast("取消分享");
                break;
            case -1:// 分享失败
                showToast("分享失败");
                break;
            default:// 分享成功
                dismissDialog(DIALOG_ID);
                // selectedBook is set only by the free-book dialog and cleared after the request,
                // so a later share success does not send another unlock.
                if (selectedBook != null) {
                    requestUnlock();
                    selectedBook = null;
                }
                break;
            }
            break;
        case MSG_HIDE_TIP:
            // The tip may be hidden after the view is gone, so a missing tipText is ignored.
            if (tipText == null) {
                return;
            }
            tipText.setVisibility(View.INVISIBLE);
            break;
        case REQUEST_UNLOCK_GIFT:
            dismissDialog(DIALOG_ID);
            // The dialog always closes; only arg1 == 1 goes on to open the gift.
            if (arg1 == 1) {
                Logger2.onEvent(pageName, "打开神秘大奖按钮");
                requestGift();
            }

            break;
        case 9211:
            unlockFlag = true;
            break;
        default:
            super.onMessage(what, arg1, obj);
            break;
        }
    }

    public void setWindowAlpha(float alpha) {
        try {
            // Dims the whole activity window while the popup is open; any exception, such as
            // having no activity, is printed and ignored.
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes(); // 获取窗口当前的参数值
            lp.alpha = alpha; //设置透明度
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled when the popup is first built and read by tv_item clicks to recolour the items.
     */
    private TextView[] filterTextViews = new TextView[3];

    int x = 0;

    /**
     * 显示过滤弹窗，弹窗关闭后，箭头朝下
     */
    private void showFilterPopup() {

        // With no filter names, no popup is shown.
        int size = filterNames == null ? 0 : filterNames.length;
        if (size == 0) {
            return;
        }
        // The popup and its items are built once; each item carries its index as a tag and this
        // fragment as its click listener.
        if (filterPopup == null) {
            View contentView = View.inflate(getContext(), R.layout.pop_picbook_type, null);
            LinearLayout llPopMenu = (LinearLayout) contentView.findViewById(R.id.ll_pop_menu);
            contentView.setOnTouchListener(this);

            // The popup is fixed at 90 by 130 dp.
            filterPopup = new PopupWindow(contentView, DensityUtil.dpToPx(90.0F), DensityUtil.dpToPx(130.0F));
            llPopMenu.removeAllViews();
            for (int i = 0; i < size; i++) {
                String name = filterNames[i];
                View view = View.inflate(getContext(), R.layout.item_popmenu_age, null);
                TextView tvItem = (TextView) view.findViewById(R.id.tv_item);
                View viewLine = view.findViewById(R.id.view_line);

                // 第一项调整文字颜色
                if (i == 0) {
                    tvItem.setTextColor(0xff56bcf6);
                } else {
                    tvItem.setTextColor(0xffb1b1b1);
                }

                // 隐藏第一项分割线
                viewLine.setVisibility(i == 0 ? View.GONE : View.VISIBLE);

                tvItem.setOnClickListener(this);
                tvItem.setTag(i);
                tvItem.setText(name);
                llPopMenu.addView(view);

                filterTextViews[i] = tvItem;
            }

            // Outside touch and focus let a touch outside or the back key close the popup, and the
            // dismiss listener then turns the arrow back and restores the window alpha.
            filterPopup.setOutsideTouchable(true);
            filterPopup.setOnDismissListener(this);
            filterPopup.setFocusable(true);
        }

        // The window is dimmed and a transparent background is set before each show.
        setWindowAlpha(0.5f);
        filterPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // The popup drops below whichever filter bar is visible, shifted 20 dp left and 2 dp down.
        if (categoryBar.getVisibility() == View.VISIBLE) {
            filterPopup.showAsDropDown(typeBar, -DensityUtil.dpToPx(20.0F), DensityUtil.dpToPx(2.0F));
        } else {
            filterPopup.showAsDropDown(typeHead, -DensityUtil.dpToPx(20.0F), DensityUtil.dpToPx(2.0F));
        }
        // The arrow turns from 0 to 180 degrees on open; onDismiss turns it from 180 to 360 so it
        // points down again.
        rotateArrow(0, 180);
    }

    /**
     * 箭头动画
     */
    private void rotateArrow(float from, float to) {
        View target = null;
        // If both bars report visible, the fixed bar's arrow is used because it is checked last.
        if (categoryBarHead.getVisibility() == View.VISIBLE) {
            target = arrowHead;
        }

        if (categoryBar.getVisibility() == View.VISIBLE && arrow != null) {
            target = arrow;
        }

        if (target == null) {
            return;
        }
        RotateAnimation rotateAnimation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // fillAfter keeps the arrow in its final angle once the 200 ms turn ends.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(200);
        target.startAnimation(rotateAnimation);
    }

    /** 回调区域 ***/
    @Override
    public void onHttpError(int act, int status, String error, Throwable e) {
        // Loading is hidden for every request code before the error is routed.
        hideLoading();
        switch (act) {
        case REQUEST_CATEGORY:
            // When the server gives no message, each request uses its own default text; a failed
            // album load shows it in the error view, the others as a toast.
            if (TextUtils.isEmpty(error)) {
                error = "数据加载失败\n点击重新加载";
            }
            showEmpty(error);
            break;
        case REQUEST_SHARE_UNLOCK:
            if (TextUtils.isEmpty(error)) {
                error = "绘本解锁失败，重新分享试试~";
            }
            showToast(error);
            break;
        case REQUEST_GIFT:
            if (TextUtils.isEmpty(error)) {
                error = "获取神秘大奖失败~";
            }
            showToast(error);
            break;
        default:
            break;
        }
    }

    /**
     * 展示错误视图
     */
    private void showEmpty(String error) {
        // The error view covers the list and the share bar is hidden, so no share button shows
        // without an album.
        showErrorView(listView, R.drawable.icon_empty, error);
        shareLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onHttpOK(String result, BaseResponse br) {
        // Routing uses br.code, matched against the REQUEST_* codes set on each request.
        switch (br.code) {
        case REQUEST_CATEGORY:
            hideLoading();
            // The album is read from the "data" field; no album or no books shows the error view
            // with the result text or a default.
            picBookCategory = br.getBean(PicBookCategoryBean.class, new String[]{"data"});
            if (picBookCategory == null || picBookCategory.lists == null || picBookCategory.lists.size() == 0) {
                if (TextUtils.isEmpty(result)) {
                    result = "数据加载失败\n点击重新加载";
                }
                showEmpty(result);
                return false;
            }

            // 比较绘本解锁数量，若有值增加，则展示提示
            int newCount = 0;
            // Counts unlocked books (unLock == 1), skipping null entries.
            for (int i = 0; i < picBookCategory.lists.size(); i++) {
                PictureBookBean book = picBookCategory.lists.get(i);
                if (book != null && book.unLock == 1) {
                    newCount++;
                }
            }
            // The first load has no baseline, so its count is adopted and no toast can fire.
            if (lastUnlockCount == 0) {
                lastUnlockCount = newCount;
            }

            // Only after event 9211: the event is sent in every case, and the toast appears when
            // the count grew; for example, last 3 and now 4 shows it.
            if (unlockFlag) {
                sendEvent(13904, 0, null);
                if (newCount > lastUnlockCount) {
                    showToast("又解锁 1 本绘本，赶快阅读吧~");
                }
                unlockFlag = false;
            }

            // The baseline always moves to the current count, so the next comparison is against
            // this load.
            lastUnlockCount = newCount;

            // 从缓存中读取上次的数据，当前解锁状态为2且与上次不同，则提示
            PicBookCategoryBean lastCategory = JsonWrapper
                    .fromJson(PrefsStore.getString(TASK_PREF, UNLOCK_KEY + picBookCategory.id + weekKey), PicBookCategoryBean.class);
            // Toasts when the album's lockStatus has become 2 and differs from the cached
            // snapshot; on the first visit there is no snapshot, so no toast.
            if (lastCategory != null && picBookCategory.lockStatus == 2 && picBookCategory.lockStatus != lastCategory.lockStatus) {
                // 解锁绘本处理
                sendEvent(13904, 0, null);
                showToast("恭喜你，成功解锁一套绘本");
            }
            // 缓存当前请求到本地
            PrefsStore.putString(TASK_PREF, UNLOCK_KEY + picBookCategory.id + weekKey, JsonWrapper.toJsonString(picBookCategory));

            listView.setVisibility(View.VISIBLE);

            // 是否显示分享栏
            boolean _isShow = PrefKeys.UserSession.isShowPay2() && picBookCategory.isVip == 1;
            shareLayout.setVisibility(_isShow ? View.VISIBLE : View.GONE);
            ViewUtil.setVisibility(rootView, R.id.mVLine, picBookCategory.isVip == 1 ? View.VISIBLE : View.GONE);
            // 分析任务列表
            taskList = picBookCategory.taskList;
            typeHead.setVisibility(View.VISIBLE);
            ArrayList<CustomNewNodeProgressBar.BoxInfo> boxInfo = new ArrayList<CustomNewNodeProgressBar.BoxInfo>();

            // allBooks points at the server list; every other book goes to recorded unless
            // isRecord is 0.
            allBooks = picBookCategory.lists;
            recordedBooks.clear();
            unrecordedBooks.clear();
            for (int i = 0; i < picBookCategory.lists.size(); i++) {
                PictureBookBean pictureBookBean = picBookCategory.lists.get(i);
                if (pictureBookBean.isRecord == 0) {
                    unrecordedBooks.add(pictureBookBean);
                } else {
                    recordedBooks.add(pictureBookBean);
                }
            }

            // The progress bar has one more node than there are tasks, at thresholds 40, 80, and
            // so on; 3 tasks give nodes at 40, 80, 120 and 160.
            for (int i = 1; i <= (taskList == null ? 0 : taskList.size()) + 1; i++) {// 节点比任务多一个
                CustomNewNodeProgressBar.BoxInfo item = new CustomNewNodeProgressBar.BoxInfo();
                item.threshold = i * 40;
                boxInfo.add(item);
            }
            progressBar.setBoxInfo(boxInfo);

            int finishCount = 0;// 完成任务数量
            if (taskList != null && taskList.size() > 0) {
                for (int i = 0; i < taskList.size(); i++) {
                    PicBookCategoryBean.PicTask task = taskList.get(i);
                    if (task == null) {
                        continue;
                    }
                    // Bounds checks are needed because the text arrays hold only 3 and 2 views
                    // while the server may send more tasks.
                    if (rewardTexts.length > i) {
                        rewardTexts[i].setText(task.star);
                    }

                    if (task.status >= 1) {// 已完成,改变文字颜色
                        if (taskTexts.length > i) {
                            // Finished tasks turn their day and reward texts yellow.
                            taskTexts[i].setTextColor(rootView.getResources().getColor(R.color.yellow_ffc000));
                        }
                        if (rewardTexts.length > i) {
                            rewardTexts[i].setTextColor(rootView.getResources().getColor(R.color.yellow_ffc000));
                        }

                        finishCount++;
                    }

                    // 第三天的任务，展示奖励种类
                    if (i == 2 && task.status == 2) {
                        showGiftIcon(task);
                    }
                }
            }

            categoryNameHead.setText(picBookCategory.name);
            categoryName.setText(picBookCategory.name);
            // With 3 tasks finished the bar fills to the last node at 160; otherwise 40 per task,
            // so 2 finished gives 80.
            progressBar.setProgressbarValue(finishCount == 3 ? 160 : finishCount * 40);
            // Each load resets the filter to "all", whatever filter was chosen before.
            switchFilter(0);
            fillBookList(allBooks);
            // Runs after the list is drawn, so the reward dialog opens on top of the refreshed
            // page.
            showTaskRewardDialog();
            break;
        case REQUEST_SHARE_UNLOCK:
            // After a successful unlock the album reloads without a spinner to show the newly
            // unlocked book.
            AppUtils.showToast("绘本分享成功");
            loadCategory(false);
            break;
        case REQUEST_GIFT:
            hideLoading();
            // With no tasks loaded, the gift reply is ignored.
            if (taskList == null) {
                return false;
            }
            for (int i = 0; i < taskList.size(); i++) {
                PicBookCategoryBean.PicTask task = taskList.get(i);
                if (task == null) {
                    continue;
                }
                // The first type 2 task gets the gift-on dialog and its flag; onTaskClick(2, 1)
                // then finds flag 2 set when that task is at index 2, and shows the reward icon.
                if (task.type == 2) {// 显示开启大奖弹窗
                    showGiftOnDialog(task);
                    // 存储奖励动画已显示标志
                    PrefsStore.putBoolean(TASK_PREF, TASK_PREF + i + weekKey, true);
                    onTaskClick(2, 1);
                    break;
                }

            }
            break;

        default:
            break;
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the list or the popup content closes the popup and hides the tip at once;
        // returning false lets the touch continue as normal.
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
        }

        sendMessage(MSG_HIDE_TIP, 0, null, 0);// 立刻隐藏

        return false;
    }

    @Override
    public void onDismiss() {
        // Turns the arrow back down and restores the window's full alpha after the popup closes.
        rotateArrow(180, 360);
        setWindowAlpha(1f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
