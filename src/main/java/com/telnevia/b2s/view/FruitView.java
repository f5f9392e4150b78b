/*
 * Builds one fruit bubble on a growth-tree page and takes it from countdown to pick. bind inflates
 * the item layout and places it at a slot computed from the bean's position and the screen size.
 * It then either starts a one-second CountDownTimer or shows the ripe state, and the timer's
 * finish marks the bean achieved and switches to that state. The host receives clicks on the root,
 * which carries this object as its tag, and calls onClick, which shows a toast or sends a pick
 * request. The HTTP callbacks then animate the bubble away or pass the star counts to the host.
 */
package com.telnevia.b2s.view;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.rank.FruitBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.AppUtils;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.EventCenter;
import app.frame.ViewHelper;
import com.gardenor.afast.log.Logger;
import com.gardenor.afast.utils.NetUtil;

public class FruitView implements HttpRequest.HttpCallback, ApiCodes, ViewHelper{
	private static final String TAG = "o";
	
	/**
	 * Tick period of the countdown, one second, matching the one-second decrement of bean.leftTime
	 * in onTick.
	 */
	private static final long TICK_INTERVAL = 1 * 1000L;
	public static final String TITLE = "成长树果实";

	private PageHost listener;
	private FruitBean bean;
	private String uid;
	RelativeLayout root;
	private LinearLayout bgLayout;
	private CustomTextView nameText;// 名称
	private CustomTextView hintText;// 果实成熟提示
	private CustomTextView timeText;// 倒计时
	private CustomTextView starText;// 果实星星数
	private ImageView handImage;// 收取手势
	private View circleView;

	private CountDownTimer countDownTimer;
	/**
	 * Countdown length in milliseconds; bind replaces this one-hour default with bean.leftTime
	 * seconds times 1000 before starting the timer.
	 */
	private long leftMillis = 3600 * 1000L;
	/**
	 * Remaining whole minutes as toast text, refreshed on each tick and read by onClick while the
	 * fruit is still growing.
	 */
	private String leftTimeText;

	private AnimationSet pulseSet;
	private TranslateAnimation shakeAnimation;

	// 宽屏位置
	private final float[] widePosX = { 372, 235, 533, 86, 664, 394, 213, 83, 654 };
	/**
	 * Slot coordinates indexed by bean.position, on a 750 by 1280 reference grid that
	 * computeParams scales to the real screen; the X and Y arrays pair by index, giving nine
	 * slots.
	 */
	private final float[] widePosY = { 354, 221, 345, 275, 319, 208, 373, 444, 478 };

	// 窄屏位置
	private final float[] narrowPosX = { 295, 167, 55, 409, 66, 410 };
	/**
	 * Six narrow-screen slots on a 480 by 800 reference grid, paired by index like the wide
	 * arrays.
	 */
	private final float[] narrowPosY = { 225, 141, 200, 240, 342, 368 };

	/**
	 * True when the device shows a navigation bar; computeParams then pushes each bubble 35dp
	 * lower.
	 */
	private boolean shiftDown;

	public FruitView(PageHost listener, String uid) {
		this.listener = listener;
		this.uid = uid;
		shiftDown = AppUtils.hasNavigationBar(DensityUtil.context);
	}

