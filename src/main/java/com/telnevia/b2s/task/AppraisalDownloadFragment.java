/*
 * Runs in this order: onCreateView reads the arguments and makes the single request, and onHttpOK
 * caches the test and calls download. download either opens the test at once, because the unpacked
 * package is current, or starts the zip download, and progressTask then reports percent, failure
 * or completion for that download. Every failure path ends in showFailed, which sets failed and
 * changes the tip text. A tap on the tip runs requestTest again only while failed is set. openTest
 * replaces this page with the test page.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.NewStudentsTestBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.PollingProgressTask;
import com.gardenor.afast.utils.NetUtil;

import java.io.File;

import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.frame.PageHost;
import org.telrofen.AsrUtils;
import z.cache.DiskCache;

/**
 * 测评下载页: fetches a test (EXAMINATION_URL), keeps it where the game and test pages read it
 * (the user's appraisal cache, "&lt;id&gt;appraisalCache"), brings its package into
 * StoragePaths.getAppraisalFile(id) unless the one there is of the same packageUpTime, and then
 * opens the test (TaskPage6800Fragment) in its place. Arguments: "id", "type" (the test's
 * category) and KEY_SUIPIAN_ID (the game card of a level's test; none for other tests).
 */
public class AppraisalDownloadFragment extends BaseTitleFragment implements HttpRequest.HttpCallback {

	/**
	 * Read here under this constant, but openTest passes the value on under the literal
	 * "suipianId", which is the key TaskPage6800Fragment reads.
	 */
	public static final String KEY_SUIPIAN_ID = "suipianId";

	private String examId;
	private int category;
	private String suipianId;
	private NewStudentsTestBean test;
	/**
	 * Set by showFailed and cleared by requestTest, so the tip acts as a retry button only after a
	 * failure.
	 */
	private boolean failed;

	private ProgressBar progressBar;
	private TextView percentText;
	private TextView tipText;

	/**
	 * Drives the progress bar and percent text for the download keyed in download(). When the
	 * download completes it opens the test; when it fails it shows the retry tip.
	 */
	private PollingProgressTask.ProgressBarTask progressTask = new PollingProgressTask.ProgressBarTask() {
		@Override
		protected boolean updateProgress(int progress) {
			percentText.setText(progress + "%");
			return super.updateProgress(progress);
		}

		@Override
		protected void onFailed() {
			showFailed();
		}

		@Override
		protected void onComplete() {
			openTest();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and reused, so the request is not repeated when the view is
		// created again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_appraisal_download, null);
			setPageName("测评下载页");
			setTitleText("");
			Bundle args = getArguments();
			if (args != null) {
				examId = args.getString("id");
				category = args.getInt("type");
				suipianId = args.getString(KEY_SUIPIAN_ID);
			}
			progressBar = (ProgressBar) findView(R.id.pb_download);
			percentText = (TextView) findView(R.id.tv_download_percent);
			tipText = (TextView) findView(R.id.tv_download_tip);
			tipText.setOnClickListener(this);
			requestTest();
		}
		return rootView;
	}

	private void requestTest() {
		failed = false;
		tipText.setText(R.string.tests_download);
		// With no network the page fails at once; the user taps the tip to try again.
		if (!NetUtil.checkNet(getActivity())) {
			showFailed();
			return;
		}
		new HttpRequest().setCallback(this).setUrl(ApiUrls.EXAMINATION_URL)
				.addParam("id", examId).addParam("category", category).send(this);
	}

	@Override
	public boolean onHttpOK(String msg, BaseResponse response) {
		NewStudentsTestBean bean = response.getBean(NewStudentsTestBean.class, "data");
		// A test without questions counts as a failure, because the test page needs at least one
		// question.
		if (bean == null || bean.list == null || bean.list.size() == 0) {
			showFailed();
			return true;
		}
		test = bean;
		setTitleText(bean.cnName);
		// Same cache name and key that TaskPage6800Fragment.loadTest reads, so the test page can
		// start without fetching again.
		DiskCache cache = new DiskCache(StoragePaths.getAppraisalCacheUserDir(), examId + "appraisalCache", true);
		cache.open();
		cache.put("appraisalData", bean);
		cache.save();
		download();
		return true;
	}

	@Override
	public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
		showToast(msg);
		showFailed();
	}

	/** The package, unless the one unpacked is of this packageUpTime; its time is kept in .nomedia. */
	private void download() {
		final File dir = StoragePaths.getAppraisalFile(examId);
		final String stamp = test.packageUpTime == null ? "" : test.packageUpTime;
		File stampFile = new File(dir, StoragePaths.NOMEDIA_FILE);
		// The stamp file is written only after a successful unzip. A match therefore means the
		// package on disk belongs to this packageUpTime.
		if (stampFile.exists() && stamp.equals(AsrUtils.readFile(stampFile.getAbsolutePath(), 64))) {
			openTest();
			return;
		}
		if (TextUtils.isEmpty(test.packageUrl)) {
			showFailed();
			return;
		}
		// The zip's path serves both as the download key and as the key progressTask polls, which
		// ties the progress bar to this download.
		File zip = StoragePaths.getDownloadFile("appraisal_" + examId + ".zip");
		String key = zip.getAbsolutePath();
		DownloadManager.startDownload(key, test.packageUrl, zip,
				new DownloadCallbacks.UnzipCallback(dir.getAbsolutePath(), true) {
					@Override
					public boolean onPostDownload(DownloadTask item, boolean success) {
						// The stamp is written only when the parent's handling succeeded, so after
						// a failed download or unzip the next visit downloads again.
						if (!super.onPostDownload(item, success)) {
							return false;
						}
						return AsrUtils.writeFile(new File(dir, StoragePaths.NOMEDIA_FILE).getAbsolutePath(), stamp);
					}
				});
		progressTask.startWith(key, progressBar);
	}

	private void showFailed() {
		failed = true;
		tipText.setText(R.string.tests_download_failed);
	}

	/** The test in this page's place. */
	private void openTest() {
		new PageHost.IntentBuilder(this, new TaskPage6800Fragment())
				.put("id", examId).put("type", category).put("suipianId", suipianId).start();
		close(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_download_tip:
				if (failed) {
					requestTest();
				}
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Stops the progress polling before the page is destroyed.
		progressTask.stop(false);
		super.onDestroy();
	}
}
