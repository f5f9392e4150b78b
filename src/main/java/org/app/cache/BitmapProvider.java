/*
 * Callers get bitmaps through this lookup without knowing their source.
 */
package org.app.cache;

import android.graphics.Bitmap;

/**
 * 按名字提供bitmap
 */
public interface BitmapProvider
{
	Bitmap getBitmap(String name);
}
