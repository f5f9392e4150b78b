/*
 * Shows the holiday adventure map: a vertically scrolling page of three stages that the user's
 * avatar walks along, plus a final reward stop. Progress comes from a game list that is first read
 * from a per-user disk cache and then refreshed from the server; each load runs judgeIsFirst,
 * which either shows the first-time guide or works out the current stage. Two shared counters,
 * mRequestGson and mCurComIndex, drive which resting avatar is shown, where the page scrolls and
 * which path the avatar flies. Animation steps are chained through messages:
 * ACTION_NEXT_TRANSITION or the Start button queues ACTION_MOVE_PATH, and the flight then posts
 * ACTION_PHOTO_FLY to settle the page.
 */
package com.telnevia.b2s.game;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.game.GameItemBean;
import com.telnevia.b2s.bean.game.TranArray;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.log.Logger;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;

import z.cache.DiskCache;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.store.ConfigStore.PrefsStore;

/**
 * 假期游戏首页fragment
 */
public class HolidayGameFragment extends BaseTitleFragment implements ListConstants, HttpCallback, ApiCodes {

	/**
	 * Category name passed with every analytics event this page logs.
	 */
	private static final String LOG_CATEGORY = "超级大冒险";

	// 消息类型--IA--ImageAnimation-----------------------------------------------
	public static final int ACTION_IDLE = 9600;
	/** 头像路径动画结束 */
	public static final int ACTION_PHOTO_FLY = 9601;

	// 动画消息类型-end------------------------------------------------------------
	/** 请求网络列表 */
	public static final int ACTION_LOAD_GAME_LIST = 9602;
	/**
	 * Registered and handled, but its handler does nothing.
	 */
	public static final int ACTION_INIT_ENTER = 9603;
	/** 移动到当前关卡 */
	public static final int ACTION_NEXT_TRANSITION = 9604;
	/** 渐隐关卡5提示 */
	public static final int ACTION_FADE_GUIDE = 9605;
	/** 滚动 顶部 */
	public static final int ACTION_SCROLL_TOP = 9606;
	/** 打开地图页 */
	public static final int ACTION_OPEN_DETAIL = 9607;
	/** 图片路径动画移动 */
	public static final int ACTION_MOVE_PATH = 9608;
	/** 清除关卡5提示 */
	public static final int ACTION_CLEAR_GUIDE = 9609;
	/** 图片扩展名-JPG */
	public static final String JPG_EXT = ".jpg";
	/** 图片扩展名-PNG */
	public static final String PNG_EXT = ".png";
	/** 游戏列表缓存键 */
	public static final String CACHE_KEY = "holidaygame";
	/** 碎片图片文件名 */
	public static final String FRAGMENT_NAME = "suipian";
	/** 引导状态键 */
	public static final String GUIDE_KEY = "guide";
	/** 第二步引导已点击 */
	public static final String GUIDE_CLICK_KEY = "guideClick";
	/** 路径中每个点的动画时长 */
	public static final int ANIM_STEP_MS = 250;

	/**
	 * BACKGROUND_KEY and EMPTY_STR are public constants that nothing in this class reads.
	 */
	public static final String BACKGROUND_KEY = "background";

	public static final String EMPTY_STR = "";

	/**
	 * Shared background-music player: started on resume, stopped on pause and released on destroy.
	 */
	private BgmPlayer mBgmPlayer;
	private RecycleImageView mIvPhoto1;
	private RecycleImageView mIvPhoto2;
	private RecycleImageView mIvPhoto3;
	private RecycleImageView mIvPhoto4;
	private RecycleImageView mIvPhoto5;
	private RecycleImageView mIvPhoto6;
	private RecycleImageView mIvPhoto7;

	/** 关卡图片1 */
	private ImageView mIvCheckPoint1;
	/** 关卡图片2 */
	private ImageView mIvCheckPoint2;
	/** 关卡图片3 */
	private ImageView mIvCheckPoint3;
	/** 关卡头像布局1 */
	private RelativeLayout mRlPhoto1;
	/** 关卡头像布局2 */
	private RelativeLayout mRlPhoto2;
	/** 关卡头像布局3 */
	private RelativeLayout mRlPhoto3;
	/** 关卡头像布局4 */
	private RelativeLayout mRlPhoto4;
	/** 关卡头像布局5 */
	private RelativeLayout mRlPhoto5;
	/** 当前显示的头像布局 */
	private RelativeLayout mRlPhoto;
	/** 进度1显示 */
	private CustomTextView mTvPro1;
	/** 沿路径移动的头像布局 */
	private RelativeLayout mRelayoutSatellite;
	/** 首页引导界面 */
	private RelativeLayout mRlGuideLayer1;
	/** 引导标题 */
	private CustomTextView mTvTitle;
	/** 引导内容 */
	private CustomTextView mTvContent;
	/** 下一步按钮 */
	private CustomTextView mTvNext;
	/** 上一步按钮 */
	private CustomTextView mTvPre;
	/** 开始探险按钮 */
	private CustomTextView mTvStart;
	/** 进度2显示 */
	private CustomTextView mTvPro2;
	/** 进度3显示 */
	private CustomTextView mTvPro3;
	/** 滚动布局 */
	private ScrollView mSVMain;
	/** 显示遮罩层 */
	private View mVLayer;
	/** 默认头像加载 */
	private DisplayImageOptions mImageLoaderDefault;

