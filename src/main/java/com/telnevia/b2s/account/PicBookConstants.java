package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.account.MyGiftBean;
import com.telnevia.b2s.bean.account.MyGiftTypeBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.gift.adapter.MyGiftAdapter;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PullRefreshListView;

import app.frame.JsonWrapper;

import java.util.ArrayList;

/**
 * 礼包绘本 (SecondAct 16400): the picture-book videos of one gift package, given as the JSON of a
 * MyGiftTypeBean.GiftTypeBean under "data" (GiftTypeAdapter, and the home gift popup with the
 * cached new package). MyGiftAdapter downloads a video into the user's gift folder as
 * id + DOWNLOAD_SUFFIX, keeps it encrypted as id + PLAY_SUFFIX and plays it from there; each
 * download it starts (message 16405 with the video id) is reported to the server.
 */
public class PicBookConstants extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes,
		PullRefreshListView.PullRefreshListener {

	public static final String STAT_PAGE = "MyGiftListFragEvt";

	/** The file a video downloads to. */
	public static final String DOWNLOAD_SUFFIX = ".mp4";
	/** The encrypted copy that is kept and played. */
	public static final String PLAY_SUFFIX = ".dat";

	public static final int REQUEST_BOOK_LIST = 16401;
	public static final int REQUEST_DOWNLOAD = 16402;
	/** Sent by MyGiftAdapter when a download starts, with the video id. */
	public static final int MSG_DOWNLOAD_START = 16405;

	private static final int FIRST_PAGE = 1;

	private PullRefreshListView listView;
	private MyGiftAdapter adapter;
	private MyGiftTypeBean.GiftTypeBean giftType;
	private ArrayList<MyGiftBean.GiftBean> gifts = new ArrayList<MyGiftBean.GiftBean>();
	private int pageNo = FIRST_PAGE;
	private boolean hasNextPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_acc_gift_picbook, null);
			setPageName(STAT_PAGE);
			Bundle args = getArguments();
			if (args != null) {
				giftType = JsonWrapper.fromJson(args.getString("data"), MyGiftTypeBean.GiftTypeBean.class);
			}
			setTitleText(giftType == null || TextUtils.isEmpty(giftType.title) ? "我的礼包" : giftType.title);

			listView = (PullRefreshListView) findView(R.id.mLv);
			listView.setPullRefreshListener(this);
			listView.setCanRefresh(true);
			adapter = new MyGiftAdapter(this, PrefKeys.UserSession.getUserId());
			listView.setAdapter(adapter);
			requestBooks();
		}
		return rootView;
	}

	private void requestBooks() {
		if (adapter.getCount() == 0) {
			showLoading(true);
		}
		new HttpRequest().setCallback(this).setRequestCode(REQUEST_BOOK_LIST).setUrl(ApiUrls.GIFT_BOOK_LIST_URL)
				.addParam("packageId", giftType == null ? "" : giftType.packageId)
				.addParam("page", pageNo)
				.send(this);
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		hideLoading();
		listView.stopRefresh(null);
		listView.stopLoadMore();
		if (response.code == REQUEST_BOOK_LIST) {
			MyGiftBean bean = response.getBean(MyGiftBean.class, "data");
			if (pageNo == FIRST_PAGE) {
				gifts.clear();
			}
			if (bean != null && bean.list != null) {
				gifts.addAll(bean.list);
			}
			if (gifts.size() == 0) {
				showOutsideErrorView(listView, R.drawable.bg_picbook_default, "礼包里还没有绘本哦", "");
				return false;
			}
			hasNextPage = bean != null && bean.hasNextPage;
			listView.setCanLoadMore(hasNextPage);
			listView.setVisibility(View.VISIBLE);
			adapter.setGifts(gifts);
		}
		return false;
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
		hideLoading();
		listView.stopRefresh(null);
		listView.stopLoadMore();
		if (requestCode == REQUEST_BOOK_LIST) {
			if (pageNo > FIRST_PAGE) {
				// The page that failed is asked for again by the next load-more.
				pageNo--;
				showToast(TextUtils.isEmpty(msg) ? "数据加载异常" : msg);
				return;
			}
			showOutsideErrorView(listView, R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? "数据加载异常" : msg, "点击重试");
		}
	}

	@Override
	public void hideErrorView() {
		super.hideErrorView();
		pageNo = FIRST_PAGE;
		requestBooks();
	}

	@Override
	public void onRefresh() {
		pageNo = FIRST_PAGE;
		requestBooks();
	}

	@Override
	public void onLoadMore() {
		if (hasNextPage) {
			pageNo++;
			requestBooks();
		}
	}

	@Override
	public void onMessage(int what, int arg0, Object arg1) {
		if (what == MSG_DOWNLOAD_START) {
			new HttpRequest().setRequestCode(REQUEST_DOWNLOAD).setUrl(ApiUrls.GIFT_DOWNLOAD_URL)
					.addParam("packageId", giftType == null ? "" : giftType.packageId)
					.addParam("id", String.valueOf(arg1))
					.send(this);
		} else {
			super.onMessage(what, arg0, arg1);
		}
	}
}
