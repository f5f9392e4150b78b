/*
 * Lists the user's gift picture books and lets a tap either play a locally stored copy or download
 * one, showing progress on each row. Every row gets its own holder whose bind sets the row state
 * from whether the encrypted play file exists in the per-user directory, and reattaches progress
 * polling to any download already running under the key userId + "_" + gift id. Downloads go
 * through checkNetAndDownload, which asks for confirmation on mobile data, then downloadNow;
 * onPostDownload commits, encrypts and removes the downloaded copy. The shared showGuide flag and
 * directory drive a one-time automatic download for the first row.
 */
package com.telnevia.b2s.gift.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telnevia.b2s.R;
import com.telnevia.b2s.account.PicBookConstants;
import com.telnevia.b2s.activity.VideoActivity;
import com.telnevia.b2s.bean.account.MyGiftBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.util.FileCipher;
import com.telnevia.b2s.util.ImageLoaderUtil;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.PollingProgressTask;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.view.RecycleImageView;

import java.io.File;
import java.util.ArrayList;

import z.store.ConfigStore;
import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.Logger2;
import app.frame.PageHost;
import app.frame.ViewHelper;

/** 
 * 我的礼包绘本列表适配器
 */
public class MyGiftAdapter extends BaseAdapter implements ListConstants {
	/** 宿主 */
	private PageHost host;
	/** 用户ID */
	private String userId;
	/** 列表数据项 */
	private ArrayList<MyGiftBean.GiftBean> gifts = new ArrayList<MyGiftBean.GiftBean>();
	/** 图片加载参数 */
	private DisplayImageOptions imageOptions;
	/** 图本文件存放目录 */
	private File picBookDir;
	/** 是否显示礼包绘本指引 */
	private boolean showGuide;
	/** 当前下载中的ID */
	private String downloadingId;

	public MyGiftAdapter(PageHost host, String userId) {
		this.host = host;
		this.userId = userId;

		int radius = DensityUtil.dpToPx(5.0F);
		imageOptions = ImageLoaderUtil.buildPaddedOptions(R.drawable.bg_picbook_default, radius, radius, radius, radius);

		ensureDir();

		// The guide flag is on while the stored "isShow" value is non-empty; refresh overwrites
		// that value with "", so the automatic download is triggered only once.
		String showGiftPicbook = ConfigStore.PrefsStore.getString("my_gift_picbook", "isShow");
		if (!TextUtils.isEmpty(showGiftPicbook)) {
			showGuide = true;
		}
	}

	private void ensureDir() {
		// The cached directory is kept only while listFiles returns non-null, meaning it exists
		// and can be listed; otherwise the path is looked up again for this user and created if
		// absent.
		if (picBookDir != null && picBookDir.listFiles() != null) {
			return;
		}
		picBookDir = StoragePaths.getGiftPicbookFile(userId);
		if (!picBookDir.exists()) {
			picBookDir.mkdirs();
		}
	}

