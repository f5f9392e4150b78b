/*
 * Student-mode sentence practice page built on SentenceExerciseFragment: onCreateView inflates the
 * layout once, binds the recording and own-playback views, loads the current user's avatar and
 * resets the background. Clicks on play, record and own-playback first go through getPayStatus. A
 * result of -1 ignores the click, 1 shows the buy dialog, and 0 lets the action run. Recording
 * does not start on the click itself: the click plays a start sound and posts message 4204 with a
 * 300 ms delay, and onMessage toggles recording when that message arrives.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.home.store.SentenceDao;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;

/**
 * Des:作业的练习页 练习模式/学生作业模式 <br>
 */
public class StudentTaskFragment extends SentenceExerciseFragment {

	public static final int REQUEST_TYPE_TASK = 9800;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The null check keeps the inflated view across calls, so setup runs only once; initViews
		// must come before initData because initData draws the avatar into a view that initViews
		// binds.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_task_exe, null);
			logTag = "作业_练习";
			initViews();
			initData();
			resetBackground();
		}
		return rootView;
	}

	@Override
	protected void initViews() {
		super.initViews();

		Logger2.onEvent(logTag, "进入");

		hintIcon = (ImageView) findView(R.id.mIvRec);
		myPlayButton = (ImageView) findView(R.id.mIvBkPlay);
		secondPicView = (RecycleImageView) findView(R.id.mIvPhoto);

		followLayout = (RelativeLayout) findView(R.id.mRlRec);
		replayLayout = (RelativeLayout) findView(R.id.mRlBkPlay);
		hintText = (TextView) findView(R.id.mTvRecord);

		recordProgress = (RoundProgressBar) findView(R.id.mPbRec);
		myPlayProgress = (RoundProgressBar) findView(R.id.mPbBkPlay);
	}

	@Override
	public void initData() {
		super.initData();

		showHelpBubble((RelativeLayout) rootView);

		// 加载头像
		com.nostra13.universalimageloader.core.DisplayImageOptions options = ImageLoaderUtil.buildOptions(
				R.drawable.icon_none, R.drawable.icon_none,
				R.drawable.icon_bear_photo, 200);
		AppUtils.loadAvatar(secondPicView, PrefKeys.UserSession.getCurrentUser().avatar, options);
	}

	@Override
	public void onClick(View v) {
		if (clickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {

			case R.id.left:
				Logger2.onEvent(logTag, "返回");
				stopAllControls();
				// Leaving from the last sentence closes at once (e.g. index 4 of 5 sentences), and
				// so does leaving with no sentence manager; any earlier sentence asks for
				// confirmation through dialog 4202.
				if (sentenceManager == null || sentenceManager.getCurrentIndex() == sentenceManager.getCount() - 1) {
					close(true);
				} else {
					showDialog(4202, R.layout.dialog_double_button);
				}
				break;

			case R.id.mRlBkPlay:// 播放自己录音
				Logger2.onEvent(logTag, "播放自己录音");
				int payStatus = getPayStatus();
				// -1 means there is no sentence manager or no task data, so the click is dropped
				// without feedback.
				if (payStatus == -1) return;
				if (payStatus == 1) {
					showDialog(4203, R.layout.dialog_buy);
					return;
				} else if (payStatus == 0) {
					ignoreNextWordEnd = true;
					showHelpStep(3);
					refreshControls();
					hideHelpIfDone(3);
				}
				break;

			case R.id.mRlPLay:// 播放
				Logger2.onEvent(logTag, "播放");
				int status = getPayStatus();
				if (status == -1) return;
				if (status == 1) {
					showDialog(4203, R.layout.dialog_buy);
					return;
				} else if (status == 0) {
					showHelpStep(1);
					refreshPlayState();
				}
				break;

			case R.id.mRlRec:// 录音
				// A true result ends the click here, before the event is logged or the pay status
				// is checked.
				if (PermissionUtil.checkFragmentPermissions(this, new int[]{18910, 18935})) {
					return;
				}
				Logger2.onEvent(logTag, "录音");
				status = getPayStatus();
				if (status == -1) return;
				if (status == 1) {
					showDialog(4203, R.layout.dialog_buy);
					return;
				} else if (status == 0) {
					// Sentence and word playback are stopped first, so neither overlaps the start
					// sound or the recording.
					setPlaying(false, true);
					setWordPlayback(false, true);
					if (!isRecording) {
						MediaPlayerManager.playResource(getActivity(), R.raw.task_start);
						// Recording is not started here; event 4204 with resultCode 0 is handled
						// in onMessage, which toggles isRecording.
						sendMessage(4204, 0, 0, 300);
					} else {
						setRecording(false, false);
					}
					showHelpStep(2);
				}
				break;

			case R.id.mTvTest:
				if (mode == 1) {	// 完成按钮点击
					Logger2.onEvent(logTag, "完成");
					stopAllControls();
					close(true);
				} else {
					Logger2.onEvent(logTag, "去测试");
					if (taskBean == null) {
						log("mTaskBean=null");
						return;
					}
					// The test opens only if the practice stars summed for this task are above
					// zero; the page is closed with false before TaskTestFragment starts.
					int sum = SentenceDao.sumStarsByTask(taskId);
					log("练习获得的总星星数 >>> " + sum);
					if (sum > 0) {
						close(false);
						new IntentBuilder(this, new TaskTestFragment())
								.put("", taskId)
								.start();
					} else {
						showToast("完成练习才能去测试哦~");
					}
				}
				break;
			case R.id.mBtnCancel:
				dismissDialog(4202);
				dismissDialog(4203);
				break;
			case R.id.mBtnDlgBuy:// 立马购买
				Logger2.onEvent("作业_快去购买吧", "马上购买");

				openVipPage();
				break;
			case R.id.mBtnOk:// 再看看
				Logger2.onEvent("作业_快去购买吧", "再看看");
				close(true);
				break;
			case R.id.mIvNext:
				clickGuard.unPass();
				Logger2.onEvent(logTag, "下一页");
				showHelpStep(4);
				stopAllControls();
				animateOutToLeft();
				break;
			case R.id.mIvPre:
				clickGuard.unPass();
				Logger2.onEvent(logTag, "上一页");
				showHelpStep(4);
				stopAllControls();
				animateOutToRight();
				break;
			default:
				super.onClick(v);
				return;
		}
	}

	@Override
	public void openVipPage() {
		log("需要打开新的页面到购买页面 >>> ");
		new IntentBuilder(getContext(), SecondAct.class, 5100)
				.put("title", "VIP特权")
				.put("url", ApiUrls.PAYMENT_URL)
				.put("flags", 16)
				.put("from", 20)
				.start();
	}

	@Override
	public void onMessage(int what, int resultCode, Object obj) {

		switch (what) {

			case 4201:
				if (obj instanceof View) {
					((View) obj).startAnimation(pulseAnimation);
				}
				break;
			case 4204:// 录音/停止/提交处理
				if (resultCode == 0) {// 开始录音
					setRecording(!isRecording, false);
					return;
				} else if (resultCode == 1) {// 录音结束处理
					updateVoiceLayer();
					refreshControls();
				}
				break;
			case 5101:
				// 不交给父类处理
				break;
			default:
				super.onMessage(what, resultCode, obj);
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// While a sentence manager exists, back always shows the confirmation dialog and returns
		// true to consume the event, even on the last sentence, unlike the left button.
		if (sentenceManager != null) {
			showDialog(4202, R.layout.dialog_double_button);
		} else {
			return super.onBackPressed();
		}
		return true;
	}

	/**
	 * 点击后的处理
	 *
	 * @return -1不处理、0已开通、1未开通
	 */
	public int getPayStatus() {
		if (sentenceManager == null || taskBean == null) {
			return -1;
		}

		// Only sentences after the first can be locked. For example, index 0 gives 0; index 2 of a
		// task with payStatus 1 gives 1 for a user who has not bought; a user who has bought gets
		// 0.
		if (sentenceManager.getCurrentIndex() > 0 && !PrefKeys.UserSession.isBought() && taskBean.payStatus == 1) {
			return 1;
		}
		return 0;
	}
}
