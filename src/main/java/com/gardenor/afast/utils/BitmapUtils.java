package com.gardenor.afast.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    /** Longest side a picture keeps when decoded by getSmallBitmap. */
    private static final int SMALL_SIZE = 1280;

    public static void saveBitmap2Local(File file, Bitmap bitmap) {
        saveBitmap2Local(file, bitmap, 100);
    }

    /** Writes bitmap to file as JPEG at quality (0-100). A null file or bitmap writes nothing. */
    public static void saveBitmap2Local(File file, Bitmap bitmap, int quality) {
        if (file == null || bitmap == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the picture at path scaled down by a power of two until its longest side is at most
     * SMALL_SIZE; null when it can't be decoded.
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longest / sample > SMALL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
