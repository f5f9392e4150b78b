/*
 * Loads a test report from the server, shows it, and offers answer viewing and sharing.
 * onCreateView inflates the layout, reads the id and type arguments and sends the request.
 * onHttpOK stores the parsed report in the shared report field and fills the title lines and
 * per-section score rows. Failures or no network swap the content for a retry overlay built on
 * first use. A share message builds a hidden copy of the report from a view stub, fills it with
 * the same helpers, and captures it as a bitmap when a second, delayed message arrives.
 */
package com.telnevia.b2s.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.bean.task.TestReportBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.AdHelper;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.util.ScreenShotUtil;
import com.telnevia.b2s.util.ShareHelper;
import com.telnevia.b2s.view.CustomProgressBar;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.util.ArrayList;

public class TestReportFragment extends BaseTitleFragment implements ListConstants, HttpCallback, ApiCodes {
	public static final int REQUEST_REPORT = 6300;
	/**
	 * Message type handled in onMessage; it drives the two-step build-then-capture of the share
	 * image.
	 */
	public static final int REQUEST_SHARE = 6301;
	public static final String EMPTY= "";
	public static final String CATEGORY_KEY = "category";
	private static final String REPORT_ID_KEY = "";

	private View rootView;
	private LinearLayout scoreLayout;
	private TextView title1View;
	private TextView title2View;
	private String reportId;
	private int reportType;
	/**
	 * Stays null until onHttpOK parses a response; the click handlers return early while it is
	 * null, and fillTitles and fillScoreLevels read it directly.
	 */
	private TestReportBean report;

	private ViewStub shareStub;
	/**
	 * Non-null once initShareView has inflated the stub, so the stub is inflated at most once and
	 * a later share message captures at once.
	 */
	private View shareView;
	private RecycleImageView shareAvatarView;
	private ImageView shareFrameView;
	private LinearLayout shareScoreLayout;
	private TextView shareTitle1View;
	private TextView shareTitle2View;
	private TextView shareNameView;
	private TextView shareTipsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This checks the subclass's own rootView field, which initViews sets to the sl_root
		// content view, so inflation and the first load run only while that field is unset.
		if (rootView == null) {
			super.rootView = inflater.inflate(R.layout.frag_test_report, null);
			setTitleText("");
			initViews();
			loadReport();
		}

