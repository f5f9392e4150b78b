/*
 * Shows the finish page after a submission. It reads the cached task for the homework id passed as
 * "id", shows the ending wording with its first bracketed span coloured, and shows or hides an
 * answer button by the content's answerStatus. Sharing sends the user's nickname, the task names
 * and the answer URL through Logger2's share builder to SHARE_MEDIA.WEIXIN, then reports the share
 * to the server. Either outcome of that report reveals the answer button. The answer button opens
 * WebFragment on the answer URL with the session token added.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.pay.WebFragment;
import com.gardenor.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;

public class WxResultFragment extends BaseTitleFragment implements ListConstants, HttpCallback {
	
	private static final String TITLE_RESULT = "微信作业完成";
	public static final int REQUEST_CODE_RESULT_PAGE = 4800;
	public static final int REQUEST_CODE_SHARE_LOG = 4801;
	public static final int REQUEST_CODE_ANSWER_LOG = 4802;
	
	private RecycleImageView picture;
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
	private CustomTextView descriptionText;
	private String homeworkId;
	private TaskBeans.TaskBean taskBean;
	private TaskBeans.WXContent wxContent;
	
	/**
	 * Raw ending text from the cached content. showDescription replaces it with the version
	 * stripped of brackets.
	 */
	private String endingWording = null;
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once and kept in rootView, so initData runs only on the first creation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_task_wx_result, null);
			setPageName("微信作业结果页面");
			setTitleText("练习");
			
			initViews();
			initData();
		}
		return rootView;
	}
	
	private void initViews() {
		picture = (RecycleImageView) findView(R.id.mIvPic);
		descriptionText = (CustomTextView) findView(R.id.mTvDesc);
	}
	
	private void initData() {
		Bundle bundle = getArguments();
		// Without arguments there is no homework id, so the page closes at once.
		if (bundle == null) {
			close(false);
			return;
		}
		
		homeworkId = bundle.getString("id");
		taskBean = TaskCache.getTask(homeworkId);
		if (taskBean != null) {
			wxContent = taskBean.weixinContent;
			
			endingWording = wxContent != null ? wxContent.wordingEnd : null;
		}
		
		if (wxContent != null) {
			// answerStatus 1 shows the answer button. When the content is missing, the button
			// keeps its layout visibility.
			if (wxContent.answerStatus == 1) {
				ViewUtil.setVisibility(rootView, R.id.mBtnAnswer, View.VISIBLE);
			} else {
				ViewUtil.setVisibility(rootView, R.id.mBtnAnswer, View.GONE);
			}
		}
		
		// ===图片===
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.cour_bg_def, DensityUtil.dpToPx(5.0F), DensityUtil.dpToPx(5.0F), 0, 0);
		picture.init(R.drawable.bg_task_wx_result, imageOptions);
		
		showDescription();
		// 动态调整Description位高度
		adjustDescriptionHeight();
	}
	
	private void adjustDescriptionHeight() {
		// Only on devices with a navigation bar is the description fixed at 40dp high; otherwise
		// its layout height is kept.
		if (AppUtils.hasNavigationBar(DensityUtil.context)) {
			ViewGroup.LayoutParams params = descriptionText.getLayoutParams();
			params.height = DensityUtil.dpToPx(40.0F);
			descriptionText.setLayoutParams(params);
		}
	}
	
	/**
	 * <pre>
	 * 显示描述
	 *
	 * 格式如下:
	 * [宝贝] 请跟老师分享测试成绩
	 *
	 * 显示文字如下:
	 * 宝贝 请跟老师分享测试成绩
	 * 第一个[]中的文字按绿色显示
	 * </pre>
	 */
	private void showDescription() {
		if (TextUtils.isEmpty(endingWording)) {
			return;
		}
		
		if (endingWording.contains("[") && endingWording.contains("]")) {
			// Positions come from the first '[' and the first ']' of the original text. replace
			// then strips every bracket, so any later bracket pairs show as uncoloured plain text.
			int startIndex = endingWording.indexOf("[");
			int endIndex = endingWording.indexOf("]");
			endingWording = endingWording.replace("[", "").replace("]", "");
			SpannableString ss = new SpannableString(endingWording);
			// A failing colour lookup or span position is only printed, and the text is still set
			// without colour.
			try {
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(
						descriptionText.getResources().getColor(R.color.green_55cb42));
				ss.setSpan(colorSpan, startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			descriptionText.setText(ss);
		} else {
			descriptionText.setText(endingWording);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mBtnShare: // 分享
				// Sharing needs the task names and the answer URL, so it does nothing when either
				// object is missing.
				if (taskBean == null || wxContent == null) {
					return;
				}
				Logger2.onEvent("微信作业完成", "分享");
				String name = UserSession.getCurrentUser().nickName;
				String textName = name + "'s homework";
				Logger2.share(this, 3)
					   .setTitle(textName)
					   .setContent(taskBean.enName + "  " + taskBean.cnName)
					   .setUrl(wxContent.answerUrl)
					   .shareTo(SHARE_MEDIA.WEIXIN);
				// The report is sent right after shareTo is called, whatever the share's outcome;
				// that outcome arrives later in onMessage.
				reportShare();
				break;
			case R.id.mBtnAnswer: // 查看答案
				Logger2.onEvent("微信作业完成", "查看答案");
				// The token is joined with "&", so answerUrl must already contain a query string.
				String url = wxContent.answerUrl + "&token=" + UserSession.getToken();
				new IntentBuilder(WxResultFragment.this, new WebFragment())
					.put("title", "练习")
					.put("url", url)
					.put("flags", 3)
					.start();
				break;
			default:
				super.onClick(v);
				break;
		}
	}
	
	/**
	 * 上报分享事件
	 */
	private void reportShare() {
		HttpRequest request = new HttpRequest();
		// Uses REQUEST_CODE_SHARE_LOG as the request code, with this fragment as the callback for
		// both outcomes.
		request.setRequestCode(REQUEST_CODE_SHARE_LOG)
			   .setCallback(this)
			   .addParam("id", homeworkId)
			   .setUrl(ApiUrls.HOMEWORK_SHARE_URL)
			   .send(this);
	}
	
	@Override
	public void onHttpError(int requestCode, int code, String message, Throwable throwable) {
		// 上报分享错误
		ViewUtil.setVisibility(rootView, R.id.mBtnAnswer, View.VISIBLE);
	}
	
	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		// 成功上报响应
		if (response.code == REQUEST_CODE_SHARE_LOG) {
			int requestCode = REQUEST_CODE_ANSWER_LOG;
			sendEvent(requestCode, 0, null);
			ViewUtil.setVisibility(rootView, R.id.mBtnAnswer, View.VISIBLE);
		}
		return false;
	}
	
	@Override
	public void onMessage(int reqeustCode, int state, Object obj) {
		// For code 103, states 0 and -1 produce nothing; every other state shows the success toast
		// and logs the event.
		if (reqeustCode == 103) { // 分享
			if (state == 0 || state == -1) {
				return;
			}
			showToast("分享成功");
			Logger2.onEvent("微信作业完成", "分享成功");
		}
	}
}
