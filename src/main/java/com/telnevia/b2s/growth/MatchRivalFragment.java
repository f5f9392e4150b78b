/*
 * Drives the PK matching screen. It takes a homework from the arguments or the server, makes sure
 * the homework's package is downloaded and current, then asks the server for an opponent. The
 * opponent is shown no sooner than MATCH_DELAY_MS after the page starts, through a delayed
 * MSG_SHOW_MATCHED message. Showing the match runs scaleAnim, whose end starts the slide
 * animations; the end of rivalSlideAnim records the fight and opens PkDetailFragment 300 ms later.
 * Request errors stop the matching animation and open GrowthDialogFragment, and the registered
 * events 12609 and 12608 restart matching or close the page.
 */
package com.telnevia.b2s.growth;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.frame.ClickThrottle;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;

import com.telnevia.b2s.R;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.bean.growth.MatchRivalBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.PollingProgressTask;
import com.gardenor.afast.utils.NetUtil;

import java.util.ArrayList;

import z.store.ConfigStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 
 * pk匹配界面
 */
public class MatchRivalFragment extends BaseTitleFragment implements Animation.AnimationListener,ApiCodes,ListConstants,HttpRequest.HttpCallback {
	private View rivalLayout;
	private View myLayout;
	private ImageView rivalPhoto;
	private TextView rivalName;
	private ImageView matchSuccessIcon;
	private ImageView myPhoto;
	private TextView myName;
	private TextView tvMatchingHint;
	private TextView cancelText;
	private ImageView matchingCircle;

	private SoundPool soundPool;
	private int soundId;
	private Animation rotateAnim;
	private Animation alphaAnim;
	private Animation scaleAnim;
	private TranslateAnimation rivalSlideAnim;
	private TranslateAnimation mySlideAnim;
	private TranslateAnimation nameSlideAnim;
	
	/**
	 * Minimum time in ms between page start and showing the opponent. For example, a reply after
	 * 1200 ms is shown by a message delayed 1800 ms.
	 */
	public static final int MATCH_DELAY_MS = 3000;
	public static final String LOG_TAG = "战斗";

	public static final String KEY_HOMEWORK = "homeWork";
	public static final String KEY_RIVAL_PHOTO = "rivalPhoto";

    /**
     * 对手头像以及用户头像缩小完成
     */
	private Animation medalAnim;
	/**
	 * 只响应单次连续的点击事件。
	 */
	private ClickThrottle clickGuard = new ClickThrottle();

	/**
	 * 加载图片的工具
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions defaultPhotoOptions;
	
	private MatchRivalBean matchRival;
	private MatchRivalBean.HomeworkBean homework;

	private  MatchRivalBean.OpponentUserBean opponent;
	
	/**
	 * Set once in initViews and used by onHttpOK as the baseline for MATCH_DELAY_MS.
	 */
	private long startTime;

	/**
	 * MSG_SHOW_MATCHED and MSG_OPEN_RESULT go through the message queue, while
	 * MSG_REQUEST_HOMEWORK and MSG_REQUEST_FIGHT are set as HTTP request codes.
	 */
	public static final int MSG_MATCH_BASE = 12800;
	public static final int MSG_REQUEST_HOMEWORK = MSG_MATCH_BASE+1;
	public static final int MSG_REQUEST_FIGHT = MSG_MATCH_BASE+2;
	public static final int MSG_SHOW_MATCHED = MSG_MATCH_BASE+3;
	public static final int MSG_OPEN_RESULT = MSG_MATCH_BASE+4;
	private String rivalPhotoUrl;
	/**
	 * Starts empty, so requestFight sends an empty fighterId unless the arguments supply one. A
	 * non-empty value also changes the hint text in initData.
	 */
	private String fightId = "";

