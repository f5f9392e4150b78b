/*
 * Stores a list of account strings as newline-separated text in a file on external storage.
 * saveAccounts and loadAccounts both call getAccountFile, which creates the directory and file on
 * demand and returns null when external storage is not mounted. In that case saving does nothing
 * and loading returns an empty list. Saving rewrites the whole file and skips null and empty
 * entries, so loading gives back the same non-empty entries in order.
 */
package com.telnevia.b2s.account;

import android.content.Context;
import android.os.Environment;

import com.gardenor.afast.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AccountCache {
	public static final String FILE_PREFIX = "" ;
	/**
	 * Computed once when the class loads, so a later change of the external storage location is
	 * not picked up.
	 */
	public static final String STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FILE_PREFIX;
	/**
	 * AccountHistoryAdapter also reads this, both as its list capacity and as the limit it checks
	 * when trimming.
	 */
	public static final int MAX_COUNT = 10;

	public static void saveAccounts(Context context, List<String> accounts){
		if (accounts == null)return;
		File file = getAccountFile(context);
		if (file != null){
			file.delete();
			boolean flag = true;
			try {
				FileOutputStream fos = new FileOutputStream(file,false);
				for (String account: accounts){
					if (account!=null && !StringUtil.isEmpty(account)){
						// flag stays true until the first entry is written, so separators go only
						// between entries and the file has no trailing newline. For the entries a,
						// empty, b the file holds a, a newline, then b.
						if (!flag){
							fos.write("\n".getBytes());
						}
						fos.write(account.getBytes());
						flag = false;
					}
				}
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public static List<String> loadAccounts(Context context){
		List<String> accounts =  new LinkedList<>();
		File file = getAccountFile(context);
		if (file != null){
			try {
				FileInputStream fis =  new FileInputStream(file);
				StringBuilder sb = new StringBuilder();
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = fis.read(buf))!=-1){
					sb.append(new String(buf,0,len));
				}
				// Blank pieces are dropped below. On any read error the partial list is cleared,
				// so callers get either every entry or none.
				String[] strings = sb.toString().split("\n");
				if (strings != null){
					for (int i=0; i< strings.length;i++){
						if (strings[i]!=null && !StringUtil.isEmpty(strings[i])){
							accounts.add(strings[i]);
						}
					}
				}
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				accounts.clear();
			}
		}
		return accounts;
	}

	public static File getAccountFile(Context context){
		File file = null;
		// Returns null when storage is not mounted or the directory cannot be made. A
		// createNewFile failure is only logged, so the returned File may not exist.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String dir = STORAGE_DIR + File.separator + "accounts";
			File file_dir = new File(dir);
			file_dir.mkdirs();

			if (file_dir.isDirectory()) {
				file = new File(file_dir, "accounts.txt");
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
}
