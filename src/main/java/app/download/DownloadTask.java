/*
 * Describes one download: an HttpItem request with a target file2, a tag, a retry count, a
 * post-download listener and a last access time. Its progress values come from the inherited
 * progress pair, where index 0 is the current size and index 1 the total.
 */
package app.download;

import app.http.HttpConstants;
import app.http.HttpItem;

import java.io.File;

public class DownloadTask extends HttpItem
		implements DownloadCallbacks, HttpConstants {
	public PostDownloadCallback listener2 = null;
	public String tag2;
	public long lastAccessTime;
	public int retryCount = 0;
	public File file2;

	public int bufferSize;

	public DownloadTask(String tag, String url, File file, int fileSize) {
		this.tag2 = tag;
		this.file2 = file;
		setUrl(url);
		setMode(256);
		// 临时下载文件名：在扩展名前插入 DEFAULT_NAME
		String fileName = file.getAbsolutePath();
		int pos = fileName.lastIndexOf('.');
		if (pos >= 0) {
			fileName = fileName.substring(0, pos) + DEFAULT_NAME
					+ fileName.substring(pos);
		} else {
			fileName += DEFAULT_NAME;
		}

		setDownloadFile(fileName, fileSize);

		touch();
	}

	public DownloadTask setListener(PostDownloadCallback listener) {
		this.listener2 = listener;
		return this;
	}

	public int percent(int count) {
		if (progress != null && progress.length >= 2 && progress[0] != 0
				&& progress[1] != 0) {
			if (listener2 != null) {
				// With a listener, the total is taken as one larger, so the result stays below
				// count. For example, 100 of 100 with count 100 gives 10000/101 = 99 here, against
				// 100 without a listener.
				return (int) (progress[0] * count / (progress[1] + 1));
			} else {
				return (int) (progress[0] * count / (progress[1]));
			}
		}
		return 0;
	}

	public boolean isExpired(int secs) {
		// For example, secs 60 counts the task as expired once touch was last called more than
		// 60000 ms ago.
		long cur = System.currentTimeMillis() - secs * 1000;
		if (lastAccessTime < cur) {
			return true;
		}
		return false;
	}

	public void touch() {
		lastAccessTime = System.currentTimeMillis();
	}

	public long getCurrentSize() {
		if (progress != null) {
			return progress[0];
		}
		return 0;
	}

	public long getTotalSize() {
		if (progress != null) {
			return progress[1];
		}
		return 1;
	}
}
