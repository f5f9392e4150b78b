/*
 * Shows a punch-in popup for a vacation task: it paints a cached copy of the task at once if one
 * was passed in, then refreshes it from the server and caches the reply for next time. The static
 * show() reads that cache from PrefsStore and passes it as the "data" argument. onCreateView
 * builds the views once, then loadArguments parses the argument, binds it and calls requestTask. A
 * successful reply replaces taskBean, rewrites the cache and rebinds the views. Having no network
 * and no task closes the page through the REQUEST_FAIL message.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.account.VacationTaskBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import z.store.ConfigStore.PrefsStore;
import app.frame.JsonWrapper;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class PunchClockFragment extends BaseTitleFragment  implements ListConstants , HttpCallback , ApiCodes {
	
	public final static String STAT_PAGE = "统计_寒假作业打卡弹框"; 
	
	/**
	 * Codes start at REQUEST_BASE: REQUEST_TASK (6401) tags the HTTP call, and REQUEST_FAIL (6402)
	 * is the message that onMessage answers by closing the page.
	 */
	public final static int REQUEST_BASE  = 6400;
	public final static int REQUEST_TASK = REQUEST_BASE + 1;
	public final static int REQUEST_FAIL = REQUEST_BASE + 2;
	
	/**
	 * Used as both the store name and the key in PrefsStore; onHttpOK writes the task JSON here
	 * and show() reads it back.
	 */
	public final static String CACHE_KEY = "VacationTask";
	
	/**
	 * Current task, null until the argument parses or the server answers; the clock button and
	 * bindTask both do nothing while it is null.
	 */
	private VacationTaskBean taskBean;
	
	private RecycleImageView photoView;
	private DisplayImageOptions photoOptions;
	
	private CustomTextView wordingView1,wordingView2,wordingView3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across calls, so the views are built and the request is sent only on
		// the first call.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.frag_punch_clock, null);
			
			setTitle("打卡页面");
			initViews();
			loadArguments();
		}
		return rootView;
	}
	
	private void initViews(){
		Logger2.onEvent(STAT_PAGE, "打卡弹框出现次数");
		
		photoView = (RecycleImageView) findView(R.id.mIvPhoto);
		
		wordingView1 = (CustomTextView) findView(R.id.mTvCn1);
		wordingView2 = (CustomTextView) findView(R.id.mTvCn2);
		wordingView3 = (CustomTextView) findView(R.id.mTvCn3);
	}
	
	private void loadArguments(){
		Bundle args = getArguments();
		String data = null;
		if(args != null){
			data = args.getString("data");
		}
		taskBean = JsonWrapper.fromJson(data, VacationTaskBean.class);
		if(taskBean != null){
			bindTask();
		}
		// The loading spinner is shown only when no cached task could be bound, so a cached popup
		// is refreshed without one.
		requestTask(taskBean == null);
	}
	
	public void requestTask(boolean loading){
		// When offline, the page closes through REQUEST_FAIL only if there is nothing to show;
		// with a cached task it stays open showing the older data.
		if(!NetUtil.checkNet(rootView.getContext())){
			showToast(R.string.net_connect_exception);
			if(taskBean == null){
				sendMessage(REQUEST_FAIL, 0, 0, 500);
			}
			
			return;
		}
		
		if(loading){
			showLoading(true);
		}
		HttpRequest hr = new HttpRequest().setCallback(this).setRequestCode(REQUEST_TASK);
		hr.setUrl(ApiUrls.VACATION_TASK_URL);
		hr.send(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnClock:
			Logger2.onEvent(STAT_PAGE, "领勋章点击次数");
			
			if(taskBean == null){
				return;
			}
			
			// Closes this popup before starting SecondAct with the task's h5Url and the punchClock
			// flag.
			close(false);
			PageHost.IntentBuilder iBuilder = new IntentBuilder(getContext(), SecondAct.class, 5100);
			iBuilder.put("flags", 18);
			iBuilder.put("url", taskBean.h5Url).put("punchClock", true);
			iBuilder.start();
			break;
		case R.id.mVClose:
			Logger2.onEvent(STAT_PAGE, "关闭按钮点击次数");
			close(false);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public void onHttpError(int requestCode, int errorNo, String strMsg, Throwable e) {
		hideLoading();
	}

	@Override
	public boolean onHttpOK(String requestStr, BaseResponse response) {
		hideLoading();
		// The task result is handled only when response.code equals REQUEST_TASK; the method
		// returns false on every path.
		switch (response.code) {
		case REQUEST_TASK:
			taskBean = response.getBean(VacationTaskBean.class, new String[]{"data"});
			if(taskBean == null){
				return false;
			}

			// Caching the fresh task lets show() open the popup offline next time.
			PrefsStore.putString(CACHE_KEY, CACHE_KEY, JsonWrapper.toJsonString(taskBean));
			bindTask();
			break;

		default:
			break;
		}
		return false;
	}
	
	private void bindTask(){
		if(taskBean == null){
			return;
		}
		
		//头像
		photoOptions = ImageLoaderUtil.displayOptions(R.drawable.account_boy_photo, 200);
		photoView.init(taskBean.avatar, photoOptions);
		//总数
		ViewUtil.setText(rootView, R.id.mTvNum, taskBean.totalNum);
		//文案
		ArrayList<String> list = taskBean.wording;
		// Reached from both the cached path and the server reply; with no wording, the avatar and
		// total are still set and the three text views keep their old text.
		if(list == null || list.size() == 0){
			return;
		}
		
		for(int i = 0  ;i < list.size(); i++){
			if(!TextUtils.isEmpty(list.get(i))){
				CustomTextView text = null;
				// Only list positions 0, 1 and 2 have a text view; entries at any other position,
				// and empty strings, change nothing.
				if(i == 0){
					text = wordingView1;
				}
				if(i == 1){
					text = wordingView2;
				}
				if(i == 2){
					text = wordingView3;
				}
				if(text != null){
					text.setText(list.get(i));
				}
			}
		}
	}
	
	@Override
	public void onMessage(int what, int arg0, Object arg1) {
		switch (what) {
		case REQUEST_FAIL:
			close(false);
			break;

		default:
			super.onMessage(what, arg0, arg1);
			break;
		}
	};
	
	/**
	 * 弹框显示需要判断数据与网络
	 * @param pageHost
	 */
	public static void show(PageHost pageHost){
		if(pageHost == null){
			return;
		}
		
		String data = PrefsStore.getString(CACHE_KEY, CACHE_KEY);
		
		// Offline with nothing cached, the popup is not opened. Online, it opens even with an
		// empty cache, and the fragment then loads the task with the spinner showing.
		if(!NetUtil.checkNet(pageHost.getContext())){
			if(TextUtils.isEmpty(data)){
				return;
			}
		}
		
		IntentBuilder iBuilder = new IntentBuilder(pageHost, new PunchClockFragment() );
		iBuilder.put("data",data);
		iBuilder.start();
	}
}
