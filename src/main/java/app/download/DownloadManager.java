package app.download;

import app.ext.frame.BackgroundThread;
import app.ext.frame.MainThreadHandler;
import app.http.HttpCenter;
import app.http.HttpConstants;
import app.http.HttpItem;
import app.http.ProgressStore;

import java.io.File;
import java.util.HashMap;

/**
 * Downloads by tag through HttpCenter. A download of a file that an earlier one left unfinished
 * resumes from the offset in its .ts side file (Range). When it ends, the callback's
 * onPostDownload runs on the worker thread and then, for a PostUiCallback, onPostUI on the main
 * thread. A task stays here, done or failed, until cancel(tag) or clear().
 */
public class DownloadManager implements DownloadCallbacks, HttpConstants.ResultListener {
	private static DownloadManager instance;

	private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
	private final HashMap<String, Integer> states = new HashMap<String, Integer>();

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Starts url into file under tag. A task already under tag is cancelled first; its partial file
	 * is where the new one resumes.
	 */
	public static DownloadTask startDownload(String tag, String url, File file,
			PostDownloadCallback callback) {
		DownloadManager dm = getInstance();
		DownloadTask task = new DownloadTask(tag, url, file, -1);
		task.setListener(callback);
		task.setClient(HttpCenter.getCallbackHandler());
		task.setCallback(dm);
		synchronized (dm) {
			DownloadTask old = dm.tasks.put(tag, task);
			if (old != null) {
				old.cancel(false);
			}
			dm.states.put(tag, STATUS_STARTED);
		}
		task.restart();
		return task;
	}

	public static DownloadTask getTask(String tag) {
		DownloadManager dm = getInstance();
		synchronized (dm) {
			return dm.tasks.get(tag);
		}
	}

	/**
	 * 0..99 while running (100 only once onPostDownload has run), 100 when done, -1 when failed or
	 * unknown.
	 */
	public static int getProgress(String tag) {
		DownloadManager dm = getInstance();
		synchronized (dm) {
			DownloadTask task = dm.tasks.get(tag);
			if (task == null) {
				return -1;
			}
			int state = dm.states.get(tag);
			if (state == STATUS_DONE) {
				return 100;
			}
			if (state == STATUS_FAILED) {
				return -1;
			}
			return Math.min(task.percent(100), 99);
		}
	}

	public static int getRunningCount() {
		DownloadManager dm = getInstance();
		synchronized (dm) {
			int count = 0;
			for (Integer state : dm.states.values()) {
				if (state == STATUS_STARTED) {
					count++;
				}
			}
			return count;
		}
	}

	/**
	 * Stops the task under tag and forgets it. Its partial file stays for a later resume.
	 */
	public static void cancel(String tag) {
		DownloadManager dm = getInstance();
		DownloadTask task;
		synchronized (dm) {
			task = dm.tasks.remove(tag);
			dm.states.remove(tag);
		}
		if (task != null) {
			task.cancel(false);
		}
	}

	/**
	 * Stops and forgets every task.
	 */
	public void clear() {
		DownloadTask[] all;
		synchronized (this) {
			all = tasks.values().toArray(new DownloadTask[tasks.size()]);
			tasks.clear();
			states.clear();
		}
		for (DownloadTask task : all) {
			task.cancel(false);
		}
	}

	@Override
	public void onStringResult(HttpItem item, int responseCode, String text, Exception e) {
		final DownloadTask task = (DownloadTask) item;
		final boolean success = e == null && (responseCode == 200 || responseCode == 206);
		if (e == null && !success) {
			// the body of an error answer is no part of the file: nothing to resume from
			task.getFile().delete();
			ProgressStore.deleteMeta(task.getFile());
		}
		BackgroundThread.post(new Runnable() {
			@Override
			public void run() {
				boolean ok = success;
				if (task.listener2 != null) {
					ok = task.listener2.onPostDownload(task, success) && success;
				}
				final boolean done = ok;
				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (DownloadManager.this) {
							// a task cancelled or replaced meanwhile reports no more
							if (tasks.get(task.tag2) != task) {
								return;
							}
							states.put(task.tag2, done ? STATUS_DONE : STATUS_FAILED);
						}
						if (task.listener2 instanceof PostUiCallback) {
							((PostUiCallback) task.listener2).onPostUI(task, done);
						}
					}
				});
			}
		});
	}
}
