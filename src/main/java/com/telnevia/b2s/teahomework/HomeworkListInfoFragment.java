/*
 * Shows the detail of one homework set. On every resume, and on every ACTION_REFRESH_INFO event,
 * it requests the set by the "id" argument. bindHomeworkInfo then fills fixed layouts for the
 * category 1 (word) and category 2 (picture) entries with titles, state text, colours and icons.
 * The parsed collection and the two chosen entries stay in fields that onClick later reads to open
 * the word page, the exercise list or the teacher's web page. No network, a failed request or an
 * empty list hides the entry layouts and shows a retry error view, and hiding that view loads
 * again.
 */
package com.telnevia.b2s.teahomework;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.classbean.ClassTaskComplete;
import com.telnevia.b2s.bean.teacherhomework.HomeworkBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkClassifyCollectionBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.AnimUtil;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 作业列表信息
 */
public class HomeworkListInfoFragment extends BaseTitleFragment implements
		ListConstants, HttpRequest.HttpCallback, ApiCodes {

	public static final int 		ACTION_HOMEWORK_PAGE 			 	= 17600;
	/** 加载作业信息 **/
	public static final int 		ACTION_LOAD_HOMEWORK_INFO 			= 17601;
	/** 更新该页面作业状态 **/
	public static final int 		ACTION_REFRESH_INFO 				= 17602;
	
	
	private LinearLayout 			infoLayout;
	private LinearLayout 			stateDescLayout;//作业状态说明栏
	private CustomTextView 			stateDesc;	//作业状态说明
	private RecycleImageView 		teacherAvatar;
	private CustomTextView 			titleText;	//课程主题
	private RelativeLayout 			wordLayout;	//试题册布局
	private CustomTextView 			testHomeworkText;
	private CustomTextView 			testHomeworkState;
	private RelativeLayout 			picLayout;	//练习册布局
	private CustomTextView 			recordHomeworkText;
	private CustomTextView 			recordHomeworkState;
	private RelativeLayout 			teacherLayout;	//老师布局
	private LottieAnimationView 	lottieView;
	/**
	 * Null until the first successful response; onClick treats null as "not loaded yet" and
	 * ignores taps on the entry layouts.
	 */
	private HomeworkClassifyCollectionBean 	homeworkCollection;
	private ImageView				wordIcon;
	private ImageView				picIcon;
	
	private ClassTaskComplete 		taskComplete;
	
	/** 单词作业 **/
	private HomeworkBean 			wordHomework;
	/** 图片作业 **/
	private HomeworkBean 			picHomework;
	/**
	 * Taken from the "id" argument and sent as the "id" request parameter; stays null when the
	 * fragment has no arguments.
	 */
	private String 					homeworkId;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// A view tree that was already inflated is returned as is, so initViews and initData run
		// once per fragment instance and the refresh event is registered only once.
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.frag_homework_list_info, null);
		initViews();
		initData();
		return rootView;
	}

	private void initViews() {
		titleText 				= findView(R.id.mTvTitle);
		infoLayout 				= findView(R.id.mLlInfo);
		stateDesc 				= findView(R.id.mTvStateDesc);
		teacherAvatar 			= findView(R.id.mIvTeaPic);
		wordLayout 				= findView(R.id.mLlWord);
		picLayout 				= findView(R.id.mLlPic);
		testHomeworkText 		= findView(R.id.mTvTestHomework);
		testHomeworkState 		= findView(R.id.mTvTestHomeworkState);
		recordHomeworkText 		= findView(R.id.mTvRecordHomework);
		recordHomeworkState 	= findView(R.id.mTvRecordHomeworkState);
		teacherLayout 			= findView(R.id.mRlTeacher);
		lottieView 				= findView(R.id.mLottieView); 
		wordIcon	 			= findView(R.id.mIvWord);
		picIcon 				= findView(R.id.mIvPic);
		stateDescLayout 		= findView(R.id.mLlStateDesc);
	}

	private void initData() {
		Bundle data = getArguments();
		if (data != null) {
			homeworkId = data.getString("id");
		}
		
		// Lets other pages reload this one; HomeworkPicSelectFragment sends 17602, this constant's
		// value, after a successful upload.
		registerEvent(ACTION_REFRESH_INFO);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mLlWord:
			Logger2.onEvent("预习题", "单词");
			// Taps that arrive before the first successful load are dropped, because wordHomework
			// and picHomework are only set by bindHomeworkInfo.
			if (homeworkCollection == null) {
				return;
			}
			
			// Hands the category 1 entry picked in bindHomeworkInfo to the next page as JSON under
			// "data".
			new IntentBuilder(this, new HomeworkWordFragment())
				.put("data", JsonWrapper.toJsonString(wordHomework))
				.start();
			break;
		case R.id.mLlPic:
			Logger2.onEvent("预习题", "习题册");
			if (homeworkCollection == null) {
				return;
			}
			
			new IntentBuilder(this, new ExerciseListFragment())
				.put("data", JsonWrapper.toJsonString(picHomework))
				.start();
			break;
		case R.id.mRlTeacher:
			// The teacher area opens only when the response carried a teacher with a non-empty
			// url.
			if (homeworkCollection == null 
				|| homeworkCollection.teacher == null
				|| TextUtils.isEmpty(homeworkCollection.teacher.url)) {
				return;
			}
			new IntentBuilder(this, new WebFragment())
				.put("flags", 22)
				.put("url", homeworkCollection.teacher.url)
				.start();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public void onMessage(int action, int value, Object data) {
		switch (action) {
		case ACTION_REFRESH_INFO:
			loadHomeworkInfo();
			break;
		default:
			super.onMessage(action, value, data);
			break;
		}
	}
	
	private void loadHomeworkInfo() {
		// When offline, the error view gets no anchor view (null) and the three entry layouts are
		// hidden; the request is not sent.
		if (!NetUtil.checkNet(getActivity())) {
			showErrorView(null, R.drawable.bg_net_error, "网络异常", "点击重试", -1);
			setContentVisible(false);
			return;
		}
		
		// The loading indicator shown here is cleared in onHttpOK or onHttpError.
		showLoading(true);
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setCallback(this);
		// The request code comes back as BaseResponse.code or as the code argument, and both
		// callbacks compare against it to recognise this request.
		httpRequest.setRequestCode(ACTION_LOAD_HOMEWORK_INFO).addParam("id", homeworkId)
					.setUrl(ApiUrls.HOMEWORK_DEST_SETS_URL);
		httpRequest.send(this);
	}
	
	public void setContentVisible(boolean isVisible) {
		// INVISIBLE rather than GONE, so the hidden layouts keep their space in the RelativeLayout
		// and the others do not move.
		wordLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		picLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		teacherLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean onHttpOK(String json, BaseResponse BaseResponse) {
		hideLoading();
		if (BaseResponse.code == ACTION_LOAD_HOMEWORK_INFO) {
			// Parses the response's "data" field into the collection bean, which replaces whatever
			// an earlier load left.
			homeworkCollection = BaseResponse.getBean(HomeworkClassifyCollectionBean.class,
					new String[]{"data"});
			
			// A list that is null or empty counts as a failure. The error text is the raw response
			// body when it is non-empty, and a fixed message otherwise.
			if (homeworkCollection == null || homeworkCollection.list == null
					|| homeworkCollection.list.size() == 0) {	//请求数据错误或者请求为空时显示错误界面
				setContentVisible(false);
				showErrorView(infoLayout, R.drawable.bg_net_error, 
						TextUtils.isEmpty(json) ? "查询作业信息失败" : json, "点击重试", -1);
			} else {
				// Reached only with a non-empty list, which the final list.get(0) in
				// bindHomeworkInfo depends on.
				bindHomeworkInfo();
			}
		}
		return false;
	}

	@Override
	public void onHttpError(int code, int action, String message, Throwable e) {
		// Only errors for this page's request are handled; other codes are ignored here.
		if (code == ACTION_LOAD_HOMEWORK_INFO) {
			hideLoading();
			setContentVisible(false);
			showErrorView(infoLayout, R.drawable.bg_net_error, 
					TextUtils.isEmpty(message) ? "查询作业信息失败" : message, "点击重试", -1);
		}
	}
	
	/**
	 * If several entries share a category, the last one in the list wins. Status 0 or 1 shows 未完成
	 * in gray with the gray icon. Status 2 shows 已完成 in red with the yellow icon. Any higher
	 * status shows 已批改 in red with the animation drawable. Example: [word status 2, picture status
	 * 3] gives both rows red, starts the picture icon's frame animation and keeps isCompleteAll
	 * true, so the Lottie animation plays.
	 */
	public void bindHomeworkInfo() {
		int lens = homeworkCollection.list == null ? 0 
				: homeworkCollection.list.size();
		
		HomeworkBean bean;
		// Cleared by any category 1 or 2 entry below status 2; entries of other categories and
		// null entries leave it unchanged.
		boolean isCompleteAll = true;
		
		for (int i=0; i<lens; i++) {
			bean = homeworkCollection.list.get(i);
			if (bean == null) {
				continue;
			}
			int iconRes = R.drawable.selector_homework_info_gray_btn;
			int textColor = 0;
			String stateText = null;
			
			if (bean.category == 1) {	//试题册
				wordHomework = bean;
				testHomeworkText.setText(bean.title);
				wordLayout.setVisibility(View.VISIBLE);
				
				if (bean.status > 1) {
					textColor = rootView.getResources().getColor(R.color.red_f54501);
					if (bean.status == 2) {	//已完成
						stateText = "已完成";
						iconRes = R.drawable.selector_homework_info_yellow_btn;
					} else {
						stateText = "已批改";
						iconRes = R.drawable.animation_homework_info_list;
					}
				} else {
					textColor = rootView.getResources().getColor(R.color.gray_5a564b);
					stateText = "未完成";
				}
				
				if (bean.status < 2) {
					isCompleteAll = false;
				}
				
				wordIcon.setImageResource(iconRes);
				testHomeworkText.setTextColor(textColor);
				testHomeworkState.setTextColor(textColor);
				testHomeworkState.setText(stateText);
				
				// Only exactly status 3 starts the frame animation; higher values show the
				// animation drawable without starting it.
				if (bean.status == 3) {
					AnimUtil.startFrameAnim(wordIcon);
				}
			} else if (bean.category == 2) {
				picHomework = bean;
				recordHomeworkText.setText(bean.title);
				picLayout.setVisibility(View.VISIBLE);
				
				if (bean.status > 1) {
					textColor = rootView.getResources().getColor(R.color.red_f54501);
					if (bean.status == 2) {	//已完成
						stateText = "已完成";
						iconRes = R.drawable.selector_homework_info_yellow_btn;
					} else {
						stateText = "已批改";
						iconRes = R.drawable.animation_homework_info_list;
					}
				} else {
					textColor = rootView.getResources().getColor(R.color.gray_5a564b);
					stateText = "未完成";
				}
				
				if (bean.status < 2) {
					isCompleteAll = false;
				}
				
				recordHomeworkText.setTextColor(textColor);
				recordHomeworkState.setTextColor(textColor);
				recordHomeworkState.setText(stateText);
				
				picIcon.setImageResource(iconRes);
				if (bean.status == 3) {
					AnimUtil.startFrameAnim(picIcon);
				}
			}
		}
		
		// Undoes setContentVisible(false) for the teacher area after an earlier error. The word
		// and picture layouts are made visible only when their category is present.
		teacherLayout.setVisibility(View.VISIBLE);
		// The status bar is hidden, keeping its space, when statusTxt is null or empty.
		stateDescLayout.setVisibility(TextUtils.isEmpty(homeworkCollection.statusTxt) ? 
				View.INVISIBLE : View.VISIBLE);
		stateDesc.setText(homeworkCollection.statusTxt);
		
		if (homeworkCollection.teacher != null) {
			// The same 200dp value, converted to pixels, is passed for all four numeric arguments
			// of the padded display options, with the bear photo as the default image.
			int defualtPic = DensityUtil.dpToPx(200f);
			DisplayImageOptions displayOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.icon_bear_photo,
					defualtPic, defualtPic, defualtPic, defualtPic);
			String url = ImageLoaderUtil.buildResizedUrl(homeworkCollection.teacher.avatar, -1, 48);
			teacherAvatar.init(url, displayOptions);
		}
		
		titleText.setText(homeworkCollection.title);
		
		// Also plays when the list holds no category 1 or 2 entry at all, since nothing cleared
		// the flag.
		if (isCompleteAll) {	//全部完成时显示动画
			lottieView.playAnimation();
		}
		
		// Because the list is known to be non-empty, this means exactly one entry. Its layout is
		// moved: category 2 shifts the picture layout, and any other category shifts the word
		// layout.
		if (lens < 2) {
			bean = homeworkCollection.list.get(0);
			if (bean != null) {
				adjustLayoutMargin(bean.category == 2 ? 1 : 0);
			}
		}
	}
	
	/**
	 * type 0 sets the word layout's top margin to 300dp and right margin to 100dp. Any other type
	 * sets the picture layout's left margin to 200dp and bottom margin to 140dp. The casts require
	 * both layouts to sit in a RelativeLayout.
	 */
	private void adjustLayoutMargin(int type) {
		if (type == 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wordLayout.getLayoutParams();
			params.topMargin = DensityUtil.dpToPx(300f);
			params.rightMargin = DensityUtil.dpToPx(100f);
			wordLayout.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picLayout.getLayoutParams();
			params.leftMargin = DensityUtil.dpToPx(200f);
			params.bottomMargin = DensityUtil.dpToPx(140f);
			picLayout.setLayoutParams(params);
		}
	}
	
	/**
	 * 更新红点 未完成时显示红点
	 */
	private void updateRedDots() {
		ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvWordRed, taskComplete.isWordComplete ? View.GONE : View.VISIBLE);
		ViewHelper.ViewUtil.setVisibility(rootView, R.id.mIvTalkRed, taskComplete.isTalkComplete ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Every dismissal of the error view starts a new load, so any path that hides it also retries.
	 */
	@Override
	public void hideErrorView() {
		super.hideErrorView();
		loadHomeworkInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Broadcasts event 15501 with no data when this page is destroyed;
		// HomeworkPicSelectFragment sends the same event after a successful upload.
		sendEvent(15501, 0, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume shows fresh statuses after returning from the word, exercise or
		// web pages.
		loadHomeworkInfo();
	}
}
