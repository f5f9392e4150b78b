/*
 * Shows one WeChat homework task and sends the user on to the exercise screen that matches its
 * category. A cached task bean, if there is one, is shown at once, and the server detail request
 * then replaces it, saves it back to the cache and rebinds the views. Category 5 tasks need a
 * resource package first: DownloadCallback polls the download, drives the progress bar and opens
 * the reading screen when the files check out. An error overlay covers the page only when no task
 * data exists at all, and event 4802 switches the page to its answered state.
 */
package com.telnevia.b2s.task;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import z.data.Session;
import app.frame.ClickThrottle;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.config.AppConfig;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.DicFileHelper;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.home.store.PrefKeys.UserSession;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.pay.WebFragment;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.PollingProgressTask.ProgressBarTask;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

public class WxTaskFragment extends BaseTitleFragment implements ListConstants, HttpRequest.HttpCallback, ApiCodes {
	private static final int REQUEST_CODE_ALT = 5001;

	public static final int DEFAULT_REQUEST_CODE = 5000;

	/**
	 * Static, so a title set by one instance stays for every later instance in the same process.
	 */
	private static String pageTitle = "微信作业详情";

	public String localZipPath = null;

	private RecycleImageView coverImage;//封面图片
	private DisplayImageOptions imageOptions;
	private TextView progressText;//下载进度文字
	private ProgressBar progressBar;//下载进度条
	private ProgressBarTask downloadTask = null;//下载任务
	private ClickThrottle loaderHelper = new ClickThrottle();//点击监听，为了滤掉重复点击
	private RelativeLayout errorView;//网络错误
	private String taskId;//当前任务的id
	/**
	 * Written as a side effect of isDownloaded(), so it only reflects the last category 5 storage
	 * check.
	 */
	public boolean downloaded = false;
	private TaskBeans.WXContent wxContent;
	private TaskBeans.TaskBean taskBean;
	private String studentId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built once and reused, so re-creation does not reload the arguments or
		// refetch.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frg_task_info_wx, null);
			setTitleText("");
			setTitleText("");
			initViews();
			resetBackground();
			loadArguments();
		}
		return rootView;
	}

	private void initViews() {
		progressBar = (ProgressBar) findView(R.id.mPbDown);
		coverImage = (RecycleImageView) findView(R.id.mIvPic);
		progressText = (TextView) findView(R.id.mTvPro);
	}

	private void loadArguments() {

		Bundle args = getArguments();
		if (args == null) {
			return;
		}

		// Event 4802 is handled in onMessage to show the answered state.
		registerEvent(4802);

		int dp5 = screen.dpToPx(5.0F);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_default, dp5, dp5, 0, 0);

		taskId = args.getString("");
		taskType = args.getInt("type", 0);
		// A cached bean lets bindTaskInfo show data before the network answers; fetchTaskInfo also
		// uses it to choose between a quiet toast and the full error overlay.
		taskBean = TaskCache.getTask(taskId);

		studentId = args.getString("studentId");
		// A non-empty studentId marks the teacher view and is also sent as an extra request
		// parameter.
		if (!TextUtils.isEmpty(studentId)) {
			pageTitle = "老师微信作业";
		}

		if (null != taskBean) {
			wxContent = taskBean.weixinContent;
			bindTaskInfo();
		}

		fetchTaskInfo();
	}

	private void bindTaskInfo() {
		if (null == taskBean || rootView == null || null == wxContent) {
			return;
		}

		ViewUtil.setVisibility(rootView, R.id.ll_info, View.VISIBLE);
		ViewUtil.setText(rootView, R.id.mTvCn, taskBean.cnName);
		ViewUtil.setText(rootView, R.id.mTvEn, taskBean.enName);
		if (wxContent != null) {

			if (wxContent.answerStatus == 1) {// 作业已交
				ViewUtil.setVisibility(rootView, R.id.mTvDesc, View.GONE);
				ViewUtil.setVisibility(rootView, R.id.mBtnAnswer, View.VISIBLE);
			} else {
				ViewUtil.setText(rootView, R.id.mTvDesc, wxContent.wordingStart);
				ViewUtil.setVisibility(rootView, R.id.mBtnAnswer, View.GONE);
			}

			String buttonText = "";
			// For category 5 the label depends on isDownloaded(), which also consumes a pending
			// hasNewerVersion flag.
			if (wxContent.category == 5) {
				buttonText = isDownloaded() ? "" : "";
			} else {
				buttonText = "";
			}

			ViewUtil.setText(rootView, R.id.mBtnDown, buttonText);
		}

		coverImage.init(taskBean.cover, imageOptions);

	}

	/**
	 * The download button and the progress area are shown in turn, never together.
	 */
	private void setDownloadButtonVisible(boolean visible) {
			int downloadButtonVisible = visible ? View.VISIBLE
					: View.INVISIBLE;
			ViewUtil.setVisibility(rootView, R.id.mBtnDown,
					downloadButtonVisible);

			int progressBarVisible = !visible ? View.VISIBLE
					: View.INVISIBLE;
			ViewUtil.setVisibility(rootView, R.id.mRlDown,
					progressBarVisible);
	}

	@Override
	public void onClick(View v) {

		if (loaderHelper.isFastClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.left:
			Logger2.onEvent(pageTitle, "");
			close(true);
			break;
		case R.id.mRlNetError:// 点击请求网络
			hideErrorView();
			fetchTaskInfo();
			break;
		case R.id.mBtnDown:// 点击下载
			Logger2.onEvent(pageTitle, "");
			if (null == wxContent) {
				return;
			}

			// Categories outside 1 to 5 fall through and do nothing.
			if (wxContent.category == 1) {// 跳转到留白
				new PageHost.IntentBuilder(this, new WxSpacesFragment()).put("", taskId).put("type", taskType).start();
			} else if (wxContent.category == 2 || wxContent.category == 3) {// 跳转到画线
				new PageHost.IntentBuilder(this, new WxDrawLineFragment()).put("", taskId).put("type", taskType).start();
			} else if (wxContent.category == 4) {// 跳转到句型
				new PageHost.IntentBuilder(this, new WxSentenceFragment()).put("", taskId).put("type", taskType).start();}
				else if (wxContent.category == 5) {// 跳转到单词
				if (isDownloaded()) {

					log("已经下载,直接进入相应关卡");
					new PageHost.IntentBuilder(this, new WxReadFragment()).put("", taskId).put("type", taskType).start();
				} else {
					boolean isNet = NetUtil.checkNet(getActivity());
					if (!isNet) {
						showToast("下载失败，请检查您的网络");
						return;
					}

					// Only one download runs at a time; onFailed and onComplete clear downloadTask
					// so the user can try again.
					if (downloadTask == null) {
						log("没有下载,进行下载");
						startDownload();
					} else {
						showToast("已有任务在下载,请等待");
					}
				}
			}
			break;
		case R.id.mBtnAnswer:// 点击回答
			Logger2.onEvent(pageTitle, "");
			String answerUrl = wxContent.answerUrl;
			// The token is appended with '&', so answerUrl is expected to already carry a query
			// string.
			String url = answerUrl + "&token=" + UserSession.getToken();
			new PageHost.IntentBuilder(this, new WebFragment()).put("title", "").put("url", url).put("flags", 3).start();
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 获取作业数据
	 */
	public void fetchTaskInfo() {
		// When offline with cached data, only a toast appears and the cached page stays visible.
		if (!NetUtil.checkNet(rootView.getContext())) {
			if (null != taskBean) {
				showToast(Integer.valueOf(R.string.net_connect_exception));
			} else {
				showNetworkError(NET_ERROR_TYPE_NET);
			}
			return;
		}

		if (null == taskBean) {
			showLoading(true);
		}
		HttpRequest request = new HttpRequest().setCallback(this);
		request.setUrl(ApiUrls.HOMEWORK_DETAIL_URL).addParam("", taskId);
		if (!TextUtils.isEmpty(studentId)) {
			request.addParam("", studentId);
		}
		request.send(this);
	}

	@Override
	public boolean onHttpOK(String url, BaseResponse bean) {
		hideLoading();
		TaskBeans.TaskBean task = bean.getBean(TaskBeans.TaskBean.class, new String[]{"data"});

		if (task != null) {
			ViewUtil.setVisibility(rootView, R.id.ll_info, View.VISIBLE);
			// The old bean is kept so its lastUpdateTime can be compared after saveTaskBean
			// replaces taskBean.
			TaskBeans.TaskBean cached = taskBean;
			saveTaskBean(task);

			this.taskBean = task;
			wxContent = task.weixinContent;
			bindTaskInfo();

			// after bindTaskInfo, whose isDownloaded() would use the flag up before the tap
			if (cached != null && task.lastUpdateTime > cached.lastUpdateTime) {
				hasNewerVersion = true;
			}
		}

		// This is reached with neither fresh nor cached data, either because the parse failed or
		// because the data field was missing.
		if (null == taskBean) {
			showNetworkError(NET_ERROR_TYPE_FAILED);
		}

		return false;
	}

	@Override
	public void onHttpError(int requestCode, int errorType, String url, Throwable excp) {
		hideLoading();
		if (null == taskBean) {
			showNetworkError(NET_ERROR_TYPE_FAILED);
		}
	}

	private final static int NET_ERROR_TYPE_NET = 0;//网络连接异常
	private final static int NET_ERROR_TYPE_FAILED = 1;//网络请求失败

	/**
	 * 显示异常网络
	 */
	private void showNetworkError(int type) {
		if (rootView == null) {
			return;
		}

		if (errorView == null) {
			// The overlay is inflated lazily and added to rootView, which must be a RelativeLayout
			// or the cast throws.
			errorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.network_error, null);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			((RelativeLayout) (rootView)).addView(errorView, layout);
		}

		errorView.setVisibility(View.VISIBLE);
		if (type == NET_ERROR_TYPE_NET) {
			ViewUtil.setText(errorView, R.id.mTvNetError, "");
			ViewUtil.setText(errorView, R.id.mTvNetError2, "");
		} else if (type == NET_ERROR_TYPE_FAILED) {
			ViewUtil.setText(errorView, R.id.mTvNetError, "");
			ViewUtil.setText(errorView, R.id.mTvNetError2, "");
		}

		ViewUtil.setVisibility(rootView, R.id.ll_info, View.GONE);

	}

	/**
	 * 隐藏异常网络的View
	 */
	public void hideErrorView() {
		if (errorView == null) {
			return;
		}
		// The overlay is detached and dropped, so the next error inflates a fresh one.
		ViewUtil.attachView(errorView, null, null);
		errorView = null;
	}

	private int taskType = 0;
	private boolean hasNewerVersion = false;

	/**
	 * Checks run in order: no bean gives false; a pending newer-version flag gives false once and
	 * is cleared; a category other than 5 counts as downloaded; otherwise the stored package for
	 * the task id is checked.
	 */
	public boolean isDownloaded() {
		if (null == taskBean) {
			return false;
		}

		if (hasNewerVersion) {
			hasNewerVersion = false;
			return false;
		}

		if (taskBean.weixinContent != null && taskBean.weixinContent.category != 5) {
			return true;
		}

		downloaded = StoragePaths.isDicValid(taskBean.id);
		if (!downloaded) {
			log("");
		}
		return downloaded;
	}

	/**
	 * 下载资源包
	 */
	public void startDownload() {
		if (null == taskBean || wxContent==null) {
			return;
		}
		// The helper returns the local zip path that the progress task then watches.
		localZipPath = DicFileHelper.downloadTaskDic(taskBean.id, wxContent.dictUrl);
		DownloadCallback task = new DownloadCallback();
		downloadTask = task;
		task.startWith(localZipPath, progressBar);
		setDownloadButtonVisible(false);
		// The first progress check is scheduled with zero delay.
		task.scheduleCheck(0);
	}

	private void reportResourceMismatch() {
		// The log entry is always written; the toast appears only in debug builds.
		Logger2.error(taskBean.id + "::Lesson's mp3 zip and db mismatched");
		if (AppConfig.DEBUG) {
			showToast("关卡资源不正确,欢迎您反馈给我们!");
		}
	}

	private void saveTaskBean(TaskBeans.TaskBean taskDetail) {
		if (taskDetail == null) {
			return;
		}
		// The time stamp and cache write are grouped in one session batch.
		Session.beginBatch();

		taskBean = taskDetail;
		taskBean.lastGetTime = SyncManager.nowSeconds();
		// This call refreshes the downloaded flag and clears any hasNewerVersion left over from
		// before.
		isDownloaded();
		TaskCache.save(taskDetail);

		Session.endBatch();
	}

	private class DownloadCallback extends ProgressBarTask {
		@Override
		protected boolean updateProgress(int downloadValue) {
			// The widgets are touched only when the percentage changes.
			if (progressBar.getProgress() != downloadValue) {
				progressBar.setProgress(downloadValue);
				progressText.setText(downloadValue + "%");
			}
			return false;
		}

		@Override
		protected void onFailed() {
			log("");
			downloadTask = null;
			showToast(Integer.valueOf(R.string.download_net_err));

			setDownloadButtonVisible(true);
		}

		@Override
		protected void onComplete() {
			// Completion alone is not trusted: the stored package is validated again before the
			// reading screen opens.
			if (isDownloaded()) {
				log("");
				ViewUtil.setText(rootView, R.id.mBtnDown, "");
				downloadTask = null;
				sendEvent(2701, -2147478647, null);
				new PageHost.IntentBuilder(WxTaskFragment.this, new WxReadFragment()).put("", taskId).put("type", taskType).start();
			} else {
				downloadTask = null;
				showToast("下载失败或者文件错误");
				log("下载失败或者文件错误");
				reportResourceMismatch();
			}

			// Both outcomes bring the download button back in place of the progress area.
			setDownloadButtonVisible(true);
		}
	}

	@Override
	public void onMessage(int requestCode, int resultCode, Object data) {
		// This matches what bindTaskInfo does for answerStatus 1, without waiting for a refetch.
		if (requestCode == 4802) {
			ViewUtil.setVisibility(rootView, R.id.mBtnAnswer, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.mTvDesc, View.GONE);
		} else {
			super.onMessage(requestCode, resultCode, data);
		}
	}
}