	public void setGifts(ArrayList<MyGiftBean.GiftBean> gifts) {
		this.gifts = gifts;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getCount() {
		return gifts == null ? 0 : gifts.size();
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		log("getView >>> i=" + i);
		// Each call inflates a fresh row and holder instead of recycling the passed view, so every
		// delayed refresh and progress task stays with the row it was created for.
		View convertView = View.inflate(parent.getContext(), R.layout.item_mygift_picbook, null);

		GiftViewHolder viewHolder = new GiftViewHolder();
		viewHolder.bindViews(convertView);
		viewHolder.bind(i);

		return convertView;
	}

	class GiftViewHolder implements View.OnClickListener, DownloadCallbacks.PostDownloadCallback {
		private View itemView;
		/** 绘本视频封面 */
		private RecycleImageView coverView;
		/** 遮罩 */
		private ImageView grayView;
		/** 下载进度 */
		public ProgressBar progressBar;
		/** 状态 */
		private ImageView stateView;
		/** 主标题 */
		private CustomTextView titleView;
		/** 百分比 */
		private CustomTextView downloadText;
		/** 黑色半透明背景 */
		private View maskView;
		/** 流量提示对话框 */
		private View wifiDialog;

		/** 当前绘本实体 */
		private MyGiftBean.GiftBean gift;
		/** 下载时文件名 */
		private File downloadFile;
		/** 加密后文件名 */
		private File playFile;
		/** 位置 */
		private int position;

		public void bindViews(View convertView) {
			itemView = convertView;
			convertView.setTag(this);

			coverView = (RecycleImageView) convertView.findViewById(R.id.mIvPic);

			grayView = (ImageView) convertView.findViewById(R.id.mIvGray);

			progressBar = (ProgressBar) convertView.findViewById(R.id.mPbGame);

			stateView = (ImageView) convertView.findViewById(R.id.mIvState);

			titleView = (CustomTextView) convertView.findViewById(R.id.mTvTitle);

			downloadText = (CustomTextView) convertView.findViewById(R.id.mTvDown);
			maskView = convertView.findViewById(R.id.mTvBg);

			ViewHelper.ViewUtil.setClickListener(convertView, R.id.rl_picbook, this);
		}

		public void bind(int i) {
			this.position = i;
			this.gift = gifts.get(i);
			if (gift == null) {
				return;
			}
			log("update >>> i=" + i + ", title=" + gift.title);
			titleView.setText(gift.title);

			String url = ImageLoaderUtil.buildResizedUrl(gift.coverImg, 60, 67);
			coverView.init(url, imageOptions);

			// Both file names derive from the gift id: the download lands in downloadFile, and
			// only the encrypted playFile counts as a finished book.
			downloadFile = new File(picBookDir, gift.id + PicBookConstants.DOWNLOAD_SUFFIX);
			playFile = new File(picBookDir, gift.id + PicBookConstants.PLAY_SUFFIX);

			// 如果之前已经下载成功，显示播放图标
			if (checkFile(playFile, 1)) {
				progressBar.setVisibility(View.INVISIBLE);
				maskView.setVisibility(View.INVISIBLE);
				stateView.setImageResource(R.drawable.ic_gift_play);
			} else {
				maskView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(100);
				stateView.setImageResource(R.drawable.ic_gift_down);
			}

			// A task found under the same key that downloadNow uses means this gift is already
			// downloading, for instance after the list was redrawn, so the row is marked busy and
			// polling resumes with the task's tag2.
			DownloadTask oldTask = DownloadManager.getTask(userId + "_" + gift.id);
			if (oldTask != null) {
				gift.isDowning = true;
				attachProgress(oldTask.tag2);
			}
			if (gift.isDowning) {
				downloadText.setVisibility(View.VISIBLE);
			} else {
				downloadText.setVisibility(View.GONE);
			}

			// 延迟500ms后刷新
			itemView.postDelayed(new Runnable() {

				@Override
				public void run() {
					refresh();
				}

			}, 500);
		}

		/**
		 * 在显示出去的时候，判断是否需要自动下载绘本指引
		 */
		public void refresh() {
			ensureDir();
			if (picBookDir == null || picBookDir.listFiles() == null) {
				return;
			}
			// Only the first row, with the guide flag set and an empty gift directory, starts the
			// automatic download; the flag and stored value are cleared first, so a second refresh
			// cannot start it again.
			if (position == 0 && showGuide) {
				if (picBookDir.listFiles().length == 0) {
					showGuide = false;
					ConfigStore.PrefsStore.putString("my_gift_picbook", "isShow", "");
					checkNetAndDownload();
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_picbook:
				Logger2.onEvent("MyGiftListFragEvt", "我的礼包绘本点击");
				if (gift == null || host == null) {
					return;
				}
				// An existing play file means the download finished and was encrypted, so the tap
				// plays it; otherwise the tap starts the download flow.
				if (checkFile(playFile, 0)) {
					playVideo(gift, playFile);
				} else {
					checkNetAndDownload();
				}
				break;
			// btn_continue and btn_exit belong to the mobile-data dialog, which registers this
			// holder as their listener; both close dialog 16407, and only continue starts the
			// download.
			case R.id.btn_continue:
				if (host == null) {
					return;
				}
				host.dismissDialog(16407);
				downloadNow();
				break;
			case R.id.btn_exit:
				if (host == null) {
					return;
				}
				host.dismissDialog(16407);
				break;
			default:
				break;
			}

		}

		public void showWifiDialog() {
			if (host == null) {
				return;
			}
			if (wifiDialog == null) {
				wifiDialog = View.inflate(host.getContext(), R.layout.dialog_not_wifi, null);
				ViewHelper.ViewUtil.setText(wifiDialog, R.id.mTvTitle, "温馨提示");
				ViewHelper.ViewUtil.setText(wifiDialog, R.id.mTvDesc, "您正在使用移动网络,继续使用会消耗流量");
				ViewHelper.ViewUtil.setText(wifiDialog, R.id.btn_continue, "继续下载");
				ViewHelper.ViewUtil.setVisibility(wifiDialog, R.id.mTvDesc, 0);

				ViewHelper.ViewUtil.setClickListener(wifiDialog, R.id.btn_exit, this);
				ViewHelper.ViewUtil.setClickListener(wifiDialog, R.id.btn_continue, this);
			}
			host.showDialog(16407, wifiDialog, true, R.style.NormalDialog);
		}

		/**
		 * Only existence is checked; the int merely tags the log line with the caller.
		 */
		private boolean checkFile(File file, int i) {
			if (!file.exists()) {
				return false;
			}
			log("文件存在 type=" + i);
			return true;
		}

		/**
		 * 检查网络后下载，非WiFi时先弹出流量提示
		 */
		private void checkNetAndDownload() {
			if (host == null) {
				return;
			}
			// No connection ends with a toast, WiFi downloads at once, and any other connection
			// waits for the user to confirm in the dialog.
			if (!NetUtil.checkNet(ViewHelper.DensityUtil.context)) {
				host.showToast("请检查你的网络状况~");
				return;
			}
			if (NetUtil.isWIFIConnection(ViewHelper.DensityUtil.context)) {
				downloadNow();
			} else {
				showWifiDialog();
			}
		}

		private void downloadNow() {
			if (gift == null) {
				return;
			}
			// At most two downloads may run at once; a third request only shows a toast and
			// changes no state.
			if (DownloadManager.getRunningCount() >= 2) {
				if (host != null) {
					host.showToast("最多同时下载2个哦～");
				}
				return;
			}
			if (host != null) {
				host.sendMessage(16405, 0, gift.id, 0);
			}
			// The task key userId + "_" + gift id is what bind looks up later, and this holder
			// receives onPostDownload when the task ends.
			downloadingId = gift.id;
			gift.isDowning = true;
			DownloadTask downloadTask = DownloadManager.startDownload(userId + "_" + gift.id, gift.videoUrl, downloadFile, this);
			attachProgress(downloadTask.tag2);
		}

		private void attachProgress(String sessionId) {
			// A new polling task binds the progress bar and percent label to the download session
			// and schedules its first check with a delay of 0.
			PollingProgressTask.ProgressBarTask task = new GiftDownloadProgress(downloadText);
			task.startWith(sessionId, progressBar);
			task.scheduleCheck(0);
		}

		private class GiftDownloadProgress extends PollingProgressTask.ProgressBarTask {

			CustomTextView percentView;

			public GiftDownloadProgress(CustomTextView textView) {
				this.percentView = textView;
			}

			@Override
			protected boolean updateProgress(int progress) {
				if (gift.isDowning) {
					percentView.setVisibility(View.VISIBLE);
					percentView.setText(progress + "%");
					// The bar shows the remaining share, so at 30% downloaded it is set to 70.
					progressBar.setProgress((100 - progress));
				} else {
					percentView.setVisibility(View.GONE);
				}
				// Bar and mask follow the play file, so they disappear only once the encrypted
				// copy exists, not merely when downloading stops.
				if (checkFile(playFile, 2)) {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (maskView != null) {
						maskView.setVisibility(View.INVISIBLE);
					}
				} else {
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					if (maskView != null) {
						maskView.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}

			@Override
			protected void onFailed() {
				percentView.setVisibility(View.INVISIBLE);
			}

			@Override
			protected void onComplete() {
				log("Down >>> 下载成功");
				gift.isDowning = false;
				percentView.setVisibility(View.INVISIBLE);
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				if (maskView != null) {
					maskView.setVisibility(View.INVISIBLE);
				}
				stateView.setImageResource(R.drawable.ic_gift_play);
				if (host != null) {
					host.sendEvent(16403, 0, gift.id);
				}
			}
		}

		@Override
		public boolean onPostDownload(DownloadTask task, boolean success) {
			// isDowning is cleared for both outcomes, so a later bind without a running task hides
			// the percent label.
			gift.isDowning = false;
			if (success) {
				log("onPostDownload >>> 下载成功,开始改名");
				// After commitFile the downloaded file is read from task.file2; it is encrypted
				// into playFile and then deleted whether encryption reported 1 or not.
				DownloadCallbacks.CommitFileCallback.commitFile(task);
				File downFile = task.file2;
				if (downFile.exists()) {
					int encryptFile = FileCipher.encryptFile(downFile, playFile);
					if (encryptFile == 1) {
						log("onPostDownload >>> 加密成功");
					} else {
						log("onPostDownload >>> 加密失败");
					}
					downFile.delete();
				}
			} else {
				if (host != null) {
					host.showToast("下载失败，请检查您的网络");
				}
			}
			// The returned flag is the download outcome, not the encryption result.
			return success;
		}

	}

	/**
	 * 播放本地绘本视频
	 */
	private void playVideo(MyGiftBean.GiftBean giftBean, File file) {
		if (host == null || host.getContext() == null) {
			log("enter >>> mBf == null,页面已经关闭，不再自动进入绘本");
			return;
		}
		Intent intent = new Intent(host.getContext(), VideoActivity.class);
		// The local path of the play file is passed under the "videoUrl" key, with type 2.
		intent.putExtra("videoUrl", file.getAbsolutePath());
		intent.putExtra("videoTitle", giftBean.title);
		intent.putExtra("type", 2);
		host.startActivity(intent);
	}

	/** 日志输出 */
	public void log(String msg) {
		if (host != null) {
			host.log(" >>> " + msg);
		}
	}

}
