/*
 * Shows the result screen for a finished homework test: it reads the score and outcome from the
 * fragment arguments, merges the new stars into the cached task, keeps a persistent completion
 * counter, and lists the task's words and sentences. onCreateView builds everything once through
 * initViews and then loadData, which fills the fields that the sentence adapter and the share card
 * read later, so loadData must run before initShareView. A share click hands the stored share link
 * to ShareHelper. The REQUEST_SHARE_IMAGE event lazily inflates an off-screen share card,
 * screenshots it and sends it. Event 103 reports the share outcome, and on success for an unshared
 * task it posts a share record whose OK callback hides the share badge and saves shareStatus 1.
 */
package com.telnevia.b2s.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.bean.ShareLink;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.SentenceDao;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.util.AdHelper;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FlowLabelLayout;
import com.gardenor.afast.utils.DimensionPixelUtil;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import org.telrofen.TextParser;

import java.io.File;
import java.util.ArrayList;

import app.frame.Logger2;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.cache.DiskCache;
import z.store.ConfigStore.PrefsStore;

/**
 * 作业结果
 */
public class TaskResultFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {

	/**
	 * REQUEST_SHARE_RECORD tags the share-record HTTP request, and REQUEST_SHARE_IMAGE is also
	 * handled as an event type in onMessage.
	 */
	public static final int REQUEST_SUBMIT = 4400;
	public static final int REQUEST_SHARE_RECORD = 4401;
	public static final int REQUEST_SHARE_RETRY = 4402;
	public static final int REQUEST_SHARE_IMAGE = 4403;
	/**
	 * Argument keys read by loadData; the task id itself is read under the plain key "id".
	 */
	public static final String ANSWERS_KEY = "answers";
	public static final String STAR_KEY = "star";
	public static final String RESULT_KEY = "result";
	private static final String PAGE_TITLE = "作业结果";

	private View contentView;

	/** 单词 */
	private FlowLabelLayout wordFlow;
	private SentenceAdapter sentenceAdapter;

	/** 分享栏 */
	private ViewStub shareStub;

	/**
	 * Cached record looked up by taskId in loadData; it is null when nothing is cached, and every
	 * star or share-status update checks for that first.
	 */
	private TaskBeans.TaskBean task;
	private String taskId; // 作业id
	private String answers; // 作答
	private int star; // 星星
	/**
	 * Outcome code from the arguments: 0 shows the fail banner, 1 the normal one and 2 the
	 * high-score one, and the same codes pick the share card's title and background.
	 */
	private int result; // 结果

	/**
	 * Read from the per-task disk cache at the end of loadData and passed unchanged to ShareHelper
	 * when the share row is clicked.
	 */
	private ShareLink shareLink;

	/**
	 * Views of the share card; they stay null until initShareView inflates the stub.
	 */
	private CustomTextView shareStarText;
	private CustomTextView shareFinishText;
	private CustomTextView shareNameText;
	private CustomTextView courseNameText;
	private CustomTextView shareWordNumText;
	private CustomTextView shareSentenceNumText;
	private RecycleImageView avatarView;
	private RecycleImageView shareBackground;
	private RecycleImageView adImage;
	private ImageView avatarBackground;
	private View shareView;
	private FlowLabelLayout shareWordFlow;
	private RelativeLayout shareHead;
	private RelativeLayout shareBottom;
	private LinearLayout shareSentenceLayout;
	private ScrollView shareScroll;
	private CustomTextView hideText;
	private CustomTextView starText;
	private CustomTextView wordNumText;
	private CustomTextView sentenceNumText;
	private CustomTextView finishCountText;

	private RelativeLayout headerLayout;
	/**成功失败图片*/
	private ImageView bgImage;
	/** 句子 ListView */
	private ListView listView;

	/** 单词列表 */
	private ArrayList<SentenceBean> wordSentences = new ArrayList<SentenceBean>();
	/** 句子列表 */
	private ArrayList<SentenceBean> sentences = new ArrayList<SentenceBean>();

	/** 完成次数 */
	private int completedCount = 0;

