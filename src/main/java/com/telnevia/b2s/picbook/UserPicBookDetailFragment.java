/*
 * Shows a recorded picture-book work by recordId, first loading its details over HTTP and then
 * making sure the book's package is present in a local directory. The local copy counts as ready
 * only when sentence.json and audio.mp3 exist, the .nomedia file holds the current packageTime,
 * and every page image exists; otherwise PdfDownloadTask polls download progress into a fox-shaped
 * progress bar. Once ready, onDownloadReady fills a ViewPager with the page images, reads sentence
 * timings into the seek-bar range, binds the work's info and posts an auto-play message. Seek-bar
 * moves are mapped to audio times and then to page indices through the timing lists. The fragment
 * also handles likes, sharing, and the VIP or unlock checks that gate the record button, and fails
 * an unfinished download when the network observer reports a disconnect.
 */
package com.telnevia.b2s.picbook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.StudyPicBooksAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.picbooks.PicBookRecBean;
import com.telnevia.b2s.bean.picbooks.PicBooksInfo;
import com.telnevia.b2s.bean.picbooks.UserPicBookRecBean;
import com.telnevia.b2s.bean.task.TaskDubBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.fragment.ParentModeFragment;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PicBooksGestureView;
import com.telnevia.b2s.view.PicBooksViewPager;
import com.telnevia.b2s.view.PollingProgressTask;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.telrofen.AsrUtils;
import app.download.DownloadManager;
import app.ext.frame.NotifyCenter;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.NetLis;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.player.MediaViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own listener for pager pages, seek-bar moves, HTTP results and network
 * notifications, so all of them update the same fields.
 */
