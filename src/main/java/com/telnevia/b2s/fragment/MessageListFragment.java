/*
 * Shows the account's messages from a local store and syncs new ones from the server. On first
 * creation it sends a request whose startTime comes from the first stored message, then draws what
 * is already stored. A successful response saves any new messages, reloads the whole store and
 * rebinds the list; tapping a message marks it read and opens the screen for its type. The local
 * store is the single source the list is always rebuilt from.
 */
package com.telnevia.b2s.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter.MsgAdapter;
import com.telnevia.b2s.bean.AccountMsgBean;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.dub.DubDetailFragment;
import com.telnevia.b2s.forum.CommentInfoFragment;
import com.telnevia.b2s.forum.PostDetailFragment;
import com.telnevia.b2s.game.HolidayGameFragment;
import com.telnevia.b2s.home.store.AccountMsgDao;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.task.TaskInfoFragment;
import com.telnevia.b2s.view.PullRefreshListView;
import app.frame.Logger2;
import app.frame.PageHost.IntentBuilder;

import java.util.ArrayList;

/**
 * 消息列表
 *
 */
public class MessageListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ListConstants, HttpRequest.HttpCallback, ApiCodes {

	public static final String EMPTY_TEXT = "";

	// 消息类型
	/** Activity消息 */
	public static final int TYPE_WEB = 1;

	/** 作业点评 */
	public static final int TYPE_HOMEWORK = 2;

	/** 老师评论 */
	public static final int TYPE_COMMENT = 3;

	/** 论坛 */
	public static final int TYPE_POST = 4;

	/** 趣配音 */
	public static final int TYPE_DUB = 5;

	/** 游戏 */
	public static final int TYPE_ACTIVITY = 6;

	/** 通知 */
	public static final int TYPE_NOTICE = 7;

	public static final int REQUEST_MSG_BASE = 2400;
	public static final int REQUEST_MSG_LIST = REQUEST_MSG_BASE + 5;

	// 消息列表
	private PullRefreshListView msgList;
	/**
	 * Snapshot of the store that is replaced on every load; the adapter is rebuilt around each new
	 * snapshot.
	 */
	private ArrayList<AccountMsgBean> messages;

