package org.telrofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * File helpers of the recognizer: grammar, dictionary and config files are read and written as
 * UTF-8 text.
 */
public class AsrUtils {

	/**
	 * Reads at most max characters of the file, or null when it can't be read.
	 */
	public static String readFile(String path, int max) {
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
			char[] buffer = new char[Math.max(max, 0)];
			int total = 0;
			int n;
			while (total < buffer.length && (n = reader.read(buffer, total, buffer.length - total)) > 0) {
				total += n;
			}
			return new String(buffer, 0, total);
		} catch (IOException e) {
			return null;
		} finally {
			close(reader);
		}
	}

	/**
	 * Writes text to the file, replacing it; returns false when it can't be written.
	 */
	public static boolean writeFile(String path, String text) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(toFile(path));
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * The file at path, with its folder made.
	 */
	public static File toFile(String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return file;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
