/*
 * Loads the user's gift package list when the view is first built and shows it in a grid through
 * GiftTypeAdapter. A loading indicator appears before each request and is hidden in both the
 * success and the error callback. An empty list or a failed request puts an error view over the
 * grid.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.account.MyGiftTypeBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.gift.adapter.GiftTypeAdapter;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;

/**
 * 我的礼包 (SecondAct 16300, from WealthFragment's gift row): the user's gift packages; a package
 * opens its picture books (PicBookConstants, 16400) through GiftTypeAdapter.
 */
public class AccountPage16300Fragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {

	public static final String STAT_PAGE = "我的礼包";

	public static final int REQUEST_GIFT_LIST = 16301;

	private GridView gridView;
	private GiftTypeAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept when the view is re-created, so inflating and requesting happen only
		// once, and later calls return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_acc_my_gift, null);
			setTitleText("我的礼包");
			setPageName(STAT_PAGE);
			gridView = (GridView) findView(R.id.mGvGift);
			adapter = new GiftTypeAdapter(this);
			gridView.setAdapter(adapter);
			requestGiftList();
		}
		return rootView;
	}

	private void requestGiftList() {
		showLoading(true);
		new HttpRequest().setCallback(this).setRequestCode(REQUEST_GIFT_LIST).setUrl(ApiUrls.GIFT_LIST_URL).send(this);
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		hideLoading();
		// Only a response whose code equals REQUEST_GIFT_LIST fills the grid.
		if (response.code == REQUEST_GIFT_LIST) {
			MyGiftTypeBean bean = response.getBean(MyGiftTypeBean.class, "data");
			// A missing bean, a null list and an empty list all show the same empty-state view,
			// which has no retry text.
			if (bean == null || bean.list == null || bean.list.size() == 0) {
				showOutsideErrorView(gridView, R.drawable.bg_gift_type, "还没有礼包哦", "");
				return false;
			}
			gridView.setVisibility(View.VISIBLE);
			adapter.setTypes(bean.list);
		}
		return false;
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
		hideLoading();
		if (requestCode == REQUEST_GIFT_LIST) {
			// Shows the server's message when there is one, otherwise a generic load error,
			// together with a retry prompt.
			showOutsideErrorView(gridView, R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? "数据加载异常" : msg, "点击重试");
		}
	}

	@Override
	public void hideErrorView() {
		super.hideErrorView();
		// Tapping the error view loads the list again.
		requestGiftList();
	}
}