    @Override
    public boolean isFullScreen() {
        return true;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation and setup run only once, so a recreated view returns the cached rootView
		// without sending new requests.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.frag_match_rival, null);
			initViews();
			initData();
		}
		return rootView;
	}

	private void initViews(){
		Logger2.onEvent(LOG_TAG, "页面进入");
		// Must be set before any request is sent, because the display delay in onHttpOK is
		// measured from it.
		startTime = System.currentTimeMillis();
		registerEvent(12609);
		registerEvent(12608);

		defaultPhotoOptions = ImageLoaderUtil.displayOptions(R.drawable.icon_bear_photo, screen.dpToPx(300.0F));
		rivalLayout = findView(R.id.rl_rival_photo);
		myLayout = findView(R.id.rl_my_photo);
		rivalPhoto = findView(R.id.iv_rival_photo);
		rivalName = findView(R.id.tv_rival_name);
		matchSuccessIcon = findView(R.id.iv_match_success);
		tvMatchingHint = findView(R.id.tv_matching_con);
		matchingCircle = findView(R.id.iv_matching_circle);
		myPhoto = findView(R.id.iv_my_photo);
		myName = findView(R.id.tv_my_name);
		cancelText = findView(R.id.tv_cancel_match);

		cancelText = findView(R.id.tv_cancel_match);

		String realName = UserSession.getCurrentUser().realName;
		myName.setText(realName);
	}
	
	private void initData() {
		tvMatchingHint.setText("匹配对手ing...");
		//初始化音效
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(getContext().getApplicationContext(),R.raw.match_success, 1);

        rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rota_match);
        alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_matching_rival);
        scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_medal);
        medalAnim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_medal);
		rotateAnim = AnimationUtils.loadAnimation(getContext(),R.anim.anim_rota_match);

		// Slide distance is half the screen width minus 70dp. For example, on a 1080 px screen
		// where dpToPx(70) gives 210, each layout moves 540 - 210 = 330 px.
		int distance = screen.screenWidth/2 - screen.dpToPx(70.0F);
        rivalSlideAnim = new TranslateAnimation(0, -distance, 0F, 0F);
        rivalSlideAnim.setDuration(500);
        rivalSlideAnim.setFillAfter(true);
        mySlideAnim = new TranslateAnimation(0, distance, 0F, 0F);
        mySlideAnim.setDuration(500);
        mySlideAnim.setFillAfter(true);
        nameSlideAnim = new TranslateAnimation(0, 0F, 0F, -screen.dpToPx(15.0F));
        nameSlideAnim.setDuration(400);
        nameSlideAnim.setFillAfter(true);
        
		// Only rivalSlideAnim and scaleAnim report to onAnimationEnd, which chains the steps;
		// mySlideAnim, nameSlideAnim and medalAnim end without a callback.
		rivalSlideAnim.setAnimationListener(this);
		scaleAnim.setAnimationListener(this);

		startMatchingAnim();


		// With a homework passed in, the fight is requested at once without checking its package
		// cache. Otherwise the homework is fetched first and then goes through loadHomework.
		Bundle arguments = getArguments();
		if(null != arguments){
			rivalPhotoUrl = arguments.getString(KEY_RIVAL_PHOTO, "");
            fightId = arguments.getString("fightId", "");

			homework = JsonWrapper.fromJson(arguments.getString(KEY_HOMEWORK), MatchRivalBean.HomeworkBean.class);
		}
		
		if(null!=homework){
			requestFight();
			if(!TextUtils.isEmpty(fightId)){
				tvMatchingHint.setText("对手准备ing...");
			}
			
			if(!TextUtils.isEmpty(rivalPhotoUrl)){
				imageLoader.displayImage(rivalPhotoUrl, rivalPhoto, defaultPhotoOptions);
			}
		}else{
			requestHomework();
		}
	}


	private void showMatchSuccess() {
		// Plays the preloaded success sound once at full volume on both channels, with no loop and
		// at normal rate.
		soundPool.play(soundId, 1, 1, 0, 0, 1);
		rivalName.setText(opponent!=null? opponent.realName : "");
		if(opponent!=null && opponent.avatar!=null){
			imageLoader.displayImage(opponent.avatar.path, rivalPhoto, defaultPhotoOptions);
		}
		rivalName.setVisibility(View.VISIBLE);
		myName.startAnimation(nameSlideAnim);
		
		matchingCircle.clearAnimation();
		matchingCircle.setVisibility(View.GONE);
		tvMatchingHint.setVisibility(View.GONE);
	
		// The same scaleAnim instance runs on both photos, and its end is what triggers the scale
		// branch in onAnimationEnd.
		myPhoto.startAnimation(scaleAnim);
		rivalPhoto.startAnimation(scaleAnim);
	}

	
	/**
	 * Follows the package download started by loadHomework. On completion it stores
	 * homework.updated under a key built from the homework id, then requests the fight only if
	 * isHomeworkCached now passes.
	 */
	private class HomeworkLoadCallback extends PollingProgressTask.ProgressBarTask {

		@Override
		protected void onFailed() {
			showNetError();
		}

		@Override
		protected void onComplete() {
			// Writing the update time first makes the time check in isHomeworkCached match, so the
			// result then rests on StoragePaths.isTaskCacheValid.
			ConfigStore.PrefsStore.putString("matchTaskUpdateTime", homework.id+"matchTaskUpdateTime", homework.updated);
			if (!isHomeworkCached(homework)) {
				Logger2.onEvent("获取pk题目数据失败", "题目id"+homework.id+homework.cnName);
				showNetError();
			} else {
				requestFight();
			}
		}

		@Override
		protected boolean updateProgress(int progress) {
			return false;
		}
		
	}

	private void requestHomework(){
		HttpRequest task = new HttpRequest().setCallback(this);
		task.setRequestCode(MSG_REQUEST_HOMEWORK);
		task.setUrl(ApiUrls.FIGHTER_MATCH_HOMEWORK_URL).send((Object) this);
	}
	
	private void requestFight(){
		// There is no homework to fight over, so an error dialog is shown instead of sending a
		// request.
		if(null==homework){
			showNetError();
			return;
		}
		// Hides the cancel option once the opponent request is under way.
		cancelText.setVisibility(View.GONE);
		HttpRequest task = new HttpRequest().setCallback(this);
		task.setRequestCode(MSG_REQUEST_FIGHT);
		task.addParam("homeworkId", homework.id);
		task.addParam("fighterId", fightId);
		task.setUrl(ApiUrls.FIGHTER_MATCH_OPPONENT_URL).send((Object) this);
	}

	@Override
	public void onClick(View v) {
		// Ignores a click when ClickThrottle reports it as too fast.
		if (clickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.tv_cancel_match:
			//取消匹配
			Logger2.onEvent(LOG_TAG, "取消按钮");
			close(true);				
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Animations are told apart by hashCode. The end of scaleAnim slides the layouts and shows
		// the medal. The end of rivalSlideAnim records the PK with an empty list and the server's
		// fightId, then schedules the result page; matchRival is set by then, because
		// showMatchSuccess runs only after onHttpOK accepted a fight.
		if(scaleAnim!=null && animation.hashCode()==scaleAnim.hashCode()){
			rivalLayout.startAnimation(mySlideAnim);
			myLayout.startAnimation(rivalSlideAnim);
			matchSuccessIcon.startAnimation(medalAnim);
			matchSuccessIcon.setVisibility(View.VISIBLE);
        }else if(rivalSlideAnim!=null && animation.hashCode()==rivalSlideAnim.hashCode()){
        	SyncManager.recordPk(JsonWrapper.toJsonString(new ArrayList<String>()), matchRival.fightId);
        	sendMessage(MSG_OPEN_RESULT, 0, Integer.valueOf(0), 300);
        }
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onMessage(int id, int arg1, Object arg2) {
		switch (id) {
		
			case 12608:
				close(true);
				break;
			case MSG_SHOW_MATCHED:
				showMatchSuccess();
				break;
			
			// Restarting resumes at the first missing step: fetch the homework, download its
			// package, or request the fight directly.
			case 12609:{
				// 重新开始匹配
				startMatchingAnim();
				if(null==homework){
					requestHomework();
				}else if(isHomeworkCached(homework)){
					requestFight();
				}else {
					loadHomework();
				}
			}
			break;
			
			// Closes this page, then opens PkDetailFragment with the fight and the homework
			// serialised to JSON.
			case MSG_OPEN_RESULT:{
				close(false);
				new PageHost.IntentBuilder(this, new PkDetailFragment())
				.put("data", JsonWrapper.toJsonString(matchRival))
				.put(KEY_HOMEWORK, JsonWrapper.toJsonString(homework))
				.start();
				break;
			}
			
			default:
				super.onMessage(id, arg1, arg2);
				break;
		}
	}

	@Override
	public void onHttpError(int requestCode, int errorCode, String desc, Throwable error) {
		// Any failed request hides loading, shows the server's description or a default network
		// message, and stops the matching animation. The request code does not change this
		// handling.
		hideLoading();
		showError(TextUtils.isEmpty(desc)?"网络异常，请检查后点击重试":desc);
		stopMatchingAnim();
		
		switch (requestCode) {
		default:
			break;
		}
	}

	
	private void startMatchingAnim(){
		matchingCircle.startAnimation(rotateAnim);
		rivalPhoto.startAnimation(alphaAnim);
	}
	
	private void stopMatchingAnim(){
		matchingCircle.clearAnimation();
		rivalPhoto.clearAnimation();
	}
	
	@Override
	public boolean onHttpOK(String url, BaseResponse resp) {
		switch (resp.code) {
		case MSG_REQUEST_HOMEWORK:{
			
			// The homework is read from the response's data field and then goes through
			// loadHomework for the cache check or a download.
			homework = resp.getBean(MatchRivalBean.HomeworkBean.class, new String[]{"data"});
			loadHomework();
			break;
		}
		case MSG_REQUEST_FIGHT:{
			
			matchRival = resp.getBean(MatchRivalBean.class, new String[]{"data"});
			// A fight with no opponent is handled as a network error.
			if(null==matchRival||null==matchRival.opponentUser){
				showNetError();
				return false;
			}
			opponent = matchRival.opponentUser;
			// Keeps the matching animation on screen for at least MATCH_DELAY_MS. A reply after
			// 3500 ms shows success at once, while one after 1000 ms is shown by a message delayed
			// 2000 ms.
			long spendTime = System.currentTimeMillis()-startTime;
			int spend = (int) spendTime;
			if(spend>MATCH_DELAY_MS){
				showMatchSuccess();
			}else {
				sendMessage(MSG_SHOW_MATCHED, 0, Integer.valueOf(0), MATCH_DELAY_MS-spend);
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * 当前题目的更新时间与本地记录的一致且本地缓存有效时，认为已经下载过了
	 * @param homework
	 * @return
	 */
	public boolean isHomeworkCached(MatchRivalBean.HomeworkBean homework) {
		// A null homework is never cached. Otherwise the stored update time for this id must equal
		// homework.updated, with TextUtils.equals treating two nulls as equal, and StoragePaths
		// must report the cache valid.
		if (homework == null) {
			return false;
		} else {
			String newUpdate = homework.updated;
			String oldUpdate = ConfigStore.PrefsStore.getString("matchTaskUpdateTime", homework.id+"matchTaskUpdateTime");
			if (!TextUtils.equals(newUpdate, oldUpdate)) {
				return false;
			}
		}
		return StoragePaths.isTaskCacheValid(homework.id);
	}
	
	/**
	 * Checks run in this order: no homework shows an error, a cached package goes straight to the
	 * fight, no network shows an error, and otherwise the package is downloaded and polled by
	 * HomeworkLoadCallback from now.
	 */
	private void loadHomework() {
		if(null==homework){
			showNetError();
		}else if(isHomeworkCached(homework)){
			requestFight();
		}else if(!NetUtil.checkNet(getActivity())){
			showNetError();
		}else {
			// The returned cache name is what the polling task is started with.
			String cacheName = DicFileHelper.downloadPkPackage(homework.id, homework.packageUrl, homework.updated);
			PollingProgressTask.ProgressBarTask callback = new HomeworkLoadCallback();
			callback.start(cacheName);
			callback.scheduleCheck(0);
		}
	}
	private void showNetError(){
		showError("网络异常，请检查后点击重试");
	}

	
	private void showError(String desc){ 
		// Every error dialog on this page is opened with the same dialog id.
		GrowthDialogFragment.show(12607, this, desc);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// soundPool is created in initData, so it is null if the view was never built.
		if(soundPool!=null){
			soundPool.release();
		}
	}
}