	// 各段路径坐标，以750x1280为参考尺寸
	private final float pathXStage0[] = { 347, 420, 450, 423, 367, 311, 255, 210, 197,
			225, 272, 330, 384, 445, 513 };
	/**
	 * Each stage is a pair of equal-length X and Y arrays, and each stage starts where the
	 * previous one ends: stage 0 ends at (513,1015), which is where stage 1 starts, and so on.
	 * animateFlyPhoto walks the Y array's length over both arrays, so a pair must keep matching
	 * lengths.
	 */
	private final float pathYStage0[] = { 587, 613, 660, 710, 735, 758, 782, 815,
			872, 923, 961, 985, 1001, 1017, 1015 };

	/**
	 * Stage 1 path, 15 points, from (513,1015) to (234,1449).
	 */
	private final float pathXStage1[] = { 513, 618, 667, 701, 723, 725, 707, 666,
			616, 560, 503, 442, 385, 326, 234 };
	private final float pathYStage1[] = { 1015, 1045, 1087, 1137, 1191, 1248, 1304,
			1347, 1382, 1407, 1423, 1434, 1443, 1449, 1449 };

	/**
	 * Stage 2 path, 22 points, so its flight lasts 22 × 250 = 5500 ms.
	 */
	private final float pathXStage2[] = { 234, 147, 96, 70, 76, 106, 152, 210, 271,
			329, 390, 454, 566, 621, 668, 684, 673, 634, 577, 516, 455, 400 };
	private final float pathYStage2[] = { 1449, 1464, 1500, 1548, 1608, 1656, 1694,
			1710, 1714, 1713, 1717, 1719, 1742, 1767, 1814, 1870, 1920, 1965,
			1982, 1983, 1976, 1967 };

	/**
	 * Stage 3 path, 14 points, ending near the bottom of the map. It is chosen when the stage
	 * index is 3 or higher.
	 */
	private final float pathXStage3[] = { 400, 337, 276, 219, 168, 124, 93, 79, 84,
			112, 157, 280, 390, 400 };
	private final float pathYStage3[] = { 1967, 1966, 1986, 2021, 2058, 2112, 2168,
			2228, 2287, 2378, 2386, 2392, 2398, 2401 };

	/**
	 * The five resting-avatar layouts in stage order; loadCheckInfo shows only the one whose index
	 * equals mRequestGson.
	 */
	private ArrayList<RelativeLayout> mList = new ArrayList<RelativeLayout>();
	/**
	 * Game list with one entry per stage, loaded from cache or server. Index i is stage i+1, and
	 * it lines up with mCheckPointList, mPasses and mNotPass.
	 */
	private ArrayList<GameItemBean> mArrays = new ArrayList<GameItemBean>();

	/** 过关图片集合 */
	private ArrayList<ImageView> mCheckPointList = new ArrayList<ImageView>();

	/** 关卡通过图标 */
	private int[] mPasses = new int[] { R.drawable.ic_game_checkpoint_pass1,
			R.drawable.ic_game_checkpoint_pass2,
			R.drawable.ic_game_checkpoint_pass3 };
	/** 关卡未通过图标 */
	private int[] mNotPass = new int[] { R.drawable.ic_game_checkpoint_notpass1,
			R.drawable.ic_game_checkpoint_notpass2,
			R.drawable.ic_game_checkpoint_notpass3 };

	/**
	 * 当前可以探险的关卡序号
	 */
	private int mRequestGson = 0;
	/**
	 * How many stages are done up to and including the last completed one, as set by
	 * judgeCurrentStep. It selects the flight path and the scroll target, and it is not reset when
	 * no stage is complete.
	 */
	private int mCurComIndex = 0;
	/**
	 * Hint over the final checkpoint; it is faded and cleared by messages and hidden once every
	 * stage is complete.
	 */
	private RelativeLayout mRlCheckPoint;
	/**
	 * Set when the guide is reopened from the king icon, so that Start only closes it and skips
	 * the opening flight.
	 */
	private boolean mIsGuide = false;
	/**
	 * Lets judgeIsFirst set up the resting avatar only once, although it runs after the cache load
	 * and again after each network reply.
	 */
	private boolean mIsFirst = true;
	/**
	 * Holds whether the first guide has already been seen; false means the guide must be shown.
	 */
	private boolean mIsNeedShowGuide = false;
	/**
	 * True when the device has a navigation bar; flight targets are then shifted down by 35dp.
	 */
	private boolean mNavigation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept across calls, so views are bound and data loaded only on the first
		// creation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_game_holiday, null);
			setPageName("假期游戏首页_保卫大熊猫");
			bindViews();

