/*
 * Shows the page for choosing a class time. On creation it requests the first page of the
 * student's 1V4 course list. If the response says no time has been chosen yet, it fills in texts
 * for unsupported and supported dates, an info note and a clickable contact line. The select
 * button opens a web screen at a URL from that response, so it does nothing until the response has
 * arrived. On every destroy the fragment sends event 13503 to the host.
 */
package com.telnevia.b2s.course2;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.lesson.Lesson1v4Bean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.util.AppUtils;
import app.frame.Logger2;
import app.frame.PageHost;

/**
 * 选择上课时间
 *
 */
public class SelectBoutiqueFragment extends BaseTitleFragment implements HttpRequest.HttpCallback {
	private RelativeLayout headLayout;
	private TextView noSupportView; // 不支持的上课日期文案
	private TextView supportView; // 选中的周期日期文案
	private TextView serviceView; // 联系客服文案
	private TextView selectTimeView; // 选择上课时间按钮
	private TextView infoView; // 确认上课时间说明文案

	/**
	 * Set only in showUnChoose; the select-time click is ignored while it is null.
	 */
	private Lesson1v4Bean.UnChooseBean unChoose;

	public final static String SELECT_BOUTIQUE = "selectBoutique";
	/**
	 * BoutiqueAdapter also uses 13600 as the request code when it opens this screen; 13601 marks
	 * the course-list request in the callbacks.
	 */
	public static final int REQUEST_BOUTIQUE = 13600;
	public static final int PAGE_FIRST = 1;
	public static final int REQUEST_UNCHOOSE = 13601;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across view recreation, so the views are built and the request is sent
		// only once per instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_home_select_boutique_class, null);
			setTitle("选择上课时间");
			setTitleText("选择上课时间");
			initViews();
			initData();
		}
		return rootView;
	}

	private void initViews() {
		headLayout = (RelativeLayout) findView(R.id.mRlHead);
		noSupportView = (TextView) findView(R.id.tv_no_support);
		infoView = (TextView) findView(R.id.tv_info1);
		supportView = (TextView) findView(R.id.tv_support);
		serviceView = (TextView) findView(R.id.tv_service);
		selectTimeView = (TextView) findView(R.id.tv_sel_time);
		selectTimeView.setOnClickListener(this);
		serviceView.setOnClickListener(this);
	}

	private void initData() {
		requestUnChoose();
	}

	private void requestUnChoose() {
		HttpRequest req = new HttpRequest().setCallback(this);
		// Asks for page 1 of the 1V4Course tab; the callbacks recognise the answer by
		// REQUEST_UNCHOOSE.
		req.addParam("tabType", "1V4Course")
				.addParam("page", PAGE_FIRST);
		req.setRequestCode(REQUEST_UNCHOOSE);
		req.setUrl(ApiUrls.STU_COURSE_LIST_URL).send(this);
	}


	private void showUnChoose(Lesson1v4Bean.UnChooseBean unChoose) {
		if (unChoose == null)
			return;
		infoView.setText(unChoose.info);
		this.unChoose = unChoose;
		// One builder is reused for three texts; each view's text is set before clear empties the
		// builder for the next one.
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// Each date line is a colored prefix followed by the server's text, with a different color
		// for each line.
		AppUtils.appendColor(builder, "", 0xFFFD6787);
		builder.append(unChoose.nonsupport);
		noSupportView.setText(builder);
		builder.clear();
		AppUtils.appendColor(builder, "", 0xFF20CD2E);
		builder.append(unChoose.support);
		supportView.setText(builder);
		builder.clear();
		builder.append("如有疑问，请联系");
        // Clickable spans tagged 1 and 2 report back to this fragment; the LinkMovementMethod set
        // below is what lets them receive taps.
        AppUtils.appendClickable(builder, this, "", 0xFF00C6FF, 1);
        builder.append("");
		AppUtils.appendClickable(builder, this, unChoose.service, 0xFF00C6FF, 2);
		serviceView.setText(builder);
		serviceView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onHttpError(int reqcode, int errcode, String errmsg, Throwable err) {
		// Only the course-list request shows the error view, placed against the head layout.
		if (reqcode == REQUEST_UNCHOOSE) {
			hideLoading();
			showErrorView(headLayout, R.drawable.bg_net_error,
					TextUtils.isEmpty(errmsg) ? "" : errmsg, errcode == 10002 ? ""
							: "");
		}
	}

	@Override
	public boolean onHttpOK(String method, BaseResponse resp) {
		switch (resp.code) {
			case REQUEST_UNCHOOSE:
				hideLoading();
				Logger2.onEvent("", "");
				Lesson1v4Bean lesson1v4Bean = resp.getBean(Lesson1v4Bean.class, "data");
				// choseStatus 0 means no time has been chosen; any other status, or a missing
				// unChosed block, leaves the texts empty and unChoose null.
				if (lesson1v4Bean != null && lesson1v4Bean.choseStatus == 0) {
					if (lesson1v4Bean.unChosed != null) {
						showUnChoose(lesson1v4Bean.unChosed);
					}
				}
				break;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
        int id = view.getId();
		if (id == R.id.tv_sel_time) {
			Logger2.onEvent("", "选择上课时间");
			if (unChoose == null) {
				return;
			}

			// Opens the web screen with request code 5100, flags 22 and the choose-time URL from
			// the response.
			new PageHost.IntentBuilder(getContext(), SecondAct.class, 5100).put("flags", 22)
					.put("url", unChoose.choseClassTime).start();

		} else {
			super.onClick(view);
		}
	}

	@Override
	public void onDestroy() {
		sendEvent(13503, 0, null);
		super.onDestroy();
	}
}
