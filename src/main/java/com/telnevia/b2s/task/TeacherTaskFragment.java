/*
 * Teacher-mode sentence practice page on SentenceExerciseFragment: it inflates the teacher layout
 * once, marks the test button as selected and hides that button after every sentence refresh.
 * Clicks only stop or toggle sentence playback, close the page or page through sentences. There is
 * no pay check and no recording. setPlayIcon draws teacher-style icons and hides the play progress
 * after a delay when playback stops.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;

import app.frame.Logger2;
import app.frame.ViewHelper.ViewUtil;

/**
 * Des:作业的练习页 老师练习模式 <br>
 */
public class TeacherTaskFragment extends SentenceExerciseFragment {

	public static final int REQUEST_TYPE_TASK = 9800;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_task_exe_tea, null);
			logTag = "作业_老师练习";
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
	}

	@Override
	public void initData() {
		super.initData();

		testButton.setSelected(true);
	}

	@Override
	public void refreshSentence() {
		super.refreshSentence();

		// Hiding happens after super.refreshSentence, so the test button stays gone whenever the
		// base class redraws a sentence.
		ViewUtil.setVisibility(rootView, R.id.mTvTest, View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (clickGuard.isFastClick()) {
			return;
		}
		switch (v.getId()) {

			case R.id.left:
				Logger2.onEvent(logTag, "返回");
				setPlaying(false, true);
				close(true);
				break;


			case R.id.mIvPre:
				Logger2.onEvent(logTag, "上一页");
				setPlaying(false, true);
				animateOutToRight();
				break;


			case R.id.mIvNext:
				Logger2.onEvent(logTag, "下一页");
				setPlaying(false, true);
				animateOutToLeft();
				break;

			case R.id.mRlPLay:// 播放
				setPlaying(!isPlaying, true);
				break;

			case R.id.mTvTest:
				log("去测试 按钮 >>>");
				break;
			default:
				super.onClick(v);
				return;
		}
	}

	@Override
	protected void setPlayIcon(boolean isPause) {
		// If isPlaying already equals the requested state, the icon is assumed to be correct and
		// is left alone; isPause true draws the pause icon while audio plays.
		if (isPlaying == isPause) return;

		if (isPause) {
			playButton.setImageResource(R.drawable.ic_task_pause_tea);
		} else {
			playButton.setImageResource(R.drawable.ic_task_play_tea);
			hideProgressDelayed(playProgress);
		}
	}

	@Override
	public void onMessage(int what, int resultCode, Object obj) {
		super.onMessage(what, resultCode, obj);
	}
}
