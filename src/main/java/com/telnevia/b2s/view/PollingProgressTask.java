/*
 * Polls DownloadManager progress for one key on the main thread. start posts the first check. Each
 * run reports the value through onProgress and reposts while it is between 0 and 99. A negative
 * value ends in onFailed, and 100 cancels the key and ends in onComplete. The handler is static,
 * and each task removes only its own callbacks.
 */
package com.telnevia.b2s.view;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import app.download.DownloadManager;

public abstract class PollingProgressTask implements Runnable {
    public static Handler handler = new Handler(Looper.getMainLooper());
    public String key = null;

    public void scheduleCheck(int delay) {
        handler.removeCallbacks(this);
        // A negative delay only cancels a pending check; stop uses this.
        if (delay < 0) return;
        if (delay > 0) {
            handler.postDelayed(this, 500);
        } else {
            handler.post(this);
        }
    }

    public void start(String key) {
        this.key = key;
        scheduleCheck(0);
    }

    public void stop(boolean cancel) {
        if (key != null) {
            if (cancel) DownloadManager.cancel(key);
            key = null;
            scheduleCheck(-1);
        }
    }

    @Override
    public void run() {
        // A null key means the task was stopped, failed or completed, so a queued check does
        // nothing.
        if (key == null) return;
        int progress = DownloadManager.getProgress(key);
        onProgress(progress);
        if (progress > -1 && progress < 100) {
            scheduleCheck(100);
        }
    }

    protected void onProgress(int progress) {
        if (progress < 0) {
            updateProgress(0);
            onFailed();
            // Clearing the key also stops any check still queued.
            key = null;
            return;
        }

        updateProgress(progress);
        if (progress < 100) return;
        if (key != null) {
            DownloadManager.cancel(key);
            key = null;
        }
        onComplete();
    }

    protected abstract boolean updateProgress(int progress);
    protected void onFailed(){}
    protected void onComplete(){}

    public static class ProgressBarTask extends PollingProgressTask {
        protected ProgressBar progressBar;

        public ProgressBarTask startWith(String key, ProgressBar progressBar) {
            // start only posts the first check, so the bar assigned next is in place when run
            // executes.
            super.start(key);
            this.progressBar = progressBar;
            return this;
        }

        @Override
        protected boolean updateProgress(int progress) {
            // Returns whether the bar changed; an equal value is not set again.
            if (progressBar == null) return false;
            if (progressBar.getProgress() == progress) return false;
            progressBar.setProgress(progress);
            return true;
        }
    }
}
