/*
 * Fetches the test named in the arguments and fills the cover, name and notice from it. The error
 * view covers a missing network, a failed request or an empty response. Leaving that view
 * (hideErrorView) runs the request again, but only while no test has been loaded. The start button
 * does nothing until a test has arrived. After that it opens the download page with the same id
 * and type and closes this page.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.NewStudentsTestBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import app.frame.PageHost;

/**
 * 测评开始页 (page 6700): a test of the practice book, the monthly tests, a home popup or a
 * teacher's list (category "type": 1 monthly, 2 new-pupil, 3 custom) with its notice; the start
 * button hands it to the download page, which opens the test once its package is there. The test's
 * id comes under "id", or under the blank key the monthly test list puts it under.
 */
public class ReadingFragment extends BaseTitleFragment implements HttpRequest.HttpCallback {

	private String examId;
	private int category;
	private NewStudentsTestBean test;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_reading, null);
			setPageName("测评开始页");
			setTitleText("");
			Bundle args = getArguments();
			if (args != null) {
				// The blank key is read only when there is no "id" key.
				examId = args.getString("id", args.getString(""));
				category = args.getInt("type");
			}
			findView(R.id.btn_start_test).setOnClickListener(this);
			requestTest();
		}
		return rootView;
	}

	private void requestTest() {
		if (!NetUtil.checkNet(getActivity())) {
			// No request is sent; retrying goes through hideErrorView.
			showErrorView(null, R.drawable.bg_net_error, getString(R.string.common_net_error), getString(R.string.common_tap_retry));
			return;
		}
		showLoading(true);
		new HttpRequest().setCallback(this).setUrl(ApiUrls.EXAMINATION_URL)
				.addParam("id", examId).addParam("category", category).send(this);
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		hideLoading();
		NewStudentsTestBean bean = response.getBean(NewStudentsTestBean.class, "data");
		if (bean == null) {
			showErrorView(null, R.drawable.bg_net_error, getString(R.string.common_load_error), getString(R.string.common_tap_retry));
			return true;
		}
		test = bean;
		setTitleText(bean.cnName);
		((RecycleImageView) findView(R.id.riv_test_cover)).init(bean.cover);
		((TextView) findView(R.id.tv_test_name)).setText(bean.cnName);
		// An empty notice title leaves the title view as the layout has it.
		if (!TextUtils.isEmpty(bean.noticeTitle)) {
			((TextView) findView(R.id.tv_notice_title)).setText(bean.noticeTitle);
		}
		((TextView) findView(R.id.tv_notice)).setText(bean.notice);
		// The button is made visible only here, after a test has arrived.
		findView(R.id.btn_start_test).setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
		hideLoading();
		showErrorView(null, R.drawable.bg_net_error, TextUtils.isEmpty(msg) ? getString(R.string.common_load_error) : msg,
				getString(R.string.common_tap_retry));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_start_test:
				// Ignores taps before the test data is in.
				if (test == null) {
					return;
				}
				// No game card id is passed, so the download page and the test page treat this as
				// a test of the practice book.
				new PageHost.IntentBuilder(this, new AppraisalDownloadFragment())
						.put("id", examId).put("type", category).start();
				close(false);
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	public void hideErrorView() {
		super.hideErrorView();
		// Refetches only when nothing has loaded yet; after a successful load, closing the error
		// view does nothing more.
		if (test == null) {
			requestTest();
		}
	}
}