	/** 分享渠道 0：默认 1：微信好友 2：朋友圈 3：QQ好友 */
	private int shareChannel = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView survives repeated onCreateView calls, so inflation and loadData run only the
		// first time and the completion counter is not bumped again when the view is recreated.
		if (null == rootView) {
			rootView = inflater.inflate(R.layout.frg_task_result, null);
			setPageName("作业-测试-结果页面");
			initViews();
			loadData();
		}

		return rootView;
	}

	private void initViews() {
		starText = (CustomTextView) findView(R.id.mTvStar);
		hideText = (CustomTextView) findView(R.id.mTvHide);
		finishCountText = (CustomTextView) findView(R.id.mTvFinishCount);
		bgImage = (ImageView) findView(R.id.mIvBg);
		// Left uninflated so the share card costs nothing until a share image is actually
		// requested.
		shareStub = (ViewStub) findView(R.id.mVShare);
		listView = (ListView) findView(R.id.mLv);
		// 添加头部
		View view = View.inflate(rootView.getContext(), R.layout.item_task_result_head, null);
		wordFlow = (FlowLabelLayout) view.findViewById(R.id.mFlow);
		wordNumText = (CustomTextView) view.findViewById(R.id.mTvWordNum);
		sentenceNumText = (CustomTextView) view.findViewById(R.id.mTvSentenceNum);
		// The header is attached here, before loadData sets the adapter, which older platform
		// versions require for addHeaderView.
		listView.addHeaderView(view);
	}

	private void loadData() {
		Bundle bundle = getArguments();
		// Without arguments there is no task id or score to show, so the page closes straight
		// away.
		if (bundle == null) {
			close(false);
			return;
		}
		taskId = bundle.getString("id");
		star = bundle.getInt(STAR_KEY);
		answers = bundle.getString(ANSWERS_KEY);
		result = bundle.getInt(RESULT_KEY);
		// 显示结果
		if (result == 2) {
			showSuccessResult();
		} else if (result == 0) {
			showFailResult();
		} else if (result == 1) {
			showNormalResult();
		}

		// preStar becomes the task's stars earned outside this quiz. For example, myStar 7 and
		// quizStar 3 give preStar 4, and a new score of 5 then shows and stores 9.
		task = TaskCache.getTask(taskId);
		// Without a cached task there is no stored total, so only the current score is shown.
		int preStar = 0;
		if (null != task) {
			// 已分享则隐藏分享标志
			ViewUtil.setVisibility(rootView, R.id.mTvShareStar, (task.shareStatus == 1 ? View.GONE : View.VISIBLE));
			ViewUtil.setVisibility(rootView, R.id.mIvStar, (task.shareStatus != 1 ? View.VISIBLE : View.GONE));

			preStar = task.myStar - task.quizStar;
		}

		// 计算完成次数：首次得星时加 1
		completedCount = PrefsStore.getInt("completedNum", "completedNum");
		// Stars are saved only when this attempt beats the stored quiz best. For example, quizStar
		// 5 and star 3 change nothing, and the screen just animates preStar plus 3.
		if (null != task && star > task.quizStar) {
			// The counter goes up only the first time this task's quiz earns any stars, that is,
			// while quizStar is still 0.
			if (task.quizStar == 0) {
				completedCount++;
				PrefsStore.putInt("completedNum", "completedNum", completedCount);
			}
			// 记录上传得分
			SyncManager.recordTestResult(answers, star, (null == taskId) ? "" : taskId);

			starText.animateNumber(star + preStar);

			// 开始更新
			task.quizStar = star;
			task.myStar = preStar + star;
			task.doneStatus = true;
			TaskCache.save(task);

			// Broadcasts an app event carrying the task id once the updated task is saved.
			sendEvent(4302, 0, taskId);
		} else {
			starText.animateNumber(preStar + star);
		}

		// Type 1 entries go to the word flow and type 2 entries to the sentence list. Null entries
		// and any other type are dropped, so the counts shown below cover only those two types.
		ArrayList<SentenceBean> sentenceBeans = SentenceDao.findByTask(taskId);
		if (sentenceBeans != null) {
			for (int i = 0; i < sentenceBeans.size(); i++) {
				SentenceBean sentenceBean = sentenceBeans.get(i);
				if (sentenceBean == null) {
					continue;
				}
				if (sentenceBean.type == 1) {
					wordSentences.add(sentenceBean);
				} else if (sentenceBean.type == 2) {
					sentences.add(sentenceBean);
				}
			}
		}

		log("完成次数 >>> " + completedCount);
		finishCountText.setText(completedCount + "次!");
		wordNumText.setText(wordSentences.size() + "个");
		sentenceNumText.setText(sentences.size() + "个");

		// 单词列表
		addSentenceViews(wordFlow, wordSentences, false);
		// 句子列表
		sentenceAdapter = new SentenceAdapter();
		listView.setAdapter(sentenceAdapter);

		// share
		DiskCache store = new DiskCache(new File(StoragePaths.getTaskFilePath(taskId), "share").getAbsolutePath());
		store.open();
		shareLink = store.get("share", ShareLink.class);
	}

	/**
	 * 显示普通结果
	 */
	private void showNormalResult() {
		if (null == rootView) {
			return;
		}
		log("测试中立初始化 >>> " + result);
		hideText.setText("我刚刚顺利完成一份练习");
		bgImage.setImageResource(R.drawable.ic_task_result_normal);
	}

	/**
	 * 显示成功结果
	 */
	private void showSuccessResult() {
		if (null == rootView) {
			return;
		}
		log("测试成功初始化 >>> " + result);
		hideText.setText("我刚刚高分完成一份练习");
		bgImage.setImageResource(R.drawable.ic_task_result_suc);
	}

	/**
	 * 显示失败结果
	 */
	private void showFailResult() {
		if (null == rootView) {
			return;
		}
		log("测试失败初始化 >>> " + result);
		hideText.setText("我刚刚完成了一份练习");
		bgImage.setImageResource(R.drawable.ic_task_result_fail);
	}

	/**
	 * 添加列表
	 * 
	 * @param l 容器
	 * @param arr 数据
	 * @param showJinBi 是否带上边距居中添加
	 */
	private void addSentenceViews(ViewGroup l, ArrayList<SentenceBean> arr, boolean showJinBi) {
		if (null == rootView) {
			return;
		}
		// Each label gets 5dp of vertical and 10dp of horizontal padding, converted to pixels for
		// the current screen.
		int vLen = (int) DimensionPixelUtil.dip2px(getActivity(), 5);
		int hLen = (int) DimensionPixelUtil.dip2px(getActivity(), 10);
		// One params object is shared by every label. It is used only when showJinBi is true,
		// adding a 10dp top margin and centring; otherwise the container's default layout params
		// apply.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < arr.size(); i++) {
			SentenceBean sentenceBean = arr.get(i);
			if (sentenceBean == null) {
				continue;
			}
			CustomTextView view = new CustomTextView(getContext());
			view.setId(R.id.tv_english_name);
			view.setPadding(hLen, vLen, hLen, vLen);
			view.setBackgroundResource(R.drawable.btn_rectangle_blue_eef9ff);
			view.setTextColor(0xff29b0ff);
			view.setTextSize(13);
			TextParser parser = new TextParser();
			parser.parse(sentenceBean.en);
			final String[] words = parser.getWords();
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < words.length; j++) {
				sb.append(words[j]).append(' ');
			}
			String text = sb.toString() + " " + sentenceBean.cn;
			view.setText(text);

			if (showJinBi) {
				params.topMargin = DensityUtil.dpToPx(10);
				params.gravity = Gravity.CENTER;
				l.addView(view, params);
			} else {
				l.addView(view);
			}
			view.setGravity(Gravity.CENTER);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnCom: // 完成
			Logger2.onEvent("作业结果", "完成");
			close(true);
			break;
		case R.id.mRlShare: // 炫耀一下
			Logger2.onEvent("作业_测试", "炫耀一下");
			// 打开分享
			ShareHelper.share(this, shareLink, "", "");
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 初始化分享截图视图
	 */
	private void initShareView() {
		// This runs only once per view. Later share requests reuse the card, so its counts and
		// texts reflect the state at first inflation.
		if (shareView == null) {
			shareView = shareStub.inflate();
			shareScroll = (ScrollView) shareView.findViewById(R.id.mScrollView);
			shareHead = (RelativeLayout) shareView.findViewById(R.id.mRlHead);
			shareBottom = (RelativeLayout) shareView.findViewById(R.id.mRlBottom);
			shareSentenceLayout = (LinearLayout) shareView.findViewById(R.id.mLlSentence);
			avatarView = (RecycleImageView) shareView.findViewById(R.id.mIvPhoto);
			avatarBackground = (ImageView) shareView.findViewById(R.id.mIvPhotoBg);
			shareBackground = (RecycleImageView) shareView.findViewById(R.id.mIvBgShare);
			shareNameText = (CustomTextView) shareView.findViewById(R.id.mTvName);
			shareStarText = (CustomTextView) shareView.findViewById(R.id.mTvStarShare);
			courseNameText = (CustomTextView) findView(R.id.mTvCourseName);
			shareFinishText = (CustomTextView) shareView.findViewById(R.id.mTvFinishCountShare);
			adImage = (RecycleImageView) shareView.findViewById(R.id.mIvAD);
			Context context = rootView.getContext();
			String title = null;
			View view = View.inflate(context, R.layout.item_task_result_head, null);
			shareWordFlow = (FlowLabelLayout) view.findViewById(R.id.mFlow);
			shareWordNumText = (CustomTextView) view.findViewById(R.id.mTvWordNum);
			shareSentenceNumText = (CustomTextView) view.findViewById(R.id.mTvSentenceNum);
			shareSentenceLayout.addView(view);
			// The title and background are chosen from result with the same 0, 1, 2 codes as the
			// on-screen banner.
			int bgRes = -1;
			if (result == 0) {
				title = "我刚刚完成了一份练习";
				bgRes = R.drawable.ic_task_result_share_fail;
			} else if (result == 1) {
				title = "我刚刚顺利完成一份练习";
				bgRes = R.drawable.ic_task_result_share_normal;
			} else if (result == 2) {
				title = "我刚刚高分完成一份练习";
				bgRes = R.drawable.ic_task_result_share_suc;
			}
			// Builds padded image options with 5dp on two sides for the result-specific share
			// background.
			DisplayImageOptions options = ImageLoaderUtil.buildPaddedOptions(bgRes, DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), 0, 0);
			shareBackground.init(bgRes, options);
			UserBean user = UserSession.getCurrentUser();
			if (user != null) {
				shareNameText.setText(user.realName);
				UserBean.updateAvatar(user.avatar, avatarView, avatarBackground);
			}
			shareFinishText.setText(completedCount + "次!");
			shareWordNumText.setText(wordSentences.size() + "个");
			shareSentenceNumText.setText(sentences.size() + "个");
			addSentenceViews(shareWordFlow, wordSentences, false);
			addSentenceViews(shareSentenceLayout, sentences, true);
			// setShareTitle at the end of this block replaces this text with the titled version
			// that has the number coloured.
			shareStarText.setText("+" + star + "颗星星");
			courseNameText.setText(" - 练习出自外教课 <" + (null == task ? "" : task.cnName) + "> - ");
			// The loaded share ad can carry a channel setting that makes the image share go
			// directly to one platform.
			AppVersionBean versionBean = AdHelper.loadShareAd(adImage, shareView, R.id.mIvAdDefault);
			if (versionBean != null) {
				shareChannel = versionBean.shareAdChannel;
			}
			setShareTitle(title);
		}
	}

	/**
	 * Builds the text title + "+" + star + the star suffix and colours only the number. For
	 * example, title "T" and star 3 give "T+3颗星星" with the span covering index 2 to 3.
	 */
	private void setShareTitle(String preStar) {
		String text = preStar + "+";
		String num = String.valueOf(star);
		SpannableString string = new SpannableString(text + num + "颗星星");
		// If the colour lookup fails, the text is still set, just without the highlight.
		try {
			ForegroundColorSpan span = new ForegroundColorSpan(rootView.getResources().getColor(R.color.yellow_f6ff00));
			string.setSpan(span, text.length(), text.length() + num.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		shareStarText.setText(string);
	}

	@Override
	public void onMessage(int eventType, int arg0, Object arg1) {
		switch (eventType) {
		/** 分享回调 */
		case 103:
			if (0 == arg0) {
				showToast("取消分享");
			} else if (-1 == arg0) {
				showToast("分享失败");
			} else {
				AppUtils.showToast("分享成功");
				// 上传分享成功
				if (null != task && task.shareStatus == 0) {
					log("收到分享成功的回调消息 >>> ");
					new HttpRequest().setRequestCode(REQUEST_SHARE_RECORD).setCallback(this).addParam("id", taskId).setUrl(ApiUrls.HOMEWORK_SHARE_URL).send(this);
				}
			}
			break;
		/** 分享图片 */
		case REQUEST_SHARE_IMAGE:
			// The screenshot is taken of the share scroll view, so the share view is inflated
			// first.
			initShareView();
			Bitmap bitmap = ScreenShotUtil.capture(shareScroll);
			log("mShareAdChannel=" + shareChannel);
			Logger2 share = Logger2.share(this, 2).setImage(bitmap).setContent("我们都在玩晨星学园的绘本图书馆，一起来呗？！").setExtras(null, null, null);
			// Channel 0 opens the platform chooser; 1, 2 and 3 share directly to WeChat friends,
			// WeChat Moments and QQ friends, as set by the share ad's config.
			if (shareChannel == 0) {
				share.show();
			} else if (shareChannel == 1) {
				// 微信好友
				share.shareTo(SHARE_MEDIA.WEIXIN);
			} else if (shareChannel == 2) {
				// 朋友圈
				share.shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
			} else if (shareChannel == 3) {
				// qq好友
				share.shareTo(SHARE_MEDIA.QQ);
			}
			break;
		default:
			super.onMessage(eventType, arg0, arg1);
			break;
		}
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String errorMsg, Throwable ex) {

	}

	@Override
	public boolean onHttpOK(String serviceUrl, com.telnevia.b2s.net.BaseResponse response) {
		// On success the share badge is hidden and shareStatus 1 is written back, so later visits
		// skip the share reward; returning false leaves the response to the default handling.
		if (response.code == REQUEST_SHARE_RECORD) {
			// 隐藏分享信息
			ViewUtil.setVisibility(rootView, R.id.mTvShareStar, View.GONE);
			// 更改状态并且保存
			task.shareStatus = 1;
			TaskCache.update(task);
		}
		return false;
	}

	/**
	 * 列表
	 */
	public class SentenceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (null == sentences) ? 0 : sentences.size();
		}

		@Override
		public Object getItem(int position) {
			return (null == sentences) ? null : sentences.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SentenceHolder sentenceHolder = null;
			// Standard holder reuse: a new row stores its holder as the view tag in init, and a
			// recycled row reads the holder back from that tag.
			if (null == convertView) {
				convertView = View.inflate(parent.getContext(), R.layout.item_task_result, null);
				sentenceHolder = new SentenceHolder();
				sentenceHolder.init(convertView);
			} else {
				sentenceHolder = (SentenceHolder) convertView.getTag();
			}
			sentenceHolder.bind(position);
			return convertView;
		}

		class SentenceHolder {

			private CustomTextView sentenceText;

			public void init(View convertView) {
				convertView.setTag(this);
				sentenceText = (CustomTextView) convertView.findViewById(R.id.mTvSentens);
			}

			/**
			 * Formats a row the same way as addSentenceViews: the parsed English words, then the
			 * Chinese text.
			 */
			public void bind(int position) {
				log("i >>>" + position);

				SentenceBean sentenceBean = sentences.get(position);

				if (sentenceBean == null) {
					log("bean >>> null");
					return;
				}

				TextParser parser = new TextParser();
				parser.parse(sentenceBean.en);
				final String[] words = parser.getWords();
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < words.length; j++) {
					sb.append(words[j]).append(' ');
				}
				String text = sb.toString() + " " + sentenceBean.cn;
				sentenceText.setText(text);
			}
		}
	}
}
