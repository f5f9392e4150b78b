/*
 * Shows one multiple-choice or true/false test topic and records the learner's pick as an index
 * into the option views. bindTopic pads the options to four entries and turns any saved answer
 * back into selectedIndex. It then calls applyTypeLayout, which picks a head layout and an option
 * layout from the topic type, shows just those, and wires click listeners and index tags onto the
 * options. onClick toggles the selection or starts and stops the stem audio, and collectResult
 * turns selectedIndex back into a letter or a true/false code. The option views only exist once
 * bindTopic has run, so clicks and collectResult depend on it running first.
 */
package com.telnevia.b2s.task;

import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.NewStudentsTestBean.TestTopicBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.MediaPlayerManager;
import com.telnevia.b2s.view.ProgressTimer;
import com.telnevia.b2s.view.RoundProgressBar;
import com.gardenor.afast.view.RecycleImageView;
import app.frame.JsonWrapper;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import app.player.MediaViewController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * 微测试选择题
 */
public class ChoiceTopicView extends BaseTestFragment implements View.OnClickListener, ListConstants {
	//	- 题型
	public static final int TYPE_IMAGE_CHOICE_1 = 1;
	
	/**
	 * Each type value is compared with topic.type, and applyTypeLayout maps it to a head and
	 * option pair; for example, TYPE_IMAGE_CHOICE_2 gets an audio head with text options.
	 */
	public static final int TYPE_IMAGE_CHOICE_2 = 2;
	
	public static final int TYPE_JUDGE_1 = 3;
	
	public static final int TYPE_TEXT_CHOICE_1 = 8;
	
	public static final int TYPE_TEXT_CHOICE_2 = 9;
	
	public static final int TYPE_JUDGE_2 = 10;
	
	// - 头部展示类型(音频，音频+文字，文字)
	private static final int HEAD_TYPE_AUDIO = 21;
	
	private static final int HEAD_TYPE_AUDIO_TEXT = 22;
	
	private static final int HEAD_TYPE_TEXT = 23;
	
	// - 选项展示类型(图片，文字，判断)
	private static final int OPTION_TYPE_IMAGE = 31;
	
	private static final int OPTION_TYPE_TEXT = 32;
	
	private static final int OPTION_TYPE_JUDGE = 33;
	
	/**
	 * Indexed by selectedIndex in collectResult, so index 0 is saved as "A" and index 3 as "D".
	 */
	private static final String[] OPTION_LETTERS = new String[] { "A", "B", "C", "D" };
	
	/**
	 * Indexed by an option view's tag in setOptionSelectedState, so the order must match the tags
	 * 0 to 3 set on options A to D.
	 */
	private static int[] OPTION_BG_IDS = { R.id.v_bg_a, R.id.v_bg_b, R.id.v_bg_c, R.id.v_bg_d };
	
	// - 展示模式对应的几组view
	private View[] headViews; // 头部状态view
	
	/**
	 * Index 0 holds image options, 1 text options and 2 true/false options; showOnlyView receives
	 * these indices.
	 */
	private View[] optionContainers; // 选项容器
	
	/**
	 * Rebuilt by every applyTypeLayout call, with four views for image and text options and two
	 * for true/false; an array index equals that view's tag and is the value stored in
	 * selectedIndex.
	 */
	private View[] optionViews; // 选项view
	
	// - 数据
	private int headType;
	
	private int optionType;
	
	/**
	 * After bindTopic this holds exactly four entries, and an empty string marks a missing option,
	 * which refreshOptionViews hides.
	 */
	private ArrayList<String> optionTexts = new ArrayList<>(); // 选项值
	
	/**
	 * -1 means nothing is selected; any other value indexes optionViews.
	 */
	private int selectedIndex = -1; // 用户选择
	
	private DisplayImageOptions imageOptions;
	