			initData();
		}
		return rootView;
	}

	/**
	 * Binds the views by id. The floating avatar is the layout with id mRlPhoto, separate from the
	 * five resting layouts.
	 */
	private void bindViews() {
		Logger2.onEvent(LOG_CATEGORY, "页面进入");
		mRelayoutSatellite = (RelativeLayout) findView(R.id.mRlPhoto);
		mRlPhoto1 = (RelativeLayout) findView(R.id.mRlPhoto1);
		mRlPhoto2 = (RelativeLayout) findView(R.id.mRlPhoto2);
		mRlPhoto3 = (RelativeLayout) findView(R.id.mRlPhoto3);
		mRlPhoto4 = (RelativeLayout) findView(R.id.mRlPhoto4);
		mRlPhoto5 = (RelativeLayout) findView(R.id.mRlPhoto5);
		mIvPhoto1 = (RecycleImageView) findView(R.id.mIvPhoto);
		mIvPhoto2 = (RecycleImageView) findView(R.id.mIvPhoto1);
		mIvPhoto3 = (RecycleImageView) findView(R.id.mIvPhoto2);
		mIvPhoto4 = (RecycleImageView) findView(R.id.mIvPhoto3);
		mIvPhoto5 = (RecycleImageView) findView(R.id.mIvPhoto4);
		mIvPhoto6 = (RecycleImageView) findView(R.id.mIvPhoto5);
		mIvPhoto7 = (RecycleImageView) findView(R.id.mIvPhoto6);

		mIvCheckPoint1 = (ImageView) findView(R.id.mIvCheckPoint1);
		mIvCheckPoint2 = (ImageView) findView(R.id.mIvCheckPoint2);
		mIvCheckPoint3 = (ImageView) findView(R.id.mIvCheckPoint3);
		mRlCheckPoint = (RelativeLayout) findView(R.id.mRlCheckPoint5);
		mRlGuideLayer1 = (RelativeLayout) findView(R.id.RlGuideLary);
		mTvTitle = (CustomTextView) findView(R.id.mTvTitle);
		mTvContent = (CustomTextView) findView(R.id.mTvContent);
		mTvNext = (CustomTextView) findView(R.id.mTvNext);
		mTvPre = (CustomTextView) findView(R.id.mTvPre);
		mTvStart = (CustomTextView) findView(R.id.mTvStart);
		mTvContent = (CustomTextView) findView(R.id.mTvContent);
		mTvPro1 = (CustomTextView) findView(R.id.mTvPro1);
		mTvPro2 = (CustomTextView) findView(R.id.mTvPro2);
		mTvPro3 = (CustomTextView) findView(R.id.mTvPro3);
		mSVMain = (ScrollView) findView(R.id.mSv);
		mVLayer = findView(R.id.mVLayer);
	}

	/**
	 * Registers the message codes that onMessage handles, sets up the avatars, then renders cached
	 * progress before asking the server for fresh data.
	 */
	private void initData() {
		registerEvent(ACTION_INIT_ENTER);
		registerEvent(ACTION_NEXT_TRANSITION);
		registerEvent(ACTION_FADE_GUIDE);
		registerEvent(ACTION_CLEAR_GUIDE);
		registerEvent(ACTION_NEXT_TRANSITION);
		registerEvent(ACTION_OPEN_DETAIL);
		// 请求网络数据
		registerEvent(7403);
		ViewUtil.setText(rootView, R.id.tv_title, "保卫大熊国宝藏");
		mBgmPlayer = BgmPlayer.getInstance();

		// Must be read before any flight, because animateFlyPhoto uses it to shift every target
		// point.
		mNavigation = AppUtils.hasNavigationBar(DensityUtil.context);
		mImageLoaderDefault = ImageLoaderUtil.displayOptions(
				R.drawable.icon_bear_photo, DensityUtil.dpToPx(200f));

		// 初始化关卡信息
		setCheckPointInfo();
		initPhoto();

		//读取本地缓存的数据对象
		DiskCache mFileStoreMap = new DiskCache(
				StoragePaths.getGameDir(), CACHE_KEY + PrefKeys.UserSession.getUserId(), true);

		// The cache file is named per user id, so progress cached for one account is never shown
		// to another.
		mFileStoreMap.open();
		this.mArrays = mFileStoreMap.getList(CACHE_KEY, GameItemBean.class);

		// With no cached list nothing is drawn yet; the network reply or error will call
		// judgeIsFirst later.
		if(mArrays != null&&mArrays.size()>0) {
			judgeIsFirst();
			loadCheckInfo();
			setProgressText();
		}
		// 请求最新数据
		loadHttpRequst();
	}

	/**
	 * 加载关卡信息
	 */
	private void setCheckPointInfo() {
		// The order here must match mPasses and mNotPass, because setProgressText indexes all
		// three with the same stage index.
		mCheckPointList.add(mIvCheckPoint1);
		mCheckPointList.add(mIvCheckPoint2);
		mCheckPointList.add(mIvCheckPoint3);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBgmPlayer != null) {
			// Music runs only while the page is visible; onResume also restarts the resting
			// avatar's bobbing.
			mBgmPlayer.playBgm(1);
		}
		startAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mBgmPlayer != null) {
			mBgmPlayer.stopBgm();
		}
	}

	/**
	 * 加载进度信息
	 */
	private void loadHttpRequst() {
		// Without a network connection the page keeps whatever it drew from the cache and shows no
		// loading spinner.
		if(!NetUtil.checkNet(getActivity())) {
			showToast("请检查你的网络状况~");
			return;
		}
		showLoading(true);
		// The reply arrives in onHttpOK or onHttpError, tagged with ACTION_LOAD_GAME_LIST.
		new HttpRequest().setCallback(this).setRequestCode(ACTION_LOAD_GAME_LIST)
		.setUrl(ApiUrls.GAME_SUPER_LIST_URL).send(this);
	}

	/**
	 * 生产用户图片
	 */
	private void initPhoto() {
		// Adding order sets the index that loadCheckInfo compares with mRequestGson: index 0 is
		// the start position, 1 to 3 are the stages.
		mList.add(mRlPhoto1);
		mList.add(mRlPhoto2);
		mList.add(mRlPhoto3);
		mList.add(mRlPhoto4);
		mList.add(mRlPhoto5);
		// 获取头像
		UserBean user = PrefKeys.UserSession.getCurrentUser();
		// A user without an avatar gets an empty path, so the default bear image from
		// mImageLoaderDefault is used.
		String mUrl = user.avatar == null ? "" : user.avatar.path;
		mIvPhoto1.init(mUrl, mImageLoaderDefault);
		mIvPhoto2.init(mUrl, mImageLoaderDefault);
		mIvPhoto3.init(mUrl, mImageLoaderDefault);
		mIvPhoto4.init(mUrl, mImageLoaderDefault);
		mIvPhoto5.init(mUrl, mImageLoaderDefault);
		mIvPhoto6.init(mUrl, mImageLoaderDefault);
		mIvPhoto7.init(mUrl, mImageLoaderDefault);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mRlCheckPoint5: {
			// 打开地图页
			openMapPage(2);
			break;
		}

		case R.id.mIvKing: {
			// 重新显示首次引导
			Logger2.onEvent(LOG_CATEGORY, "大熊国王惊叹号");
			// Marking this as a reopened guide makes the Start button only close the layer.
			mIsGuide = true;
			scrollToStage(0);
			showFirstGuide();
			break;
		}
		// 关闭第二步引导
		case R.id.mRlGuideLayer2: {
			ViewUtil.setVisibility(rootView, R.id.mRlGuideLayer2, View.GONE);
			// Once stored, this flag stops ACTION_PHOTO_FLY from showing the second guide again.
			PrefsStore.putBoolean(GUIDE_KEY, GUIDE_CLICK_KEY, true);
			// 更新过关状态
			judgeCurrentStep();
			scrollToStage(mCurComIndex);
			loadCheckInfo();
			break;
		}
		case R.id.mTvNext: {
			// Step two of the guide: the title is hidden and Previous and Start replace Next.
			setGuideTextTwo(rootView.getResources().getString(
					R.string.holidaygame_guide2));
			mTvNext.setVisibility(View.GONE);
			mTvPre.setVisibility(View.VISIBLE);
			mTvStart.setVisibility(View.VISIBLE);
			mTvTitle.setVisibility(View.GONE);
			break;
		}
		case R.id.mTvPre: {
			// Back to step one: the visibility switches are the reverse of the Next button's.
			setGuideTextOne(rootView.getResources().getString(
					R.string.holidaygame_guide1));
			mTvNext.setVisibility(View.VISIBLE);
			mTvPre.setVisibility(View.GONE);
			mTvStart.setVisibility(View.GONE);
			mTvTitle.setVisibility(View.VISIBLE);
			break;
		}
		case R.id.mTvStart: {
			mRlGuideLayer1.setVisibility(View.GONE);
			// A reopened guide closes without replaying the opening flight or touching progress.
			if (mIsGuide) {
				mIsGuide = false;
				return;
			}
			// 重置为主索引0
			mCurComIndex = 0;
			// 滚动到顶部
			scrollToStage(0);
			// 获取路径集合
			TranArray sTransition = new TranArray();
			// The first-time flight always uses the stage 0 path, from the start position to the
			// first checkpoint.
			sTransition.mX1 = pathXStage0;
			sTransition.mY1 = pathYStage0;
			// 打开遮罩层
			mVLayer.setVisibility(View.VISIBLE);
			// 头像沿第一段路径移动
			sendMessage(ACTION_MOVE_PATH, 0, sTransition, 0);
			// 记录已看过引导
			PrefsStore.putBoolean(GUIDE_KEY, GUIDE_KEY, true);
			// Saving this before the flight ends means the next load goes straight to the progress
			// branch of judgeIsFirst.
			break;
		}

		// 当点击地图按钮时
		case R.id.mIvCheckPoint1: {
			// No break: after logging, control falls through to the stage 1 case, so the icon and
			// the avatar open the same level.
			Logger2.onEvent(LOG_CATEGORY, "地图");
		}
		case R.id.mRlPhoto2: {
			openCheckpoint(1);
			break;
		}
		// 当点宝箱
		case R.id.mIvCheckPoint2: {
			// Falls through to open level 2.
			Logger2.onEvent(LOG_CATEGORY, "宝箱");
		}
		case R.id.mRlPhoto3: {
			openCheckpoint(2);
			break;
		}
		// 当点击钥匙
		case R.id.mIvCheckPoint3: {
			// Falls through to open level 3.
			Logger2.onEvent(LOG_CATEGORY, "钥匙");
		}
		case R.id.mRlPhoto4: {
			openCheckpoint(3);
			break;
		}
		case R.id.mIvCheckPoint4: {
			// Falls through to open the reward page with id 3.
			Logger2.onEvent(LOG_CATEGORY, "神秘宝箱");
		}
		case R.id.mRlPhoto5: {
			// 当点击完成--跳入图册!
			openMapPage(3);
			break;
		}
		default: {
			Logger2.onEvent(LOG_CATEGORY, "返回按钮");
			// Any other view, including the title bar's back button, goes to the base class.
			super.onClick(v);
			break;
		}
		}
	}

	/**
	 * Opens a 1-based stage, after checking it is unlocked. Example: with stage 1 done,
	 * mRequestGson is 2, so level 3 is refused with the treasure-chest message.
	 */
	private void openCheckpoint(int level) {
		if (mArrays == null || mArrays.size() == 0) {
			log("mList == null || mList.size() == 0");
			return;
		}

		// The progress is recomputed first, since the list may have changed since the last check.
		judgeCurrentStep();

		if (level > mRequestGson) {
			// 判断宝箱
			if (mRequestGson == 2) {
				showToast("获得宝箱后再来吧");
			} else {
				showToast("获得地图后再来吧");
			}
			return;
		}

		// 取数组对象
		GameItemBean tGame = mArrays.get(level - 1);
		if (tGame == null) {
			log("GameItemBean == null");
			return;
		}
		enterGame(tGame);
	}

	/**
	 * 判断当前过关的进度
	 */
	public void judgeCurrentStep() {
		if (mArrays == null || mArrays.size() == 0) {
			log("mList == null || mList.size() == 0");
			return;
		}
		// Scans from the last stage back, so the highest fully completed stage wins. Example: with
		// three stages and the first two done, i=1 gives mCurComIndex=2 and mRequestGson=3.
		for (int i = mArrays.size() - 1; i >= 0; i--) {
			GameItemBean tGame = mArrays.get(i);
			if (tGame != null && tGame.tollLevel == tGame.completedNum) {
				mCurComIndex = i + 1;
				mRequestGson = i + 2;
				return;
			}
		}
		// 都没过关
		mRequestGson = 1;
	}

	/**
	 * 设置第一步引导文字
	 * 
	 * @param info
	 */
	private void setGuideTextOne(String info) {
		// Everything from character 39 to the end is shown in pink. If the text has fewer than 39
		// characters, setSpan throws, the exception is caught, and the text is shown without
		// colour.
		SpannableString msp = new SpannableString(info);
		try {
			msp.setSpan(new ForegroundColorSpan(rootView.getResources()
					.getColor(R.color.red_ff7799)), 39, info.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mTvContent.setText(msp);
	}

	/**
	 * 设置第二步引导文字
	 * 
	 * @param info
	 */
	private void setGuideTextTwo(String info) {
		// Each span needs its own object, because setting the same span object again only moves
		// it.
		SpannableString msp = new SpannableString(info);

		try {
			ForegroundColorSpan fcs = new ForegroundColorSpan(rootView
					.getResources().getColor(R.color.red_ff7799));
			ForegroundColorSpan fcs2 = new ForegroundColorSpan(rootView
					.getResources().getColor(R.color.red_ff7799));
			ForegroundColorSpan fcs3 = new ForegroundColorSpan(rootView
					.getResources().getColor(R.color.red_ff7799));
			// Ranges are end-exclusive: characters 5–8, 17–21 and 25–32 are coloured. A failure
			// leaves the text uncoloured.
			msp.setSpan(fcs, 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			msp.setSpan(fcs2, 17, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			msp.setSpan(fcs3, 25, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mTvContent.setText(msp);
	}

	/**
	 * 判断进入的模块
	 * 
	 * @param tGame
	 */
	private void enterGame(GameItemBean tGame) {
		// 游戏资源未下载或已过期--先下载
		if (needsUpdate(tGame)) {
			new IntentBuilder(this, new DownloadFragment())
					.put("data", JsonWrapper.toJsonString(tGame)).start();
			return;
		}

		// An unstarted game opens the story intro first; a game with progress opens its info page
		// directly.
		if (tGame.completedNum == 0) {
			new IntentBuilder(this, new GameGuideFragment())
					.put("id", tGame.gameId)
					.put("hintFirst", true)
					.put("bgStore", tGame.backgroundStory)
					.put("title",
							tGame.phoneStory == null ? "" : tGame.phoneStory.title)
					.put("content",
							tGame.phoneStory == null ? "" : tGame.phoneStory.content)
					.start();
		} else {
			new IntentBuilder(this, new GameInfoFragment())
					.put("id", tGame.gameId).put("type", 1).start();
		}
	}

	/**
	 * 跳入图册
	 * 
	 * @param id
	 */
	private void openMapPage(int id) {
		// The reward page gets the full list as JSON and the current stage index.
		new IntentBuilder(this, new AwardDialogFragment())
				.put("id", id)
				.put("data", JsonWrapper.toJsonString(mArrays))
				.put("index", mCurComIndex)
				.start();
	}

	/**
	 * 头像沿路径移动
	 * 
	 * @param x 参考尺寸下的横坐标
	 * @param y 参考尺寸下的纵坐标
	 */
	public void animateFlyPhoto(float[] x, float[] y) {
		// 测量宽度
		int measuredWidth = mRelayoutSatellite.getMeasuredWidth();
		// 测量高度
		int measuredHeight = mRelayoutSatellite.getMeasuredHeight();
		// 获取滑动距离
		float scrollY2 = mSVMain.getScrollY();

		// The resting avatar is hidden while the flying one moves.
		if (mRlPhoto != null) {
			mRlPhoto.clearAnimation();
			mRlPhoto.setVisibility(View.INVISIBLE);
		}

		mVLayer.setVisibility(View.VISIBLE);
		// 新的位置信息
		float[] targetX = new float[x.length];
		float[] targetY = new float[y.length];
		// 换算为屏幕坐标
		for (int i = 0; i < y.length; i++) {
			targetX[i] = (DensityUtil.screenWidth * x[i] / 750 - measuredWidth / 2);
			// Y is moved down 20 reference units, scaled, and has the current scroll subtracted,
			// then it is lifted by the avatar's full height, so the avatar's bottom rests on the
			// point. For example, 1920×(587+20)/1280 ≈ 910.5 before those offsets.
			targetY[i] = (DensityUtil.screenHeight * (y[i] + 20) / 1280 - scrollY2
					- measuredHeight +  DensityUtil.dpToPx(10f));

			// 有虚拟导航键时下移
			if (mNavigation) {
				targetY[i] += DensityUtil.dpToPx(35f);
			}
			
			// Extra drop only on screens exactly 800 px tall, growing with stage and point.
			// Example: mCurComIndex=1 at point 3 adds 84dp + 6dp.
			if( DensityUtil.screenHeight==800) {
				targetY[i] += (DensityUtil.dpToPx(42f)* (mCurComIndex+1)+DensityUtil.dpToPx( i*2 ));
			}
		}

		// 路径动画
		mRelayoutSatellite.setX(targetX[0]);
		// Placed at the first point before being made visible, so it does not appear somewhere
		// else first.
		mRelayoutSatellite.setY(targetY[0]);
		mRelayoutSatellite.setVisibility(View.VISIBLE);

		PropertyValuesHolder valuesX = PropertyValuesHolder.ofFloat(
				"translationX", targetX);
		PropertyValuesHolder valuesY = PropertyValuesHolder.ofFloat(
				"translationY", targetY);

		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
				mRelayoutSatellite, valuesX, valuesY);
		int length = targetX.length;
		// 250 ms per point: stage 0's 15 points give 3750 ms.
		int duration = ANIM_STEP_MS * length;
		animator.setDuration(duration);
		animator.start();

		// 延迟动画同步
		sendMessage(ACTION_PHOTO_FLY, 0, null, duration + 200);
	}

	/**
	 * 滚动到指定关卡位置
	 * 
	 * @param id 关卡索引，0为顶部
	 */
	private void scrollToStage(final int id) {
		// The top scroll is posted so it runs after the pending layout pass.
		if (id == 0) {
			mSVMain.post(new Runnable() {
				@Override
				public void run() {
					mSVMain.fullScroll(View.FOCUS_UP);
				}
			});
			return;
		}
		// Index 1 and 2 pick their own stage; every higher index uses stage 3.
		float defalt[] = id == 1 ? pathYStage1 : id == 2 ? pathYStage2
				: pathYStage3;
		int screenHeight = DensityUtil.screenHeight;
		// The target is 5/7 of the stage's starting point in pixels. Example: stage 1 on a
		// 1280-tall screen is (1015+20)=1035, and 1035×5/7 truncates to 739.
		int finalY = (int) (screenHeight * (defalt[0] + 20) / 1280) * 5 / 7;
		animateScroll(0, finalY);
	}

	/**
	 * 动画滚动功能
	 * 
	 * @param x
	 * @param y
	 */
	public void animateScroll(int x, int y) {
		// Both scroll offsets move together over one second; x is always passed as 0.
		ObjectAnimator animatorScrollX2 = ObjectAnimator.ofInt(mSVMain,
				"scrollX", x);
		ObjectAnimator animatorScrollY2 = ObjectAnimator.ofInt(mSVMain,
				"scrollY", y);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(1000);
		animatorSet.playTogether(animatorScrollX2, animatorScrollY2);
		animatorSet.start();
	}

	@Override
	public void onMessage(int what, int num, Object data) {
		switch (what) {
		// 请求网络数据
		case 7403: {
			loadHttpRequst();
			break;
		}
		// ACTION_CLEAR_GUIDE removes the final-checkpoint hint outright, while ACTION_FADE_GUIDE
		// only fades it out over one second.
		case ACTION_CLEAR_GUIDE: {
			mRlCheckPoint.clearAnimation();
			mRlCheckPoint.setVisibility(View.GONE);
			break;
		}
		case ACTION_FADE_GUIDE: {
			// 渐隐关卡5提示
			AnimUtil.alpha(mRlCheckPoint, true, 1.0f, 0f, 0, 1000L, false);
			break;
		}
		case ACTION_SCROLL_TOP: {
			// 指向顶部
			mSVMain.fullScroll(View.FOCUS_UP);
			break;
		}
		case ACTION_NEXT_TRANSITION: {
			// Fresh progress decides which stage to scroll to and which path to fly.
			judgeCurrentStep();
			// 滚动到当前关卡
			scrollToStage(mCurComIndex);
			// 打开遮罩层
			mVLayer.setVisibility(View.VISIBLE);
			// At three or more completed stages there is no path left to fly, so the overlay is
			// removed again at once.
			if (mCurComIndex >= 3) {
				log("handleAction >> IA_Anim_Tran >> mCurComIndex >= 3");
				mVLayer.setVisibility(View.GONE);
				return;
			}
			float pX[] = null;
			float pY[] = null;
			if (mCurComIndex == 0) {
				pX = pathXStage0;
				pY = pathYStage0;
			} else if (mCurComIndex == 1) {
				pX = pathXStage1;
				pY = pathYStage1;
			} else if (mCurComIndex == 2) {
				pX = pathXStage2;
				pY = pathYStage2;
			} else if (mCurComIndex == 3) {
				pX = pathXStage3;
				pY = pathYStage3;
			}
			// 获取路径集合
			TranArray sTransition = new TranArray();
			sTransition.mX1 = pX;
			sTransition.mY1 = pY;
			// 延迟一秒执行动画
			sendMessage(ACTION_MOVE_PATH, 0, sTransition, 1000);
			break;
		}
		// 头像沿路径移动
		case ACTION_MOVE_PATH: {
			// Only a TranArray payload starts a flight; anything else is ignored.
			if (data instanceof TranArray) {
				TranArray info = (TranArray) data;
				if (info == null) {
					return;
				}
				animateFlyPhoto(info.mX1, info.mY1);
			}
			break;
		}
		case ACTION_PHOTO_FLY: {
			// 首次移动结束后显示第二步引导
			if (mCurComIndex == 0
					&& !PrefsStore.getBoolean(GUIDE_KEY, GUIDE_CLICK_KEY)) {
				// 提示信息显示
				ViewUtil.setVisibility(rootView, R.id.mRlGuideLayer2,
						View.VISIBLE);
			}
			// 信息更新
			judgeCurrentStep();
			// 隐藏遮罩层
			mVLayer.setVisibility(View.GONE);
			// The flying avatar is hidden, and loadCheckInfo then shows the resting one at its new
			// stop.
			mRelayoutSatellite.setVisibility(View.INVISIBLE);
			// 当前过关进度信息
			loadCheckInfo();
			break;
		}

		case ACTION_INIT_ENTER: {
			break;
		}

		case ACTION_OPEN_DETAIL: {
			openMapPage(1);
			break;
		}

		default: {
			super.onMessage(what, num, data);
			break;
		}
		}

	}

	/**
	 * 显示当前关卡的头像布局
	 */
	private void loadCheckInfo() {
		// 超过三关无需再循环开启
		if (mRequestGson > 3) {
			// Clamped to 3 so that after the last stage the avatar stays on the last stage layout,
			// and index 4 is never chosen.
			mRequestGson = 3;
		}
		for (int i = 0; i < mList.size(); i++) {
			if (mRequestGson == i) {
				mRlPhoto = mList.get(i);
				mRlPhoto.setVisibility(View.VISIBLE);
			} else {
				// Hidden layouts also lose their bobbing animation so it does not keep running.
				mList.get(i).clearAnimation();
				mList.get(i).setVisibility(View.INVISIBLE);
			}
		}
		// 启动当前头像的浮动动画
		startAnimation();
		return;
	}

	/**
	 * 判断是否是首次用户
	 */
	private void judgeIsFirst() {
		// A stored false means the first guide was never finished, so the avatar sits at the start
		// position and the guide is shown.
		mIsNeedShowGuide = PrefsStore.getBoolean(GUIDE_KEY, GUIDE_KEY);
		if (!mIsNeedShowGuide) {
			// 置初始化过关值
			mRequestGson = 0;
			loadCheckInfo();
			showFirstGuide();
		} else if (mArrays != null && mArrays.size() != 0) {
			// 更新过关状态---当前最新停靠地址
			judgeCurrentStep();
			if (mIsFirst) {
				loadCheckInfo();
				// mCurComIndex reaches the list size only when the last stage is complete.
				if (mCurComIndex >= mArrays.size()) {
					// --代表全部关卡完成-隐藏提示
					ViewUtil.setVisibility(rootView, R.id.mRlCheckPoint5,
							View.GONE);
				}

				mIsFirst = false;
			}
			// Level 1 is at the top, so only later open levels need a scroll.
			if (mRequestGson > 1) {
				scrollToStage(mRequestGson);
			}
		}
	}

	/**
	 * 加载第一次进入的引导
	 */
	private void showFirstGuide() {
		mRlGuideLayer1.setVisibility(View.VISIBLE);
		UserBean bean = PrefKeys.UserSession.getCurrentUser();
		// Falls back to a generic greeting when no user is stored.
		String greeting = bean != null ? (bean.realName
				+ "同学，你好！") : "小熊同学，你好！";
		// 加载提示文字
		ViewUtil.setText(rootView, R.id.mTvTitle, greeting);
		setGuideTextOne(rootView.getResources().getString(
				R.string.holidaygame_guide1));
		mTvNext.setVisibility(View.VISIBLE);
		mTvPre.setVisibility(View.GONE);
		mTvStart.setVisibility(View.GONE);
		mTvTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * 启动当前头像的上下浮动动画
	 */
	private void startAnimation() {
		if (mRlPhoto == null) {
			return;
		}
		// Bobs the avatar 10dp down and back, 800 ms each way, forever, until clearAnimation is
		// called.
		TranslateAnimation mAnimation1 = AnimUtil.translateY(null,
				0f, DensityUtil.dpToPx(10f));
		mAnimation1.setDuration(800);
		mAnimation1.setRepeatMode(Animation.REVERSE);
		mAnimation1.setRepeatCount(Animation.INFINITE);
		mRlPhoto.setAnimation(mAnimation1);
		mAnimation1.start();
	}

	@Override
	public void onHttpError(int requestCode, int status, String msg, Throwable e) {
		hideLoading();
		// On failure the page still goes through judgeIsFirst with whatever list it already has,
		// so the guide can show even when offline.
		if (requestCode == ACTION_LOAD_GAME_LIST) {
			if (TextUtils.isEmpty(msg)) {
				showToast("获取大冒险数据失败");
			} else {
				showToast(msg);
			}
			judgeIsFirst();
		}

	}

	@Override
	public boolean onHttpOK(String jsonResponse, BaseResponse response) {
		hideLoading();
		// The list is replaced only when the response code equals ACTION_LOAD_GAME_LIST.
		if (response.code == ACTION_LOAD_GAME_LIST) {
			mArrays = response.getList(GameItemBean.class, "data");
			if(mArrays != null) {
				//写入本地缓存
				DiskCache mFileStoreMap = new DiskCache(
						StoragePaths.getGameDir(), CACHE_KEY + PrefKeys.UserSession.getUserId(), true);

				mFileStoreMap.open();
				// The fresh list overwrites the per-user cache that initData reads on the next
				// visit.
				mFileStoreMap.put(CACHE_KEY, this.mArrays);
				mFileStoreMap.close();
			}
			
			judgeIsFirst();
			setProgressText();
		}
		return false;
	}

	/**
	 * 设置各关卡的进度文字和过关图标
	 */
	private void setProgressText() {
		if (mArrays == null || mArrays.size() == 0) {
			return;
		}

		// i picks the progress label: 0, 1 and 2 map to the three labels.
		CustomTextView mTvProTmp = null;
		for (int i = 0; i < mArrays.size(); i++) {
			GameItemBean tGame = mArrays.get(i);

			if (i == 0) {
				mTvProTmp = mTvPro1;
			} else if (i == 1) {
				mTvProTmp = mTvPro2;
			} else if (i == 2) {
				mTvProTmp = mTvPro3;
			}
			// 加载进度
			mTvProTmp.setText(tGame.completedNum + "/" + tGame.tollLevel);

			// 加载过关图片
			if (i >= mCheckPointList.size()) {
				return;
			}
			// 当前关卡过关 ---完全完成---显示攻克图片
			if (tGame.completedNum == tGame.tollLevel) {
				mCheckPointList.get(i).setImageResource(mPasses[i]);
			} else {
				mCheckPointList.get(i).setImageResource(mNotPass[i]);
			}
		}
	}

	/**
	 * 判断更新信息
	 * 
	 * @param tGame
	 * @return true 需要更新 false 无需更新
	 */
	private boolean needsUpdate(GameItemBean tGame) {
		// The stored time is the package time saved under a per-game key. TextUtils.equals treats
		// two nulls as equal, so a missing stored time matches a missing package time.
		String updateTimeKey = PrefsStore.getString("gameUpdateTime", tGame.gameId
				+ "gameUpdateTime");
		String updateTime  = tGame.packageUpdateTime;
		boolean isDownloaded = isGameDownloaded(tGame.gameId);
		return !isDownloaded || !TextUtils.equals(updateTimeKey, updateTime);
	}

	/**
	 * 判断游戏是否已经下载并解压到指定目录
	 * 
	 * @param gameId
	 * @return
	 */
	private boolean isGameDownloaded(String gameId) {
		// An empty id never counts as downloaded.
		if (TextUtils.isEmpty(gameId))
			return false;

		File gameDir = StoragePaths.getGameFile(gameId);
		if (!gameDir.exists()) {
			Logger.e("gameDir 不存在");
			return false;
		} else {
			// 检查1到12号图片是否都存在
			for (int i = 0; i < 12;) {
				File jPic = new File(gameDir, "" + ++i + JPG_EXT);
				File pPic = new File(gameDir, "" + i + PNG_EXT);
				if (!jPic.exists() && !pPic.exists()) {
					Logger.e("" + i + "不存在");
					return false;
				}
			}

			// The fragment image must also exist, in either format.
			File jpgFile = new File(gameDir, FRAGMENT_NAME + JPG_EXT);
			File pngFile = new File(gameDir, FRAGMENT_NAME + PNG_EXT);
			if (!jpgFile.exists() && !pngFile.exists())
				return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is released only on destroy; onPause merely stops it, so resuming can restart
		// it.
		if (mBgmPlayer != null) {
			mBgmPlayer.releaseBgm();
		}

	}

}
