/*
 * Holds download status codes and the post-download hooks a DownloadTask carries.
 * CommitFileCallback moves the finished download file onto the task's target file2. UnzipCallback
 * does that move first, then checks that no archive entry resolves outside the target directory,
 * extracts the archive there and optionally runs Verifier with a key and value. UnzipCallback
 * returns false for a failed download, an empty directory, an entry outside the directory or any
 * exception.
 */
package app.download;

import android.text.TextUtils;

import app.util.Verifier;

import com.gardenor.afast.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public interface DownloadCallbacks {
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_DONE = 5;

	public static final String DEFAULT_SUFFIX = "";
	public static final String DEFAULT_NAME = "";

	public interface PostDownloadCallback {
		/**
		 * 下载结束后的文件处理。
		 * 
		 * @param item
		 *            DownloadTask，包含下载所有信息
		 */
		public boolean onPostDownload(DownloadTask item, boolean success);
	}

	public interface PostUiCallback extends PostDownloadCallback {
		public boolean onPostUI(DownloadTask item, boolean success);
	}

	public static class CommitFileCallback implements PostDownloadCallback {

		@Override
		public boolean onPostDownload(DownloadTask item, boolean success) {
			// Only a successful download is moved, but the result is true either way, so it does
			// not show whether the move took place.
			if (success) {
				commitFile(item);
			}
			return true;
		}

		public static void commitFile(DownloadTask item) {
			// 将下载文件转化为可用文件
			File srcfile = item.getFile();
			if (!srcfile.exists()) {
				return;
			}

			// An older file at the target is removed first, unless it is the same path as the
			// source, so the rename goes to a free name.
			File file = item.file2;
			if (file.exists() && !file.equals(srcfile)) {
				file.delete();
			}
			srcfile.renameTo(file);
		}
	}

	public static class UnzipCallback extends CommitFileCallback {
		public String targetDir;
		public boolean deleteAfter = false;
		public String expectedKey, expectedValue;

		public UnzipCallback(String dir, boolean delete) {
			targetDir = dir;
			deleteAfter = delete;
		}

		public UnzipCallback(String dir, String k, String v) {
			this(dir, true);
			expectedKey = k;
			expectedValue = v;
		}

		@Override
		public boolean onPostDownload(DownloadTask item, boolean success) {
			// The commit runs first, so the archive is read from file2 rather than from the
			// download path.
			super.onPostDownload(item, success);

			if (success && !TextUtils.isEmpty(targetDir)) {
				try {
					if (!entriesStayInside(item.file2.getAbsolutePath(),
							targetDir)) {
						return false;
					}
					ZipUtil.unzip(item.file2
							.getAbsolutePath(), targetDir);
					if (!TextUtils.isEmpty(expectedKey)
							&& !TextUtils.isEmpty(expectedValue)) {
						return Verifier.verify(expectedKey, expectedValue);
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					// This runs on every exit from the try, including the early return on an entry
					// outside the directory, so with deleteAfter the archive is deleted whatever
					// the result.
					if (deleteAfter) {
						try {
							item.file2.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return false;
		}

		private static boolean entriesStayInside(String zipPath, String dir)
				throws IOException {
			// The base and each entry's target are made canonical so that '..' parts and links are
			// resolved before the prefix test. The trailing separator stops a sibling such as
			// /data/appX from matching the base /data/app.
			File base = new File(dir).getCanonicalFile();
			String basePath = base.getPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			ZipFile zip = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					File out = new File(base, entries.nextElement().getName())
							.getCanonicalFile();
					if (!out.equals(base) && !out.getPath().startsWith(prefix)) {
						return false;
					}
				}
			} finally {
				zip.close();
			}
			return true;
		}
	}
}