	/**
	 * The layout is inflated once, and its head and option views are reused on every later
	 * bindTopic; the 5dp radius rounds all four corners of head images loaded with round set.
	 */
	public ChoiceTopicView (PageHost host, MediaViewController controller, String path) {
		super(host, path);
		parent = controller;
		rootView = View.inflate(host.getContext(), R.layout.frag_task_wx_choose, null);
		headViews = new View[] { rootView.findViewById(R.id.ll_head_audio), rootView.findViewById(R.id.ll_head_text) };
		optionContainers = new View[] { rootView.findViewById(R.id.ll_options_image),
				rootView.findViewById(R.id.ll_options_text), rootView.findViewById(R.id.ll_options_judge) };
		int radius = DensityUtil.dpToPx(5);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, radius, radius, radius, radius);
	}
	
	
	@Override
	public void bindTopic(TestTopicBean topic, JSONObject answer) {
		super.bindTopic(topic, answer);
		if (this.topic == null) {
			return;
		}
		// parseList may return null; the padding loop below treats that like an empty list.
		ArrayList<String> options = JsonWrapper.parseList(this.topic.options, String.class); // 解析选项
		optionTexts.clear();
		// Pads or truncates to four entries: three options give ["x","y","z",""], so option D is
		// hidden; with six options only the first four are kept.
		for (int i = 0; i < 4; i++) {
			if (options == null || i >= options.size()) {
				optionTexts.add("");
			} else {
				optionTexts.add(options.get(i));
			}
		}
		String oldAnswer = null;
		if (answerJson != null) {
			oldAnswer = answerJson.getString("answer");
		}
		if (TextUtils.isEmpty(oldAnswer)) {
			selectedIndex = -1;
		} else {
			// These four types store the answer as a letter; the true/false types store "1" or
			// "2".
			boolean byText = this.topic.type == TYPE_IMAGE_CHOICE_1 || this.topic.type == TYPE_IMAGE_CHOICE_2
					|| this.topic.type == TYPE_TEXT_CHOICE_1 || this.topic.type == TYPE_TEXT_CHOICE_2;
			if (byText) { // 通过ABCD恢复index
				switch (oldAnswer) {
					case "A":
						selectedIndex = 0;
						break;
					case "B":
						selectedIndex = 1;
						break;
					case "C":
						selectedIndex = 2;
						break;
					case "D":
						selectedIndex = 3;
						break;
					default:
						selectedIndex = -1;
						break;
				}
			} else if (this.topic.type == TYPE_JUDGE_1 || this.topic.type == TYPE_JUDGE_2) {
				// "1" restores index 1, the tv_true view, and "2" restores index 0, the tv_false
				// view, which mirrors collectResult.
				if ("1".equals(oldAnswer)) {
					selectedIndex = 1;
				} else if ("2".equals(oldAnswer)) {
					selectedIndex = 0;
				} else {
					selectedIndex = -1;
				}
			}
		}
		// The layout is applied after selectedIndex is restored, so refreshOptionViews shows the
		// saved pick and the automatic stem playback is skipped for topics already answered.
		applyTypeLayout(this.topic.type);
	}
	
	
	private void applyTypeLayout(int type) {
		// If the type matches no case, headType and optionType keep whatever values they had
		// before this call.
		switch (type) { // 先确定类型组合
			case TYPE_IMAGE_CHOICE_1:
				headType = HEAD_TYPE_AUDIO;
				optionType = OPTION_TYPE_IMAGE;
				break;
			case TYPE_IMAGE_CHOICE_2:
				headType = HEAD_TYPE_AUDIO;
				optionType = OPTION_TYPE_TEXT;
				break;
			case TYPE_JUDGE_1:
				headType = HEAD_TYPE_AUDIO_TEXT;
				optionType = OPTION_TYPE_JUDGE;
				break;
			case TYPE_TEXT_CHOICE_1:
				headType = HEAD_TYPE_TEXT;
				optionType = OPTION_TYPE_TEXT;
				break;
			case TYPE_TEXT_CHOICE_2:
				headType = HEAD_TYPE_TEXT;
				optionType = OPTION_TYPE_IMAGE;
				break;
			case TYPE_JUDGE_2:
				headType = HEAD_TYPE_TEXT;
				optionType = OPTION_TYPE_JUDGE;
				break;
		}
		// HEAD_TYPE_AUDIO_TEXT uses the same audio head; the only difference is that it is not
		// played automatically at the end of this method.
		if (headType == HEAD_TYPE_AUDIO || headType == HEAD_TYPE_AUDIO_TEXT) { // 音频头部
			showOnlyView(headViews, 0);
			View head = headViews[0];
			ViewUtil.setClickListener(head, R.id.rl_audio_play, this);
			RecycleImageView imageView = (RecycleImageView) head.findViewById(R.id.riv_head_image);
			CustomTextView tvAudioText = (CustomTextView) head.findViewById(R.id.tv_head_audio_text);
			// audioProgress and playIcon are only set here, so they stay null until an audio-head
			// topic is bound; updatePlayIcon checks for that.
			audioProgress = (RoundProgressBar) head.findViewById(R.id.mPbPlay);
			playIcon = (ImageView) head.findViewById(R.id.iv_play);
			// 动态更新布局
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvAudioText.getLayoutParams();
			// loadImage returns -1 when the topic has no picture name.
			int res_image = loadImage(imageView, topic.pic, true);
			int topMargin = DensityUtil.dpToPx(0);
			int bottommargin = DensityUtil.dpToPx(20);
			int res_audio = -1;
			if (TextUtils.isEmpty(topic.voice)) {
				ViewUtil.setVisibility(head, R.id.rl_audio_play, View.GONE);
				audioProgress.setVisibility(View.GONE);
			} else {
				res_audio = 0;
				ViewUtil.setVisibility(head, R.id.rl_audio_play, View.VISIBLE);
				audioProgress.setVisibility(View.VISIBLE);
			}
			// With neither an image nor audio, the stem text gets 70dp top and bottom margins
			// instead of 0 and 20dp, so it sits lower in the empty head.
			if (res_image == -1 && res_audio == -1) { // 都没有，最下
				topMargin = DensityUtil.dpToPx(70);
				bottommargin = DensityUtil.dpToPx(70);
			}
			if (TextUtils.isEmpty(topic.stem)) {
				tvAudioText.setVisibility(View.GONE);
			} else {
				tvAudioText.setText(topic.stem);
				tvAudioText.setVisibility(View.VISIBLE);
				lp.bottomMargin = bottommargin;
				lp.topMargin = topMargin;
				tvAudioText.setLayoutParams(lp);
			}
		} else if (headType == HEAD_TYPE_TEXT) { // 文字头部
			showOnlyView(headViews, 1);
			View head = headViews[1];
			CustomTextView tvQueText = (CustomTextView) head.findViewById(R.id.tv_stem);
			CustomTextView tvQueTitle = (CustomTextView) head.findViewById(R.id.tv_queTitle);
			if (TextUtils.isEmpty(topic.stem)) {
				tvQueText.setVisibility(View.GONE);
			} else {
				tvQueText.setVisibility(View.VISIBLE);
				tvQueText.setText(topic.stem);
			}
			if (TextUtils.isEmpty(topic.queTitle)) {
				tvQueTitle.setVisibility(View.GONE);
			} else {
				tvQueTitle.setVisibility(View.VISIBLE);
				tvQueTitle.setText(topic.queTitle);
			}
		}
		if (optionType == OPTION_TYPE_IMAGE) { // 图片选项
			showOnlyView(optionContainers, 0);
			View container = optionContainers[0];
			// setClickListener returns the view it found, which is then tagged with its index so
			// onClick can read it back.
			View optionA = ViewUtil.setClickListener(container, R.id.option_a, this);
			View optionB = ViewUtil.setClickListener(container, R.id.option_b, this);
			View optionC = ViewUtil.setClickListener(container, R.id.option_c, this);
			View optionD = ViewUtil.setClickListener(container, R.id.option_d, this);
			optionA.setTag(0);
			optionB.setTag(1);
			optionC.setTag(2);
			optionD.setTag(3);
			optionViews = new View[] { optionA, optionB, optionC, optionD };
			RecycleImageView riv_a = (RecycleImageView) optionA.findViewById(R.id.riv_option_a);
			RecycleImageView riv_b = (RecycleImageView) optionB.findViewById(R.id.riv_option_b);
			RecycleImageView riv_c = (RecycleImageView) optionC.findViewById(R.id.riv_option_c);
			RecycleImageView riv_d = (RecycleImageView) optionD.findViewById(R.id.riv_option_d);
			// An empty name hides only the image view; refreshOptionViews then hides the whole
			// option because its text is empty.
			loadImage(riv_a, optionTexts.get(0), false);
			loadImage(riv_b, optionTexts.get(1), false);
			loadImage(riv_c, optionTexts.get(2), false);
			loadImage(riv_d, optionTexts.get(3), false);
		} else if (optionType == OPTION_TYPE_TEXT) { // 文字选项
			showOnlyView(optionContainers, 1);
			View container = optionContainers[1];
			View optionA = ViewUtil.setClickListener(container, R.id.option_a, this);
			View optionB = ViewUtil.setClickListener(container, R.id.option_b, this);
			View optionC = ViewUtil.setClickListener(container, R.id.option_c, this);
			View optionD = ViewUtil.setClickListener(container, R.id.option_d, this);
			optionA.setTag(0);
			optionB.setTag(1);
			optionC.setTag(2);
			optionD.setTag(3);
			optionViews = new View[] { optionA, optionB, optionC, optionD };
			setOptionText((TextView) optionA.findViewById(R.id.tv_option_a), 0);
			setOptionText((TextView) optionB.findViewById(R.id.tv_option_b), 1);
			setOptionText((TextView) optionC.findViewById(R.id.tv_option_c), 2);
			setOptionText((TextView) optionD.findViewById(R.id.tv_option_d), 3);
		} else if (optionType == OPTION_TYPE_JUDGE) { // 判断选项
			showOnlyView(optionContainers, 2);
			View container = optionContainers[2];
			View optionF = ViewUtil.setClickListener(container, R.id.tv_false, this);
			View optionT = ViewUtil.setClickListener(container, R.id.tv_true, this);
			optionF.setTag(0);
			optionT.setTag(1);
			// True/false topics carry no option texts, so both entries are set to non-empty values
			// to keep refreshOptionViews from hiding the two views.
			optionTexts.set(0, "A");
			optionTexts.set(1, "B");
			optionViews = new View[] { optionF, optionT };
		}
		// Runs after optionViews has been rebuilt for the current type, so visibility and
		// selection match the new views.
		refreshOptionViews();
		// 选项放完后，自动播放题干
		if (headType == HEAD_TYPE_AUDIO && selectedIndex == -1) {
			//播放题干音频
			playing = true;
			// playing is set before the start callback arrives, so a tap on the play button during
			// loading stops playback instead of starting it again.
			mediaPlayer = MediaPlayerManager.playFromStart(rootView.getContext(), StoragePaths.getAppraisalFilePath(rootPath, topic.voice), playerListener, null);
		}
	}
	
	
	// 更新选择状态
	private void refreshOptionViews() {
		// The loop covers only optionViews, so a true/false topic reads just the first two entries
		// of optionTexts.
		for (int i = 0; i < optionViews.length; i++) {
			View view = optionViews[i];
			String txt = optionTexts.get(i);
			view.setVisibility(TextUtils.isEmpty(txt) ? View.GONE : View.VISIBLE);
			boolean selected = i == selectedIndex;
			ViewUtil.setSelected(view, selected);
			setOptionSelectedState(optionType, view, selected);
		}
	}
	
	
	// 只显示其中某个view，其他隐藏
	private void showOnlyView(View[] views, int index) {
		for (int i = 0; i < views.length; i++) {
			views[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
	}
	
	
	// 加载图片，并作显示、隐藏控制,返回-1表示没有图片
	private int loadImage(ImageView imageView, String imageName, boolean round) {
		// Returns -1 after hiding the view and 0 when a name is present, even if the file is
		// missing and the bg_default placeholder is shown, so callers count a missing file as an
		// image.
		if (TextUtils.isEmpty(imageName)) {
			imageView.setVisibility(View.GONE);
			return -1;
		}
		imageView.setVisibility(View.VISIBLE);
		File imageFile = new File(StoragePaths.getAppraisalFilePath(rootPath, imageName));
		if (imageFile.exists()) {
			// Rounded options are used only for the head image; option images use the loader's
			// default options.
			if (round) {
				ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(), imageView, imageOptions);
			} else
				ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(), imageView);
		} else {
			imageView.setImageResource(R.drawable.bg_default);
		}
		return 0;
	}
	
	
	// 加载选项文字
	private void setOptionText(TextView textView, int position) {
		// Position 2 with "apple" displays "C. apple"; an empty option is made INVISIBLE here, and
		// refreshOptionViews separately hides its parent option view.
		String option = optionTexts.get(position);
		if (TextUtils.isEmpty(option)) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
			String tvPre = null;
			try {
				tvPre = "ABCD".charAt(position) + ". ";
			} catch (Exception e) {
				e.printStackTrace();
			}
			textView.setText(tvPre + option);// 显示格式为A. xxxx
		}
	}
	
	
	// 播放相关
	private MediaViewController parent;
	
	/**
	 * Assigned from playFromStart; onStarted checks it before starting playback.
	 */
	private MediaPlayer mediaPlayer;
	
	private RoundProgressBar audioProgress; // 进度条
	
	private ImageView playIcon;
	
	/**
	 * Flips the play button between starting and stopping; stopAudio clears it.
	 */
	private boolean playing;
	
	private ProgressTimer progressHelper = new ProgressTimer();
	
	
	@Override
	public void onStop() {
		super.onStop();
		stopAudio();
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The same button starts playback from the beginning or, while playing, stops it.
		if (id == R.id.rl_audio_play) { // 播放音频
			if (topic == null) {
				return;
			}
			if (!playing) {
				playing = true;
				mediaPlayer = MediaPlayerManager.playFromStart(rootView.getContext(), StoragePaths.getAppraisalFilePath(rootPath, topic.voice), playerListener, null);
			} else {
				stopAudio();
			}
		} else if (id == R.id.option_a || id == R.id.option_b || id == R.id.option_c || id == R.id.option_d || id == R.id.tv_false || id == R.id.tv_true) {
			// 选择答案
			Object tag = v.getTag();
			// Only views tagged with an Integer index by applyTypeLayout count as options.
			if (tag == null || !(tag instanceof Integer)) {
				return;
			}
			int position = (Integer) tag;
			// cancelable is true, so tapping the option that is already selected clears the
			// selection.
			selectOption(optionType, position, true);
		}
	}
	
	
	// 选择答案的处理，如果是选作答案，刷新选择状态
	private void selectOption(int optionType, int position, boolean cancelable) {
		// oldView is null when nothing is selected; setOptionSelectedState ignores a null view.
		View oldView = null;
		if (selectedIndex >= 0 && selectedIndex < optionViews.length) {
			oldView = optionViews[selectedIndex];
		}
		View newView = optionViews[position];
		// With index 1 selected, tapping index 1 sets selectedIndex to -1, while tapping index 3
		// unmarks view 1 and marks view 3.
		if (cancelable) { // 切换选中/非选中
			if (position == selectedIndex) { // 原来选中则取消
				ViewUtil.setSelected(newView, false);
				setOptionSelectedState(optionType, newView, false);
				selectedIndex = -1;
			} else {
				ViewUtil.setSelected(oldView, false);
				ViewUtil.setSelected(newView, true);
				setOptionSelectedState(optionType, oldView, false);
				setOptionSelectedState(optionType, newView, true);
				selectedIndex = position;
			}
		} else { // 只能单选
			// Sets every option's state in one pass, so exactly one view ends up selected.
			for (int i = 0; i < optionViews.length; i++) {
				View view = optionViews[i];
				boolean selected = i == position;
				ViewUtil.setSelected(view, selected);
				setOptionSelectedState(optionType, view, selected);
			}
			selectedIndex = position;
		}
	}
	
	
	// 更新选中状态
	private void setOptionSelectedState(int optionTape, View view, boolean selected) {
		if (view == null) {
			return;
		}
		// For text options the scale is applied to the background child looked up by the view's
		// tag; tag 2, for example, scales v_bg_c, so the label itself keeps its size.
		boolean textOption = optionTape == OPTION_TYPE_TEXT; // 如果是文字区
		if (textOption) { // 是文字选择的话，大小作用在bg图上
			if (view.getTag() != null && view.getTag() instanceof Integer) {
				int position = (Integer) view.getTag();
				view = view.findViewById(OPTION_BG_IDS[position]);
			}
		}
		// setScaleX and setScaleY need API 11; older devices show selection only through the
		// selected state.
		if (Build.VERSION.SDK_INT >= 11) {
			view.setScaleY(selected ? 1.2f : 1f);
			view.setScaleX(selected ? (textOption ? 1.05f : 1.2f) : 1f);
		}
	}
	
	
	@Override
	public JSONObject collectResult() {
		// Returns null when there is no topic or no selection, so an unanswered topic produces no
		// result.
		if (this.topic == null) {
			return null;
		}
		String answer = null; // 答案
		// Every type other than the two true/false types is saved as a letter; selectedIndex 2
		// gives "C", and a true/false index of 1 gives "1" while 0 gives "2".
		boolean byText = this.topic.type != TYPE_JUDGE_1 && this.topic.type != TYPE_JUDGE_2; // ABCD选项
		if (byText) {
			if (selectedIndex >= 0 && selectedIndex < 4) {
				answer = OPTION_LETTERS[selectedIndex];
			}
		} else {
			if (selectedIndex == 0 || selectedIndex == 1)
				answer = selectedIndex == 1 ? "1" : "2";
		}
		if (selectedIndex == -1) {
			return null;
		}
		// The answer is stored first, and the base class then builds the returned JSON from it.
		setAnswer(answer);
		return super.collectResult();
	}
	
	
	/**
	 * onStarted starts the progress timer and then playback, but only once mediaPlayer has been
	 * assigned; onFinished resets everything through stopAudio whatever error code it gets.
	 */
	private MediaPlayerManager.PlayerCallback playerListener = new MediaPlayerManager.PlayerCallback() {
		
		@Override
		public void onStarted(MediaPlayer player, Object tag) {
			if (mediaPlayer != null) {
				updatePlayIcon(true);
				playAudio(mediaPlayer, audioProgress);
			}
		}
		
		@Override
		public void onFinished(Object tag, int error) {
			stopAudio();
		}
	};
	
	
	// 开始播放并启动进度条动画
	private void playAudio(MediaPlayer mp, ProgressBar audioProgress) {
		try {
			// The track's duration sets how long the progress timer runs; any exception is logged
			// and playback is not started.
			int audioTime = mp.getDuration();
			progressHelper.start(audioProgress, audioTime);
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	// 停止播放音频并清空进度条
	public void stopAudio() {
		// Clears the progress ring, shows the play icon and stops the shared player, then clears
		// playing so the next tap starts playback from the beginning.
		if (progressHelper != null) {
			progressHelper.clear();
		}
		updatePlayIcon(false);
		MediaPlayerManager.stop(false);
		playing = false;
	}
	
	
	private void updatePlayIcon(boolean play) {
		if (playIcon == null) {
			return;
		}
		if (play) {
			playIcon.setImageResource(R.drawable.icon_audio_pause);
		} else {
			playIcon.setImageResource(R.drawable.icon_audio_play);
		}
	}
	
}
