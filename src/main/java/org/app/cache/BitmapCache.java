/*
 * Loads bitmaps from files under one directory and keeps each decoded bitmap in memory, keyed by
 * file name. The cache lasts until the directory changes or clear is called.
 */
package org.app.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

/**
 * 缓存bitmap
 */
public class BitmapCache implements BitmapProvider
{
	private String path;
	private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	
	/**
	 * 清除缓存
	 */
	public void clear()
	{
		path = null;
		bitmaps.clear();
	}
	
	/**
	 * 设置缓存路径
	 * 
	 * @param path 路径
	 */
	public void setPath(String path)
	{
		if (path == null)
		{
			clear();
			return;
		}
		
		// Setting the same path again keeps the bitmaps already decoded, while any other path
		// drops them.
		if (path.equals(this.path)) return;
		
		clear();
		this.path = path;
	}
	
	@Override
	public Bitmap getBitmap(String name)
	{
		// 缓存以补全扩展名后的名字为键
		if (!name.endsWith(".png") && !name.endsWith(".jpg")) name = name + ".png";
		
		Bitmap bitmap = bitmaps.get(name);
		if (bitmap != null) return bitmap;
		
		File file = new File(path, name);
		String fileName = file.getAbsolutePath();
		// decodeFile returns null when the file can't be decoded, and such results are not cached,
		// so a later call reads the file again.
		bitmap = BitmapFactory.decodeFile(fileName);
		if (bitmap != null)
		{
			bitmaps.put(name, bitmap);
			return bitmap;
		}
		
		return null;
	}
}
