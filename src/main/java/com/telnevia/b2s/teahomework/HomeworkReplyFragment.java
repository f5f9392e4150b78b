/*
 * Shows one homework reply in a list. The reply arrives as JSON in the fragment arguments, is
 * parsed into a ReplyBean and is handed to a ReplyAdapter that shares the fragment's data helper.
 * A message carrying requestCodeMarkRead sends a network request that marks a reply as read, and
 * its outcome is only logged.
 */
package com.telnevia.b2s.teahomework;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.homework.ReplyAdapter;
import com.telnevia.b2s.bean.teacherhomework.HomeworkWordListBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.gardenor.afast.utils.NetUtil;

import app.frame.JsonWrapper;

public class HomeworkReplyFragment extends BaseTitleFragment implements View.OnClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {
	
	public static String title = "直播课历史";
	
	/**
	 * Consecutive codes 15500, 15501 and 15502; only requestCodeMarkRead is matched here, both for
	 * messages and for HTTP callbacks.
	 */
	public static final int requestCodeFirst = 15500, requestCodeSecond = requestCodeFirst + 1, requestCodeMarkRead = requestCodeSecond + 1;
	public static final int flagTrue = 1;
	//	点评内容
	private ListView replyList;
	private ReplyAdapter adapter;
	
	private HomeworkWordListBean.ReplyBean reply;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation and loading happen once; a recreated view reuses the cached rootView without
		// reloading.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_tea_homework_reply, null);
			// Must precede loadReply, which passes dataHelper to the adapter, as must
			// initListView, which sets replyList.
			ensureDataHelper();
			initListView();
			loadReply();
		}
		return rootView;
	}
	
	private void initListView() {
		replyList = (ListView) findView(R.id.mLvReply);
		// 绑定头部视图
		View headView = View.inflate(getContext(), R.layout.item_homework_word_reply_head, null);
		
		// Added before loadReply calls setAdapter, since older ListView versions reject headers
		// added after an adapter.
		replyList.addHeaderView(headView);
	}
	
	private void loadReply() {
		Bundle bundle = getArguments();
		// Missing arguments, or JSON that does not parse into a ReplyBean, close the fragment
		// instead of showing an empty list.
		if (bundle == null) {
			close(false);
			return;
		}
		String data = bundle.getString("data");
		reply = JsonWrapper.fromJson(data, HomeworkWordListBean.ReplyBean.class);
		if (reply == null) {
			close(false);
			return;
		}
		adapter = new ReplyAdapter(this, dataHelper);
		replyList.setAdapter(adapter);
		adapter.setReply(reply);
	}
	
	@Override
	public void onClick(View v) {
		if (rootView == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.right:
			close(false);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public void onMessage(int what, int arg1, Object arg2) {
		
		if (what == requestCodeMarkRead) {
			markAsRead((String) arg2);
		}
	}
	
	private void markAsRead(String id) {
		// Offline, the request is dropped without retry or notice.
		if (!NetUtil.checkNet(rootView.getContext())) {
			return;
		}
		new HttpRequest().setCallback(this).setRequestCode(requestCodeMarkRead).addParam("id", id).setUrl(ApiUrls.HOMEWORK_DEST_VOICE_REPLY_VIEW_URL).send(this);
	}
	
	@Override
	public boolean onHttpOK(String s, BaseResponse r) {
		if (r.code == requestCodeMarkRead) {
			Log.d("HomeworkReplyFragment", "修改阅读状态成功 >>>");
		}
		return false;
	}
	
	@Override
	public void onHttpError(int which, int code, String error, Throwable resend) {
		if (which == requestCodeMarkRead) {
			Log.d("HomeworkReplyFragment", "修改阅读状态失败 >>>");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Fires event 18211 with no payload on every destroy.
		sendEvent(18211, 0, null);
	}
}