public class UserPicBookDetailFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener,
        ListConstants, HttpCallback, ApiCodes, Observer {
    private static final String PAGE_NAME = "用户作品详情页";
    /**
     * Request and event codes. REQ_PICBOOK_DETAIL and REQ_PICBOOK_INFO share the value 12007.
     * onMessage matches the literals 12002, 12003 and 12004, which are REQ_MANUAL_PAGE_TURN,
     * REQ_PAGE_TURN_COUNT and REQ_AUTO_PLAY.
     */
    public static final int REQ_PICBOOK_LIKE_PLACEHOLDER = 12000, REQ_CANCEL_DIALOG = 12001, REQ_MANUAL_PAGE_TURN = 12002,
            REQ_PAGE_TURN_COUNT = 12003, REQ_AUTO_PLAY = 12004, REQ_SHARE_DONE = 12005, REQ_LIKE = 12006, REQ_PICBOOK_DETAIL = 12007,
            REQ_PICBOOK_INFO = 12007, REQ_VIP_DIALOG = 12008, REQ_UNLOCK = 12009;
    /**
     * Names of the files inside picBookDir that checkAndDownload requires before it treats the
     * package as downloaded.
     */
    public static final String AUDIO_FILE_NAME = "audio.mp3";
    public static final String SENTENCE_FILE_NAME = "sentence.json";
    public static final String OTHER_BEAN_KEY = "otherbean";
    /**
     * Negative sentinels for changePage, so they cannot clash with real page indices, which start
     * at 0.
     */
    public static final int PREV_PAGE = -2, NEXT_PAGE = -3;
    private PicBooksViewPager viewPager;
    private ImageView playButton, shareButton, flowerButton, photoBgView;
    private CustomTextView pageNumText, nameText, titleText, flowerCountText, subTitleText;
    private PicBooksGestureView gestureView;
    private RelativeLayout playLayout, buttonsLayout, infoLayout;
    private RecycleImageView photoView;
    private LinearLayout bottomLayout;
    private SeekBar seekBar;
    private View contentView;
    private RelativeLayout networkErrorView;
    private Button studyButton;
    private ProgressBar downloadProgress;
    private ViewStub downloadStub;
    private ViewGroup downloadView;
    private TextView downloadValueText;
    private View foxProgressView, progressBgView;
    private ImageView foxView;
    /**
     * Screen pixels for one percent of download progress, set after layout in initDownloadView.
     * For example, a 400 px track gives 4.0, so 25% draws a 100 px bar.
     */
    private double pixelsPerPercent;
    private UserBean currentUser;
    /**
     * Total playback length in milliseconds. It is first set from the last sentence end in
     * onDownloadReady, then replaced by totalTime from lrcContent in bindPicBookInfo when that
     * parses.
     */
    private int realMaxTime;
    /**
     * Per-page time ranges in seconds from the work's lrcContent. When non-empty, they take
     * priority over dubBeans for seek-to-page mapping.
     */
    private ArrayList<PicBookRecBean> recList;
    private View vipDialogView, unlockDialogView;
    private TextView vipTipText, unlockTipText, vipButton, vipDescText;
    private RecycleImageView vipCover, unlockCover;
    private DisplayImageOptions coverOptions;
    /**
     * Set once storage permission is denied. It switches the failure hint to a permission message
     * and suppresses the network-error toast in onFailed.
     */
    private boolean storageDenied;
    private PicBooksInfo picBookInfo;
    private PdfDownloadTask downloadTask;
    private File picBookDir;
    private PicPagerAdapter pagerAdapter;
    private ArrayList<TaskDubBean> dubBeans;
    private String shareUrl, shareMessage;
    /**
     * Local like state, flipped at once on tap before the server answers, and reverted by
     * likePicBook when offline.
     */
    private int upvoteState;
    private String recordId;
    /**
     * Like state last known from the server. onDestroy compares it with picBookInfo.isUpvote to
     * decide whether to broadcast a change.
     */
    private int origUpvoteState;
    /**
     * Zero-based index kept in sync by onPageSelected.
     */
    private int currentPage = 0;
    /**
     * Number of page images, taken from pageFiles in initPager and returned by the adapter's
     * getCount.
     */
    private int pageCount = 0;
    /**
     * Download state: -1 not started, 0 started, 1 to 99 percent, 100 ready, -3 waiting for
     * consent on mobile data, -4 hint shown, -5 failed.
     */
    public int downloadState = -1;
    /**
     * Pool of page views released by destroyItem and reused by instantiateItem, so pages do not
     * allocate a new view each time.
     */
    private ArrayList<RecycleImageView> recycledViews = new ArrayList<>(4);
    private SparseArray<RecycleImageView> pageViews = new SparseArray<>();
    /**
     * Image files for pages 1 to pdfPage in order; list index 0 holds 1.jpg. Rebuilt by each
     * checkPageImages call.
     */
    private ArrayList<File> pageFiles = new ArrayList<>();
    /**
     * Bound in initData to the loading image, play button and seek bar, plus the pause and play
     * drawables, so dataHelper can reflect the playback state.
     */
    protected MediaViewController.ViewOptions playStateBinder = new MediaViewController.ViewOptions();// 播放状态记录者、绑定者、感知器
    /**
     * Start position passed to playAudio; nothing in this class changes it from 0.
     */
    private int playPositionMs = 0;
    private int maxProgress = 0;
    /**
     * Cleared in onDestroy so that a queued auto-play message does nothing after the page is gone.
     */
    private boolean isAlive = true;
    /**
     * Records which share target was tapped: 1 for chat, 2 for moments.
     */
    private int shareChannel = 0;

    /**
     * Inflation and setup run only while rootView is null. A recreated view reuses the same tree,
     * so events and observers are not registered twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_other_picbooks, null);
            setPageName("他人绘本主界面");
            initViews();
            initData();
        }
        return rootView;
    }

    private void initViews() {
        Logger2.onEvent(PAGE_NAME, "页面进入");
        contentView = findView(R.id.mLary);
        infoLayout = findView(R.id.mRlInfo);
        viewPager = findView(R.id.mVp);
        pageNumText = findView(R.id.mPageNum);
        nameText = findView(R.id.mTvName);
        titleText = findView(R.id.mTvTitle);
        flowerCountText = findView(R.id.mTvFlower);
        shareButton = findView(R.id.mIvShare);
        playButton = findView(R.id.mIvPlay);
        flowerButton = findView(R.id.mIvFlower);
        bottomLayout = findView(R.id.mLlBottom);
        photoView = findView(R.id.mIvPhoto);
        photoBgView = findView(R.id.mIvPhotoBg);
        playLayout = findView(R.id.mRlPLay);
        buttonsLayout = findView(R.id.mRlBtns);
        downloadProgress = findView(R.id.mPbDown);
        gestureView = findView(R.id.mVBlockLayer);
        seekBar = findView(R.id.mSbar);
        studyButton = findView(R.id.mBtnStudyPicBook);
    }

    private void initData() {
        Bundle bundle = getArguments();
        // Without arguments there is no recordId to load, so the page closes at once.
        if (bundle == null || rootView == null) {
            close(true);
            return;
        }

        // These events come back through onMessage: 5107 reloads details, 19001 and 20001 are
        // permission grants, and 18990 is a denial.
        registerEvent(5107);
        registerEvent(19001);
        registerEvent(20001);
        registerEvent(18990);

        // Used only for the detail request; bindPicBookInfo later overwrites it with the server's
        // recordId.
        recordId = bundle.getString("id", bundle.getString(""));

        ensureDataHelper();
        playStateBinder
                .withViewsAndBar((ImageView) findView(R.id.mIvULoading), playButton, seekBar)
                .withModes(R.drawable.icon_audio_pause, R.drawable.ic_task_myplay);

        currentUser = UserSession.getCurrentUser();

        // Cover options with 5 dp padding on every side, used for the cover image in the unlock
        // dialog.
        coverOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F));

        gestureView.setListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        viewPager.setListener(this);

        // Network changes arrive in update; the observer is removed in onDestroy.
        NotifyCenter.addObserver("network_changed", this);
        loadPicBookInfo();
    }

    /**
     * Runs from onDownloadReady, so the page views already exist when the info panel appears.
     * Returns quietly if details were never loaded.
     */
    private void bindPicBookInfo() {
        if (picBookInfo == null)
            return;
        infoLayout.setVisibility(View.VISIBLE);
        infoLayout.setBackgroundResource(R.color.white);
        recordId = picBookInfo.recordId;
        shareUrl = picBookInfo.shareUrl;
        upvoteState = picBookInfo.isUpvote;
        // Overrides realMaxTime with the recording's own total. For example, totalTime 30.5
        // becomes 30500 ms, while the seek-bar max keeps the value onDownloadReady set.
        UserPicBookRecBean recBean = JsonWrapper.fromJson(picBookInfo.lrcContent, UserPicBookRecBean.class);
        if (recBean != null) {
            recList = recBean.list;
            realMaxTime = (int) (recBean.totalTime * 1000.0F);
        }
        if (realMaxTime == 0)
            realMaxTime = 1;// 防止除数为0

        if (picBookInfo.avatar != null) {
            DisplayImageOptions options = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, DensityUtil.dpToPx(300.0F));
            photoView.init(picBookInfo.avatar.path, options);
            // The photo frame shows only when withFrame is 1; any other value hides it but keeps
            // its space.
            photoBgView.setVisibility(picBookInfo.avatar.withFrame == 1 ? View.VISIBLE : View.INVISIBLE);
        }
        nameText.setText(picBookInfo.realName);
        titleText.setText(picBookInfo.title);
        origUpvoteState = picBookInfo.isUpvote;
        flowerButton.setImageResource(picBookInfo.isUpvote == 0 ? R.drawable.icon_praise_normal : R.drawable.icon_praise_press);
        // A zero like count hides the number instead of showing "0".
        if (picBookInfo.upVoteNum == 0) {
            flowerCountText.setVisibility(View.GONE);
        } else {
            flowerCountText.setText(picBookInfo.upVoteNum + "");
            flowerCountText.setVisibility(View.VISIBLE);
        }
        ViewUtil.setVisibility(rootView, R.id.mIvShare, View.VISIBLE);
        // Dereferences currentUser.uid, so this assumes a logged-in user from UserSession.
        String btnTxt = picBookInfo.userId.equals(currentUser.uid) ? "再录一次" : "我也要录绘本";
        studyButton.setText(btnTxt);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mIvBack:
                Logger2.onEvent(PAGE_NAME, "返回");
                close(true);
                break;
            case R.id.mIvNextPdf:
                log("点击PDF下一页");
                changePage(NEXT_PAGE);
                break;
            case R.id.mIvPrePdf:
                log("点击PDF上一页");
                changePage(PREV_PAGE);
                break;
            case R.id.mIvShare:// 分享
                Logger2.onEvent(PAGE_NAME, "分享");
                if (picBookInfo == null)
                    return;
                if (currentUser == null)
                    currentUser = UserSession.getCurrentUser();
                if (currentUser != null && currentUser.uid.equals(picBookInfo.userId)) {// 如果用户自己分享
                    picBookInfo.shareLink.title = "我刚刚录了一个绘本作品，进来送朵小花鼓励一下吧~";
                    picBookInfo.shareLink.content = "我们都在玩无忧课堂的绘本图书馆，一起来呗？！";
                    ShareHelper.share(this, picBookInfo.shareLink, "", "");
                } else {
                    picBookInfo.shareLink.title = "真不错！我刚刚听了" + picBookInfo.realName + "的绘本作品，进来送朵小花鼓励一下吧~";
                    picBookInfo.shareLink.content = "我们都在玩无忧课堂的绘本图书馆，一起来呗？！";
                    ShareHelper.share(this, picBookInfo.shareLink, "", "");
                }
                break;
            case R.id.mLlFlower: {
                Logger2.onEvent(PAGE_NAME, "送花");
                // Toggles the like and animates the icon before the request is sent. Liking passes
                // 1 to likePicBook, and unliking passes 0.
                int count = -1;
                if (this.upvoteState == 1) {
                    AnimUtil.switchImage(flowerButton, R.drawable.icon_praise_press, R.drawable.icon_praise_normal);
                    this.upvoteState = 0;
                    count = -1;
                } else {
                    AnimUtil.switchImage(flowerButton, R.drawable.icon_praise_normal, R.drawable.icon_praise_press);
                    this.upvoteState = 1;
                    count = 1;
                }
                likePicBook(count != -1 ? 1 : 0);
            }
            break;
            case R.id.mLlDownHint:
                log("点击尝试继续下载");
                ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.GONE);
                checkAndDownload(true);
                break;
            case R.id.mBtnRePlay:// 再听一次
                Logger2.onEvent(PAGE_NAME, "再听一次");
                changePage(0);
                break;
            case R.id.mRlPLay://播放/暂停
                Logger2.onEvent(PAGE_NAME, "播放\\暂停");
                playAudio();
                break;
            case R.id.mBtnStudyPicBook:
                if (picBookInfo.userId.equals(currentUser.uid)) {
                    Logger2.onEvent(PAGE_NAME, "再录一次按钮");
                } else {
                    Logger2.onEvent(PAGE_NAME, "我也要录绘本按钮");
                }

                // When the pay gate is off, every user goes straight to recording, skipping the
                // VIP and unlock checks.
                if (!UserSession.isShowPay2()) {
                    openStudyPage();
                    break;
                }
                // Free books need unLock 1, or an unlock dialog for 0. VIP books need vipStatus 1,
                // or the VIP dialog for 0 (never VIP) and 2 (expired). Any other value does
                // nothing.
                if (picBookInfo.isVip == 0) {
                    // 免费绘本,需要判断是否已解锁
                    if (picBookInfo.unLock == 0) {
                        showUnlockDialog();
                    } else if (picBookInfo.unLock == 1) {
                        openStudyPage();
                    }
                } else if (picBookInfo.isVip == 1) {
                    if (currentUser.vipStatus == 1) {
                        //是VIP，直接进入页面
                        openStudyPage();
                    } else if (currentUser.vipStatus == 0 || currentUser.vipStatus == 2) {
                        showVipDialog();
                    }
                }
                break;

            // Share buttons inside a dialog record the channel and then share to the matching
            // platform.
            case R.id.wx_ll:
                shareChannel = 1;
                shareToWeixin(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.wx_moment_ll:
                shareChannel = 2;
                shareToWeixin(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.mBtnOk:
                Logger2.onEvent(PAGE_NAME, "离开");
                close(true);
                break;
            case R.id.mBtnCancel:
                dismissDialog(REQ_CANCEL_DIALOG);
                break;
            case R.id.share_close_iv:
                dismissDialog(REQ_VIP_DIALOG);
                break;
            // Opens the parent-mode page with type 0 and the book's saleUrl so the user can buy or
            // renew VIP.
            case R.id.mTvDlgVIP:
                // 提示升级VIP或续期VIP
                dismissDialog(REQ_VIP_DIALOG);
                if (picBookInfo == null)
                    return;
                if (currentUser.vipStatus == 0) {
                    Logger2.onEvent(PAGE_NAME, "升级VIP弹窗");
                } else {
                    Logger2.onEvent(PAGE_NAME, "续期VIP弹窗");
                }
                new PageHost.IntentBuilder(this, new ParentModeFragment()).put("type", 0).put("data", picBookInfo.saleUrl).start();
                break;
            // Tapping the error view removes it and retries the detail request.
            case R.id.mRlNetError:
                hideNetworkError();
                loadPicBookInfo();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Passes the full detail bean as JSON with type 1 to the recording activity.
     */
    private void openStudyPage() {
        Logger2.onEvent(PAGE_NAME, "我也要录绘本");
        Intent intent = new Intent(getContext(), StudyPicBooksAct.class);
        intent.putExtra("data", JsonWrapper.toJsonString(picBookInfo));
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    /**
     * The dialog view is inflated once and cached; only its texts change per call. For a vipStatus
     * other than 0 or 2, the three texts are set to null. It shares REQ_VIP_DIALOG with the unlock
     * dialog, so one dismiss call closes either.
     */
    public void showVipDialog() {
        if (rootView == null)
            return;
        if (vipDialogView == null) {
            vipDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_vip, null);
            vipTipText = (CustomTextView) vipDialogView.findViewById(R.id.share_tip_tv);
            vipButton = (CustomTextView) vipDialogView.findViewById(R.id.mTvDlgVIP);
            vipDescText = (CustomTextView) vipDialogView.findViewById(R.id.mTvShareDesc);
            vipCover = (RecycleImageView) vipDialogView.findViewById(R.id.riv_pb_cover);
        }
        String title = null, button = null, shareTips = null;
        if (currentUser.vipStatus == 0) {
            Logger2.onEvent(PAGE_NAME, "升级VIP弹窗");
            title = "升级VIP会员，全场绘本免费读";
            button = "立即升级VIP";
            shareTips = "分享给好友，好友领取后，两人也可免费升级";
        } else if (currentUser.vipStatus == 2) {
            Logger2.onEvent(PAGE_NAME, "续期VIP弹窗");
            title = "VIP会员过期啦，赶紧续期学习吧";
            button = "立即续VIP";
            shareTips = "分享给好友，好友领取后，两人都可免费续期";
        }
        vipTipText.setText(title);
        vipButton.setText(button);
        vipDescText.setText(shareTips);
        showDialog(REQ_VIP_DIALOG, vipDialogView, true, R.style.NormalDialog);
    }

    /**
     * Needs picBookInfo set, because it reads the cover. A successful share then triggers
     * unlockPicBook from onMessage.
     */
    public void showUnlockDialog() {
        Logger2.onEvent(PAGE_NAME, "限免分享弹窗");
        if (rootView == null)
            return;
        if (unlockDialogView == null) {
            unlockDialogView = View.inflate(rootView.getContext(), R.layout.dialog_picbook_share_unlock, null);
            unlockTipText = (CustomTextView) unlockDialogView.findViewById(R.id.share_tip_tv);
            subTitleText = (CustomTextView) unlockDialogView.findViewById(R.id.tv_sub_title);
            unlockCover = (RecycleImageView) unlockDialogView.findViewById(R.id.riv_pb_cover);
        }

        ViewUtil.setText(unlockDialogView, R.id.share_tip_tv, "绘本限时免费哦，分享立即阅读");
        ImageLoaderUtil.loader.displayImage(picBookInfo.cover, unlockCover, coverOptions);
        showDialog(REQ_VIP_DIALOG, unlockDialogView, true, R.style.NormalDialog);
    }

    private boolean isLastPage() {
        return currentPage >= pageCount;
    }

    private void showTipDialog(int req, int styleResId, int page) {
        if (rootView == null)
            return;
        log("显示Dialog=" + req + ",from=" + page + " >>>");
        // show tip
        View contentView = View.inflate(rootView.getContext(), styleResId, null);
        // Inflates a new view on each call with the shared dialog content string, and passes false
        // where the VIP dialogs pass true.
        ViewUtil.setText(contentView, R.id.mTvContent, R.string.study_picbooks_dlg_content);
        showDialog(req, contentView, false, R.style.NormalDialog);
    }

    /**
     * Offline, it shows the network error view with code 0 and sends nothing. Otherwise the reply
     * arrives in onHttpOK or onHttpError with REQ_PICBOOK_DETAIL.
     */
    private void loadPicBookInfo() {
        if (!NetUtil.checkNet(getContext())) {
            showToast(R.string.net_connect_exception);
            showErrorView(0);
            return;
        }
        showLoading(true);
        // 用户绘本详情
        new HttpRequest().setRequestCode(REQ_PICBOOK_DETAIL).setUrl(ApiUrls.PICTURE_BOOK_USER_RECORD_DETAIL_URL).addParam("recordId", recordId).setCallback(this).send(this);
    }

    /**
     * likeStatus 1 means like and 0 means unlike. Offline, it restores the opposite state, so the
     * optimistic flip in onClick is undone.
     */
    private void likePicBook(int likeStatus) {
        if (!NetUtil.checkNet(getContext())) {
            showToast(R.string.net_connect_exception);
            upvoteState = likeStatus == 1 ? 0 : 1;
            flowerButton.setImageResource(upvoteState == 1 ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
            return;
        }
        // 点赞
        new HttpRequest().setRequestCode(REQ_LIKE).setUrl(ApiUrls.SET_LIKE_PICTURE_ALT_URL).addParam("recordId", recordId).addParam("likeStatus", likeStatus).setCallback(this).send(this);
    }

    /**
     * Only a failed detail load changes the layout; like and unlock failures only show a toast,
     * preferring the server message when present.
     */
    @Override
    public void onHttpError(int reqcode, int errcode, String msg, Throwable throwable) {
        switch (reqcode) {
            case REQ_PICBOOK_DETAIL:// 获取绘本详情失败
                hideLoading();
                showErrorView(1);
                break;
            case REQ_LIKE:// 点赞失败
                showToast(TextUtils.isEmpty(msg) ? "点赞失败，请重试" : msg);
                break;
            case REQ_UNLOCK:
                showToast(TextUtils.isEmpty(msg) ? "绘本解锁失败，重新分享试试~" : msg);
                break;
            default:
                break;
        }
    }


    /**
     * Dispatches on resp.code against the request codes and always returns false. hideLoading runs
     * first for every reply.
     */
    @Override
    public boolean onHttpOK(String url, BaseResponse resp) {
        hideLoading();
        switch (resp.code) {
            case REQ_PICBOOK_DETAIL:
                // Reads the bean from the "data" node; a null result shows the load-failed view
                // instead.
                picBookInfo = resp.getBean(PicBooksInfo.class, new String[]{"data"});
                if (picBookInfo == null) {
                    showErrorView(1);
                    return false;
                }
                // Sets the package directory that checkAndDownload, onDownloadReady and
                // checkPageImages all read, so it must come before any of them.
                picBookDir = StoragePaths.getPicbookFile(picBookInfo.bookId);
                titleText.setText(picBookInfo.title);
                int[] permissionCodes = {18932};
                // When the check returns true, no download starts here; the permission events in
                // onMessage call checkAndDownload(true) instead.
                boolean checked = PermissionUtil.checkFragmentPermissions(this, permissionCodes);
                if (checked)
                    return false;
                checkAndDownload(false);
                break;
            case REQ_LIKE:
                // Both fields default to 0 when missing from the reply.
                updateUpvote(resp.getInt(0, new String[]{"data", "likeNumber"}), resp.getInt(0, new String[]{"data", "likeStatus"}));
                break;
            case REQ_UNLOCK:// 限免解锁成功
                ToastUtil.show("绘本分享成功");
                // A successful unlock reloads the details so the unLock flag is refreshed.
                loadPicBookInfo();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Code 0 means no network and code 1 means the load failed; other codes show the view with its
     * previous texts. The view is inflated once and laid over the root 50 dp from the top, which
     * needs the root to be a RelativeLayout.
     */
    private void showErrorView(int code) {
        if (rootView == null)
            return;
        if (networkErrorView == null) {
            networkErrorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.topMargin = DensityUtil.dpToPx(50.0F);
            ((RelativeLayout) rootView).addView(networkErrorView, params);
        }
        networkErrorView.setVisibility(View.VISIBLE);
        if (code == 0) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "网络连接失败");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "请查看网络设置");
        } else if (code == 1) {
            ViewUtil.setText(networkErrorView, R.id.mTvNetError, "加载数据失败");
            ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "点击重新加载");
        }
        infoLayout.setVisibility(View.GONE);
    }

    /**
     * Detaches the view and drops the reference, so the next showErrorView inflates a new one.
     */
    private void hideNetworkError() {
        if (networkErrorView == null)
            return;
        ViewUtil.attachView(networkErrorView, null, null);
        networkErrorView = null;
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Records a free share for bookId. Success reloads details through onHttpOK, and failure shows
     * a toast.
     */
    private void unlockPicBook() {
        // 限免记录
        new HttpRequest().setRequestCode(REQ_UNLOCK).setUrl(ApiUrls.PICTURE_BOOK_FREE_SHARE_RECORD_URL).addParam("bookId", picBookInfo.bookId).setCallback(this).send(this);
    }

    /**
     * Events from the event bus and the share flow; codes not handled here go to the base class.
     */
    @Override
    public void onMessage(int event_id, int result, Object pdata) {
        switch (event_id) {
            // Steps back one page unless the first page is already showing.
            case 12002:// 手动翻页次数
                Logger2.onEvent(PAGE_NAME, "手动翻页次数");
                if (currentPage == 0)
                    return;
                changePage(PREV_PAGE);
                break;
            case 12003:// 手动翻页次数
                Logger2.onEvent(PAGE_NAME, "手动翻页次数");
                break;
            case 12004:// 自动播放
                if (!isAlive)
                    return;
                playAudio();
                break;
            // result 0 is a cancel and -1 is a failure. Any other value counts as success: it
            // sends the unlock request, broadcasts REQ_SHARE_DONE, closes the dialog and opens
            // recording without waiting for the unlock reply.
            case 103:// 分享结果
                if (result == 0) {// 渠道返回取消,没有调接口
                    showToast("取消分享");
                } else if (result == -1) {
                    showToast("分享失败");
                } else {// 图书馆绘本分享成功，调接口请求
                    unlockPicBook();
                    sendEvent(REQ_SHARE_DONE, 0, null);
                    dismissDialog(REQ_VIP_DIALOG);
                    openStudyPage();
                }
                break;
            case 19001://允许权限
            case 20001:
                checkAndDownload(true);
                break;
            // A denial still goes through checkAndDownload, so a failure shows the
            // storage-permission hint rather than the retry text.
            case 18990:// 禁止权限
                storageDenied = true;
                checkAndDownload(true);
                break;
            case 5107:
                loadPicBookInfo();
                break;
            default:
                super.onMessage(event_id, result, pdata);
                break;
        }
    }

    /**
     * Claims every non-null message after the base class has handled it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null)
            return false;
        int req = msg.what;
        super.handleMessage(msg);
        return true;
    }

    /**
     * Sentinels move by one page. Adjacent indices also step by one: from page 3, a target of 2
     * goes back and 4 goes forward. Any other index jumps straight there without animation. Does
     * nothing before initPager sets the adapter.
     */
    public void changePage(int page) {
        log("changePage:" + page);
        if (viewPager.getAdapter() == null)
            return;
        int current = viewPager.getCurrentItem();
        if (current == (page + 1) || page == PREV_PAGE)
            viewPager.setCurrentItem(current - 1, false);
        else if (current == (page - 1) || page == NEXT_PAGE)
            viewPager.setCurrentItem(current + 1, false);
        else if (current != page)
            viewPager.setCurrentItem(page, false);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * The int parameter shadows the field, so only origUpvoteState and the icon take the server's
     * state here. A count of 0 or less hides the number.
     */
    private void updateUpvote(int count, int upvoteState) {
        if (count <= 0) {
            flowerCountText.setVisibility(View.GONE);
        } else {
            flowerCountText.setVisibility(View.VISIBLE);
            flowerCountText.setText(count + "");
        }
        this.origUpvoteState = upvoteState;
        flowerButton.setImageResource(upvoteState == 1 ? R.drawable.icon_praise_press : R.drawable.icon_praise_normal);
    }

    /**
     * Expects an int[] of at least two items, where the second is the network state; 0 means
     * disconnected. Anything else is ignored.
     */
    @Override
    public void update(Observable arg0, Object pdata) {
        if (pdata == null || !(pdata instanceof int[]))
            return;
        int[] result = (int[]) pdata;
        if (result.length < 2)
            return;
        final int code = result[0];
        // 网络状态改变了
        switch (result[1]) {
            case 0:// 网络断开
                ToastUtil.show("网络断开了，请检查网络");
                failUnfinishedDownload();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Tracks the visible page for the back-page check in onMessage and for updatePageNumber.
     */
    @Override
    public void onPageSelected(int arg0) {
        this.currentPage = arg0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs loaded details, a data helper and a non-empty recAudio path; otherwise it does
     * nothing. Playback starts at playPositionMs.
     */
    public void playAudio() {
        if (picBookInfo == null || dataHelper == null || TextUtils.isEmpty(picBookInfo.recAudio))
            return;
        dataHelper.play(picBookInfo.recAudio, playPositionMs, playStateBinder);
    }

    /**
     * Shows a one-based number; for example, currentPage 0 with 12 pages reads "1 / 12".
     */
    private void updatePageNumber() {
        if (pageNumText != null)
            pageNumText.setText((currentPage + 1) + " / " + pageCount);
    }

    /**
     * Progress is in milliseconds, because onDownloadReady sets the max to realMaxTime. With
     * recList, the position is scaled to realMaxTime: max 20000, progress 5000 and realMaxTime
     * 40000 give 10 s. Without it, the same scaling applies only when realMaxTime exceeds the max
     * by more than 10 s and the max is above 1 s. Otherwise progress/1000 is used directly.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float seconds = progress;
        seconds = seconds / 1000;
        // A max of 0 becomes 1 so the scaling below never divides by zero.
        maxProgress = seekBar.getMax();
        if (maxProgress == 0)
            maxProgress = 1;// 防止除数为0
        if (recList != null && recList.size() > 0) {
            seconds = (progress / (float) maxProgress) * realMaxTime / 1000;
            jumpToTime(seconds, fromUser, recList, 0);
        } else {
            if (realMaxTime - maxProgress > 10 * 1000 && maxProgress > 1 * 1000) {
                seconds = (progress / (float) maxProgress) * realMaxTime / 1000;
                jumpToTime(seconds, fromUser, dubBeans, progress);
            } else {
                jumpToTime(seconds, fromUser, dubBeans, 0);
            }
        }
        log("onProgressChanged >>> progress=" + progress + " ,fromUser=" + fromUser + ", ms=" + seconds + ",  mMaxTime=" + maxProgress + " ,mRealMaxTime=" + realMaxTime + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Despite the parameter name, the time is in seconds, matching the from and end fields. List
     * index i is treated as page i. A null entry stops the scan.
     */
    private void jumpToTime(float ms, boolean fromUser, ArrayList<? extends PicBookRecBean> timeList, int position) {
        if (timeList == null)
            return;
        PicBookRecBean timeScope = null;
        for (int i = 0; i < timeList.size(); i++) {
            timeScope = timeList.get(i);
            if (timeScope == null)
                return;
            // Both ends are inclusive, so a time on a shared boundary matches two entries and the
            // later page wins. With [0, 4.5] and [4.5, 9], the time 4.5 ends on page 1.
            if (ms >= timeScope.from && ms <= timeScope.end) {
                log("page=" + i + " ,from=" + timeScope.from + " ,end=" + timeScope.end);
                if (fromUser && picBookInfo != null) {
                    // A non-zero position is used as the seek point in milliseconds; otherwise the
                    // audio seeks to the start of the matched entry.
                    int seekPosition = position != 0 ? position : (int) (timeScope.from * 1000.0F);
                    dataHelper.seekTo(picBookInfo.recAudio, seekPosition);
                }
                changePage(i);// 切换到i页
            }
        }
    }

    /**
     * picBookDir must already be set from the detail reply. autoStart true downloads on mobile
     * data without asking; false shows the mobile-data hint when the network type is 2, and a
     * failure otherwise.
     */
    private void checkAndDownload(boolean autoStart) {
        if (rootView == null)
            return;
        File nomedia = null;
        boolean needDown = true;
        if (picBookDir.exists()) {
            // Reads at most 64 characters of .nomedia, which stores the package time of the last
            // complete download.
            int max = 64;
            nomedia = new File(picBookDir, ".nomedia");
            String mediaTime = AsrUtils.readFile(nomedia.getAbsolutePath(), max);
            File sentenceFile = new File(picBookDir, SENTENCE_FILE_NAME);
            File audioFile = new File(picBookDir, AUDIO_FILE_NAME);
            // A stored time that differs from packageTime forces a new download even when all
            // files exist. checkPageImages also fills pageFiles as a side effect.
            needDown = !(sentenceFile.exists() && audioFile.exists() && !TextUtils.isEmpty(mediaTime)
                    && mediaTime.equals(picBookInfo.packageTime) && checkPageImages());
        }
        if (!needDown) {
            //已下载,初始化PDF
            onDownloadReady();
        } else {
            //未下载，检查网络，下载
            if (NetUtil.isWIFIConnection(rootView.getContext())) {
                // wifi连接直接下载
                startDownload(false);
            } else {
                // Type 0 means no network, so the state is set to failed without trying.
                int type = NetLis.getNetType(rootView.getContext());
                if (type == 0) {
                    showToast("请检查您的网络");
                    downloadState = -5;// 下载失败
                    updateDownloadState(downloadState);
                    log(":下载PDF请检查您的网络");
                } else {
                    // 非wifi

                    if (autoStart) {
                        startDownload(false);
                        //自动下载并且有流量
                    } else {
                        if (NetLis.getNetType(rootView.getContext()) == 2) {
                            downloadState = -3;
                            updateDownloadState(downloadState);
                        } else {
                            downloadState = -5;// 下载失败
                            updateDownloadState(downloadState);
                        }

                    }
                }
            }
        }
    }

    /**
     * 判断文件夹图片名是否完整
     * */
    public boolean checkPageImages() {
        // Checks for images/1.jpg up to pdfPage.jpg and stops at the first missing file, leaving
        // pageFiles partly filled. A pdfPage of 0 returns true with an empty list.
        if (picBookInfo == null)
            return false;
        File images = new File(picBookDir, "images");
        if (pageFiles.size() != 0)
            pageFiles.clear();
        File imgFile;
        for (int i = 1; i <= picBookInfo.pdfPage; i++) {
            imgFile = new File(images, i + ".jpg");
            if (!imgFile.exists()) {
                log("checkJPG >>> 第 " + i + " 张图片不存在");
                return false;
            } else {
                pageFiles.add(imgFile);
            }
        }
        return true;
    }

    /**
     * With localExsit true, progress starts at 100 and no URL is requested. Otherwise
     * DicFileHelper starts the package download for bookId and packageTime. scheduleCheck(0)
     * begins polling at once.
     */
    private void startDownload(boolean localExsit) {
        downloadState = 0;
        initDownloadView();
        if (downloadTask == null)
            downloadTask = new PdfDownloadTask();
        String pdfUrl = null;
        if (!localExsit) {
            pdfUrl = DicFileHelper.downloadPicbookPackage(picBookInfo.bookId, picBookInfo.packageUrl, picBookInfo.packageTime);
        } else {
            downloadTask.progressValue = 100;
        }
        downloadTask.start(pdfUrl);
        downloadTask.scheduleCheck(0);
    }

    /**
     * The ViewStub can be inflated only once, so its views are kept after the first call.
     */
    private void initDownloadView() {
        if (downloadStub == null) {
            downloadStub = findView(R.id.mVsbDown);
            downloadView = (ViewGroup) downloadStub.inflate();
            downloadProgress = (ProgressBar) downloadView.findViewById(R.id.pb_current_value);
            downloadValueText = (TextView) downloadView.findViewById(R.id.tv_down_value);
            foxProgressView = downloadView.findViewById(R.id.ll_fox_pb);
            progressBgView = downloadView.findViewById(R.id.rl_pb_bg);
            foxView = (ImageView) downloadView.findViewById(R.id.mIvFox);
            ViewUtil.setVisibility(downloadView, R.id.mTvDownHint2, View.INVISIBLE);
            AnimUtil.startFrameAnim(foxView);
        }
        downloadView.setVisibility(View.VISIBLE);
        ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.GONE);
        // Posted so the width is read after layout; before that, getMeasuredWidth would be 0 and
        // the bar would not move.
        downloadValueText.postDelayed(new Runnable() {
            @Override
            public void run() {
                int max = progressBgView.getMeasuredWidth();
                pixelsPerPercent = max / 100.0;
                foxProgressView.scrollTo(0, 0);
            }
        }, 0);
    }

    /**
     * 网络断开时，将未完成的下载置为失败
     */
    public void failUnfinishedDownload() {
        // Only states from -1 to 99 count as unfinished; ready (100) and earlier failures are left
        // alone.
        if (downloadTask == null)
            return;
        if (downloadState >= -1 && downloadState < 100) {
            downloadTask.onFailed();
        }
    }

    /**
     * 下载状态变更
     */
    public void updateDownloadState(int downState) {
        // States 1 to 99 resize the bar and move the fox; 100, -1, -2, 0 and unknown negatives
        // change nothing on screen.
        downloadState = downState;
        if (downState == -5) {
            ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
            if (storageDenied) {
                ViewUtil.setText(rootView, R.id.mTvDownHint, "下载失败，需要访问你的存储卡权限才能下载");
                ViewUtil.setText(rootView, R.id.mTvDownCon, "");
            } else {
                ViewUtil.setText(rootView, R.id.mTvDownHint, "下载失败，点击尝试");
                ViewUtil.setText(rootView, R.id.mTvDownCon, "重新下载");
            }
            log("UI PDF 下载失败，点击尝试重新下载");
            if (downloadView != null)
                downloadView.setVisibility(View.GONE);
        } else if (downState == -4) {
            ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
        } else if (downState == -3) {
            ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
            ViewUtil.setText(rootView, R.id.mTvDownHint, "您当前未使用wifi网络，下载绘本将产生网络流量");
            ViewUtil.setText(rootView, R.id.mTvDownCon, "继续下载");
            log("UI PDF 您当前未使用wifi网络，下载绘本将产生网络流量");
        } else if (downState != -2 && downState != -1 && downState != 0) {
            // Skipped until the download view exists and is visible.
            if (downState > 0 && downState < 100) {
                if (foxProgressView == null)
                    return;
                if (downloadView.getVisibility() != View.VISIBLE)
                    return;
                downloadValueText.setText(downState + "%");
                ViewGroup.LayoutParams params = downloadProgress.getLayoutParams();
                params.width = (int) (pixelsPerPercent * downState);
                downloadProgress.setLayoutParams(params);
                // A negative scroll moves the fox right. With 4 px per percent, 30% gives a 120 px
                // bar and a scroll of -120.
                foxProgressView.scrollTo((int) (-pixelsPerPercent * downState), 0);
            }
        }
    }

    /**
     * Marks the state as ready before the root check, so a later failUnfinishedDownload leaves it
     * alone even when the page has closed.
     */
    private void onDownloadReady() {
        downloadState = 100;
        if (rootView == null) {
            log("mRoot=null，本页面已经关闭");
            return;
        }
        initPager();
        showContent();
        File sentenceFile = new File(picBookDir, SENTENCE_FILE_NAME);
        // Reads the whole file; the limit is its length plus one.
        int length = (int) (sentenceFile.length() + 1);
        String lrc = AsrUtils.readFile(sentenceFile.getAbsolutePath(), length);
        dubBeans = JsonWrapper.parseList(lrc, TaskDubBean.class);// 解析File
        ViewUtil.setVisibility(rootView, R.id.mIvShare, View.VISIBLE);
        if (dubBeans != null && dubBeans.size() > 0) {
            // The last entry's end, in seconds, becomes the seek-bar range in milliseconds. A null
            // last entry returns early, skipping bindPicBookInfo and auto-play.
            TaskDubBean timeObj = dubBeans.get(dubBeans.size() - 1);
            if (timeObj == null) {
                return;
            }
            realMaxTime = (int) (timeObj.end * 1000.0F);
            seekBar.setMax(realMaxTime);
        }
        bindPicBookInfo();
        // Auto-play runs after a delay of 100 through onMessage event 12004, which checks isAlive
        // first.
        sendMessage(REQ_AUTO_PLAY, 0, null, 100);
    }

    /**
     * Runs checkPageImages again so that pageFiles covers pages fetched by a download that just
     * finished.
     */
    private void initPager() {
        checkPageImages();
        pageCount = pageFiles.size();
        pagerAdapter = new PicPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Detaching the download view removes the progress UI for good; a later download recreates it
     * only if downloadStub is still null.
     */
    private void showContent() {
        ViewUtil.attachView(downloadView, null, null);
        viewPager.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showToast(Object msg) {
        ToastUtil.show(msg);
    }

    /**
     * Stops polling and removes the network observer. If the server's like state differs from the
     * loaded one, it broadcasts REQ_PICBOOK_DETAIL so other pages can refresh.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isAlive = false;
        if (downloadTask != null) {
            log("mPBar 移除下载任务");
            downloadTask.stop(true);
        }
        NotifyCenter.removeObserver("network_changed", this);
        if (picBookInfo != null && origUpvoteState != picBookInfo.isUpvote) {
            sendEvent(REQ_PICBOOK_DETAIL, 0, null);
        }
    }

    /**
     * Only the WEIXIN and WEIXIN_CIRCLE targets are passed through; the title comes from the share
     * link and the content from its subTitle.
     */
    private void shareToWeixin(SHARE_MEDIA platform) {
        if (picBookInfo == null)
            return;

        SHARE_MEDIA share_platform = platform;
        if (SHARE_MEDIA.WEIXIN == platform) {
            share_platform = SHARE_MEDIA.WEIXIN;
        } else if (SHARE_MEDIA.WEIXIN_CIRCLE == platform) {
            share_platform = SHARE_MEDIA.WEIXIN_CIRCLE;
        }
        Logger2.share(this, 3).setImage(picBookInfo.cover)
                .setUrl(picBookInfo.shareLink.url).setExtras(null, null, null)
                .setTitle(picBookInfo.shareLink.title).setContent(picBookInfo.shareLink.subTitle)
                .shareTo(share_platform);
    }

    /**
     * Positions outside pageFiles get an empty image rather than an error.
     */
    private class PicPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log("instantiateItem >> " + position);
            RecycleImageView recycleImageView;
            // Reuses a pooled view when one is free; a new view gets a transparent background.
            if (recycledViews.size() > 0) {
                recycleImageView = recycledViews.remove(0);
            } else {
                recycleImageView = new RecycleImageView(container.getContext());
                recycleImageView.setBackgroundColor(Color.TRANSPARENT);
            }
            pageViews.append(position, recycleImageView);
            String path = null;
            if (position > -1 && position < pageFiles.size())
                path = pageFiles.get(position).getAbsolutePath();
            if (path != null) {
                recycleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                recycleImageView.init("file://" + path, null);
            } else {
                recycleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                recycleImageView.init(null, null);
            }
            container.addView(recycleImageView);
            return recycleImageView;
        }

        /**
         * Returns the page's view to the pool before removing it, so the next instantiateItem can
         * reuse it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log("destroyItem >> " + position);
            View view = (View) object;
            if (view instanceof RecycleImageView) {
                RecycleImageView recycleImageView = (RecycleImageView) object;
                recycledViews.add(recycleImageView);
                pageViews.remove(position);
            }
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    /**
     * Polls download progress. progressValue starts at 0, and startDownload sets it to 100 for a
     * local package. onComplete and onFailed are the base task's callbacks.
     */
    private class PdfDownloadTask extends PollingProgressTask.ProgressBarTask {
        private int progressValue = 0;

        /**
         * Touches the bar only when the value changes.
         */
        @Override
        protected boolean updateProgress(int value) {
            if (downloadProgress.getProgress() != value)
                downloadProgress.setProgress(value);
            return false;
        }

        /**
         * Queries DownloadManager only while below 100, and reschedules with a delay of 100 while
         * progress is between 0 and 99. A value of -1 or 100 stops polling.
         */
        @Override
        public void run() {
            int progress = progressValue;
            if (progress < 100) {
                progress = DownloadManager.getProgress(key);
                progressValue = progress;
            }
            onProgress(progress);
            updateDownloadState(progress);
            if (progress > -1 && progress < 100)
                scheduleCheck(100);
        }

        /**
         * The network-error toast is skipped when storage was denied, because the hint already
         * explains the failure.
         */
        @Override
        protected void onFailed() {
            UserPicBookDetailFragment.this.log("下载失败");
            downloadState = -5;// 失败
            updateDownloadState(downloadState);
            if (!storageDenied)
                UserPicBookDetailFragment.this.showToast(R.string.download_net_err);
        }

        /**
         * A finished download goes through the same path as an existing local package.
         */
        @Override
        protected void onComplete() {
            UserPicBookDetailFragment.this.log("下载完成");
            onDownloadReady();
        }

    }

}
