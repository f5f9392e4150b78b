/*
 * Hands upload requests to a lazily created RemoteOssTaskManager. On a stop command it stops
 * itself only when that manager has nothing queued. The manager sends that stop command once its
 * list empties, and onDestroy resets it.
 */
package com.telnevia.b2s.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telnevia.b2s.upload.RemoteOssTaskManager;
import com.gardenor.afast.log.Logger;

public class RemoteService extends Service implements CommandConstants {
	private RemoteOssTaskManager uploadManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		log("onCreate");
		super.onCreate();
	}

	private void log(String msg) {
		Logger.w("RemoteService", msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand:" + flags + "," + startId);
		int ret = super.onStartCommand(intent, flags, startId);
		// The one-pass loop lets break jump to the shared return; a null intent, which a restarted
		// service can receive, is ignored.
		do {
			if (intent == null) {
				break;
			}
			int cmdId = intent.getIntExtra(EXTRA_CMD_ID, 0);
			switch (cmdId) {
			case CMD_YY_LOG:
			case CMD_TEN:
			case CMD_AI_RECORD:
			case CMD_AI_LOG:
				// log文件上传获取云Oss上传
				if (uploadManager == null) {
					uploadManager = new RemoteOssTaskManager(this);
				}
				uploadManager.submitTask(intent);
				break;

			case CMD_STOP_SERVICE:
				// Without a manager there is nothing pending, so the service stops.
				if (!hasUploadTasks()) {
					this.stopSelf();
				}
				break;
			}

		} while (false);
		return ret;
	}

	private boolean hasUploadTasks() {
		return uploadManager != null && uploadManager.hasPendingTasks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestory()");
		if (uploadManager != null) {
			uploadManager.reset();
		}
	}
}
