/*
 * Steps through three guide images and records the guide as seen. The next button and the
 * ACTION_GUIDE_NEXT event both advance pageIndex. Stepping past the last image stores true under
 * GUIDE_KEY, sends events 18210 and 18209, and closes the page.
 */
package com.telnevia.b2s.teahomework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.view.CustomButton;
import com.telnevia.b2s.view.CustomTextView;
import z.store.ConfigStore;

public class TeaHomeworkGuideFragment extends BaseTitleFragment implements
		View.OnClickListener, ListConstants, ApiCodes {

	public static String pageTitle = "直播课历史";
	public static final int 		ACTION_GUIDE_FINISH 	 		= 18300;
	/** 指导下一页 **/
	public static final int 		ACTION_GUIDE_NEXT 	 			= 18301;
	
	public static final String GUIDE_KEY = "homework_guide";

	private ImageView 				bgImage;
	private CustomTextView 			finishText;
	private CustomButton 			nextButton;
	
	/**
	 * The array order is the display order, and its length decides when the guide ends.
	 */
	private int[] 					guideImages 			= {R.drawable.bg_homework_guide01,
															   R.drawable.bg_homework_guide02,
															   R.drawable.bg_homework_guide03};
	private int 					pageIndex 				= 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.frag_tea_homework_guide, null);
		initViews();
		initData();
		return rootView;
	}
	
	private void initViews() {
		bgImage 				= findView(R.id.mIvBg);
		finishText 				= findView(R.id.mTvFinish);
		nextButton 				= findView(R.id.mBtnNext);
	}

	private void initData() {
		
	}
	
	@Override
	public void onClick(View v) {
		if (rootView == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.mBtnNext:
			// The pre-increment moves to the next image before showing it.
			showPage(++pageIndex);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public void onMessage(int action, int arg1, Object data) {
		switch (action) {
		case ACTION_GUIDE_NEXT:
			showPage(++pageIndex);
			break;
		}
		
	}
	
	private void showPage(int pageIndex) {
		// Example: on the last image pageIndex is 2, and the next step gives 3, which is at least
		// 3. The field is clamped back to 2, the flag is saved, both events are sent and the page
		// closes.
		if (pageIndex >= guideImages.length) {	//显示完毕表示看过
			this.pageIndex = guideImages.length - 1;
			ConfigStore.PrefsStore.putBoolean(GUIDE_KEY, GUIDE_KEY, true);
			sendEvent(18210, 0, null);
			sendEvent(18209, 0, null);
			close(false);
		} else {
			bgImage.setImageResource(guideImages[pageIndex]);
		}
	}
}
