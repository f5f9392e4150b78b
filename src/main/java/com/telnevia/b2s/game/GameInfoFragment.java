/*
 * Shows the collection grid of card pieces for one game and plays the animation of a newly won
 * piece flying into it. initData reads the game bean that was cached on disk for the current user,
 * draws it, and requests fresh data that refreshView redraws when it arrives. A MSG_GAME_SUCCESS
 * event stores the new collection state and shows the won card in a popup. After a tap, or after 5
 * seconds, CardFlyAnimator moves the card to its grid cell and refreshes the grid. Steps are
 * posted with sendMessage and run in onMessage. In mode type 1, the start button opens an
 * appraisal that depends on a disk-cached NewStudentsTestBean and its files; otherwise it opens
 * dub practice.
 */
package com.telnevia.b2s.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.game.GameInfoBean;
import com.telnevia.b2s.bean.game.GameSuccessBean;
import com.telnevia.b2s.bean.task.NewStudentsTestBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.dub.DubPracticeFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.task.AppraisalDownloadFragment;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.log.Logger;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;

import z.cache.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.DensityUtil;
import app.frame.ViewHelper.ViewUtil;
import z.store.ConfigStore.PrefsStore;

/**
 * The HTTP callbacks are matched on the same constants used as handler message ids, so
 * MSG_APPRAISAL_REQ and MSG_GAME_INFO_REQ each serve both as a request code and as a message code.
 */