	/**
	 * Does nothing when the host or bean is null. The view is attached only if computeParams finds
	 * a slot for bean.position, but the countdown, texts and click handling are set up either way.
	 */
	public void bind(FruitBean bean, RelativeLayout rootLayout) {
		if (listener == null || bean == null) {
			return;
		}
		this.bean = bean;
		View view = View.inflate(listener.getContext(), R.layout.item_fruit, null);
		root = (RelativeLayout) view.findViewById(R.id.mLlRoot);
		bgLayout = (LinearLayout) view.findViewById(R.id.mRlBg);
		nameText = (CustomTextView) view.findViewById(R.id.mTvName);
		hintText = (CustomTextView) view.findViewById(R.id.mTvHint);
		timeText = (CustomTextView) view.findViewById(R.id.mTvTime);
		starText = (CustomTextView) view.findViewById(R.id.mTvStar);
		handImage = (ImageView) view.findViewById(R.id.mIvHand);
		circleView = view.findViewById(R.id.mVCircle);

		LayoutParams lp = computeParams(root, bean.position);
		if (lp != null) {
			ViewUtil.attachView(view, rootLayout, lp);
		}

		// A nonzero leftTime, in seconds, means the fruit is still growing, so 90 gives a 90000 ms
		// countdown; zero goes straight to the ripe or disabled look.
		if (bean.leftTime != 0) {
			leftMillis = bean.leftTime * 1000;
			startCountDown();
		} else {
			showRipe();
		}

		starText.setText(bean.leftStar);
		nameText.setText(this.bean.name);
		root.setOnClickListener(listener);
		// The tag lets the host's click listener get back to this FruitView from the clicked view.
		root.setTag(this);
	}

