/*
 * Shows AI class records in a list, replayed against the server's clock. On first view creation it
 * requests the server timestamp. A successful reply stores that time together with the local time
 * of receipt, builds a ScriptLoader at the estimated server time, and then RecordRead messages
 * repeatedly pull due records into the adapter until no delay remains. A failed request shows a
 * reusable network error dialog.
 */
package com.telnevia.b2s.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.adapter2.AiClassAdapter;
import com.telnevia.talkcore.core.ScriptLoader;
import com.telnevia.talkcore.payload.RecordItem;

import app.frame.PageHost;
import app.frame.ViewHelper;

public class AiClassFragment extends PageHost implements HttpRequest.HttpCallback {
	private View eContent, eError, eEmpty, eLoading;

	private ListView mLv;
	private AiClassAdapter adapter;
	private int preTime = 0;

	public static final int Base = 16000;
	public static final int RecordRead = Base+1;
	public static final int TimestampRequest = Base+2;
	public static final int NetErrorDialog = Base+3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept, so layout inflation and the timestamp request happen only on the first
		// creation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_ai, null);
			initList();
			loadData();
		}
		return rootView;
	}
	
	private long serverTimeStamp=0, localTimeStamp=0;

	private void initList() {
		mLv=(ListView) findView(R.id.mLv);
		adapter=new AiClassAdapter();
		mLv.setAdapter(adapter);
	}
	private void loadData() {
		requestTimestamp(true);
	}

	private ScriptLoader SL;
	/**
	 * 播放本地录制文件
	 */
	private void play() {
	//模拟服务器时间
		long nowTime = System.currentTimeMillis();
		// Estimated server time is the reply's timestamp plus the time elapsed since it arrived,
		// truncated to whole seconds: a 1000000 ms server time with 1500 ms elapsed gives 1001,
		// that is 1001000 ms.
		long H5Time = ((nowTime - localTimeStamp)+ serverTimeStamp)/1000;
		log("进入AI教室成功");
		log("初始化H5");
		log("开始读取Record记录,当前服务器时间="+(H5Time*1000));
		SL = new ScriptLoader(H5Time*1000);
		SL.loadFile(StoragePaths.getH5RecordFilePath("h5Record.txt"), 0);
		sendMessage(RecordRead, 0, null, 0);
	}
	/**
	 * 向服务器请求时间戳
	 */
	private void requestTimestamp(boolean isshow) {
		if(isshow)showLoading(true);
		new HttpRequest().setCallback(this).setTag(TimestampRequest)
				.setUrl(ApiUrls.TIMESTAMP_URL).send(this);
	}
	@Override
	public void onMessage(int what, int arg1, Object obj) {
		RecordItem bean;
		int time=-1;
		switch (what) {
		case RecordRead:
			c_log();
			// time is read before the due records are walked; a value of 0 or less ends the chain
			// of messages.
			bean = SL.pollDue();
			time = SL.getNextDelay();
			// 依次处理链表中已到时间的记录
			while (bean != null) {
				log("handleAction type="+ bean.type + " ,acTime="+bean.acTime+" ,mPreTime="+preTime+" ,time="+time);
				// Only type 1 records reach the list.
				if(bean.type == 1){
					adapter.addRecord(bean);
				}else{
					log("一条 bean.type != H5Recorder.TYPE_TOH5 的Record记录");
				}
				bean = bean.next;
			}
			if (time <= 0) {
				log("已经没有Record记录");
				return;
			}
			// Re-posts RecordRead, passing time where play passed 0, so reading continues until
			// getNextDelay runs out.
			sendMessage(RecordRead, 0, null,time);
			break;
		default:
			super.onMessage(what, arg1, obj);
		}
	}

	private void c_log() {
		log("读取一条Record记录");
	}

	@Override
	public void onHttpError(int tag, int status, String msg, Throwable e) {
		hideLoading();
		switch (tag) {
		case TimestampRequest:
			showNetErrorDialog();
			break;
		}
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse res) {
		hideLoading();
		switch (res.code) {
		case TimestampRequest:
			// The timestamp arrives in seconds; a missing value gives -1 and therefore -1000 ms.
			serverTimeStamp=res.getLong(-1L, new String[]{"data", "timestamp"});
			serverTimeStamp=serverTimeStamp*1000;
			localTimeStamp=System.currentTimeMillis();
			play();
			break;
		}
		return false;
	}
	
	public void showNetErrorDialog() {
		// The dialog view is inflated once and reused on later errors.
		if (eError == null) {
			eError = View.inflate(getContext(), R.layout.dialog_net_error, null);
			ViewHelper.ViewUtil.setText(eError, R.id.mTvTitle, "温馨提示");
			ViewHelper.ViewUtil.setText(eError, R.id.mTvDesc, "网络连接断开，请检查您的网络");
		}
		showDialog(NetErrorDialog, eError, true,R.style.NormalDialog);
	}

}