		return super.rootView;
	}

	private void initViews() {
		Logger2.onEvent(EMPTY, "");
		setTitleText("");

		Bundle args = getArguments();
		if (args != null) {
			// The value under the id key is the fallback when REPORT_ID_KEY has no entry; if the
			// bundle is missing, reportId stays null and reportType stays 0.
			reportId = args.getString(REPORT_ID_KEY, args.getString("id"));
			reportType = args.getInt("type");
		}

		rootView = findView(R.id.sl_root);
		shareStub = (ViewStub) findView(R.id.vs_share);
		scoreLayout = (LinearLayout) findView(R.id.ll_score_each);
		title1View = (TextView) findView(R.id.tv_title1);
		title2View = (TextView) findView(R.id.tv_title2);

	}

	private void loadReport() {
		// When offline, no request is sent; the retry overlay's click calls loadReport again.
		if (!NetUtil.checkNet(getActivity())) {
			showToast("");
			showNetError();
			return;
		}

		// The loading indicator is hidden by whichever callback arrives, onHttpOK or onHttpError.
		showLoading(true);

		HttpRequest r = new HttpRequest().setCallback(this);
		// The type is sent as text; for example, type 2 becomes the string "2" by concatenation
		// with EMPTY.
		r.addParam(REPORT_ID_KEY, reportId).addParam(CATEGORY_KEY, reportType + EMPTY);
		r.setUrl(ApiUrls.EXAMINATION_REPORT_URL);
		r.send(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_look_answer:
			Logger2.onEvent(EMPTY, "");
			if (report == null) {
				return;
			}
			PageHost.IntentBuilder b = new PageHost.IntentBuilder(this, new WebFragment());
			b.put("url", report.ansUrl);
			b.put("flags", 18).start();
			break;
		case R.id.btn_share:
			// 分享
			Logger2.onEvent(EMPTY, "");
			if (report == null) {
				return;
			}
			ShareHelper.share(this, report.shareLink, EMPTY, EMPTY);
			break;
		case R.id.left:
			Logger2.onEvent(EMPTY, "");
			close(true);
			break;
		// Removes the overlay before reloading, so a repeated failure builds a new one.
		case R.id.mRlNetError:
			hideNetError();
			loadReport();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onMessage(int type, int result, Object data) {
		switch (type) {
		case REQUEST_SHARE:
			if (shareView == null) {
				// The share view is built first and captured once it has been laid out.
				initShareView();
				// Re-posts the same message with a 200 delay; on the second delivery shareView
				// exists and the branch below captures it.
				sendMessage(REQUEST_SHARE, result, data, 200);
				break;
			}
			Bitmap bm = ScreenShotUtil.capture(shareView);
			Logger2.share(this, 2).setImage(bm).setTitle("我的测评报告")
					.setContent("我的测评报告").show();
			break;
		case 103:
			if (result == 0) {
				showToast("");
			} else if (result == -1) {
				showToast("");
			}
			break;
		default:
			super.onMessage(type, result, data);
			break;
		}
	}

	@Override
	public void onHttpError(int requestCode, int status, String message, Throwable error) {
		hideLoading();
		showNetError();
	}

	@Override
	public boolean onHttpOK(String method, BaseResponse resp) {
		hideLoading();
		// The bean is read from the "data" node; if it comes back null, showReport shows the error
		// overlay instead of the content.
		report = resp.getBean(TestReportBean.class, new String[]{"data"});
		showReport(report);
		return false;
	}

	private void showReport(TestReportBean b) {
		if (b == null) {
			showNetError();
			return;
		}
		rootView.setVisibility(View.VISIBLE);

		fillTitles(title1View, title2View);
		fillScoreLevels(scoreLayout);
	}

	private void fillTitles(TextView v1, TextView v2) {
		SpannableStringBuilder ssb = new SpannableStringBuilder("");
		String title = report != null ? report.cnName : "";
		if (title.contains("")) {
			title += "";
		}
		ssb.append(title);
		ssb.append("");
		// The score is appended in its own colour after the title text; the beat rate below gets
		// the same colour with a percent sign.
		AppUtils.appendColor(ssb, report.score + EMPTY, 0xFFFFE900);
		v1.setText(ssb);

		// The builder is cleared and reused, so the second line starts empty instead of following
		// the first.
		ssb.clear();
		ssb.append("");
		AppUtils.appendColor(ssb, report.beatRate + "%", 0xFFFFE900);
		ssb.append("");
		UserBean user = PrefKeys.UserSession.getCurrentUser();
		// The grade name is appended only when a user exists and has a non-empty className;
		// otherwise fixed text is used.
		if (user == null || TextUtils.isEmpty(user.className)) {
			ssb.append("");
		} else {
			ssb.append(user.gradeName);
		}
		ssb.append("");
		v2.setText(ssb);
	}

	private void fillScoreLevels(LinearLayout llt) {
		ArrayList<TestReportBean.ScoreLevelBean> lists = report.list;
		// A null list counts as empty, so the layout is simply cleared.
		int count = lists == null ? 0 : lists.size();
		// Old rows are removed first, so a reload or the share copy does not duplicate rows.
		llt.removeAllViews();

		for (int i = 0; i < count; i++) {
			TestReportBean.ScoreLevelBean item = lists.get(i);

			// Stops adding rows once the fragment is detached, because inflation needs the
			// activity.
			if (getActivity() == null) {
				return;
			}

			if (item == null) {
				continue;
			}
			View view = getActivity().getLayoutInflater().inflate(R.layout.item_test_report, null);
			TextView title = (TextView) view.findViewById(R.id.tv_title);
			TextView realScore = (TextView) view.findViewById(R.id.tv_correct_num);
			TextView scoreLevel = (TextView) view.findViewById(R.id.tv_score_level);
			CustomProgressBar progress = (CustomProgressBar) view
					.findViewById(R.id.pb_listen_score);

			title.setText(String.format(getString(R.string.report_each_score),
					item.typeName, item.total));
			scoreLevel.setText(item.comment);
			// Colour codes 1 to 3 pick the level badge; any other value leaves the layout's
			// default background, while the progress bar still receives the raw code.
			if (item.color == 1) {
				scoreLevel.setBackgroundResource(R.drawable.icon_level_blue);
			} else if (item.color == 2) {
				scoreLevel.setBackgroundResource(R.drawable.icon_level_green);
			} else if (item.color == 3) {
				scoreLevel.setBackgroundResource(R.drawable.icon_level_yellow);
			}
			realScore.setText(String.format(getString(R.string.report_correct_num),
					item.correct, item.wrong));
			progress.setProgressWithStyle(item.percentage, item.color);

			llt.addView(view);
		}
	}

	private void initShareView() {
		if (shareView == null) {
			/* inflate view */
			shareView = shareStub.inflate();
			// INVISIBLE, unlike GONE, keeps the view in layout, so it has a size by the time the
			// delayed capture runs.
			shareView.setVisibility(View.INVISIBLE); // make it invisible

			/* Acquire view reference */
			shareScoreLayout = (LinearLayout) shareView.findViewById(R.id.ll_share_score_each);
			shareTitle1View = (TextView) shareView.findViewById(R.id.tv_share_title1);
			shareTitle2View = (TextView) shareView.findViewById(R.id.tv_share_title2);
			shareNameView = (TextView) shareView.findViewById(R.id.mTvName);
			shareTipsView = (TextView) shareView.findViewById(R.id.tv_tips);
			shareAvatarView = (RecycleImageView) shareView.findViewById(R.id.riv_share_photo);
			shareFrameView = (ImageView) shareView.findViewById(R.id.iv_share_frame);
			RecycleImageView iconAD = (RecycleImageView) shareView.findViewById(R.id.mIvAD);

			/* Fill data */
			String title = report != null ? report.cnName : EMPTY;
			shareTipsView.setText(title.contains("") ? "- 月考题出自晨曦学苑外教课 -"
					: "- 测评题出自晨曦学苑外教课 -");

			UserBean user = PrefKeys.UserSession.getCurrentUser();
			if (user != null) {
				shareNameView.setText(user.realName);
				UserBean.AvatarBean a = user.avatar;
				// The avatar image and frame are set only when the user has an avatar; otherwise
				// the layout defaults stay.
				if (a != null) {
					DisplayImageOptions o = ImageLoaderUtil.displayOptions(
							R.drawable.icon_bear_photo, DensityUtil.dpToPx(300.0F));
					shareAvatarView.init(user.avatar.path, o);

					// Framed avatars show the frame over a transparent background; others hide the
					// frame and sit on a white circle.
					if (a.withFrame == 1) { // 是否有边框
						shareFrameView.setVisibility(View.VISIBLE);
						shareAvatarView.setBackgroundColor(Color.TRANSPARENT);
					} else {
						shareFrameView.setVisibility(View.GONE);
						shareAvatarView.setBackgroundResource(R.drawable.bg_circle_white_solid);
					}
				}
			}
			AdHelper.loadShareAd(iconAD, shareView, R.id.mIvAdDefault);

			// The same fill methods as the main page are reused, so the share copy matches what is
			// on screen.
			fillTitles(shareTitle1View, shareTitle2View);
			fillScoreLevels(shareScoreLayout);
		}
	}

	private RelativeLayout networkErrorView;

	private void showNetError() {
		// Before onCreateView has run there is nothing to attach the overlay to.
		if (rootView == null) {
			return;
		}

		// The overlay is built once and added over the whole layout, which must be a
		// RelativeLayout for the cast to hold.
		if (networkErrorView == null) {
			networkErrorView = (RelativeLayout) RelativeLayout.inflate(rootView.getContext(),
					R.layout.network_error, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			((RelativeLayout) super.rootView).addView(networkErrorView, lp);

			// Its clicks reach this fragment's onClick, which hides the overlay and reloads.
			networkErrorView.findViewById(R.id.mRlNetError).setOnClickListener(this);
			ViewUtil.setText(networkErrorView, R.id.mTvNetError, "");
			ViewUtil.setText(networkErrorView, R.id.mTvNetError2, "");
		}

		if (rootView != null) {
			rootView.setVisibility(View.GONE);
		}

		networkErrorView.setVisibility(View.VISIBLE);
	}

	private void hideNetError() {
		// The content is shown again before the overlay is detached.
		rootView.setVisibility(View.VISIBLE);

		if (networkErrorView != null) {
			// The reference is cleared, so the next showNetError inflates and attaches a fresh
			// overlay.
			ViewUtil.attachView(networkErrorView, null, null);
			networkErrorView = null;
		}
	}

}
