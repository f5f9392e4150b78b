/*
 * Loads a paged list of posts for a tag into a pull-to-refresh list, with a fullscreen video
 * player laid over the page for playing a post's video. onCreateView builds the list and reads the
 * arguments once, then requests the first page. Refresh resets the paging cursor and reloads;
 * load-more asks for the next page until the server flags the last one. Responses go to showPosts,
 * which appends the new posts and stores the next cursor. The video helper is paused and resumed
 * with the fragment and gets the back key first.
 */
package com.telnevia.b2s.course2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnevia.b2s.R;
import com.telnevia.b2s.adapter2.AudioRoomAdapter;
import com.telnevia.b2s.bean.forum.PostBean;
import com.telnevia.b2s.bean.forum.PostListResp;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.forum.FullscreenVideoHelper;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PullRefreshListView;
import com.gardenor.afast.utils.NetUtil;
import app.frame.Logger2;

import java.util.ArrayList;

/**
 * 精品课帖子列表页面
 */
public class BoutiqueFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes,
		PullRefreshListView.PullRefreshListener {
	private PullRefreshListView listView;
	private AudioRoomAdapter adapter;
	private FullscreenVideoHelper videoView; // 视频播放帮助类
	private int type;
	private String tagId;

	/**
	 * 14701, compared in the callbacks to tell the list request apart from the play-count request
	 * (14702).
	 */
	private static final int REQUEST_LIST = BoutiqueFragment.REQUEST_BASE + 1;
	/**
	 * Cursor sent as lastData and taken from each response; zero asks for the first page and makes
	 * showPosts replace the list rather than append to it.
	 */
	private int lastData; // 分页
	private boolean isLast; // 是否己到最后一页
	private ArrayList<PostBean> postList = new ArrayList<PostBean>();

	private static final int REQUEST_COMMENTS = 14702;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView survives view recreation, so setup and the first request run only once per
		// fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_audiovisual, null);
			setTitle("");
			setTitleText("");
			initList();
			initArguments();
		}
		return rootView;
	}

	private void initList() {
		listView = (PullRefreshListView) findView(R.id.mLv);
		listView.setPullRefreshListener(this);
		listView.setCanRefresh(true);

		adapter = new AudioRoomAdapter(this);
		listView.setAdapter(adapter);
	}

	private void initArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			type = bundle.getInt("type");
			tagId = bundle.getString("");
		}
		// The player is attached to the root view and fills it in both directions, so the root
		// layout must be a ViewGroup.
		videoView = new FullscreenVideoHelper((ViewGroup) rootView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		loadPosts();
	}

	private void loadPosts() {
		// With no network the pull indicators are stopped; an empty list gets the full-page error
		// view, while a filled list keeps its posts and only shows a toast.
		if (!NetUtil.checkNet(this.getContext())) {
			listView.stopRefresh(null);
			listView.stopLoadMore();
			if (adapter.getCount() == 0) {
				showOutsideErrorView(listView, R.drawable.bg_net_error,
						"", "");
			} else {
				showToast(R.string.net_connect_exception);
			}
		} else {
			HttpRequest req = new HttpRequest();
			req.setUrl(ApiUrls.TAG_POST_LIST_URL)
					.addParam("tagId", tagId);
			// A non-zero cursor marks a load-more request, which is logged as an event.
			if (lastData != 0) {
				Logger2.onEvent(BOUTIQUE_CLASS, "");
			}
			req.setCallback(this).setRequestCode(REQUEST_LIST)
					.addParam("lastData", lastData).send(this);
			// The loading indicator appears only for the first fill; later pages rely on the
			// list's own pull indicator.
			if (adapter.getCount() == 0) {
				showLoading(true);
			}
		}
	}

	private void uploadPlayNum() {
		new HttpRequest().setUrl(ApiUrls.ACTIVITY_UPLOAD_PLAY_NUM_URL)
				.setCallback(this).setRequestCode(REQUEST_COMMENTS)
				.addParam("", tagId).addParam("videoType",lastData).send(this);
	}

	@Override
	public void onHttpError(int reqcode, int errcode, String errmsg, Throwable err) {
        // Both pull indicators stop for any request, but only the list request swaps the list for
        // an error view.
        hideLoading();
		listView.stopRefresh(null);
		listView.stopLoadMore();
		if (reqcode == REQUEST_LIST) {
			showOutsideErrorView(listView, R.drawable.bg_net_error,
					TextUtils.isEmpty(errmsg) ? "" : errmsg, errcode == 10002 ? "" : "");
		}
	}

	@Override
	public boolean onHttpOK(String method, BaseResponse resp) {
        hideLoading();
		listView.stopRefresh(null);
		listView.stopLoadMore();
		if (resp.code == REQUEST_LIST) {
			PostListResp resp2 = resp.getBean(PostListResp.class, "data");
			// An empty page shows the error view only if nothing was loaded before; otherwise the
			// posts, the cursor and isLast stay as they were.
			if (resp2 == null || resp2.postList == null || resp2.postList.size() == 0) {
				if (postList.size() == 0) {
					showOutsideErrorView(listView, R.drawable.bg_net_error,
							TextUtils.isEmpty(method) ? "" : method,
							resp.getCode() == 10002 ? "" : "");
				}
			} else {
				showPosts(resp2);
			}
		}
		return false;
	}

	private void showPosts(PostListResp resp) {
		// Must run before the cursor is overwritten below. Example: refresh sets 0, so the list is
		// cleared and the cursor becomes, say, 20 from the response; the next load-more sends 20
		// and appends.
		if (lastData == 0) {
			postList.clear();
		}

		setTitles(null, resp.title, null);
		postList.addAll(resp.postList);
		lastData = resp.lastData;
		// Only 1 marks the last page and turns load-more off; any other value keeps it on.
		isLast = resp.isLast == 1;
		listView.setCanLoadMore(!isLast);
		listView.setVisibility(View.VISIBLE);
		adapter.setPosts(postList);
	}

	@Override
	public void hideErrorView() {
		super.hideErrorView();
		loadPosts();
	}

	@Override
	public void onRefresh() {
		// Resetting the cursor makes the coming response replace the list instead of appending.
		lastData = 0;
		loadPosts();
	}

	@Override
	public void onLoadMore() {
		if (!isLast)
		loadPosts();
	}

	@Override
	public boolean onBackPressed() {
		// The video helper may take the back key first; otherwise the fragment closes, and in both
		// cases the key counts as handled.
		if (videoView != null && videoView.dismissNetDialog()) {
			return true;
		}
		close(true);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Playback resumes only if the player is still on screen.
		if (videoView != null && videoView.isShowing()) {
			videoView.play();
		}
	}

	@Override
	public void onClick(View view) {
        int id = view.getId();
		// A video thumbnail carries its video data in the view tag; the play-count upload is sent
		// before the player shows it, and a missing tag only shows a toast.
		if (id == R.id.mIvPic) { // 点击视频播放
			Object tag = view.getTag();
			if (tag != null) {
				uploadPlayNum();
				Logger2.onEvent(BOUTIQUE_CLASS, "评论列表中视频");
				videoView.show(tag);
			} else {
				showToast("");
			}
		} else {
			super.onClick(view);
		}
	}

	public final static String BOUTIQUE_CLASS = "boutiqueClass";
	public final static int REQUEST_BASE = 14700;
}