	// 消息列表adapter
	private MsgAdapter messageAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_msg, null);
			log(EMPTY_TEXT);
			setTitle(EMPTY_TEXT);
			initListView();
			// The sync request goes out first, then stored messages are drawn; onHttpOK later
			// rebuilds the list from the store.
			requestMessages();
			showMessages();
		}
		return rootView;
	}
	
	/**
	 * 列表初始化
	 */
	private void initListView() {
		setTitleText((Object)EMPTY_TEXT);

		msgList = (PullRefreshListView) findView(R.id.lv_msg_list);
		msgList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Logger2.onEvent("", "");
		super.onClick(v);

	}

	/*
	 * 重写父类方法
	 */
	@Override
	public void hideErrorView() {
		super.hideErrorView();
		// Dismissing the error view always triggers a new sync request.
		requestMessages();
	}

	/**
	 * 获取消息
	 */
	private void requestMessages() {
		showLoading(true);
		
		messages = AccountMsgDao.findAllOrderedByTime();
		String startTime = "";
		if (messages != null && messages.size() > 0) {
			// The first stored message's createTime is sent as the sync start; an empty store
			// sends an empty startTime.
			startTime = messages.get(0).createTime + "";
		}

		HttpRequest req = new HttpRequest().setCallback(this);
		req.setUrl(ApiUrls.MESSAGE_URL);
		req.setRequestCode(REQUEST_MSG_LIST);
		req.addParam("startTime", startTime);
		req.send(this);
	}
	
	/**
	 * 加载所有消息
	 */
	private void showMessages() {
		// 待展示消息list数据源
		messages = AccountMsgDao.findAllOrderedByTime();
		if (messages == null || messages.size() == 0) {
			showErrorView(msgList, R.drawable.bg_bear_homework, "暂无消息记录");
			return;
		}else {
			msgList.setVisibility(View.VISIBLE);
		}
		
		messageAdapter = new MsgAdapter(this, messages);
		msgList.setAdapter(messageAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Logger2.onEvent("", "查看任一条消息");

		AccountMsgBean msg = (AccountMsgBean) parent.getItemAtPosition(position);
		if (msg == null) {
			return;
		}
		// The row is shown as read even when content is null, but the store is marked read only
		// after the null-content check passes.
		msg.msgStatus = 1;
		messageAdapter.notifyDataSetChanged();

		int type = msg.type;

		if (msg.content == null) {
			return;
		}

		AccountMsgDao.markRead(msg.id);

		switch (type) {
		case TYPE_HOMEWORK:

			// 作业消息
			new IntentBuilder(this, new TaskInfoFragment()).put("", msg.content.homeWorkId).start();

			break;

		case TYPE_COMMENT:

			// 评论消息
			new IntentBuilder(this, new CommentInfoFragment()).put("", msg.content.commentId).put("data", msg.content.reviewUid).start();

			break;

		case TYPE_POST:

			// 论坛消息
			new IntentBuilder(this, new PostDetailFragment()).put("", msg.content.postId).start();
			break;
		case TYPE_DUB:

			// 趣配音消息

			UserBean user = PrefKeys.UserSession.getCurrentUser();
			// A dub message opens only when it names an author; the current user's real name is
			// passed along.
			if (!TextUtils.isEmpty(msg.content.dubAuthorUid)) {
				DubDetailFragment.launch(this, msg.content.dubId, msg.content.dubAuthorUid, user.realName, msg.content.reviewUid);
			}
			break;
		case TYPE_ACTIVITY:
			// 游戏消息
			new IntentBuilder(this, new GameListFragment()).start();
			break;
		case TYPE_NOTICE:
			new IntentBuilder(this, new HolidayGameFragment()).start();
			break;

		case TYPE_WEB:

			// 带url字段的消息
			int flags = 0;

			if (msg.extBean != null) {
				// Flags combine the share bit (256) with 0x12; a shareable message sends 256 |
				// 0x12 = 274, otherwise 18.
				flags |= (msg.extBean.mIsShare == 1 ? 256 : 0);
			}

			IntentBuilder intent = new IntentBuilder(this, new WebFragment());
			intent.put("url", msg.content.url).put("shareContent", "轻松学英语，成绩无忧，家长无忧").put("type", 1).put("flags", flags | 0x12);

			intent.start();
			break;
		default:
			break;
		}

	}

	/*
	 * http回调方法
	 */
	@Override
	public void onHttpError(int requestCode, int errorType, String errorMessage, Throwable e) {
		hideLoading();
		// Stored messages stay on screen after a failed sync; the empty view appears only when
		// there are none.
		if (messages == null || messages.size() == 0) {
			showErrorView(msgList, R.drawable.bg_bear_msg, "暂无消息记录");
		}
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse response) {
		hideLoading();
		if (response.code == REQUEST_MSG_LIST) { // 消息列表
			ArrayList<AccountMsgBean> newList = response.getList(AccountMsgBean.class, "data");
			// Only a non-empty server list is saved, but the list is reloaded from the store
			// either way.
			if (newList != null && newList.size() > 0) {
				AccountMsgDao.saveAll(newList);
			}
			
			// 获取从服务器同步的消息
			messages = AccountMsgDao.findAllOrderedByTime();
			if (messages == null || messages.size() <= 0) {
				showErrorView(msgList, R.drawable.bg_bear_msg, "暂无消息记录");
				return false;
			}
			
			if (msgList.getVisibility() != View.VISIBLE) {
				msgList.setVisibility(View.VISIBLE);
				// The parent method is called directly because this class's override would send
				// another sync request.
				super.hideErrorView();
			}

			messageAdapter = new MsgAdapter(this, messages);
			msgList.setAdapter(messageAdapter);
		}

		return false;
	}
}
