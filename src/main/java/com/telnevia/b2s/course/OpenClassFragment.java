/*
 * Runs the live-class screen inside OpenClassAct: it shows the course PDF and its download
 * progress, the teacher's video, the chat panel, the member list, the hand-raise button and pop-up
 * answer and purchase web pages. Setup runs once from onCreateView through initView, initClass and
 * initCourse, and all later state comes from the shared TalkController instance (classCore) and
 * the ClassMsg held by the activity. Timed UI work is queued with numeric ids through sendMessage
 * and handled in onMessage or handleMessage. For example, the PDF layer hides itself 5 s after
 * being shown, and the parents-meeting countdown posts itself again every second. Web pages are
 * loaded into one of two lazily found WebViews that share one WebViewClient, whose overrideUrl
 * routes app-specific links to payment, sharing, new screens or system intents.
 */
package com.telnevia.b2s.course;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.ClientCertRequest;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.OpenClassAct;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.CourseBeans;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.classbean.ClassMsg;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.net.CommonParams;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.pay.PayManager;
import com.telnevia.b2s.pay.PayWebHelper;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.adapter2.ClassMemberAdapter;
import com.telnevia.b2s.adapter2.PublicMsgAdapter;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.SoftKeyboardWatcher;
import com.telnevia.b2s.util.ToastUtil;
import com.telnevia.b2s.view.CommentInputView;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PullRefreshListView;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.core.PdfPageAdapter;
import com.telnevia.talkcore.core.TalkController;
import com.gardenor.afast.utils.NetUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.LinkedList;

import app.frame.BaseAct;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import app.http.CookieUtils;
import app.http.HttpCenter;
import app.http.RequestParams;
import z.store.ConfigStore;

/**
 * 上课页面
 * OpenClassAct.java容器
 */
