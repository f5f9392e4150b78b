/*
 * Starts the upgrade download only when SyncManager has a version with an upgrade url, and keeps
 * the context, notification manager and handler for later use. While the download runs, a check
 * posted on the handler polls the download's progress every 500 ms. When the download ends, its
 * callbacks stop that polling, report the final state, open the installer on success and message
 * the handler. report is the single path that feeds both the event and the notification, and it
 * skips any percent equal to the one last sent.
 */
package com.telnevia.b2s.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.SyncManager;
import com.gardenor.afast.utils.FileProviderUtils;

import java.io.File;

import app.download.DownloadCallbacks;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.frame.EventCenter;

/**
 * The download of the app's new version, which LocalService runs (cmdid 2): the apk of
 * SyncManager.loadVersionBean() goes to the download folder while a notification and event 17301
 * (arg 0 to 100, -1 when it failed) show how far it is; the finished apk is handed to the
 * installer. When the download ends the task sends message 2 to the service's handler.
 */
public class PushTask {
    private static final String TAG = "app_upgrade";
    private static final String CHANNEL_ID = "channel_id";

    private Context context;
    private NotificationManager notificationManager;
    private Handler handler;
    private File apkFile;
    /**
     * Starts at -2, which is neither a percent nor the -1 of a failure, so the first report always
     * goes through.
     */
    private int lastPercent = -2;

    /**
     * Re-posts itself only while the progress is 0 to 99; for example 37 is reported and checked
     * again in 500 ms, while 100, -1 or any other value stops the polling and leaves the end to
     * onPostUI.
     */
    private final Runnable progressCheck = new Runnable() {
        @Override
        public void run() {
            int percent = DownloadManager.getProgress(TAG);
            if (percent >= 0 && percent < 100) {
                report(percent);
                handler.postDelayed(this, 500);
            }
        }
    };

    /** Starts the download; false when there is no new version's url to download. */
    public boolean start(Context context, NotificationManager notificationManager, Handler handler) {
        AppVersionBean bean = SyncManager.loadVersionBean();
        if (bean == null || TextUtils.isEmpty(bean.upgradeUrl)) {
            return false;
        }
        // The application context is kept because it is used later for the notification and the
        // installer, after the caller may be gone.
        this.context = context.getApplicationContext();
        this.notificationManager = notificationManager;
        this.handler = handler;
        // The folder has to exist before the apk file inside it is handed to the download.
        StoragePaths.getDownloadDir().mkdirs();
        apkFile = StoragePaths.getDownloadFile("b2s_" + bean.version + ".apk");
        DownloadManager.startDownload(TAG, bean.upgradeUrl, apkFile, new DownloadCallbacks.PostUiCallback() {
            @Override
            public boolean onPostDownload(DownloadTask item, boolean success) {
                if (success) {
                    DownloadCallbacks.CommitFileCallback.commitFile(item);
                }
                return true;
            }

            @Override
            public boolean onPostUI(DownloadTask item, boolean success) {
                // Without this, a check already queued could report a percent below 100 after the
                // final state was shown.
                PushTask.this.handler.removeCallbacks(progressCheck);
                report(success ? 100 : -1);
                if (success) {
                    install();
                }
                // Sent on success and on failure alike, so the handler hears of every finished
                // download.
                PushTask.this.handler.sendEmptyMessage(2);
                return true;
            }
        });
        // Shows 0% at once, before the first check runs 500 ms later.
        report(0);
        handler.postDelayed(progressCheck, 500);
        return true;
    }

    private void report(int percent) {
        // The 500 ms polling often reads the same percent; skipping it avoids resending the same
        // event and rebuilding the same notification.
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        EventCenter.send(17301, percent, null);
        // Without a notification manager, the event is still sent.
        if (notificationManager == null) {
            return;
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel; creating the same channel again is
            // harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "channel_name",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name));
        // The end states can be swiped away, while the running state is ongoing and shows a bar
        // out of 100.
        if (percent == -1) {
            builder.setContentText("下载失败").setAutoCancel(true);
        } else if (percent == 100) {
            builder.setContentText("下载完成").setAutoCancel(true);
        } else {
            builder.setContentText("正在下载 " + percent + "%").setProgress(100, percent, false).setOngoing(true);
        }
        try {
            // Every report uses the same tag and id 0, so it replaces the earlier notification
            // instead of adding one.
            notificationManager.notify(TAG, 0, builder.build());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The apk is given through the library's file-provider helper and marked as an Android
        // package, so the system opens its installer.
        FileProviderUtils.setIntentDataAndType(context, intent, "application/vnd.android.package-archive", apkFile, false);
        // Needed because the context is the application context and not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