	/**
	 * Shows the star count. Only when isPickable holds does it show the hand and ripe background
	 * and start two endless animations: a pulse on the circle view and a 1000 ms reversing
	 * vertical shake of the bubble between -3dp and +3dp. Otherwise it sets the disabled
	 * background and leaves the bubble still.
	 */
	private void showRipe() {
		hintText.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		starText.setVisibility(View.VISIBLE);
		handImage.setVisibility(isPickable() ? View.VISIBLE : View.GONE);
		bgLayout.setBackgroundResource(isPickable() ? R.drawable.ic_rank_bubble_ripe : R.drawable.ic_rank_bubble_disabled);
		if (isPickable()){
			AlphaAnimation fadeOut = AnimUtil.alpha(null, false, 1.0f, 0.0f, -1, 1000, false);
			ScaleAnimation scaleAnim = AnimUtil.scale(null, 0.5f, 1.0f, 1000, false, -1);
			shakeAnimation = new TranslateAnimation(0, 0, -DensityUtil.dpToPx(3), DensityUtil.dpToPx(3));
			shakeAnimation.setDuration(1000);
			shakeAnimation.setRepeatMode(Animation.REVERSE);
			shakeAnimation.setRepeatCount(-1);
			pulseSet = new AnimationSet(false);
			pulseSet.addAnimation(scaleAnim);
			pulseSet.addAnimation(fadeOut);
			pulseSet.setRepeatCount(-1);
			pulseSet.setDuration(1000);
			pulseSet.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					circleView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					circleView.clearAnimation();
					circleView.setVisibility(View.INVISIBLE);
				}
			});
			circleView.startAnimation(pulseSet);
			root.startAnimation(shakeAnimation);
		}
	}
	
	/**
	 * Both bean flags must equal 1; a null bean counts as not pickable.
	 */
	public boolean isPickable() {
		if (bean == null) {
			return false;
		}
		return bean.isAchieve == 1 && bean.canPick == 1;
	}
	
	/** 重启动画 */
	public void resumeAnimations(){
		// Restarts only animations that showRipe created, so nothing happens for a fruit that
		// never became pickable; clearing first lets the same animation objects start over.
		if (pulseSet != null && circleView != null) {
			circleView.clearAnimation();
			circleView.startAnimation(pulseSet);
		}
		if (shakeAnimation != null && root != null) {
			root.clearAnimation();
			root.startAnimation(shakeAnimation);
		}
	}

	private void startCountDown() {
		// Cancelling any earlier timer keeps two timers from counting down the same bean.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(leftMillis, TICK_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Keeping bean.leftTime in step means onClick sees a positive value until the
				// timer finishes.
				bean.leftTime -= 1; // 减少秒数
				// For 125000 ms totalSeconds is 125, shown as 02:05, and the minute count 2
				// becomes 2分钟; under a minute the text becomes 1分钟.
				int totalSeconds = (int) (millisUntilFinished / 1000L);
				String minutes = String.format("%02d", totalSeconds / 60);
				String seconds = String.format("%02d", totalSeconds % 60);
				timeText.setText(minutes + ":" + seconds);

				totalSeconds /= 60;
				if (totalSeconds <= 0) {
					leftTimeText = "1分钟";
				} else {
					leftTimeText = totalSeconds + "分钟";
				}
			}

			@Override
			public void onFinish() {
				// The bean is marked ripe locally, with no server call, and showRipe then decides
				// from canPick whether it becomes pickable.
				bean.leftTime = 0;
				bean.isAchieve = 1;
				showRipe();
			}
		};
		// Growing look: hint and countdown shown, star count and hand hidden, half-ripe
		// background.
		starText.setVisibility(View.GONE);
		handImage.setVisibility(View.GONE);
		hintText.setVisibility(View.VISIBLE);
		timeText.setVisibility(View.VISIBLE);
		bgLayout.setBackgroundResource(R.drawable.ic_rank_bubble_half);
		if (countDownTimer != null) {
			countDownTimer.start();
		}
	}

	/**
	 * Scales the reference coordinate to the real screen and subtracts half of a 90dp bubble so
	 * the bubble centres on it. Example: width 1080, pos 0 and 90dp = 270px give 1080*372/750 -
	 * 135 = 400.68, so leftMargin 400. Returns null, after logging, when pos is past the table in
	 * use.
	 */
	private LayoutParams computeParams(View root, int pos) {
		float x = 0;
		float y = 0;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int treeW = DensityUtil.dpToPx(90f) / 2;
		int treeH = DensityUtil.dpToPx(90f) / 2;

		// Screens wider than 480px use the nine-slot table; 480 and below use the six-slot table,
		// whose Y is also lifted by 100px.
		if (DensityUtil.screenWidth > 480) {// 宽屏
			if (pos >= widePosX.length) {
				listener.log("position  >>> null");
				return null;
			}
			x = DensityUtil.screenWidth * widePosX[pos] / 750f - treeH;
			y = DensityUtil.screenHeight * widePosY[pos] / 1280f - treeW;
		} else { // 窄屏
			if (pos >= narrowPosX.length) {
				listener.log("position  >>> null");
				return null;
			}
			x = DensityUtil.screenWidth * narrowPosX[pos] / 480f - treeH;
			y = DensityUtil.screenHeight * narrowPosY[pos] / 800f - 100 - treeW;
		}
		Logger.i("FruitView ", ">>> x=" + x + ",y=" + y);
		if (shiftDown) { // 有虚拟键导航键，往下偏一些.
			y += DensityUtil.dpToPx(35f);
		}
		// An exact 800px screen height adds 42dp plus 2dp per slot index, so pos 3 moves down a
		// further 48dp.
		if (DensityUtil.screenHeight == 800) {
			y += DensityUtil.dpToPx(42f) + DensityUtil.dpToPx(pos * 2);
		}
		Logger.i("FruitView ", ">>>2 x=" + x + ",y=" + y);
		layoutParams.leftMargin = (int) x;
		layoutParams.topMargin = (int) y;
		return layoutParams;
	}

	/**
	 * A still-growing or already-taken fruit only logs a click event and shows a toast. A ripe
	 * fruit on the user's own tree is always picked, and on another user's tree only when canPick
	 * is 1. Every path past the null check ends by stopping the idle animations.
	 */
	public void onClick() {
		if (bean == null) {
			Logger.i(TAG, "onClick >>> mBean=null");
			return;
		}
		if (bean.leftTime > 0 || bean.isAchieve != 1) { // 果实不可摘取
			Logger.i(TAG, "果实不可摘取 >>>");
			if(isOwnTree()){
				Logger2.onEvent(TITLE, "收取点击");
			} else {
				Logger2.onEvent(TITLE, "摘取点击");
			}
			if (listener != null) {
				// A positive leftTime means still growing, so the toast uses the minutes text from
				// the last tick; otherwise the fruit is treated as already collected.
				if (bean.leftTime > 0) {
					listener.showToast(leftTimeText + "后才能摘取哦");
				} else {
					listener.showToast("已经收过啦，别忘浇水哦~");
				}
			}
		} else {
			if(isOwnTree()){
				pickFruit();
				Logger2.onEvent(TITLE, "收取点击");
				Logger.i(TAG, "果实可摘取 摘取自己星星>>>");
			} else {
				Logger2.onEvent(TITLE, "摘取点击");
				if (bean.canPick == 1) {
					pickFruit();
					Logger.i(TAG, "果实可摘取 摘取他人星星>>>");
				} else {
					listener.showToast("亲~不多了，给小主留一点吧");
				}
			}
		}
		stopAnimations();
	}
	
	private void pickFruit(){
		// On no connection only a toast is shown and no request is sent.
		if (!NetUtil.checkNet(listener.getContext())) {
			listener.showToast(R.string.net_connect_exception);
			return;
		}
		// This object is the callback, so the result arrives in onHttpOK or onHttpError under
		// request code 2103.
		HttpRequest request = new HttpRequest().setCallback(this);
		request.setUrl(ApiUrls.GROW_TREE_FRUIT_PICKING_URL).setRequestCode(2103);
		// 被摘取的人uid
		request.addParam("pickedUid", uid).addParam("fruitId", bean.id).send(this);
	}
	
	// ************************请求结果监听***************************
	@Override
	public void onHttpError(int reqCode, int code, String msg, Throwable e) {
		// Errors for other request codes are ignored; an empty server message falls back to a
		// default failure toast.
		if (reqCode == 2103) {
			listener.showToast(TextUtils.isEmpty(msg) ? "偷取失败" : msg);
		}
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		// Own tree: the bubble animates away and the picked star count is broadcast. Another
		// user's tree: the host gets leftStar and pickstars joined by a dash, for example 12-3.
		// Returns false either way.
		if (response.code == 2103) {
			String pickStar = response.getString("data", "pickstars");
			if (isOwnTree()) {
				Logger.i(TAG, "刷新自己的页面UI");
				playPickedAnimation();
				EventCenter.send(2104, 0, pickStar);
			} else {
				Logger.i(TAG, "刷新他人的页面UI");
				String star = response.getString("data", "leftStar");
				listener.sendMessage(8802, 0, star + "-" + pickStar, 0);
			}
		}
		return false;
	}
	
	public void stopAnimations(){
		// The null checks let this run before bind; the animation objects are kept, so
		// resumeAnimations can restart them.
		if (circleView != null) { // 取消气泡动画
			circleView.clearAnimation();
		}
		if (root != null){ // 取消上下浮动动画
			root.clearAnimation();
		}
	}
	
	public void playPickedAnimation(){
		// Idle loops are cleared so the one-shot 800 ms grow-and-fade owns the root view; when it
		// ends the bubble is removed from layout with GONE.
		stopAnimations();
		final ScaleAnimation scaleOut = AnimUtil.scale(null, 1.0F, 1.2F);
		final AlphaAnimation fadeOut = AnimUtil.alpha(null, 1.0F, 0.0F);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(scaleOut);
		animationSet.addAnimation(fadeOut);
		animationSet.setDuration(800);
		animationSet.setRepeatMode(0);
		animationSet.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				stopAnimations();
				root.setVisibility(View.GONE);
			}
		});
		root.startAnimation(animationSet);
	}

	public boolean isOwnTree() {
		// Compares the session user id with the uid given to the constructor; a missing or empty
		// session id counts as not own.
		String userId = PrefKeys.UserSession.getUserId();
		if (TextUtils.isEmpty(userId)) {
			return false;
		} else {
			return userId.equals(uid);
		}
	}
	
	/** 取消计时器 */
	public void release(){
		// Stops further ticks and the finish from touching the bean or views; a no-op if no
		// countdown was started.
		if(countDownTimer == null){
			return;
		}
		countDownTimer.cancel();
	}
	
}
