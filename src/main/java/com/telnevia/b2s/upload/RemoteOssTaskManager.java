/*
 * Queues file uploads to an OSS bucket and runs them one at a time, with retries and backoff.
 * submitTask turns an intent into an UploadTask whose remote path depends on the command code,
 * then posts it to a Handler on the constructing thread. Apart from reset, taskList and
 * currentTask change only inside handleMessage, and SDK callbacks reach it as messages. Each
 * MSG_CHECK_TASKS pass runs processTaskList, which starts the first due task, polls a running one
 * until it ends or times out, or returns the wait until the next one is due. Finished or abandoned
 * tasks have their local file deleted, and an empty list asks RemoteService to stop.
 */
package com.telnevia.b2s.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.telnevia.b2s.service.CommandConstants;
import com.telnevia.b2s.service.RemoteService;
import com.gardenor.afast.log.Logger;
import com.telnevia.b2s.core.StoragePaths;
import com.gardenor.afast.utils.NetUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RemoteOssTaskManager implements Handler.Callback {
	private static final String LOG_TAG = "RemoteOssTaskManager";

	public static final String FILE_LOCAL_PATH_KEY = "file_local_path";
	public static final String USER_ID_KEY = "user_id";
	public static final String COURSE_ID_KEY = "course_id";

	/**
	 * A task is deleted once its retry count reaches 20; see retryTask.
	 */
	private static final int MAX_RETRY_COUNT = 20;
	/**
	 * 1,800,000 ms: a running upload older than this counts as stalled, and this is also the wait
	 * used when the next task is more than MAX_DELAY_MS away.
	 */
	private static final int TASK_TIMEOUT_MS = 30 * 60 * 1000;
	private static final int MAX_DELAY_MS = 10 * 60 * 1000;// 10分钟

	/**
	 * Message codes for handleMessage; a failure message carries 1 in arg1 when the server
	 * returned an error.
	 */
	private static final int MSG_UPLOAD_SUCCESS = 1;
	private static final int MSG_UPLOAD_FAILURE = 2;
	private static final int MSG_ADD_TASK = 3;
	private static final int MSG_CHECK_TASKS = 4;

	private static final String OSS_ENDPOINT = "http://oss-cn-beijing.aliyuncs.com";

	private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
	private static final String ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
	private static final String BUCKET_NAME = "ac-aclog";
	private static final String BASE_PATH = "ac/LogsNew/b2s-android/";

	// 声明OSSClient对象
	private static OSS ossClient;

	/**
	 * Pending tasks in start order; a task stays here while it uploads, and retried tasks are
	 * moved to the end.
	 */
	private ArrayList<UploadTask> taskList = new ArrayList<UploadTask>();
	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the manager, so every
	 * posted message is handled there.
	 */
	private Handler handler = new Handler(this);

	/**
	 * Static like ossClient, so the handle to the in-flight request is shared by every manager
	 * instance in the process.
	 */
	private static OSSAsyncTask uploadTask;

	private Context context;

	public RemoteOssTaskManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Drops the shared client, which is rebuilt on the next upload. Empties the queue without
	 * deleting local files, clears the current task and cancels any in-flight request.
	 */
	public void reset() {
		if (ossClient != null) {
			ossClient = null;
		}

		if (hasPendingTasks()) {
			taskList.clear();
		}

		currentTask = null;
		cancelUpload();
	}

	public void submitTask(Intent intent) {
		UploadTask task = buildTask(intent);
		// The task is added inside handleMessage rather than here, so the list is changed on the
		// handler thread.
		handler.obtainMessage(MSG_ADD_TASK, 0, 0, task).sendToTarget();
	}

	private OSS createOssClient() {
		OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID,
				ACCESS_KEY_SECRET);
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectionTimeout(10 * 1000);
		conf.setSocketTimeout(10 * 1000);
		conf.setMaxConcurrentRequest(2);
		// No SDK-level retries: a failed request reaches onFailure at once, and retryTask applies
		// its own backoff.
		conf.setMaxErrorRetry(0);
		return new OSSClient(context, OSS_ENDPOINT, credentialProvider, conf);
	}

	private UploadTask buildTask(Intent intent) {
		// A missing user id extra yields the tag "s_null". Example: user id 42 with CMD_YY_LOG
		// gives BASE_PATH + <yyyyMM>/s_42/<yyyyMMdd_HHmmss>_yyLog.zip.
		String tag = "s_" + intent.getStringExtra(USER_ID_KEY);
		String localPath = intent.getStringExtra(FILE_LOCAL_PATH_KEY);
		int cmdId = intent.getIntExtra(CommandConstants.EXTRA_CMD_ID, 0);
		String remotePath = buildLogPath(tag, "_log"); // default

		if (cmdId == CommandConstants.CMD_YY_LOG) {
			remotePath = buildLogPath(tag, "_yyLog.zip");
		} else if (cmdId == CommandConstants.CMD_TEN) {
			remotePath = buildLogPath(tag, "_acLog.zip");
		} else if (cmdId == CommandConstants.CMD_AI_RECORD) {
			// AI records are grouped by course: folder <yyyyMM>AIRecord/c_<course id>/ and file
			// name <timestamp>_s_<user id>.txt.
			remotePath = buildAiRecordPath("c_" + intent.getStringExtra(COURSE_ID_KEY), "_" + tag + ".txt");
		} else if (cmdId == CommandConstants.CMD_AI_LOG) {// .zip包
			remotePath = buildAiLogPath(tag, "_AILog.zip");
		}
		UploadTask task = new UploadTask();
		task.handler = handler;
		task.localPath = localPath;
		task.remotePath = remotePath;
		return task;
	}

	private String buildLogPath(String tag, String suffix) {
		SimpleDateFormat shortFormat = new SimpleDateFormat("yyyyMM");
		// One timestamp feeds both formats, so the month folder and the file name cannot fall on
		// different sides of a month boundary.
		long currentTimeMillis = System.currentTimeMillis();
		String shortTime = shortFormat.format(currentTimeMillis);
		SimpleDateFormat detailFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String savedTime = detailFormat.format(currentTimeMillis);
		StringBuilder path = new StringBuilder();
		path.append(BASE_PATH).append(shortTime).append("/").append(tag).append("/").append(savedTime).append(suffix);
		Logger.i(LOG_TAG, "log savedpath:" + path.toString());
		return path.toString();
	}

	private String buildAiRecordPath(String tag, String suffix) {
		SimpleDateFormat shortFormat = new SimpleDateFormat("yyyyMM");
		long currentTimeMillis = System.currentTimeMillis();
		String shortTime = shortFormat.format(currentTimeMillis);
		SimpleDateFormat detailFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String savedTime = detailFormat.format(currentTimeMillis);
		StringBuilder path = new StringBuilder();
		path.append(BASE_PATH).append(shortTime).append("AIRecord").append("/").append(tag).append("/").append(savedTime)
				.append(suffix);
		Logger.i(LOG_TAG, "log savedpath:" + path.toString());
		return path.toString();
	}

	private String buildAiLogPath(String tag, String suffix) {
		SimpleDateFormat shortFormat = new SimpleDateFormat("yyyyMM");
		long currentTimeMillis = System.currentTimeMillis();
		String shortTime = shortFormat.format(currentTimeMillis);
		SimpleDateFormat detailFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String savedTime = detailFormat.format(currentTimeMillis);
		StringBuilder path = new StringBuilder();
		path.append(BASE_PATH).append(shortTime).append("AILog").append("/").append(tag).append("/").append(savedTime).append(suffix);
		Logger.i(LOG_TAG, "log savedpath:" + path.toString());
		return path.toString();
	}

	private UploadTask currentTask = null; // 是否有上传任务在实际中,有则不为null

	/**
	 * Cancels the SDK request only when the matching task is the one running. Nothing here removes
	 * the task or clears currentTask, and path must be non-null whenever a task is running.
	 */
	public void cancelTaskByPath(String path) {
		if (currentTask == null)
			return;
		for (UploadTask item : taskList) {
			if (path.equals(item.localPath)) {
				if (item == currentTask)
					cancelUpload();
			}
		}
	}

	public void cancelUpload() {
		Logger.i(LOG_TAG, "canceltask");
		if (uploadTask != null) {
			uploadTask.cancel();
			uploadTask = null;
		}
	}

	/**
	 * Holds per-file state and doubles as the SDK completion callback. Callbacks only post this
	 * task to the handler, so shared state changes on the handler thread.
	 */
	private static class UploadTask implements OSSCompletedCallback {
		public int retryCount = 0;
		public PutObjectRequest request; // lazy create
		public String localPath;
		public String remotePath;
		/**
		 * Earliest wall-clock time this task may start; 0 means it is due at once.
		 */
		public long nextUploadTime = 0;
		public long lastStartTime = 0; // 上次开始时间

		public Handler handler;

		@Override
		public void onFailure(OSSRequest arg0, ClientException arg1, ServiceException arg2) {
			onUploadFailure((PutObjectRequest) arg0, arg1, arg2);
		}

		@Override
		public void onSuccess(OSSRequest arg0, OSSResult arg1) {
			onUploadSuccess((PutObjectRequest) arg0, (PutObjectResult) arg1);
		}

		public void onUploadSuccess(PutObjectRequest request, PutObjectResult result) {
			Logger.d(LOG_TAG, "OSS upload success response : " + result.getServerCallbackReturnBody());
			if (handler != null) {
				handler.obtainMessage(MSG_UPLOAD_SUCCESS, 0, 0, this).sendToTarget();
			}
		}
		
		public void onUploadFailure(PutObjectRequest request, ClientException clientException,
				ServiceException serviceException) {
			Logger.d(LOG_TAG, "OSS upload onFailure response : "
					+ (clientException != null ? clientException.getMessage() : null) + serviceException);
			int arg1 = 0;
			if (serviceException != null) {// 服务器抛出的异常，首先会返回错误码
				Logger.i(LOG_TAG, "onFailure errorCode:" + serviceException.getErrorCode());
				// A server-side error makes the failure non-retryable: handleMessage passes
				// isNeedRetry false and the task is deleted. Client errors keep arg1 at 0 and are
				// retried.
				arg1 = 1;
			}
			if (handler != null) {
				handler.obtainMessage(MSG_UPLOAD_FAILURE, arg1, 0, this).sendToTarget();
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		Object obj = msg.obj;
		switch (msg.what) {
		case MSG_ADD_TASK: // from main UI thread
			if (obj instanceof UploadTask) {
				taskList.add((UploadTask) obj);
				scheduleCheck(0);
			}
			break;

		case MSG_UPLOAD_SUCCESS: // from callback thread(AsyncTask internal working thread)
			if (obj instanceof UploadTask) {
				UploadTask task = (UploadTask) obj;
				// A callback for a task that is no longer current is dropped, so it cannot clear
				// whichever task is running now.
				if (!isCurrentTask(task)) {
					break;
				}

				currentTask = null;
				deleteTask(task);
				scheduleCheck(0);
			}
			break;

		case MSG_UPLOAD_FAILURE: // from callback thread(AsyncTask internal working thread)
			if (obj instanceof UploadTask) {
				UploadTask task = (UploadTask) obj;
				if (!isCurrentTask(task)) {
					break;
				}

				currentTask = null;
				retryTask(task, msg.arg1 <= 0);
				scheduleCheck(0);
			}
			break;

		case MSG_CHECK_TASKS: {
			long delay = processTaskList();
			Logger.i(LOG_TAG, "check task list after :" + delay + " ms");
			if (delay > 0) {
				scheduleCheck(delay);
			}
			break;
		}

		default:
			break;
		}
		return true;
	}

	private boolean isCurrentTask(UploadTask task) {
		return task == currentTask;
	}

	private void scheduleCheck(long delay) {
		// Removing any queued check first keeps at most one MSG_CHECK_TASKS pending, at the delay
		// asked for last.
		handler.removeMessages(MSG_CHECK_TASKS);
		if (delay > 0) {
			Message msg = Message.obtain(handler, MSG_CHECK_TASKS);
			handler.sendMessageDelayed(msg, delay);
		} else {
			handler.obtainMessage(MSG_CHECK_TASKS).sendToTarget();
		}
	}

	/**
	 * Returns the delay in ms until the next check. It returns 0, meaning no check is scheduled,
	 * only when the list is empty and the stop request has been sent.
	 */
	private long processTaskList() {
		do {
			if (!hasPendingTasks()) {
				stopRemoteService();
				return 0;
			}

			if (!NetUtil.checkNet(context)) {
				// Without a network nothing starts and a running task is not timed out; the queue
				// is rechecked every 30 s.
				return 30 * 1000;
			}

			// 0. check the timeout current task
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTask != null) {
				// A task running over 30 minutes counts as a retryable failure. Its request is not
				// cancelled here, and its callbacks are ignored while it is not the current task.
				if (currentTask.lastStartTime + TASK_TIMEOUT_MS < currentTimeMillis) {
					// processing task is terminated(too long)
					// re-check next time
					Logger.i(LOG_TAG, "suspended or remove task");
					retryTask(currentTask, true);
					currentTask = null;
				} else {
					// has processing task, wait task finished or timeout
					// or canceled
					return 10 * 1000;
				}
			}

			// Tracks the earliest nextUploadTime among tasks that are not yet due.
			long delay = Long.MAX_VALUE;// 当下里开始最小的时间

			// 1. start time upload
			for (UploadTask item : taskList) {
				// Tasks are scanned in list order and only the first due one starts; the check
				// then runs again in 10 s.
				if (item.nextUploadTime <= currentTimeMillis) {
					beginUpload(item, currentTimeMillis);
					Logger.i(LOG_TAG, "return and item.nextUploadTime:" + item.nextUploadTime);
					return 10 * 1000;// 避免同时开始多个任务
				}
				if (delay > item.nextUploadTime) {
					delay = item.nextUploadTime;
				}
			}
			Logger.i(LOG_TAG, "task.nextUploadTime:" + delay);
			delay -= currentTimeMillis;
			// Example: the earliest task due in 5 min returns 300,000 ms, while one due in 12 min
			// exceeds 600,000 and returns TASK_TIMEOUT_MS instead.
			if (delay > MAX_DELAY_MS) {
				return TASK_TIMEOUT_MS;// 最多30分钟超时
			}
			return delay;
		} while (false);
	}

	private void retryTask(UploadTask task, boolean isNeedRetry) {
		// With no network the failure is not counted and nextUploadTime is kept, so the task is
		// due again as soon as a check finds the network back.
		if (!NetUtil.checkNet(context)) {
			return;
		}
		task.retryCount++;
		int retryCount = task.retryCount;
		// The count rises before this check, so the 20th failure deletes the task and its local
		// file.
		if (retryCount >= MAX_RETRY_COUNT || !isNeedRetry) {
			deleteTask(task); // 强制清掉
		} else {
			taskList.remove(task);
			taskList.add(task);
			// 根据轮询次数变化时间
			task.nextUploadTime = System.currentTimeMillis() + 3000 * retryCount * (retryCount / 3 + 1);
		}
	}

	private void deleteTask(UploadTask task) {
		if (taskList != null) {
			taskList.remove(task);
		}
		if (task != null) {
			try {
				// The local file is removed both after success and after giving up. A null
				// localPath makes new File throw, which the catch absorbs.
				StoragePaths.deleteDir(new File(task.localPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void stopRemoteService() {
		Logger.i(LOG_TAG, "stop remote service");
		try {
			Intent intent = new Intent(context, RemoteService.class);
			// RemoteService stops on this command only if its manager reports no pending tasks at
			// that moment.
			intent.putExtra(CommandConstants.EXTRA_CMD_ID, CommandConstants.CMD_STOP_SERVICE);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean hasPendingTasks() {
		return taskList != null && !taskList.isEmpty();
	}

	private void beginUpload(UploadTask task, long currentTimeMillis) {
		Logger.i(LOG_TAG, "upload task path:" + task.localPath + ", retryCount:" + task.retryCount);

		currentTask = task;
		// The 30-minute timeout in processTaskList is measured from the start time set here.
		task.lastStartTime = currentTimeMillis;

		uploadObject(task);
	}

	/**
	 * 上传资源
	 */
	public void uploadObject(UploadTask task) {
		// 构造上传请求
		task.request = new PutObjectRequest(BUCKET_NAME, task.remotePath, task.localPath);
		// Cancelling the previous shared request first keeps a single upload handle in flight on
		// this path.
		cancelUpload();// 防止出现多请求的情况

		// 异步上传
		if (ossClient == null) {
			ossClient = createOssClient();
		}

		// The task itself is the completion callback, so results come back through onSuccess and
		// onFailure as handler messages.
		uploadTask = ossClient.asyncPutObject(task.request, task);
		Logger.i(LOG_TAG, "start async putObject, local filepath:" + task.localPath);
	}
}