public class GameInfoFragment extends BaseTitleFragment implements ListConstants,
		HttpRequest.HttpCallback, ApiCodes {

	public final static int MSG_INIT_DATA = 7400;
	public final static int MSG_SHOW_CARD_DELAY = 7401;
	public final static int MSG_ANIM_END = 7402;
	public final static int MSG_GAME_SUCCESS = 7403;
	public final static int MSG_RESET_CARD = 7404;
	public final static int MSG_APPRAISAL_REQ = 7405;
	public final static int MSG_GAME_INFO_REQ = 7406;

	/**
	 * Prefix of the per-user disk cache name: user id "42" gives the cache "game42", inside which
	 * each game bean is stored under its gameId.
	 */
	public final static String KEY_GAME = "game";
	public final static String EXTRA_SUIPIAN_ID = "suipianId";

	// 网络异常提示视图
	private RelativeLayout errorHint;

	// UI组件
	private GridView gridView;
	private CustomTextView mTvTitle, mTvHide, mTvHide2;
	private CustomButton mBtnShare, mBtnStart, mBtnStartGray;
	/**
	 * mRlLary is the popup layer that holds the won card; tapping it starts the flight, and its
	 * listener is removed when the scale animation starts.
	 */
	private RelativeLayout mRlLary, mRlGuide;
	private ImageView mIvLight;
	private RecycleImageView mIvBg, cardImage;
	private View mVbg;
	private RelativeLayout mRlInfo, mRlBtn;
	private LinearLayout mLlHint, mLlHint2;
	private CustomButton mBtnStartGuide;

	// 数据适配器
	private CardAdapter adapter;
	/**
	 * Created eagerly so that onPause and onDestroy can cancel it even if no card has flown; setup
	 * is called again before each flight.
	 */
	private CardFlyAnimator animHelper = new CardFlyAnimator();

	// 数据
	private GameInfoBean gameInfo = null;
	/**
	 * Set only in the MSG_GAME_SUCCESS branch; showCardDrop and CardFlyAnimator.initImages both
	 * read its cardIndex, so they must run after it is set.
	 */
	private GameSuccessBean gameSuccess = null;

	/**
	 * defaultOptions is used for collected grid cards, and grayOptions for the large background
	 * image while pieces are still missing.
	 */
	private DisplayImageOptions defaultOptions, grayOptions;
	private String[] stringList;
	private File cacheDir;
	private String imageBaseUrl, gameId;

	/**
	 * Taken from AppUtils.hasNavigationBar; when true, refreshView shrinks margins and text size.
	 */
	private boolean isTrialMode;
	// 集齐全部碎片后，销毁时通知刷新
	private boolean needRefresh = false;
	// 判断是否是超级大冒险
	private int modeType;
	// 缓存 examId
	private String examId;
	/**
	 * The BgmPlayer singleton: music starts in onResume with modeType and stops in onPause.
	 */
	private BgmPlayer pageHelper;
	// 缓存测评的数据
	private NewStudentsTestBean appraisalBean;
	// 缓存中测评数据的更新时间
	public String packageUpTime;
	// 统计页面名称
	private static String statPageName = "统计_收集碎片页";

	/**
	 * 碎片卡片飞到网格中对应位置的动画：先平移到目标位置，再在目标位置播放缩放动画
	 */
	public class CardFlyAnimator implements Animation.AnimationListener {

		/**
		 * The fragment itself is passed in as host, which supplies the root view for overlays and
		 * the sendMessage route back to onMessage.
		 */
		private PageHost host;
		private Context context;
		private View rootView; // 网格中的目标卡片，飞到后显示
		private Animation scaleAnim, translateAnim; // 卡牌的缩放动画以及平移动画
		private RecycleImageView frontImage, backImage; // 飞行中与落地后的卡牌View
		private int[] endPos; // 卡牌飞到的目标位置
		private AnimationSet animSet; // 平移动画的合集
		private ViewGroup container; // 装载卡牌的容器

		/**
		 * Must be called before start; if the host activity is null, initImages returns early and
		 * nothing is built.
		 */
		public void setup(PageHost host, View rootview) {
			this.context = host.getActivity();
			this.rootView = rootview;
			this.host = host;
		}

		/**
		 * The set starts only when both the flying image and the set were built; when an end point
		 * is missing, buildAnimation has already posted its own end message.
		 */
		public void start(View startView) {
			initImages();
			buildAnimation(startView, this.rootView);

			if (frontImage != null && animSet != null)
				frontImage.startAnimation(animSet);
		}

		/**
		 * Called from onPause and onDestroy so no listener callback posts MSG_ANIM_END after the
		 * page stops.
		 */
		private void cancelAll() {
			if (scaleAnim != null)
				scaleAnim.cancel();
			if (translateAnim != null)
				translateAnim.cancel();
			if (animSet != null)
				animSet.cancel();
		}

		/**
		 * 生成从起始view的位置，移动到目标view的位置
		 */
		private void buildAnimation(View startView, View endView) {

			// Posting scaleAnim as the finished animation makes onFlyFinished take its scale
			// branch, which skips the flight but still removes the back card and refreshes the
			// grid.
			if (startView == null || endView == null) {
				host.sendMessage(MSG_ANIM_END, 0, this.scaleAnim, 0);
				return;
			}

			// 获取卡片的起始位置
			int[] from = new int[2];
			startView.getLocationInWindow(from);

			// 获取结束位置
			endPos = new int[2];
			endView.getLocationInWindow(endPos);

			// Both points are window coordinates, so their difference is the travel: a start of
			// (100,400) and an end of (250,120) give toX 150 and toY -280. These must be computed
			// before placeCard, which overwrites the array it is given.
			int toX = endPos[0] - from[0];
			int toY = endPos[1] - from[1];

			// 初始化第一张卡图的位置
			placeCard(from, frontImage);

			// The horizontal move is linear and the vertical move accelerates. AnimationSet(false)
			// lets each part keep its own interpolator, while the 400 ms duration set on the group
			// applies to both.
			TranslateAnimation translate1 = new TranslateAnimation(0, toX, 0, 0);
			translate1.setInterpolator(new LinearInterpolator());
			translate1.setRepeatCount(0);
			translate1.setFillAfter(true);

			TranslateAnimation translate2 = new TranslateAnimation(0, 0, 0, toY);
			translate2.setInterpolator(new AccelerateInterpolator());
			translate2.setRepeatCount(0);
			translate1.setFillAfter(true);

			AnimationSet as = new AnimationSet(false);
			as.setFillAfter(false);
			as.addAnimation(translate2);
			as.addAnimation(translate1);
			as.setDuration(400);
			// With this listener, onAnimationStart reveals frontImage and onAnimationEnd posts
			// MSG_ANIM_END with the set as the object.
			as.setAnimationListener(this);
			this.animSet = as;
		}

		/**
		 * Builds the views once per helper and reuses them on later calls. Both images show the
		 * card file for gameSuccess.cardIndex, and the transparent full-size container is the
		 * overlay they are placed in.
		 */
		private void initImages() {
			if (frontImage != null || context == null)
				return;

			scaleAnim = AnimationUtils.loadAnimation(context,
					R.anim.alpha_scale);
			translateAnim = AnimationUtils.loadAnimation(context,
					R.anim.alpha_translate);

			scaleAnim.setAnimationListener(this);
			translateAnim.setAnimationListener(this);

			frontImage = new RecycleImageView(context);
			frontImage.init(imageBaseUrl
					+ findCardFile(String.valueOf(gameSuccess.cardIndex)));

			container = new LinearLayout(context);
			RelativeLayout.LayoutParams rlpParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			container.setLayoutParams(rlpParams);
			container.setBackgroundResource(android.R.color.transparent);

			backImage = new RecycleImageView(context);
			backImage.init(imageBaseUrl
					+ findCardFile(String.valueOf(gameSuccess.cardIndex)));
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Ending is routed through a message rather than handled here, so onFlyFinished runs
			// from onMessage.
			host.sendMessage(MSG_ANIM_END, 0, animation, 0);
		}

		/**
		 * The flight runs in stages. When the translation set ends, the flying card is removed and
		 * the back card is placed at endPos and scaled. When the scale ends, the back card is
		 * removed and the grid is redrawn with the new piece. translateAnim returns true and any
		 * other animation returns false.
		 */
		public boolean onFlyFinished(Animation animation) {
			if (animation == animSet) {
				// 隐藏前面的卡片，显示后面的卡片
				placeCard(null, frontImage);
				placeCard(endPos, backImage);
				backImage.startAnimation(this.scaleAnim);
			} else if (animation == scaleAnim) {
				placeCard(null, backImage);
				// 在动画结束后刷新
				refreshView();
				adapter.notifyDataSetChanged();
			} else if (animation == translateAnim) {
				return true;
			}

			return false;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * When the scale starts, the grid cell appears and the popup is hidden with its click
		 * listener cleared, so further taps cannot start another flight.
		 */
		public void onAnimationStart(Animation animation) {

			// 平移动画开始时显示飞行的卡牌
			if (animation == animSet) {
				frontImage.setVisibility(View.VISIBLE);
			}
			// 缩放动画开始时显示网格中的卡牌，并隐藏弹出层
			else if (animation == scaleAnim) {
				this.rootView.setVisibility(View.VISIBLE);
				mRlLary.setVisibility(View.GONE);
				mRlLary.setOnClickListener(null);
			}
		}

		/**
		 * 把container放到指定的位置上，然后把指定的图片放到container内
		 */
		private void placeCard(int[] positions, View card) {
			if (container == null || context == null || host == null)
				return;

			// This local shadows the fragment's rootView field and is the host's root view.
			ViewGroup rootView = (ViewGroup) host.rootView;

			if (positions == null || rootView == null) {
				// 移除卡片以及container
				ViewUtil.attachView(card, null, null);
				frontImage.setVisibility(View.GONE);
				ViewUtil.attachView(container, null, null);
			} else {
				int width = DensityUtil.dpToPx(75.0F);
				int height = DensityUtil.dpToPx(100.0F);

				// 初始化卡片放置位置
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						width, height);
				layoutParams.leftMargin = positions[0];
				layoutParams.topMargin = positions[1];

				// 减去根view位置的偏移
				rootView.getLocationInWindow(positions);
				layoutParams.leftMargin -= positions[0];
				layoutParams.topMargin -= positions[1];

				// 设置位置和显示的图片
				ViewUtil.attachView(card, container, layoutParams);
				card.setVisibility(View.VISIBLE);

				// 把container加入根布局
				ViewUtil.attachView(container, rootView, null);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept, so on a later onCreateView the views, listeners and data are
		// not set up again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_game_info, null);

			setPageName("关卡详情页面");
			setTitleText("收集碎片");

			initViews();
			initListeners();
			initData();
		}

		return rootView;
	}

	private void initViews() {
		gridView = (GridView) findView(R.id.mGv);
		mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
		mTvHide = (CustomTextView) findView(R.id.mTvHide);
		mTvHide2 = (CustomTextView) findView(R.id.mTvHide2);
		mBtnShare = (CustomButton) findView(R.id.mBtnShare);
		mBtnStart = (CustomButton) findView(R.id.mBtnStart);
		mBtnStartGray = (CustomButton) findView(R.id.mBtnStartGray);
		mRlLary = (RelativeLayout) findView(R.id.mRlLary);
		mRlGuide = (RelativeLayout) findView(R.id.mRlGuide);
		mIvLight = (ImageView) findView(R.id.mIvLight);
		mIvBg = (RecycleImageView) findView(R.id.mIvBg);
		mVbg = findView(R.id.mVbg);
		mRlInfo = (RelativeLayout) findView(R.id.mRlInfo);
		mRlBtn = (RelativeLayout) findView(R.id.mRlBtn);
		mLlHint = (LinearLayout) findView(R.id.mLlHint);
		mLlHint2 = (LinearLayout) findView(R.id.mLlHint2);
		mBtnStartGuide = (CustomButton) findView(R.id.mBtnStartGuide);
	}

	/**
	 * The views onClick handles; the popup layer's listener is cleared when a card starts to fly.
	 */
	private void initListeners() {
		mBtnShare.setOnClickListener(this);
		mBtnStart.setOnClickListener(this);
		mBtnStartGray.setOnClickListener(this);
		mBtnStartGuide.setOnClickListener(this);
		mRlGuide.setOnClickListener(this);
		mRlLary.setOnClickListener(this);
	}

	/**
	 * Loaded from the "gameguide"/"isshow" preference. While it is false, refreshView shows the
	 * guide overlay; tapping the guide sets it and saves it.
	 */
	private boolean guideShown = false;

	/**
	 * Without arguments this returns before the adapter is created. The order matters: the adapter
	 * and imageBaseUrl must exist before refreshView, which calls notifyDataSetChanged and builds
	 * image paths.
	 */
	private void initData() {

		Bundle extras = getArguments();
		if (extras == null)
			return;

		// statPageName is static, so once it is changed it also applies to later instances of this
		// page.
		if (UserBean.isOutSideSystem()) {
			statPageName = "Interest_dubbin_O";
		}
		pageHelper = BgmPlayer.getInstance();
		isTrialMode = AppUtils.hasNavigationBar(DensityUtil.context);
		registerEvent(MSG_GAME_SUCCESS);
		defaultOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, 0, 0, 0, 0);
		grayOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_rectangle_gray9, 0, 0, 0, 0);
		gameId = extras.getString("id");
		modeType = extras.getInt("type", 0);
		// The same cache name is written by onHttpOK and by the MSG_GAME_SUCCESS branch, so the
		// bean read here is whichever was saved last.
		DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(), KEY_GAME + UserSession.getUserId(), true);
		cache.open();
		gameInfo = cache.get(gameId, GameInfoBean.class);
		guideShown = PrefsStore.getBoolean("gameguide", "isshow");

		adapter = new CardAdapter();
		gridView.setAdapter(adapter);

		if (!TextUtils.isEmpty(gameId)) {
			cacheDir = StoragePaths.getGameFile(gameId);
			if (cacheDir != null && cacheDir.isDirectory()) {
				imageBaseUrl = "file://" + cacheDir.getAbsolutePath() + "/";
			}
		}

		// The request completes later, so refreshView draws the cached bean in the meantime; with
		// no cached bean it draws nothing.
		requestGameInfo();
		refreshView();
		// In mode 1 with a cached bean, examId comes from the cache, the stored appraisal is
		// loaded, and a refresh is requested without a spinner.
		if (modeType == 1) {
			if (gameInfo != null) {
				cacheExamId(gameInfo);
				loadAppraisalCache();
				requestAppraisal(false);
			}
		}
	}

	/**
	 * The page name depends on modeType, unlike statPageName, which onClick uses for share and
	 * popup events.
	 */
	private void reportEvent(String action) {
		String pageName = "统计_收集碎片页";
		if (modeType == 1) {
			pageName = "超级大冒险碎片页";
		}
		Logger2.onEvent(pageName, action);
	}

	/**
	 * Reads the disk copy only when nothing is in memory. packageUpTime follows only the bean
	 * read from disk.
	 */
	private void loadAppraisalCache() {
		// The cache name is derived from examId: examId "e5" gives the cache "e5appraisalCache",
		// which holds the bean under the key "appraisalData".
		if (appraisalBean == null && !TextUtils.isEmpty(examId)) {
			DiskCache cache = new DiskCache(
					StoragePaths.getAppraisalCacheUserDir(), examId + "appraisalCache",
					true);
			cache.open();
			appraisalBean = cache.get("appraisalData", NewStudentsTestBean.class);
			if (appraisalBean != null)
				packageUpTime = appraisalBean.packageUpTime;
		}
	}

	/**
	 * Does nothing until gameInfo exists. Otherwise it picks one of three layouts: locked with
	 * pieces missing (close texts and the gray button), open with pieces missing (open name and
	 * the start button), or all collected (share wording and the share button). A missing close or
	 * open bean returns before the grid is refreshed.
	 */
	public void refreshView() {
		if (gameInfo == null) {
			return;
		}

		ViewUtil.setVisibility(rootView, R.id.mRlInfo, View.VISIBLE);
		ViewUtil.setVisibility(rootView, R.id.mVGrayBg, View.VISIBLE);

		if (isTrialMode) {
			setTopMargin(mRlInfo, 10, 0);
			setTopMargin(mTvTitle, 10, 0);
			setTopMargin(mLlHint, 10, 0);
			setTopMargin(mRlBtn, 10, 17);
			setTopMargin(mLlHint2, 10, 0);
			setTopMargin(mBtnStartGuide, 0, 50);
			mTvHide.setTextSize(14);
		}

		if (!isAllCollected()) {

			if (guideShown) {
				mRlGuide.setVisibility(View.GONE);
			} else {
				mRlGuide.setVisibility(View.VISIBLE);
			}

			mIvBg.init(imageBaseUrl + findCardFile("suipian"), grayOptions);

			/** 设置大卡背景 */
			mIvBg.setVisibility(View.VISIBLE);
			mTvTitle.setVisibility(View.VISIBLE);
			mBtnShare.setVisibility(View.GONE);

			if (gameInfo.lockStatus == 1) {
				if (gameInfo.close == null)
					return;

				mTvTitle.setText(gameInfo.close.title);
				mTvHide.setText(gameInfo.close.subTitle);
				mTvHide2.setVisibility(View.GONE);
				mBtnStart.setVisibility(View.GONE);
				mBtnStartGray.setVisibility(View.VISIBLE);
			} else {
				if (gameInfo.open == null)
					return;

				mTvTitle.setText(gameInfo.open.name);
				mTvHide.setText("可获得碎片");
				mTvHide2.setVisibility(View.VISIBLE);
				mBtnStart.setVisibility(View.VISIBLE);
				mBtnStartGray.setVisibility(View.GONE);
			}
		} else {

			mTvTitle.setVisibility(View.GONE);
			mTvHide2.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(gameInfo.shareWording)) {
				String shareWording = gameInfo.shareWording;
				// replaceAll treats the placeholder as a regular expression; it contains no
				// special characters, so each "#studentname#" is replaced literally with the
				// user's real name.
				shareWording = shareWording.replaceAll("#studentname#",
						UserSession.getCurrentUser().realName);
				mTvHide.setText(shareWording);
			}
			mIvBg.setVisibility(View.GONE);
			mBtnShare.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Values are in dp, and the view must have RelativeLayout params. A bottom margin of 0 keeps
	 * the existing bottom margin instead of clearing it.
	 */
	private void setTopMargin(View view, int topMargin, int bottomMargin) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.topMargin = DensityUtil.dpToPx(topMargin);
		if (bottomMargin != 0) {
			lp.bottomMargin = DensityUtil.dpToPx(bottomMargin);
		}
		view.setLayoutParams(lp);
	}

	/**
	 * Looks in the game directory and prefers .jpg to .png: with only "3.png" present, prefix "3"
	 * gives "3.png". If neither file exists it returns null.
	 */
	public String findCardFile(String prefix) {
		File jpg = new File(cacheDir, prefix + ".jpg");
		File png = new File(cacheDir, prefix + ".png");
		if (jpg.exists()) {
			return prefix + ".jpg";
		}

		if (png.exists()) {
			return prefix + ".png";
		}

		return null;
	}

	/**
	 * A missing or empty list counts as not collected; otherwise every entry must be nonzero, so
	 * [1,1,0] gives false and [1,1,1] gives true.
	 */
	public boolean isAllCollected() {
		if (gameInfo == null || gameInfo.list == null
				|| gameInfo.list.length == 0) {
			return false;
		}

		for (int i = 0; i < gameInfo.list.length; i++) {
			if (gameInfo.list[i] == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * When offline, a cached bean only triggers a toast, and with no bean the full error view is
	 * shown. The spinner appears only when nothing is on screen; mode 0 and the other modes use
	 * different URLs.
	 */
	public void requestGameInfo() {

		if (!NetUtil.checkNet(rootView.getContext())) {
			if (gameInfo != null) {
				showToast(R.string.net_connect_exception);
			} else {
				showNetworkError(0);
			}
			return;
		}

		if (gameInfo == null) {
			showLoading(true);
		}

		HttpRequest hr = new HttpRequest().setCallback(this).setRequestCode(MSG_GAME_INFO_REQ);
		hr.setUrl(modeType == 0 ? ApiUrls.SUIPIAN_LIST_URL : ApiUrls.GAME_SUPER_DETAIL_URL)
				.addParam("gameId", gameId);
		hr.send(this);
	}

	/**
	 * isLoading controls the spinner; the delayed MSG_APPRAISAL_REQ passes true only when no
	 * appraisal bean is in memory.
	 */
	private void requestAppraisal(boolean isLoading) {
		if (!NetUtil.checkNet(getContext())) {
			showToast(R.string.net_connect_exception);
			return;
		}

		if (gameInfo == null)
			log("GameInfoBean  == null");
		GameInfoBean.Open open = gameInfo.open;
		if (open == null) {
			log("GameInfoBean.Open == null");
			return;
		}

		if (isLoading)
			showLoading(true);

		HttpRequest hr = new HttpRequest().setCallback(this).setRequestCode(MSG_APPRAISAL_REQ);
		hr.addParam("id", open.examId).addParam("category", open.category);
		hr.setUrl(ApiUrls.EXAMINATION_URL);
		hr.send(this);
	}

	@Override
	public boolean onHttpOK(String cmd, BaseResponse rp) {
		hideLoading();
		// The response code is compared with the request codes set by requestGameInfo and
		// requestAppraisal.
		switch (rp.code) {
		case MSG_APPRAISAL_REQ:

			// Loading the disk copy first keeps packageUpTime at the previously cached time, while
			// appraisalBean then takes the server's time. With a cached "t1" and a server "t2",
			// isAppraisalReady fails and the start button opens the download page.
			loadAppraisalCache();
			appraisalBean = rp.getBean(
					NewStudentsTestBean.class, "data");
			// 缓存测评数据
			if (appraisalBean != null && !TextUtils.isEmpty(examId)) {
				DiskCache cache = new DiskCache(StoragePaths.getAppraisalCacheUserDir(),
						examId + "appraisalCache", true);
				cache.open();
				cache.put("appraisalData", appraisalBean);
				cache.save();
			}

			break;
		case MSG_GAME_INFO_REQ:
			GameInfoBean bean = rp.getBean(GameInfoBean.class,
					"data");
			if (bean != null) {
				// After the new bean is cached and drawn, an appraisal request is posted 100 ms
				// later in every mode.
				gameInfo = bean;

				cacheExamId(bean);

				DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(),
						KEY_GAME + UserSession.getUserId(), true);
				cache.open();
				cache.put(gameId, gameInfo);
				cache.save();

				refreshView();

				// 缓存之后再请求一次测评
				sendMessage(MSG_APPRAISAL_REQ, 0, null, 100);
			}

			// The error view appears only when neither the response nor the cache supplied a bean.
			if (gameInfo == null)
				showNetworkError(1);

			break;
		}
		return false;
	}

	/**
	 * examId keeps its previous value when the bean has no open section.
	 */
	private void cacheExamId(GameInfoBean bean) {
		if (bean == null)
			return;

		if (bean.open != null) {
			examId = bean.open.examId;
		}
	}

	@Override
	public void onHttpError(int code, int statusCode, String error,
			Throwable throwable) {
		hideLoading();
		switch (code) {
		case MSG_GAME_INFO_REQ:

			if (gameInfo == null) {
				showNetworkError(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 显示网络异常提示<br>
	 * 
	 * @param type
	 *            参数类型：0-网络连接失败,1-加载数据失败
	 */
	private void showNetworkError(int type) {
		// The error view is inflated once and added over the root view, which must be a
		// RelativeLayout. Types other than 0 and 1 keep the previous text. The info, guide and
		// gray background views are hidden.
		if (rootView == null)
			return;

		if (errorHint == null) {
			errorHint = (RelativeLayout) View.inflate(rootView.getContext(),
					R.layout.network_error, null);
			RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			((RelativeLayout) rootView).addView(errorHint, rlLP);
		}
		errorHint.setVisibility(View.VISIBLE);

		if (type == 0) {
			ViewUtil.setText(errorHint, R.id.mTvNetError, "网络连接失败");
			ViewUtil.setText(errorHint, R.id.mTvNetError2, "请查看网络设置");
		} else if (type == 1) {
			ViewUtil.setText(errorHint, R.id.mTvNetError, "加载数据失败");
			ViewUtil.setText(errorHint, R.id.mTvNetError2, "点击重新加载");
		}

		ViewUtil.setVisibility(rootView, R.id.mRlInfo, View.GONE);
		mRlGuide.setVisibility(View.GONE);
		ViewUtil.setVisibility(rootView, R.id.mVGrayBg, View.GONE);
	}

	/**
	 * 隐藏网络异常提示<br>
	 */
	private void hideNetworkError() {
		// Detaches the view and clears the field, so the next showNetworkError inflates a fresh
		// one.
		if (errorHint == null)
			return;

		ViewUtil.attachView(errorHint, null, null);
		errorHint = null;
	}

	/**
	 * Each call adds a new 75x100 dp card centred in the popup. MSG_SHOW_CARD_DELAY flies it after
	 * 5000 ms if the user has not already tapped it.
	 */
	public void showCardDrop() {
		mRlLary.setVisibility(View.VISIBLE);

		AnimUtil.rotate(mIvLight, 5000);

		cardImage = new RecycleImageView(rootView.getContext());
		cardImage.init(imageBaseUrl
				+ findCardFile(String.valueOf(gameSuccess.cardIndex)));

		RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(
				DensityUtil.dpToPx(75.0F), DensityUtil.dpToPx(100.0F));
		rlLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		ViewUtil.attachView(cardImage, mRlLary, rlLP);

		sendMessage(MSG_SHOW_CARD_DELAY, 0, null, 5000);
	}

	/**
	 * Clears the popup's light, background and card before the flight; the card shown in flight is
	 * the separate frontImage.
	 */
	public void hideCardAnimation() {
		// 停止光晕旋转动画
		mIvLight.clearAnimation();

		// 逐渐隐藏光晕以及灰色背景
		AnimUtil.alpha(mIvLight, true, 1, 0, 0, 1000, false);
		AnimUtil.alpha(mVbg, true, 1, 0, 0, 1000, false);

		mIvLight.setVisibility(View.GONE);
		mVbg.setVisibility(View.GONE);

		// 同时隐藏卡牌
		cardImage.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnShare:

			Logger2.onEvent(statPageName, "分享");

			// The buttons are hidden so the screenshot of mRlInfo leaves them out, and the saved
			// visibilities restore the start and gray buttons as they were.
			int startVisibility = mBtnStart.getVisibility();
			int grayVisibility = mBtnStartGray.getVisibility();
			mBtnShare.setVisibility(View.GONE);
			mBtnStart.setVisibility(View.GONE);
			mBtnStartGray.setVisibility(View.GONE);

			Bitmap bitmap = ScreenShotUtil.capture(mRlInfo);
			Logger2.share(this, 2).setImage(bitmap).show();

			mBtnStartGray.setVisibility(grayVisibility);
			mBtnShare.setVisibility(View.VISIBLE);
			mBtnStart.setVisibility(startVisibility);

			break;
		case R.id.mBtnStart:

			// 按钮点击统计
			String action = "开始";
			if (modeType == 1) {
				action = "开始按钮";
			}
			reportEvent(action);

			if (gameInfo == null)
				return;

			if (gameInfo.lockStatus == 1) {
				showToast(R.string.game_hint);
			} else {
				if (modeType == 0) {
					if (gameInfo.open == null)
						return;

					new PageHost.IntentBuilder(this,
							new DubPracticeFragment()).put("id",
							gameInfo.open.dubId).put("suipianId",
							gameInfo.open.suipianId).put("enterType", 1).put(
							"DubTite", gameInfo.open.name).start();
				} else {
					// The disk copy is read only when no bean is in memory, and a mismatch in time
					// or files sends the user to the download page.
					loadAppraisalCache();
					if (isAppraisalReady()) {
						openSecondAct();
					} else {
						requestDownload(); // 跳到下载页
					}
				}
			}
			break;
		case R.id.mBtnStartGray:
			showToast("今天任务已完成，明天再来吧~");

			break;

		// Falls through, so the guide button and the guide overlay both dismiss and save the
		// guide.
		case R.id.mBtnStartGuide:

		case R.id.mRlGuide:
			guideShown = true;
			mRlGuide.setVisibility(View.GONE);
			PrefsStore.putBoolean("gameguide", "isshow", true);
			break;

		case R.id.mRlLary:

			Logger2.onEvent(statPageName, "弹出碎片点击");

			flyCardToTarget();
			break;
		// Tapping the error view removes it and repeats the game-info request.
		case R.id.mRlNetError:
			hideNetworkError();
			requestGameInfo();
			break;
		default:

			reportEvent("返回按钮");

			super.onClick(v);
			break;

		}
	}

	/**
	 * 跳到下载页
	 */
	private void requestDownload() {
		if (!NetUtil.checkNet(getActivity())) {
			showToast("下载失败，请检查您的网络");
			return;
		}
		if (gameInfo == null)
			log("GameInfoBean  == null");
		GameInfoBean.Open open = gameInfo.open;
		if (open == null) {
			log("GameInfoBean.Open == null");
			return;
		}
		new PageHost.IntentBuilder(this, new AppraisalDownloadFragment())
				.put("id", open.examId).put("type", open.category)
				.put(AppraisalDownloadFragment.KEY_SUIPIAN_ID, open.suipianId).start();

	}

	/**
	 * 测评数据和文件是否已就绪，且与缓存的更新时间一致
	 */
	private boolean isAppraisalReady() {
		// Requires a bean with its files in place and an unchanged packageUpTime: a cached "t1"
		// against a bean showing "t2" gives false.
		return checkAppraisalFiles(appraisalBean)
				// 时间上的因素。不一致，则都不进入正式测评
				&& TextUtils.equals(packageUpTime, appraisalBean.packageUpTime);
	}

	/**
	 * 开始测试
	 */
	private void openSecondAct() {

		// The activity receives examId from the field rather than from open.examId; the two match
		// after cacheExamId.
		if (rootView == null || appraisalBean == null)
			return;

		if (gameInfo == null)
			log("GameInfoBean  == null");
		GameInfoBean.Open open = gameInfo.open;
		if (open == null) {
			log("GameInfoBean.Open == null");
			return;
		}

		new PageHost.IntentBuilder(rootView.getContext(), SecondAct.class,
				6800).put("id", examId)
				.put("type", open.category).put("suipianId", open.suipianId).start();
	}

	/**
	 * Returns false for a null bean, an empty topic list or a missing directory. answers.dic is
	 * checked, and must be non-empty, only when some topic has type 12.
	 */
	private boolean checkAppraisalFiles(NewStudentsTestBean steadyData) {
		if (steadyData == null) {
			return false;
		}

		ArrayList<NewStudentsTestBean.TestTopicBean> mArrayList = steadyData.list;
		if (mArrayList == null || mArrayList.size() == 0) {
			return false;
		}

		File appraiseDir = StoragePaths.getAppraisalFile(steadyData.id);
		if (!appraiseDir.exists()) {
			log("appraiseDir 不存在");
			return false;
		}

		boolean existDic = false;
		File dicFile;
		for (NewStudentsTestBean.TestTopicBean bean : mArrayList) {
			if (bean.type == 12) {
				existDic = true;
			}
		}

		dicFile = new File(appraiseDir, "answers.dic");
		if (existDic) {
			if (!dicFile.exists()) {
				Logger.e("检查Dic >> answers.dic 文件不存在");
				return false;
			} else if (dicFile.length() == 0) {
				Logger.e("检查Dic >> answers.dic文件存在,但大小为0kb");
				return false;
			}
		}

		return true;
	}

	@Override
	public void onMessage(int what, int arg1, Object obj) {

		switch (what) {
		case MSG_SHOW_CARD_DELAY:
			// A tap before the 5-second delay has already started the flight, so the delayed
			// message is ignored.
			if (cardFlying)
				return;

			flyCardToTarget();
			break;
		case MSG_ANIM_END:
			animHelper.onFlyFinished((Animation) obj);

			break;
		// Stores the won bean, shows the popup, marks the game locked with the server's piece list
		// and close texts, and saves it to the per-user cache. The grid is not redrawn here; that
		// waits until the scale animation ends.
		case MSG_GAME_SUCCESS:
			if (obj instanceof GameSuccessBean) {
				gameSuccess = (GameSuccessBean) obj;
			}

			if (gameSuccess != null) {
				sendEvent(1814, 0, "获得一个“大冒险”果实");
				showCardDrop();
			}

			if (gameSuccess != null && gameInfo != null) {
				gameInfo.list = gameSuccess.suipianList;
				gameInfo.close = gameSuccess.close;
				gameInfo.lockStatus = 1;
				DiskCache cache = new DiskCache(StoragePaths.getCacheFileDir(),
						KEY_GAME + UserSession.getUserId(), true);
				cache.open();
				cache.put(gameId, gameInfo);
				cache.save();

				needRefresh = isAllCollected();
			} else {
				return;
			}
			break;
		// Places cardImage, centred at 75x100 dp, back in the popup.
		case MSG_RESET_CARD:
			RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(
					DensityUtil.dpToPx(75.0F), DensityUtil.dpToPx(100.0F));
			rlLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			ViewUtil.attachView(cardImage, mRlLary, rlLP);
			break;
		case MSG_APPRAISAL_REQ:
			requestAppraisal(appraisalBean == null);
			break;
		default:
			super.onMessage(what, arg1, obj);
			break;
		}
	}

	/**
	 * Only ever set to true, so within one fragment instance the delayed auto-flight runs at most
	 * after a fresh page.
	 */
	private boolean cardFlying = false;

	/**
	 * Grid cells are 0-based while card indexes are 1-based, so cardIndex 3 targets child 2. A
	 * child that is not present yields null, and buildAnimation then skips straight to the end
	 * step.
	 */
	private void flyCardToTarget() {
		cardFlying = true;
		if (gameSuccess != null) {
			hideCardAnimation();
			animHelper.setup(this,
					gridView.getChildAt(gameSuccess.cardIndex - 1));
			animHelper.start(cardImage);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pageHelper != null) {
			pageHelper.playBgm(modeType);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (animHelper != null) {
			animHelper.cancelAll();
		}

		if (pageHelper != null) {
			pageHelper.stopBgm();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (animHelper != null) {
			animHelper.cancelAll();
		}

		if (gameSuccess != null) {
			int index = gameSuccess.cardIndex;
		}

		// Event 9607 is sent only when the last win completed the whole collection.
		if (needRefresh) {
			sendEvent(9607, 0, null);
		}
	}

	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Without a piece list the grid shows 12 numbered placeholder cells.
			return (gameInfo == null || gameInfo.list == null || gameInfo.list.length == 0) ? 12
					: gameInfo.list.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup vgroup) {

			CardHolder mCardHolder;
			// New cell views get a CardHolder stored as their tag; recycled views reuse it.
			if (convertview == null) {
				convertview = View.inflate(rootView.getContext(),
						R.layout.item_game_info, null);
				mCardHolder = new CardHolder();
				mCardHolder.bindViews(convertview);
				convertview.setTag(mCardHolder);
			} else {
				mCardHolder = (CardHolder) convertview.getTag();
			}

			mCardHolder.bind(position);

			return convertview;
		}

		class CardHolder {
			private CustomTextView numberText;
			private RecycleImageView cardImage;

			public void bindViews(View convertview) {
				cardImage = (RecycleImageView) convertview
						.findViewById(R.id.mIvBg);
				numberText = (CustomTextView) convertview
						.findViewById(R.id.mTvNum);
			}

			/**
			 * A value of 1 shows the image whose file name is the position plus one, so position 0
			 * loads "1.jpg" or "1.png". Any other value shows that number instead.
			 */
			public void bind(int position) {
				if (gameInfo == null || gameInfo.list == null
						|| gameInfo.list.length == 0) {
					return;
				}

				if (position >= gameInfo.list.length) {
					return;
				}

				if (gameInfo.list[position] == 1) {
					numberText.setText("");
					cardImage.init(imageBaseUrl
							+ findCardFile(String.valueOf(position + 1)),
							defaultOptions);
				} else {
					numberText.setText((position + 1) + "");
				}
			}
		}
	}
}