public class OpenClassFragment extends PageHost implements View.OnClickListener,
		PayManager.PayCallback, PullRefreshListView.PullRefreshListener,
		TalkConstants {

	/**
	 * Message and event ids for this screen; the rest of the class mostly posts and matches the
	 * same values as bare literals (3901, 3903, 3908, 3912 and so on), so a renumbering here has
	 * to be matched at those call sites.
	 */
	public static final int MSG_ENTER_CLASS = 3900;
	public static final int MSG_CLASS_DIALOG_SHOW = 3901;
	public static final int MSG_CLASS_DIALOG_HIDE = 3902;
	public static final int MSG_CLASS_DIALOG_CLOSE = 3903;
	public static final int MSG_CLASS_DIALOG_RESUME = 3904;
	public static final int MSG_CLASS_DIALOG_DISMISS = 3905;
	private static final int MSG_PARENTS_MEETING_CANCEL = 3906;
	private static final int MSG_PARENTS_MEETING_COUNTDOWN = 3907;
	/**
	 * Static, so the teacher label set in initClass stays in place for every later instance in the
	 * same process; used as the analytics category in the Logger2.onEvent calls.
	 */
	public static String className = "上课";

	/**
	 * These PDF ids share their values with the dialog ids above (for example MSG_PDF_SHOW equals
	 * MSG_CLASS_DIALOG_RESUME, 3904), so a handler can only tell them apart by context.
	 */
	public static final int MSG_PDF_DOWNLOAD_FAIL = MSG_CLASS_DIALOG_SHOW;
	public static final int MSG_PDF_DOWNLOAD_PROGRESS = MSG_CLASS_DIALOG_HIDE;
	public static final int MSG_PDF_DOWNLOAD_DONE = MSG_CLASS_DIALOG_CLOSE;
	public static final int MSG_PDF_SHOW = MSG_CLASS_DIALOG_RESUME;
	public static final int DELAY_LONG_MS = 5000;
	public static final int MSG_MEMBER_LIST_SHOW = 3908;
	public static final int MSG_MEMBER_LIST_HIDE = 3909;
	public static final int MSG_WEB_SHOW = 3910;
	public static final int MSG_WEB_HIDE = 3911;
	public static final int MSG_WEB_PAY_SHOW = 3912;
	public static final String URL_NONE = "-1";
	public static final int WEB_WIDTH_BASE = 120;
	public static final int WEB_HEIGHT_BASE = 160;
	public static final int MSG_LIST_MAX = 5;
	public static final int MSG_LIST_MIN = 15;

	public TextView loadingText; // 视频加载提示
	public TextView payText; // 支付
	public String payUrl;
	/**
	 * Set in initClass from TalkController.getInstance(); stays null if the activity's initData
	 * fails, and log() checks for that case.
	 */
	private TalkController classCore;
	private ImageView teaVoiceView; // 喇叭图像
	private ImageView teaPhotoView; // 老师头像
	private ImageView videoZoomView; // 视频缩放按钮
	private ViewStub memberStub;
	private RelativeLayout pdfLayer; // pdf图片区域层
	private RelativeLayout remoteVideoLayer; // 远程视频窗口
	private PdfPageAdapter pdfManager;
	private ListView msgListView;
	private PullRefreshListView memberListView;
	private CommentInputView inputControlor; // 留言输入框
	private PublicMsgAdapter msgAdapter;
	private ClassMemberAdapter memberAdapter;
	private View handsBgView; // 举手按钮背景动画
	private View msgBgView;
	private float screenDensity;
	private float videoBaseX;
	private int screenWidth;
	private View videoLayer; // 主视频窗口层
	private View memberHeadView; // 课程成员headview
	private ProgressBar downProgressBar; // 下载进度条
	private TextView downValueText; // 下载百分比
	private ImageView videoTipView; // 视频提示
	private ImageView listButtonView; // 课程成员按钮
	private CustomTextView memberNumView;
	private ViewStub downStub; // pdf下载进度布局
	private ViewStub msgStub;
	private WebView payWebView; // 支付网页
	private ImageView webLoadingView; // 网页加载图标
	private ImageView payLoadingView; // 支付网页加载图标
	private TextView webRefreshView; // 答题网页刷新
	private TextView payRefreshView; // 支付刷新
	private View webBgView; // 网页背景
	private String webUrl;
	private View foxLayer;
	private View progressBgView;
	private ImageView foxView;
	// 每1%进度对应的宽度
	private double percent;
	private ViewGroup downLayer;
	private ViewGroup msgLayer;
	private ViewGroup memberLayer;
	private SurfaceView videoSurface;
	/**
	 * Comes from the hosting OpenClassAct; its mType picks the live (0) or preview (1) layout in
	 * initCourse, and its mDownPro gates the PDF page arrows.
	 */
	private ClassMsg classMsg;
	private NodeInfo nodeInfo;
	/**
	 * Held only until the countdown reaches zero; sendParentsMeeting commits its action once and
	 * then clears it, so a second zero tick does nothing.
	 */
	private BaseAct meetingAct;
	private String failingUrl; // 刷新的网址
	private View extraView;
	/**
	 * Last chat message found by refreshMsgs; MsgAnimListener reads it when the slide-out
	 * animation ends to set the ticker text.
	 */
	private NodeInfo lastMsg;
	private TranslateAnimation msgOutAnim;
	private AnimationSet payShowAnim;
	private String payId;
	private CourseBeans.StuInClassBean stuInClass;
	private RelativeLayout webLayer; // 加载网页容器
	private RelativeLayout payWebLayer; // 加载支付网页容器
	private WebView webView; // 网页区域
	public TextView pdfNumText; // 当前页数与总页数
	public TextView handsUpText; // 举手抢麦textview
	public TextView msgText;
	public TextView countdownText; // 家长会倒计时
	/**
	 * True while the chat panel is open; onBackPressed closes this panel first, before it looks at
	 * the member list.
	 */
	private boolean isShowMsg = false;
	private boolean isPdfLayerHidden = true;
	private boolean isShowMember = false;
	/**
	 * Set by refreshMembers while the member list is closed, so the adapter is rebuilt only once,
	 * in toggleMemberList, when the list is next opened.
	 */
	private boolean needRefreshMember = false;
	private boolean isPlaying = false;
	private boolean isVideoMin = false;
	/**
	 * Set by the meeting close button; onMessage's 3905 case checks it on each tick, so the
	 * countdown stops at the next second.
	 */
	private boolean isMeetingClosed = false;
	/**
	 * Values used here: 0 answer page, 1 purchase page, 5 after a qtype=5 link, 11 after a
	 * qtype=11 link, and -1 after closeWeb; it picks the analytics labels and the close behaviour.
	 */
	private int currWebMode = 0; // 当前显示的web类型
	/**
	 * Passed to PayManager.startPay to tag where the purchase began: 41 from the dialog buy
	 * button, 43 for an answer page and 44 for an in-app pay page (showPayWeb takes its value from
	 * the caller).
	 */
	public int payFrom = 0;
	private CourseBeans.CourseBean course = null;
	private ClickThrottle clickThrottle = new ClickThrottle();
	private boolean hasShownHandsTip = false;
	/**
	 * Indexed by courseType - 1 in getCourseTypeName; used only for log text.
	 */
	private String[] courseTypeNames = {"\u516c\u5f00\u8bfe", "\u5bb6\u957f\u4f1a", "\u7cbe\u54c1\u8bfe",
			"\u6821\u56ed\u516c\u5f00\u8bfe"};
	/**
	 * "-1" until a handleMessage 10003 message with the teacher present sets the teacher's uid;
	 * openVideo passes it to showVideo.
	 */
	private String teacherUid = "-1";
	public PayAnimListener payAnimListener = new PayAnimListener();
	public MsgAnimListener msgAnimListener = new MsgAnimListener();

	/**
	 * One client shared by the answer WebView and the pay WebView; each callback checks which view
	 * it got before touching that view's loading icon or refresh button.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		// 页面加载开始时间
		private int time = 0;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// All link handling lives in overrideUrl; returning true means the app handled the
			// link and the WebView does not navigate.
			return overrideUrl(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			log("WebViewClient onPageFinished >>>");
			// 支付
			if (webLoadingView != null) {
				AnimUtil.stopLoading(webLoadingView, null);
			}
			if (payLoadingView != null) {
				AnimUtil.stopLoading(payLoadingView, null);
			}
			// onPageStarted stored the start second, so this turns it into a duration; for example
			// a start at 1000 and a finish at 1003 logs "3s".
			time = SyncManager.nowSeconds() - time;
			Logger2.onEvent(currWebMode == 0 ? "上课_答题框"
					: "上课_购买", time + "s");
			log(currWebMode == 0 ? "上课_答题框"
					: "上课_购买:加载WebView时间" + time);

			// Clearing history on these marker URLs keeps the WebView back stack from returning to
			// the pages loaded before them.
			if (url.contains("dbbackrootrefresh") || url.contains("dbbackroot")) {
				view.clearHistory();
			}
			log("failingUrl=" + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			log("WebViewClient onPageStarted >>>");
			// Stores the start time in seconds; onPageFinished subtracts it, so if two loads
			// overlap the later start overwrites the earlier one.
			time = SyncManager.nowSeconds();
			// 支付
			if (payWebLayer != null && view == payWebView) {
				ViewUtil.setVisibility(payWebLayer, R.id.mTvRefreshPay, View.GONE);
				AnimUtil.startLoading(payLoadingView, null);
			}
			// 答题
			if (webLayer != null && view == webView) {
				ViewUtil.setVisibility(webLayer, R.id.mTvRefresh, View.GONE);
				AnimUtil.startLoading(webLoadingView, null);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			log("WebViewClient onReceivedError >>>");
			log("errorCode=" + errorCode + ", /n description=" + description
					+ ", /n failingUrl=" + failingUrl);
			// Kept on the fragment so the answer page's refresh button in onClick can reload the
			// URL that failed.
			OpenClassFragment.this.failingUrl = failingUrl;
			// 支付
			if (payWebLayer != null && view == payWebView) {
				payRefreshView.setVisibility(View.VISIBLE);
				// Loading about:blank replaces the WebView's own error page, leaving only the
				// refresh button visible.
				payWebView.loadUrl("about:blank");
			}
			// 答题
			else if (webLayer != null && view == webView) {
				webRefreshView.setVisibility(View.VISIBLE);
				webView.loadUrl("about:blank");
			}
		}

		@Override
		public void onReceivedClientCertRequest(WebView view,
				ClientCertRequest request) {
			super.onReceivedClientCertRequest(view, request);
			log("WebViewClient onReceivedClientCertRequest >>>");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
			log("WebViewClient onReceivedSslError >>>");

		}

		@Override
		public void onReceivedLoginRequest(WebView view, String realm,
				String account, String args) {
			super.onReceivedLoginRequest(view, realm, account, args);
			log("WebViewClient onReceivedLoginRequest >>>");
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			log("WebViewClient onReceivedHttpAuthRequest >>>");
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
			// Giving focus to the view lets page scripts focus inputs inside the small embedded
			// window.
			view.requestFocus();
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		// The inflated root is cached, so view setup and class initialisation run only once per
		// fragment instance even if onCreateView is called again.
		if (rootView == null) {
			Logger2.onEvent(className, "\u8fdb\u5165");
			rootView = inflater.inflate(R.layout.frag_openclassfull, null);
			// initView must run first because initClass and initCourse use the views it looks up
			// (pdfNumText, teaPhotoView, videoTipView and others).
			initView();
			initClass();
		}
		return rootView;
	}

	private void initView() {
		// Swaps the inflated root for its R.id.mRoot child; every later ViewUtil lookup and
		// visibility change goes through this inner view.
		rootView = findView(R.id.mRoot);
		teaVoiceView = (ImageView) findView(R.id.mIvTeaVoice);
		teaPhotoView = (ImageView) findView(R.id.mIvTeaPhoto);
		videoTipView = (ImageView) findView(R.id.mTvVideoTip);
		listButtonView = (ImageView) findView(R.id.mIvList);
		pdfNumText = (TextView) findView(R.id.mTvPDFNum);
		handsUpText = (TextView) findView(R.id.mTvHandsUp);
		payText = (TextView) findView(R.id.mTvPay);
		msgText = (TextView) findView(R.id.mTvMsg);
		downStub = (ViewStub) findView(R.id.mVsbDown);
		pdfLayer = (RelativeLayout) findView(R.id.mRlPdfLayer);
		handsBgView = findView(R.id.mVHands);
		webBgView = findView(R.id.mViewBg);
	}

	private void initClass() {
		// Teachers get their own analytics label; the field is static, so the change also lasts
		// beyond this instance.
		if (UserBean.isTeacher()) {
			className = "\u8001\u5e08\u4e0a\u8bfe";
		}
		// Events 5101 (purchase finished) and 5102 (pay id) are delivered to onMessage, which
		// hides the pay button or stores payId for onPayResult.
		registerEvent(5101);
		registerEvent(5102);
		OpenClassAct activity = (OpenClassAct) getActivity();
		classMsg = activity.mCm;
		// On failure the method stops here, leaving classCore, screenDensity and screenWidth unset
		// and skipping course setup.
		if (!activity.initData(null)) {
			return;
		}
		screenDensity = screen.metrics.density;
		screenWidth = screen.screenWidth;
		classCore = TalkController.getInstance();
		pdfManager = classCore.pageController;
		// initCourse reads classMsg and may call updateDownloadProgress, which needs pdfManager,
		// so classCore and pdfManager must be set before it.
		initCourse();
		// Inflates the chat panel at startup so incoming messages have an adapter; showMsgLayer
		// leaves the container GONE, and it stays hidden until the chat button is tapped.
		showMsgLayer();
		watchKeyboard();
	}

	public void initCourse() {
		// An empty page label is skipped so the layout's default text stays in place.
		if (!TextUtils.isEmpty(classMsg.mPdfNum)) {
			pdfNumText.setText(classMsg.mPdfNum);
		}
		teaPhotoView.setSelected(classMsg.mTeacherInClass);
		course = classMsg.mInfo;
		stuInClass = classMsg.mInfo.stuInClass;
		ViewUtil.setText(rootView, R.id.mTvPDFName, course.title);
		updateDownloadProgress(classMsg.mDownPro);
		// Type 0 is a live class; type 1 (below) is a preview, which hides the live-only controls
		// and fetches course data over HTTP.
		if (classMsg.mType == 0) {
			log("\u4e0a\u8bfe\u7c7b\u578b:" + getCourseTypeName(course) + ",courseId=" + course.courseId + ",roomId="
					+ course.roomId + ",title=" + course.title + ",content=" + course.content + ",homeworkId="
					+ course.homeworkId + ",time=" + course.time + ",courseStatus=" + course.courseStatus
					+ ",isVipCourse=" + course.isVipCourse + ",\u8bfe\u7a0b\u5f00\u59cb\u65f6\u95f4="
					+ course.startTime + ",\u8bfe\u7a0b\u7ed3\u675f\u65f6\u95f4=" + course.endTime
					+ ",isSale148Only=" + course.isSale148Only);
			if (course.nextCourse != null) {
				log("nextCourse \u4e0a\u8bfe\u7c7b\u578b:" + getCourseTypeName(course.nextCourse) + ",courseId="
						+ course.nextCourse.courseId + ",roomId=" + course.nextCourse.roomId + ",title="
						+ course.nextCourse.title + ",content=" + course.nextCourse.content + ",homeworkId="
						+ course.nextCourse.homeworkId + ",time=" + course.nextCourse.time + ",courseStatus="
						+ course.nextCourse.courseStatus + ",isVipCourse=" + course.nextCourse.isVipCourse
						+ ",\u8bfe\u7a0b\u5f00\u59cb\u65f6\u95f4=" + course.nextCourse.startTime
						+ ",\u8bfe\u7a0b\u7ed3\u675f\u65f6\u95f4=" + course.nextCourse.endTime + ",isSale148Only="
						+ course.nextCourse.isSale148Only);
			}
			// onMessage's 3904 case hides the video tip, so the tip is visible for the first 3
			// seconds.
			sendMessage(3904, 0, null, 3000);
			showTipOnce();
			// The block layer covers the PDF when flipping is off (isflip == 0); tapping it only
			// toggles the PDF overlay through onClick.
			ViewUtil.setVisibility(rootView, R.id.mVBlockLayer, course.isflip == 0 ? View.VISIBLE : View.GONE);
			// Style 1 courses show an online count in mTvMemberNum instead of the timer and the
			// member-list button; refreshMembers keeps that count up to date.
			if (course.courseStyle == 1) {
				ViewUtil.setVisibility(rootView, R.id.dc_time, View.INVISIBLE);
				memberNumView = (CustomTextView) findView(R.id.mTvMemberNum);
				memberNumView.setVisibility(View.VISIBLE);
				ViewUtil.setVisibility(rootView, R.id.mIvList, View.INVISIBLE);
			}
		} else if (classMsg.mType == 1) {
			// Preview mode: the timer, member list, teacher photo, bottom bar and video tip are
			// hidden before requestCourseInfo runs.
			log("\u4e0a\u8bfe\u7c7b\u578b - \u9884\u4e60");
			ViewUtil.setVisibility(rootView, R.id.dc_time, View.INVISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mIvList, View.INVISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mIvTeaPhoto, View.INVISIBLE);
			ViewUtil.setVisibility(rootView, R.id.rl_public_bottom, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.mTvVideoTip, View.GONE);
			// The response goes back to this fragment, since it is passed to send(this).
			requestCourseInfo();
		}
	}

	private String getCourseTypeName(CourseBeans.CourseBean bean) {
		// courseType is 1-based: type 2 gives index 1, the second name; type 0, a negative type or
		// any type above the array length gives the fallback label.
		int index = bean.courseType - 1;
		return index < courseTypeNames.length && index >= 0 ? courseTypeNames[index]
				: "\u5176\u4ed6\u7c7b\u578b\u7684\u8bfe";
	}

	private void requestCourseInfo() {
		String uid = PrefKeys.UserSession.getUserId();
		// No result parser is set, so the raw response is handed back to this fragment.
		HttpRequest request = new HttpRequest().setParser((HttpRequest.ResultParser) null);
		request.addParam("uid", uid).addParam("courseId", course.courseId);
		request.setUrl(ApiUrls.PREVIEW_COURSE_URL).send(this);
	}

	// 首次进入时显示提示
	private void showTipOnce() {
		// The flag is written only after the tip stub is inflated, so the tip appears on the first
		// class ever entered and never again.
		if (!ConfigStore.PrefsStore.getBoolean("classTip", "isShow")) {
			((ViewStub) findView(R.id.mVbTip)).inflate();
			ConfigStore.PrefsStore.putBoolean("classTip", "isShow", true);
		}
	}

	public void refreshView() {
		rootView.postInvalidate();
	}

	@Override
	public void onDestroy() {
		// Stops the teacher video (uid "-1" with the current surface) before dropping the
		// references, so the controller is told before the surface field is cleared.
		if (videoLayer != null) {
			videoLayer = null;
			if (classCore != null) {
				classCore.showVideo(false, "-1", videoSurface);
			}
			videoSurface = null;
		}
		isPlaying = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Taps that come too close together are dropped before any case runs.
		if (clickThrottle.isFastClick()) {
			return;
		}
		switch (view.getId()) {
			case 8000:
			case R.id.mVBlockLayer:
				// XOR flips the hidden flag; showPdfLayer then receives the new visible state, so
				// each tap alternates between showing and hiding.
				isPdfLayerHidden ^= true;
				showPdfLayer(!isPdfLayerHidden);
				break;
			case R.id.mBtnCancel:
			case R.id.mIvDlgClose:
				log("\u70b9\u51fbDialog\u6309\u94ae\u5173\u95ed");
				// The close buttons are shared by several dialogs, so all three ids are dismissed.
				dismissDialog(3901);
				dismissDialog(3902);
				dismissDialog(3903);
				break;
			case R.id.mBtnDlgBuy:
				Logger2.onEvent(className, "\u4e3e\u624b\u8d2d\u4e70\u6309\u94ae");
				log("\u70b9\u51fb\u4e3e\u624b\u8d2d\u4e70\u6309\u94ae");
				dismissDialog(3901);
				// Records the origin for the next PayManager.startPay call; the dialog itself does
				// not start a purchase.
				payFrom = 41;
				break;
			case R.id.mBtnDlgLeft:
				Logger2.onEvent(className, "\u9000\u51fa\u6559\u5ba4");
				log("\u70b9\u51fb\u5f39\u6846\u9000\u51fa\u6559\u5ba4");
				close(true);
				break;
			case R.id.mBtnDlgRight:
				Logger2.onEvent(className, "\u53d6\u6d88\u9000\u51fa");
				log("\u70b9\u51fb\u5f39\u6846\u53d6\u6d88\u9000\u51fa");
				// The right button of the exit dialog cancels leaving by dismissing the dialog
				// with id 3906.
				dismissDialog(3906);
				break;
			case R.id.mIvList:
			case R.id.mVBk:
				log("\u70b9\u51fb\u521d\u59cb\u5316\u6210\u5458\u5217\u8868");
				// The list is inflated lazily on the first tap; toggleMemberList then flips its
				// visibility.
				initMemberList();
				toggleMemberList();
				log("\u70b9\u51fb\u5237\u65b0\u6210\u5458\u5217\u8868");
				// Pull-to-refresh is offered only for course types 1 and 3, the same rule
				// initMemberList passes to setCanRefresh; for other types no refresh is started.
				if (classMsg.mInfo.courseType != 1 && classMsg.mInfo.courseType != 3) {
					break;
				}
				memberListView.startRefresh();
				break;
			case R.id.mIvMeetClose:
				Logger2.onEvent(className, "\u8fdb\u5165\u5bb6\u957f\u4f1a\u5173\u95ed\u6309\u94ae");
				log("\u70b9\u51fb\u5bb6\u957f\u4f1a\u5173\u95ed\u6309\u94ae");
				// Setting this first makes the pending 3905 countdown tick return early, so the
				// broadcast in sendParentsMeeting is never sent.
				isMeetingClosed = true;
				dismissDialog(3903);
				sendEvent(3801, 0, null);
				break;
			case R.id.mIvMemBuy: {
				Logger2.onEvent("\u4e0a\u8bfe_\u6210\u5458\u5217\u8868", "\u6211\u4e5f\u8981\u6210\u4e3aVIP");
				log("\u70b9\u51fb\u6211\u4e5f\u8981\u6210\u4e3aVIP");
				// Falls back to an empty URL when there is no student-in-class data or no jump
				// URL.
				String url = stuInClass != null && !TextUtils.isEmpty(stuInClass.jumpUrl) ? stuInClass.jumpUrl : "";
				new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("url", url).put("flags", 18)
						.put("from", 42).start();
				break;
			}
			case R.id.mIvMsgClose:
				Logger2.onEvent("\u4e0a\u8bfe_\u6587\u5b57\u804a\u5929", "\u6587\u5b57\u804a\u5929\u5173\u95ed");
				log("\u70b9\u51fb\u6587\u5b57\u804a\u5929\u5173\u95ed");
				// The panel slides off to the right and is set GONE only when the animation ends.
				hideMsgLayer();
				break;
			case R.id.mIvTeaPhoto:
				Logger2.onEvent(className, "\u8001\u5e08\u89c6\u9891_\u5f00\u542f");
				log("\u70b9\u51fb\u8001\u5e08\u89c6\u9891_\u5f00\u542f");
				// The teacher photo button opens or re-shows the video window.
				openVideo();
				break;
			case R.id.mIvWebClose:
				if (currWebMode == 0) {
					Logger2.onEvent("上课_答题框", "\u5173\u95ed");
					log("\u70b9\u51fb\u4e0a\u8bfe_\u7b54\u9898\u6846:\u5173\u95ed");
				} else if (currWebMode == 5) {
					Logger2.onEvent("\u4e0a\u8bfe_\u8bfe\u4e2d\u52a0\u7fa4", "\u5173\u95ed");
					log("\u70b9\u51fb\u4e0a\u8bfe_\u8bfe\u4e2d\u52a0\u7fa4:\u5173\u95ed");
				} else {
					Logger2.onEvent("上课_购买", "\u5173\u95ed");
					log("\u70b9\u51fb\u4e0a\u8bfe_\u8d2d\u4e70:\u5173\u95ed");
				}
				// The close button always closes the answer WebView, and it brings the pay button
				// back if a payUrl was recorded from a qtype=5 link.
				closeWeb(0, webView, webLayer);
				if (!TextUtils.isEmpty(payUrl)) {
					ViewUtil.setVisibility(rootView, R.id.mTvPay, View.VISIBLE);
				}
				break;
			case R.id.mIvWebClosePay:
				Logger2.onEvent("上课_购买", "\u201c\u60e0\u201d\u5b57\u6309\u94ae");
				log("\u4e0a\u8bfe_\u8d2d\u4e70:\u201c\u60e0\u201d\u5b57\u6309\u94ae");
				// Closes with reason 5, which triggers neither the answer-finished toast nor the
				// mode-5 branch in closeWeb; the pay button is shown again right after.
				closeWeb(5, payWebView, payWebLayer);
				payText.setVisibility(View.VISIBLE);
				break;
			case R.id.mRlTip:
				log("\u70b9\u51fbmRlTip\u6309\u94ae");
				ViewUtil.setVisibility(rootView, R.id.mRlTip, View.GONE);
				break;
			case R.id.mRoot:
				isPdfLayerHidden ^= true;
				showPdfLayer(!isPdfLayerHidden);
				break;
			case R.id.mTvMsg:
				Logger2.onEvent(className, "\u6253\u5f00\u6587\u5b57\u804a\u5929");
				log("\u70b9\u51fb\u6253\u5f00\u6587\u5b57\u804a\u5929");
				isShowMsg = true;
				ViewUtil.setVisibility(rootView, R.id.mRlMsg, View.VISIBLE);
				showMsgLayer();
				break;
			case R.id.mTvPay:
				// The pay button does nothing until a payUrl exists; overrideUrl sets one for
				// qtype=5 links, and the purchase-success event clears it.
				if (TextUtils.isEmpty(payUrl)) {
					return;
				}
				payText.setVisibility(View.GONE);
				showWeb(payUrl, true);
				break;
			case R.id.mTvRefresh:
				log("mTvRefresh WebView\u5237\u65b0\u6309\u94ae");
				if (!TextUtils.isEmpty(failingUrl) && webView != null) {
					// Reloads the URL recorded by onReceivedError and hides the refresh button;
					// nothing happens if no error has been recorded yet.
					webView.loadUrl(failingUrl);
					webRefreshView.setVisibility(View.GONE);
				}
				break;
			case R.id.mTvRefreshPay:
				log("mTvRefreshPay WebView\u5237\u65b0\u6309\u94ae");
				if (!TextUtils.isEmpty(failingUrl) && payWebView != null) {
					payWebView.loadUrl(payUrl);
					payRefreshView.setVisibility(View.GONE);
				}
				break;
			case R.id.video_close:
				Logger2.onEvent(className, "\u8001\u5e08\u89c6\u9891_\u5173\u95ed");
				log("\u70b9\u51fb\u8001\u5e08\u89c6\u9891_\u5173\u95ed");
				// Clearing isPlaying before updateListButton moves the list button back to its
				// narrow 14 dp margin.
				isPlaying = false;
				videoLayer.setVisibility(View.GONE);
				classCore.showVideo(false, "-1", videoSurface);
				updateListButton();
				break;
			case R.id.video_zoom:
				Logger2.onEvent(className, "\u8001\u5e08\u89c6\u9891_\u9690\u85cf");
				log("\u70b9\u51fb\u8001\u5e08\u89c6\u9891_\u9690\u85cf");
				// Toggles between full and minimised; animateVideoZoom moves the window, and
				// updateListButton swaps the zoom icon and the list button margin.
				isVideoMin ^= true;
				animateVideoZoom();
				updateListButton();
				break;
			default:
				// Any view id not listed above, including the chat background shown while the
				// keyboard is open, is passed on to the comment input controller.
				if (inputControlor != null) {
					inputControlor.onClick(view);
				}
				break;
		}
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh posts 3912 after 3 s, and onMessage's 3912 case ends the refresh
		// indicator.
		sendMessage(3912, 0, Integer.valueOf(0), 3000);
	}

	@Override
	public void onLoadMore() {
		// The member list has load-more switched off in initMemberList.
	}

	public void setLoadingText(int loading) {
		// The int is passed to ViewUtil.setText as an Integer rather than a String, so ViewUtil
		// gets the value with its type.
		ViewUtil.setText(rootView, R.id.mTvLoading, Integer.valueOf(loading));
	}

	public void openVideo() {
		// Sets the teacher photo's click listener to this fragment on every call.
		ViewUtil.setClickListener(rootView, R.id.mIvTeaPhoto, this);
		// The video stub is inflated only once; later calls reuse videoLayer and the surface
		// already added to it.
		if (videoLayer == null) {
			videoLayer = ((ViewStub) findView(R.id.mVsbVideo)).inflate();
			videoZoomView = (ImageView) videoLayer.findViewById(R.id.video_zoom);
			loadingText = (TextView) videoLayer.findViewById(R.id.mTvLoading);
			remoteVideoLayer = (RelativeLayout) videoLayer.findViewById(R.id.rl_remote_video);
			// The remote surface comes from the controller and is added only when present; a null
			// surface is still passed to showVideo below.
			videoSurface = classCore.getRemoteSurface();
			if (videoSurface != null) {
				remoteVideoLayer.addView(videoSurface);
			}
		}
		isPlaying = true;
		videoLayer.setVisibility(View.VISIBLE);
		videoTipView.setVisibility(View.GONE);
		// Uses teacherUid, which stays "-1" until a teacher-present message supplies the real uid.
		classCore.showVideo(true, teacherUid, videoSurface);
		updateListButton();
	}

	private void sendParentsMeeting() {
		log("\u53d1\u9001\u5bb6\u957f\u4f1a\u5e7f\u64ad");
		// Reset here so the closed flag left from an earlier meeting does not block the next
		// countdown.
		isMeetingClosed = false;
		dismissDialog(3903);
		if (meetingAct != null) {
			// Commits the stored activity's action and drops the reference, so the broadcast goes
			// out once per showParentsMeeting call.
			meetingAct.commitAction(3904, 0, 0, 0);
			meetingAct = null;
		}
	}

	public void showParentsMeeting(BaseAct act) {
		log("\u663e\u793a\u5bb6\u957f\u4f1a\u5012\u8ba1\u65f6");
		this.meetingAct = act;
		// A null view means rootView is gone; the countdown is then not started.
		View view = showTextDialog(3903, R.layout.dialog_parents_meeting, null);
		if (view == null) {
			return;
		}
		countdownText = (TextView) view.findViewById(R.id.mTvTitle);
		// Starts the countdown at 2: the first tick shows "2" and posts 1, the next shows "1" and
		// posts 0, and the zero tick calls sendParentsMeeting.
		sendMessage(3905, 2, Integer.valueOf(0), 1000);
	}

	private void toggleMemberList() {
		// A refresh skipped by refreshMembers while the list was closed is applied now, just
		// before opening.
		if (needRefreshMember && !isShowMember) {
			memberAdapter.refresh(classCore.classInfo);
			needRefreshMember = false;
		}
		ViewUtil.setVisibility(rootView, R.id.mRlMember, !isShowMember ? View.VISIBLE : View.GONE);
		if (!isShowMember) {
			// When opening, 3912 is posted after 3 s to stop any refresh indicator started by the
			// tap in onClick.
			sendMessage(3912, 0, Integer.valueOf(0), 3000);
		}
		if (isShowMember) {
			Logger2.onEvent("\u4e0a\u8bfe_\u6210\u5458\u5217\u8868", "\u5173\u95ed");
			log("\u4e0a\u8bfe_\u6210\u5458\u5217\u8868:\u5173\u95ed");
		}
		// isShowMember still holds the old state on the lines above; flipping it last keeps the
		// open and close branches consistent.
		isShowMember ^= true;
	}

	private void hideMsgLayer() {
		// Slides the panel from x 0 to the full screen width over 150 ms; the flag is cleared only
		// at the end, so the panel still counts as open while it moves.
		TranslateAnimation anim = AnimUtil.translate(msgLayer, 0.0F, screenWidth, 0.0F, 0.0F, 150L, true, 0);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The animation is cleared before the container is hidden, so that the translate
				// offset does not carry over to the next showMsgLayer.
				isShowMsg = false;
				msgLayer.clearAnimation();
				ViewUtil.setVisibility(rootView, R.id.mRlMsg, View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		msgLayer.startAnimation(anim);
	}

	private void showMsgLayer() {
		// The first call inflates the panel, creates the input controller and adapter, and hides
		// the container; later calls only play the slide-in.
		if (msgStub == null) {
			msgStub = (ViewStub) findView(R.id.mVsMsg);
			msgLayer = (ViewGroup) msgStub.inflate();
			msgListView = (ListView) msgLayer.findViewById(R.id.mLvMsg);
			msgBgView = msgLayer.findViewById(R.id.mMsgViewBg);
			inputControlor = new CommentInputView(this);
			msgAdapter = new PublicMsgAdapter();
			inputControlor.setClassInfo(classCore);
			msgListView.setAdapter(msgAdapter);
			ViewUtil.attachView(inputControlor, msgLayer, null);
			// The container starts hidden; the chat button in onClick makes it visible before it
			// calls this method again.
			ViewUtil.setVisibility(rootView, R.id.mRlMsg, View.GONE);
			if (msgBgView != null) {
				msgBgView.setOnClickListener(this);
			}
		}
		// Slides in from the right edge to x 0 over 300 ms on every call.
		AnimUtil.translate(msgLayer, screenWidth, 0.0F, 0.0F, 0.0F, 300L, true, 0);
	}

	private void initMemberList() {
		// Inflation, listener wiring and the first adapter fill happen once; the buy button below
		// is updated on every call.
		if (memberStub == null) {
			memberStub = (ViewStub) findView(R.id.mVsList);
			memberLayer = (ViewGroup) memberStub.inflate();
			memberListView = (PullRefreshListView) memberLayer.findViewById(R.id.mLvMember);
			memberListView.setPullRefreshListener(this);
			memberListView.setCanLoadMore(false);
			// Uses the same course types (1 or 3) that onClick checks before calling startRefresh.
			memberListView.setCanRefresh(classMsg.mInfo.courseType == 1 || classMsg.mInfo.courseType == 3);
			memberHeadView = View.inflate(rootView.getContext(), R.layout.item_openclass_member_head, null);
			memberAdapter = new ClassMemberAdapter(this);
			memberAdapter.refresh(classCore.classInfo);
			memberListView.setAdapter(memberAdapter);
		}
		// The VIP button is shown with the server's copy text only when a jump URL exists;
		// otherwise it is hidden.
		if (stuInClass != null && !TextUtils.isEmpty(stuInClass.jumpUrl)) {
			ViewUtil.setText(rootView, R.id.mIvMemBuy, stuInClass.copy);
			ViewUtil.setVisibility(rootView, R.id.mIvMemBuy, View.VISIBLE);
		} else {
			ViewUtil.setVisibility(rootView, R.id.mIvMemBuy, View.GONE);
		}
	}

	public void animateVideoZoom() {
		if (Build.VERSION.SDK_INT >= 11) {
			// The first call saves the window's resting x, so later minimise and restore calls
			// move relative to that spot and not to the current position.
			if (videoBaseX == 0.0F) {
				videoBaseX = videoLayer.getX();
			}
			ObjectAnimator animatorX;
			ObjectAnimator animatorY;
			if (!isVideoMin) {
				animatorX = ObjectAnimator.ofFloat(videoLayer, "x", videoBaseX);
				animatorY = ObjectAnimator.ofFloat(videoLayer, "y", 0.0F);
			} else {
				// Minimised offsets in dp: at density 2.0 the window moves 310 px right of its
				// base x and 210 px up.
				animatorX = ObjectAnimator.ofFloat(videoLayer, "x", videoBaseX + 155.0F * screenDensity);
				animatorY = ObjectAnimator.ofFloat(videoLayer, "y", -105.0F * screenDensity);
			}
			AnimatorSet set = new AnimatorSet();
			set.play(animatorX).with(animatorY);
			set.setDuration(150L);
			set.start();
		} else {
			// Before API 11 the window is moved with negative margins instead; at density 2.0 the
			// margins are top -210 and right -310.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoLayer.getLayoutParams();
			if (isVideoMin) {
				layoutParams.setMargins(0, (int) (-105.0F * screenDensity), (int) (-155.0F * screenDensity), 0);
			} else {
				layoutParams.setMargins(0, 0, 0, 0);
			}
			videoLayer.setLayoutParams(layoutParams);
		}
	}

	private void updateListButton() {
		// The list button moves out of the way of the full-size video window: at density 3.0 the
		// right margin is 480 px while the video is playing and full size, and 42 px otherwise.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listButtonView.getLayoutParams();
		// videoZoomView is set only after openVideo has inflated the video layer, and isPlaying is
		// true only after that, so this branch runs only once the view exists.
		if (isPlaying) {
			videoZoomView.setImageResource(isVideoMin ? R.drawable.ic_video_max : R.drawable.ic_video_min);
			if (isVideoMin) {
				layoutParams.setMargins(0, 0, (int) (14.0F * screenDensity), 0);
			} else {
				layoutParams.setMargins(0, 0, (int) (160.0F * screenDensity), 0);
			}
		} else {
			layoutParams.setMargins(0, 0, (int) (14.0F * screenDensity), 0);
		}
		listButtonView.setLayoutParams(layoutParams);
	}

	public void updateTeaVoice() {
		// The voice icon plays its frame animation while the controller reports the teacher
		// speaking, and stops otherwise.
		if (classMsg.mTeaSpeaking) {
			AnimUtil.startFrameAnim(teaVoiceView, R.drawable.animation_list_ac_voice);
		} else {
			AnimUtil.stopFrameAnim(teaVoiceView);
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		// After the view has been released, every message is reported as handled and nothing is
		// done.
		if (rootView == null) {
			return true;
		}
		switch (message.what) {
			case 1001:
				classCore.classInfo.mMicState = 0;
				break;
			case 1205:
				refreshMsgs();
				break;
			case 1208:
				// Changes are applied only when the new mic state differs from the stored one, so
				// repeated notices with the same value do nothing.
				if (classCore.classInfo.mMicState != classCore.classInfo.mMicNew) {
					updateMicState(classCore.classInfo.mMicNew);
				}
				break;
			case 3909:
			case 1210:
			case 1211:
				break;
			case 1212:
				nodeInfo = (NodeInfo) message.obj;
				break;
			case 10003:
				if (teaPhotoView != null) {
					teaPhotoView.setSelected(message.arg2 == 1);
				}
				// The video opens automatically only when this message reports the teacher present
				// (arg2 == 1), classMsg and the controller agree that the teacher is valid, and
				// arg1 is not 2; it opens 200 ms later through onMessage's 3910 case.
				if (message.arg2 == 1 && classMsg.mTeacherInClass && classCore.classInfo.teaIsValid()
						&& message.arg1 != 2) {
					teacherUid = String.valueOf(classCore.classInfo.mTea.uid);
					sendMessage(3910, 0, null, 200);
				}
				break;
			case 270001: {
				String uid = (String) message.obj;
				// Needs a non-empty uid and arg1 == 1; otherwise the message is ignored.
				if (TextUtils.isEmpty(uid) || message.arg1 != 1) {
					break;
				}
				classCore.showVideo(true, uid, videoSurface);
				break;
			}
			case 270002:
				openVideo();
				break;
			default:
				// Ids not listed here go to the base class, and its result is returned.
				return super.handleMessage(message);
		}
		return true;
	}

	@Override
	public void onMessage(int action, int arg, Object obj) {
		switch (action) {
			case 1000:
				// Action 1000 carries the chat text as its object; sendText runs the network and
				// mute checks.
				sendText((String) obj);
				break;
			case 3901:
				// arg 3902 shows the PDF layer and 3903 hides it. showPdfLayer and updateDownloadProgress
				// send these after 5 s.
				if (arg == 3902) {
					showPdfLayer(true);
					break;
				}
				if (arg == 3903) {
					showPdfLayer(false);
				}
				break;
			case 3904:
				videoTipView.setVisibility(View.GONE);
				break;
			case 3905:
				// The closed flag stops the countdown before any tick can send the broadcast.
				if (isMeetingClosed) {
					return;
				}
				// On the zero tick the broadcast is sent and no further tick is posted.
				if (arg == 0) {
					sendParentsMeeting();
					return;
				}
				if (countdownText != null) {
					countdownText.setText("" + arg);
					// Shows the current count and posts the next tick with count - 1 one second
					// later; if the dialog view was never set, the countdown simply stops.
					int left = arg - 1;
					log("\u5bb6\u957f\u4f1a\u5012\u8ba1\u65f6:" + left);
					sendMessage(3905, left, Integer.valueOf(0), 1000);
				}
				break;
			case 3907:
				downLayer.setVisibility(View.GONE);
				ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
				ViewUtil.setText(rootView, R.id.mTvDownHint,
						"\u4e0b\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u5c1d\u8bd5\u91cd\u65b0\u4e0b\u8f7d");
				ViewUtil.setVisibility(rootView, R.id.mTvDownCon, View.GONE);
				break;
			case 3908:
				pdfLayer.clearAnimation();
				// The countdown timer follows the PDF overlay only in live classes that are not
				// style 1, since style 1 shows the member count in that place.
				if (classMsg.mType == 0 && course.courseStyle != 1) {
					ViewUtil.setVisibility(rootView, R.id.dc_time, arg == 3902 ? View.VISIBLE : View.INVISIBLE);
				}
				// Runs 200 ms after showPdfLayer starts the fade, so the final visibility is set
				// once the alpha animation has ended.
				ViewUtil.setVisibility(rootView, R.id.mRlPdfLayer, arg == 3902 ? View.VISIBLE : View.GONE);
				ViewUtil.setVisibility(rootView, R.id.mTvPDFName, arg == 3902 ? View.VISIBLE : View.INVISIBLE);
				if (course.courseStyle == 1) {
					ViewUtil.setVisibility(rootView, R.id.mTvMemberNum, arg == 3902 ? View.VISIBLE : View.INVISIBLE);
				}
				break;
			case 3910:
				openVideo();
				break;
			case 3911:
				setLoadingText(arg);
				break;
			case 3912:
				// Handles the 3912 posted by onRefresh and toggleMemberList; memberListView must
				// have been inflated by initMemberList first.
				memberListView.stopRefresh(null);
				break;
			case 5101:
				if (classCore != null) {
					// After a purchase succeeds the controller's rights are updated, and the pay
					// button is removed by hiding it and clearing payUrl.
					classCore.updateRights(16);
				}
				log("\u8d2d\u4e70Vip\u6210\u529f\uff0c\u901a\u77e5AC\u5237\u65b0\u72b6\u6001");
				ViewUtil.setVisibility(rootView, R.id.mTvPay, View.GONE);
				// With payUrl null, the pay button click and the closeWeb paths no longer bring
				// the button back.
				payUrl = null;
				break;
			case 5102:
				if (obj instanceof String) {
					// The pay id is stored only when the event carries a String; onPayResult adds
					// it to the result URL.
					payId = (String) obj;
				}
				break;
			default:
				break;
		}
	}

	private void sendText(String text) {
		// Nothing is sent without a network connection; a toast explains why.
		if (!NetUtil.checkNet(rootView.getContext())) {
			ToastUtil.show(Integer.valueOf(R.string.net_exception));
			return;
		}
		// Sending needs both the personal and the class-wide chat permission; if either is off, a
		// muted toast is shown.
		if (!(classCore.classInfo.mCanSay && classCore.classInfo.mCanAllSay)) {
			ToastUtil.show("\u5f53\u524d\u5df2\u88ab\u7981\u8a00\uff0c\u4e0d\u53ef\u53d1\u8a00");
			return;
		}
		classCore.sendTextChat(text, true);
	}

	public void refreshMsgs() {
		if (msgAdapter == null) {
			return;
		}
		try {
			LinkedList<NodeInfo> msgs = classCore.classInfo.mMsgs;
			msgAdapter.setMessages(msgs);
			// Scrolls to the newest message; the surrounding try drops any failure here without
			// disturbing the caller.
			msgListView.setSelection(msgListView.getAdapter().getCount() - 1);
			lastMsg = msgAdapter.getLastMessage();
			if (lastMsg == null) {
				return;
			}
			// The slide-up animation is built once and reused; its listener changes the ticker
			// text only after the old text has moved out.
			if (msgOutAnim == null) {
				msgOutAnim = AnimUtil.translate(null, 0.0F, 0.0F, 0.0F, -100.0F, 300L, true, 0);
				msgOutAnim.setAnimationListener(msgAnimListener);
			}
			msgText.startAnimation(msgOutAnim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateDownloadProgress(int progress) {
		if (rootView == null) {
			return;
		}
		// Negative codes are states, not percentages: -5 failed, -4 show the hint, -3 ask before
		// using mobile data, -2 hide the PDF, -1 ignored. Then 0 starts, 1 to 99 advance the bar,
		// and 100 completes; any other value falls through every branch.
		if (progress == -5) {
			ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
			ViewUtil.setText(rootView, R.id.mTvDownHint,
					"\u4e0b\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u5c1d\u8bd5\u91cd\u65b0\u4e0b\u8f7d");
			ViewUtil.setText(rootView, R.id.mTvDownCon, "\u91cd\u65b0\u4e0b\u8f7d");
			log("UI PDF \u4e0b\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u5c1d\u8bd5\u91cd\u65b0\u4e0b\u8f7d");
			if (downLayer != null) {
				downLayer.setVisibility(View.GONE);
			}
		} else if (progress == -4) {
			ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
		} else if (progress == -3) {
			ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);
			ViewUtil.setText(rootView, R.id.mTvDownHint,
					"\u60a8\u5f53\u524d\u672a\u4f7f\u7528wifi\u7f51\u7edc\uff0c\u4e0b\u8f7d\u6559\u6750\u5c06\u4ea7\u751f\u7f51\u7edc\u6d41\u91cf");
			ViewUtil.setText(rootView, R.id.mTvDownCon, "\u7ee7\u7eed\u4e0b\u8f7d");
			log("UI PDF \u60a8\u5f53\u524d\u672a\u4f7f\u7528wifi\u7f51\u7edc\uff0c\u4e0b\u8f7d\u6559\u6750\u5c06\u4ea7\u751f\u7f51\u7edc\u6d41\u91cf");
		} else if (progress == -2) {
			// -2 only hides the PDF overlay and leaves the download views as they are.
			showPdfLayer(false);
		} else if (progress != -1) {
			if (progress == 0) {
				// The progress stub is inflated on the first 0; if the stub is missing, the method
				// logs it and returns without showing anything.
				if (downLayer == null) {
					if (downStub == null) {
						log("mVsbDown == null");
						return;
					}
					downLayer = (ViewGroup) downStub.inflate();
					downProgressBar = (ProgressBar) downLayer.findViewById(R.id.pb_current_value);
					downValueText = (TextView) downLayer.findViewById(R.id.tv_down_value);
					foxLayer = downLayer.findViewById(R.id.ll_fox_pb);
					progressBgView = downLayer.findViewById(R.id.rl_pb_bg);
					foxView = (ImageView) downLayer.findViewById(R.id.mIvFox);
					AnimUtil.startFrameAnim(foxView);
				}
				downLayer.setVisibility(View.VISIBLE);
				ViewUtil.setVisibility(rootView, R.id.mLlDownHint, View.GONE);
				// The width is read in a posted runnable so that the freshly shown background has
				// had a layout pass; it gives percent, the pixels per 1%.
				downValueText.postDelayed(new Runnable() {
					@Override
					public void run() {
						int measuredWidth = progressBgView.getMeasuredWidth();
						percent = measuredWidth / 100.0;
						foxLayer.scrollTo(0, 0);
					}
				}, 0L);
			} else if (progress > 0 && progress < 100) {
				// Progress updates are skipped until the 0 step has built the views and while the
				// layer is hidden, for example after a failure.
				if (foxLayer == null || downLayer.getVisibility() != View.VISIBLE) {
					return;
				}
				downValueText.setText(progress + "%");
				ViewGroup.LayoutParams layoutParams = downProgressBar.getLayoutParams();
				// With a 600 px background, percent is 6.0, so progress 40 makes the bar 240 px
				// wide and scrolls the fox layer to x -240, moving it right to the bar's end.
				layoutParams.width = (int) (percent * progress);
				downProgressBar.setLayoutParams(layoutParams);
				foxLayer.scrollTo((int) (-percent * progress), 0);
			} else if (progress == 100) {
				log("UI \u4e0b\u8f7dPDF\u5b8c\u6210");
				// At 100% the PDF is attached to the root with its page label and click listener,
				// and the download views are handed to ViewUtil.attachView.
				classMsg.needSetPdf = true;
				ViewUtil.attachView(downLayer, null, null);
				pdfManager.setPageLabel(pdfNumText);
				pdfManager.attachTo((ViewGroup) rootView);
				pdfManager.setClickListener(this);
				// Schedules the overlay to hide 5 s after the PDF appears, through onMessage's
				// 3901 case with arg 3903.
				sendMessage(3901, 3903, null, 5000);
				sendEvent(3601, 0, null);
			}
		}
	}

	private void showPdfLayer(boolean show) {
		// The page arrows appear only when the PDF is fully downloaded and the course allows
		// flipping.
		ViewUtil.setVisibility(rootView, R.id.mIvPrePdf,
				classMsg.mDownPro == 100 && course.isflip == 1 ? View.VISIBLE : View.GONE);
		ViewUtil.setVisibility(rootView, R.id.mIvNextPdf,
				classMsg.mDownPro == 100 && course.isflip == 1 ? View.VISIBLE : View.GONE);
		pdfLayer.clearAnimation();
		if (show) {
			// The fade runs first; the 3908 message 200 ms later sets the final visibility of the
			// layer and its labels.
			AnimUtil.alpha(pdfLayer, true, 0.0F, 1.0F);
			sendMessage(3908, 3902, null, 200);
		} else {
			AnimUtil.alpha(pdfLayer, true, 1.0F, 0.0F);
			sendMessage(3908, 3903, null, 200);
		}
		// Any pending auto-hide is cancelled, and a new 5 s hide is scheduled only when showing,
		// so each show restarts the timer and a manual hide leaves none pending.
		removeMessages(3901);
		if (show) {
			sendMessage(3901, 3903, null, 5000);
		}
	}

	protected void updateMicState(int micState) {
		// Mic state 2 means speaking, 1 means hand raised, and anything else means the hand is
		// lowered.
		if (micState == 2) {
			if (classMsg.mInfo != null) {
				SyncManager.reportEvent("talk", classMsg.mInfo.courseId);
			}
			// The checks in this method compare with the old mMicState, which is overwritten only
			// at the end, so the microphone is switched on only when moving into state 2.
			if (classCore.classInfo.mMicState != 2) {
				classCore.setMicEnabled(true);
				ToastUtil.show("\u60a8\u5df2\u4e0a\u9ea6\uff0c\u8bf7\u53d1\u8a00");
				log("\u60a8\u5df2\u4e0a\u9ea6\uff0c\u8bf7\u53d1\u8a00\u56de\u8c03\u6210\u529f");
			}
			if (handsUpText != null) {
				handsUpText.setEnabled(false);
				handsUpText.setText("\u6b63\u5728\u53d1\u8a00");
				handsUpText.setBackgroundResource(R.drawable.btn_rectangle_blue);
				syncHandsBg();
				AnimUtil.alpha(handsBgView, false, 1.0F, 0.0F, -1, 1500L, true);
			}
		} else if (micState == 1) {
			if (classMsg.mInfo != null) {
				SyncManager.reportEvent("offtalk", classMsg.mInfo.courseId);
			}
			Logger2.onEvent(className, "\u4e3e\u624b");
			log("\u4e3e\u624b\u56de\u8c03\u6210\u529f");
			// The microphone is turned off only when coming from speaking (old state 2); raising a
			// hand from state 0 leaves it as it is.
			if (classCore.classInfo.mMicState != 1 && classCore.classInfo.mMicState == 2) {
				classCore.setMicEnabled(false);
			}
			ViewUtil.setVisibility(rootView, R.id.mTvHandsUp, View.VISIBLE);
			if (handsUpText != null) {
				handsUpText.setText("\u4e3e\u624b\u4e2d");
				handsUpText.setSelected(true);
				handsUpText.setEnabled(true);
				handsUpText.setBackgroundResource(R.drawable.selector_hands);
				syncHandsBg();
				AnimUtil.alpha(handsBgView, false, 1.0F, 0.0F, -1, 1500L, true);
			}
		} else {
			Logger2.onEvent(className, "\u53d6\u6d88\u4e3e\u624b");
			log("\u53d6\u6d88\u4e3e\u624b\u56de\u8c03\u6210\u529f");
			handsBgView.clearAnimation();
			// Lowering the hand also turns the microphone off only when the previous state was 2.
			if (classCore.classInfo.mMicState != 0 && classCore.classInfo.mMicState == 2) {
				classCore.setMicEnabled(false);
			}
			// The keep-raising hint is shown once per fragment instance, on the first time the
			// hand goes down.
			if (!hasShownHandsTip) {
				hasShownHandsTip = true;
				ToastUtil.show("\u6301\u7eed\u4e3e\u624b\u7b49\u5f85\uff0c\u4e0a\u9ea6\u673a\u4f1a\u66f4\u591a");
			}
			ViewUtil.setVisibility(rootView, R.id.mTvHandsUp, View.VISIBLE);
			if (handsUpText != null) {
				handsUpText.setText("\u4e3e\u624b");
				handsUpText.setSelected(false);
				handsUpText.setEnabled(true);
				handsUpText.setBackgroundResource(R.drawable.selector_hands);
				syncHandsBg();
			}
		}
		// Must stay last; the branches above rely on the old value to decide whether to toggle the
		// microphone.
		classCore.classInfo.mMicState = micState;
	}

	// 举手背景与举手按钮位置保持一致
	public void syncHandsBg() {
		// The pulsing background copies the button's layout params, so it sits exactly under the
		// button.
		if (handsUpText != null && handsBgView != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) handsUpText.getLayoutParams();
			handsBgView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back closes the chat panel first, then the member list, and only then goes to the base
		// handling.
		if (isShowMsg) {
			hideMsgLayer();
			return true;
		}
		if (isShowMember) {
			toggleMemberList();
			return true;
		}
		return super.onBackPressed();
	}

	public void refreshMembers() {
		// The list is refreshed at once only while it is open; otherwise the refresh is put off
		// until toggleMemberList opens it.
		if (memberAdapter != null && isShowMember) {
			memberAdapter.refresh(classCore.classInfo);
		} else {
			needRefreshMember = true;
		}
		if (memberNumView != null) {
			// The online count comes from the size of the controller's student list, for example
			// 12 students gives "12" followed by the label.
			memberNumView.setText(classCore.classInfo.mStudents.size() + "\u4eba\u5728\u7ebf");
		}
	}

	public void showPayWeb(String url, int from) {
		if (classMsg.mInfo != null) {
			SyncManager.reportEvent("popup", classMsg.mInfo.courseId);
		}
		payFrom = from;
		currWebMode = 1;
		RequestParams params = buildCommonParams();
		if (!TextUtils.isEmpty(url)) {
			String separator = url.contains("?") ? "&" : "?";
			openWeb(url + separator + params.toSortedQuery(), 5, false);
		}
	}

	public void showWeb(String url) {
		showWeb(url, false);
	}

	public void showWeb(String url, boolean pay) {
		if (classMsg.mInfo != null) {
			SyncManager.reportEvent("popup", classMsg.mInfo.courseId);
		}
		// Stock pay URLs only switch to purchase mode; "/client/apppay" URLs also set payFrom 44,
		// and anything else counts as an answer page with payFrom 43.
		if (url.contains(ApiUrls.STU_PAY_URL)) {
			currWebMode = 1;
		} else if (url.contains("/client/apppay")) {
			currWebMode = 1;
			payFrom = 44;
			Logger2.onEvent("上课_购买", "\u5f39\u51fa");
			log("\u4e0a\u8bfe_\u8d2d\u4e70:\u5f39\u51fa");
		} else {
			currWebMode = 0;
			payFrom = 43;
			Logger2.onEvent("上课_答题框", "\u5f39\u51fa");
			log("\u4e0a\u8bfe_\u7b54\u9898\u6846:\u5f39\u51fa");
		}
		// This path always joins the common query with "&", so it expects a URL that already has a
		// query string.
		openWeb(url + "&" + buildCommonParams().toSortedQuery(), 5, pay);
	}

	public void closeWeb(int reason) {
		closeWeb(reason, webView, webLayer);
	}

	public void closeWeb(int reason, WebView view, ViewGroup group) {
		// The background is hidden even when the container was never created, and then the method
		// returns.
		webBgView.setVisibility(View.GONE);
		if (group == null) {
			return;
		}
		group.setVisibility(View.GONE);
		if (view != null) {
			// Loading an empty URL leaves the hidden WebView without the old page.
			view.loadUrl("");
		}
		// The answer-finished toast appears only for reason 1 while an answer page is shown.
		if (reason == 1 && currWebMode == 0) {
			ToastUtil.show("\u7b54\u9898\u7ed3\u675f");
			log("\u8001\u5e08\u4e3b\u52a8\u5173\u95ed\u7b54\u9898\u6846");
		}
		// After a qtype=5 page the pay button is restored if a payUrl was captured.
		if (currWebMode == 5 && !TextUtils.isEmpty(payUrl)) {
			ViewUtil.setVisibility(rootView, R.id.mTvPay, View.VISIBLE);
		}
		// Resetting to -1 makes later close calls skip both mode-specific branches above.
		currWebMode = -1;
	}

	private void openWeb(String url, int mode, boolean pay) {
		// Set before initWebView runs, because the cookie step there uses webUrl for the page
		// about to load.
		this.webUrl = url;
		log("\u6253\u5f00Web\u9875\u9762:url=" + this.webUrl);
		webBgView.setVisibility(View.VISIBLE);
		if (pay) {
			// The pay WebView is found, configured and sized only on first use; later calls reload
			// the same instance.
			if (payWebLayer == null) {
				payWebLayer = (RelativeLayout) rootView.findViewById(R.id.mRlWebPay);
				payWebView = (WebView) rootView.findViewById(R.id.mWbPay);
				payLoadingView = (ImageView) findView(R.id.mIvLoadingPay);
				payRefreshView = (TextView) findView(R.id.mTvRefreshPay);
				initWebView(payWebView, payWebLayer, mode);
				resizeWebLayer(payWebLayer, payWebView);
			}
			try {
				payWebView.loadUrl(this.webUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The show animation is built once: over 200 ms it moves in from half a screen right
			// and 300 px down, scales from 0.5 to 1 and fades in, and it keeps its end state.
			if (payShowAnim == null) {
				ScaleAnimation scale = new ScaleAnimation(0.5F, 1.0F, 0.5F, 1.0F);
				AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
				TranslateAnimation translate = new TranslateAnimation(screen.screenWidth / 2, 0.0F, 300.0F, 0.0F);
				payShowAnim = new AnimationSet(true);
				payShowAnim.setDuration(200L);
				payShowAnim.setFillAfter(true);
				payShowAnim.addAnimation(translate);
				payShowAnim.addAnimation(scale);
				payShowAnim.addAnimation(alpha);
				payShowAnim.setAnimationListener(payAnimListener);
			}
			// PayAnimListener makes the layer visible when the animation starts, since this branch
			// never sets visibility itself.
			payWebLayer.startAnimation(payShowAnim);
		} else {
			// The answer WebView is set up once and then shown directly, with no animation.
			if (webLayer == null) {
				webLayer = (RelativeLayout) rootView.findViewById(R.id.mRlWeb);
				webView = (WebView) rootView.findViewById(R.id.mWb);
				webLoadingView = (ImageView) findView(R.id.mIvLoading);
				webRefreshView = (TextView) findView(R.id.mTvRefresh);
				initWebView(webView, webLayer, mode);
				resizeWebLayer(webLayer, webView);
			}
			try {
				webView.loadUrl(this.webUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			webLayer.setVisibility(View.VISIBLE);
		}
	}

	// 按屏幕密度设置网页容器尺寸
	private void resizeWebLayer(RelativeLayout layout, WebView view) {
		float scale;
		// Density is rounded up to the next step among 1.5, 2, 3 and 4 before sizing.
		if (screenDensity <= 1.5) {
			scale = 1.5F;
		} else if (screenDensity <= 2.0F) {
			scale = 2.0F;
		} else if (screenDensity <= 3.0F) {
			scale = 3.0F;
		} else if (screenDensity > 3.0F) {
			scale = 4.0F;
		} else {
			scale = 0.0F;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		// Base sizes are 420 x 240 dp plus a 50 dp strip for the container: at scale 2 the WebView
		// is 840 x 480 and the container 840 x 580; at scale 3 they are 1260 x 720 and 1260 x 870.
		int width = layoutParams.width = (int) (420.0F * scale + 0.5);
		double webHeight = 240.0F * scale + 0.5;
		layoutParams.height = (int) (scale * 50.0F + webHeight);
		layout.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams webParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		webParams.width = width;
		webParams.height = (int) webHeight;
		view.setLayoutParams(webParams);
	}

	private void initWebView(WebView view, RelativeLayout layout, int mode) {
		WebSettings settings = view.getSettings();
		try {
			// Each setting is wrapped on its own so that a failure in one does not skip the rest.
			settings.setJavaScriptEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setAppCacheEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setAppCacheMaxSize(102400L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setDatabaseEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setDomStorageEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// -1 is WebSettings.LOAD_DEFAULT, the normal cache policy.
			settings.setCacheMode(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setLoadsImagesAutomatically(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			view.setInitialScale(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setLoadWithOverviewMode(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setSaveFormData(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setSavePassword(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setSupportZoom(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			settings.setSupportMultipleWindows(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The container is made visible during setup, before the page loads.
		layout.setVisibility(View.VISIBLE);
		try {
			view.setDrawingCacheEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			view.setWebViewClient(webViewClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			view.setWebChromeClient(webChromeClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			view.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition,
						String mimeType, long contentLength) {
					// Downloads are not handled in the page; the URL goes to the system as a VIEW
					// intent.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					startIntent(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Bit 0 of mode picks cookie handling: mode 5 has bit 0 set, so the HTTP client's cookies
		// are copied to the page URL, while an even mode sets an empty cookie; both callers in
		// this class pass 5.
		int cookieFlag = mode & 1;
		try {
			if (cookieFlag == 1) {
				CookieUtils.syncCookies(webUrl, HttpCenter.getCookies());
			} else {
				CookieUtils.setWebViewCookie(webUrl, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean overrideUrl(WebView view, String url) {
		log("shouldOverrideUrl:" + url);
		Uri uri = Uri.parse(url);
		// Phone links open the dialer, and the WebView does not load them.
		if (url.startsWith("tel:")) {
			startIntent(new Intent("android.intent.action.DIAL", uri));
			return true;
		}
		// A qtype=5 link records its URL as payUrl, which turns on the pay button, and then still
		// goes through the checks below.
		if (url.contains("qtype=5")) {
			log("\u7b54\u9898\u7c7b\u578bqtype=5,  " + url);
			currWebMode = 5;
			payUrl = url;
		} else if (url.contains("qtype=11")) {
			currWebMode = 11;
		}
		// Links that are not http or https go back to the WebView with false; mode changes above
		// still take effect.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return false;
		}
		// The redirect marker is replaced by the stock pay page with common parameters, loaded in
		// the same WebView.
		if (url.contains("/client/redirectAppPay")) {
			RequestParams params = buildCommonParams();
			view.loadUrl(ApiUrls.STU_PAY_URL + params.toSortedQuery());
			return true;
		}
		if (url.contains("/client/apppay")) {
			log("\u9700\u8981\u6253\u5f00\u65b0\u7684\u9875\u9762\u5230\u5bf9\u5e94\u7c7b\u578b\u8d2d\u4e70\u9875\u9762 >>> "
					+ url);
			try {
				String extId = uri.getQueryParameter("extId");
				String payType = uri.getQueryParameter("payType");
				String oneExtId = uri.getQueryParameter("oneExtId");
				// The link is swallowed without paying only when both extId and payType are empty;
				// otherwise the pay type is logged and payment is started.
				if (TextUtils.isEmpty(extId) && TextUtils.isEmpty(payType)) {
					return true;
				}
				if (payType.equals("weixin")) {
					Logger2.onEvent("上课_购买", "\u5fae\u4fe1\u8d2d\u4e70");
					log("\u4e0a\u8bfe_\u8d2d\u4e70:\u5fae\u4fe1\u8d2d\u4e70");
				} else if (payType.equals("alipay")) {
					Logger2.onEvent("上课_购买", "\u652f\u4ed8\u5b9d\u8d2d\u4e70");
					log("\u4e0a\u8bfe_\u8d2d\u4e70:\u652f\u4ed8\u5b9d\u8d2d\u4e70");
				}
				PayManager.init(getActivity());
				PayManager.setCallback(this);
				// PayManager is set up for this activity and calls back onPayResult here; the
				// payFrom recorded earlier tags the purchase.
				PayManager.getInstance().startPay(getActivity(), extId, payType, oneExtId, payFrom);
				setNeedRefresh(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		// Share links supply their URL, image, title and subtitle as query parameters and are
		// handed to shareWeixin.
		if (url.contains("/client/share_weixin_qrcode")) {
			try {
				String shareUrl = uri.getQueryParameter("url");
				String img = uri.getQueryParameter("img");
				String subhead = uri.getQueryParameter("subhead");
				String title = uri.getQueryParameter("title");
				Logger2.onEvent("\u4e0a\u8bfe_\u8bfe\u4e2d\u52a0\u7fa4", "\u52a0\u5165");
				log("\u4e0a\u8bfe_\u8bfe\u4e2d\u52a0\u7fa4:\u52a0\u5165");
				shareWeixin(shareUrl, img, title, subhead);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		if (url.contains("client/jumpwebview")) {
			String jumpUrl = uri.getQueryParameter("url");
			String type = uri.getQueryParameter("type");
			log("jumpUrl=" + jumpUrl + "  type=" + type + "  >>>");
			PageHost.IntentBuilder builder = new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class, 5100);
			builder.put("url", jumpUrl);
			// Only type "1" sets flags: 18 for app-host URLs and 2 for others; any other type
			// opens the page with no flags.
			if (!TextUtils.isEmpty(type) && type.equals("1")) {
				builder.put("flags", WebFragment.isAppHost(jumpUrl) ? 18 : 2);
			}
			builder.start();
			return true;
		}
		if (url.contains("/client/invoke?type=1")) {
			// Answers the page's capability query by calling two JavaScript functions in the
			// answer WebView with the install checks.
			webView.loadUrl("javascript:checkWeixin('" + (Logger2.isWeixinInstalled(getActivity()) ? 1 : 0) + "')");
			webView.loadUrl("javascript:check51Talk('" + AppUtils.isAppInstalled() + "')");
			return true;
		}
		// Links ending in ".apk" or containing ".apk?" are opened as a VIEW intent; every other
		// http link stays in the WebView.
		if (!url.endsWith(".apk") && !url.contains(".apk?")) {
			return false;
		}
		startIntent(new Intent("android.intent.action.VIEW", uri));
		return true;
	}

	private void shareWeixin(String url, String img, String title, String subhead) {
		// Sharing goes ahead only once the answer WebView has been created.
		if (webView == null) {
			return;
		}
		Logger2.share(this, 3).setTitle(title).setContent(subhead).setUrl(url).shareTo(SHARE_MEDIA.WEIXIN);
	}

	private RequestParams buildCommonParams() {
		// unWeixin is 1 when Logger2 reports the app installed and 0 otherwise; CommonParams then
		// adds the shared parameters.
		int unWeixin = Logger2.isWeixinInstalled(getActivity()) ? 1 : 0;
		RequestParams params = new RequestParams();
		params.put("unWeixin", unWeixin);
		CommonParams.getInstance().fillCommonParams(params);
		return params;
	}

	public void openVipPage(String url, int from) {
		log("\u9700\u8981\u6253\u5f00\u65b0\u7684\u9875\u9762\u5230\u8d2d\u4e70\u9875\u9762 >>> " + url);
		// The url argument is only logged; the page opened is always VIP_PRIVILEGE_URL with flags
		// 16 and the given origin.
		new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("title", "VIP\u7279\u6743")
				.put("url", ApiUrls.VIP_PRIVILEGE_URL).put("flags", 16).put("from", from).start();
	}

	public View showTextDialog(int dialogId, int layoutId, String content) {
		// Returns null before the view exists; otherwise it returns the inflated dialog view so
		// callers can find its children, as showParentsMeeting does.
		if (rootView == null) {
			return null;
		}
		log("\u663e\u793aDialog >>> " + dialogId);
		View view = View.inflate(rootView.getContext(), layoutId, null);
		if (!TextUtils.isEmpty(content)) {
			ViewUtil.setText(view, R.id.mTvContent, content);
		}
		showDialog(dialogId, view, false, R.style.NormalDialog);
		return view;
	}

	@Override
	public void onPayResult(int code, String msg, String data) {
		// The result URL is the last opened page plus the payId stored by event 5102.
		String url = webUrl + "&payId=" + payId;
		// The result goes to the pay WebView while its layer is visible, and to the answer WebView
		// otherwise.
		if (payWebLayer != null && payWebLayer.getVisibility() == View.VISIBLE) {
			PayWebHelper.notifyResult(this, payWebView, code, msg, data, true, url);
		} else {
			PayWebHelper.notifyResult(this, webView, code, msg, data, true, url);
		}
	}

	@Override
	public void log(String msg) {
		super.log(msg);
		// Messages are also written to the controller's class log once classCore exists; earlier
		// messages reach only the base logger.
		if (classCore == null) {
			return;
		}
		classCore.logger.log("\u4e0a\u8bfe:" + msg);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard when the screen pauses.
		setKeyboardVisible(false, null);
	}

	private void watchKeyboard() {
		SoftKeyboardWatcher.watch(getActivity(), new SoftKeyboardWatcher.KeyboardCallback() {
			@Override
			public void onKeyboardShown(int height) {
				log("\u952e\u76d8\u663e\u793a \u9ad8\u5ea6" + height);
				// While the keyboard is up, a background view covers the panel; its taps reach the
				// input controller through onClick's default case.
				if (msgBgView != null) {
					msgBgView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onKeyboardHidden(int height) {
				log("\u952e\u76d8\u9690\u85cf \u9ad8\u5ea6" + height);
				if (msgBgView != null) {
					msgBgView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onNotice(String msg) {}

	@Override
	public void onReady() {}

	@Override
	public void onFailed(String msg) {}

	/**
	 * Swaps the chat ticker text after the slide-out ends, then slides the new text up from 100 px
	 * below over 300 ms.
	 */
	public class MsgAnimListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (lastMsg == null) {
				return;
			}
			// A message marked as an image shows a placeholder in place of its content.
			if (lastMsg.iconPath.contains("[Image:")) {
				msgText.setText(lastMsg.title + " : "
						+ (lastMsg.iconPath.contains("[Image:") ? "#\u56fe\u7247#" : lastMsg.iconPath));
			} else if (lastMsg.iconPath.contains("\n")) {
				try {
					// Multi-line messages show only their first line in the one-line ticker.
					String[] lines = lastMsg.iconPath.split("\n");
					msgText.setText(lastMsg.title + " : " + lines[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				msgText.setText(lastMsg.title + " : " + lastMsg.iconPath);
			}
			AnimUtil.translate(msgText, 0.0F, 0.0F, 100.0F, 0.0F, 300L, false, 0);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}

	public class PayAnimListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
			// Made visible when the show animation starts, because openWeb starts the animation on
			// a layer that may still be hidden.
			payWebLayer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			payWebLayer.clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
	}
}
