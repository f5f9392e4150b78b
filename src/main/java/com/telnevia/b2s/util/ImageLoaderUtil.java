/*
 * Wraps the shared Universal Image Loader instance. The factory methods build DisplayImageOptions
 * that use one or three drawables for the loading, failure and empty-URI states and always cache
 * in memory and on disk. The options differ only in the displayer that shapes the bitmap. The
 * display methods turn a file path, a URL or a drawable id into a loader URI. URL loads go through
 * FadeInListener, which fades an image in only the first time its URI completes in the process.
 * appendResizeParams adds an x-oss-process resize query only to URLs whose host is in cdnHosts,
 * and returns every other URL unchanged.
 */
package com.telnevia.b2s.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.telnevia.b2s.view.RoundedCornersTransformation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.frame.ViewHelper.DensityUtil;

public class ImageLoaderUtil {

    /**
     * Every displayUrl call shares this listener, and its record of shown URIs is static, so it
     * lasts for the life of the process.
     */
    public static ImageLoadingListener listener = new FadeInListener();
    /**
     * These are exact host names. isCdnHost compares them with equals, so a subdomain or a host
     * written in different letter case does not match.
     */
    private static String[] cdnHosts = new String[]{
            "s0.cdn.example",
            "s1.cdn.example",
            "s2.cdn.example",
            "s3.cdn.example",
            "s4.cdn.example",
            "s5.cdn.example",
            "s6.cdn.example",
            "s7.cdn.example",
            "s8.cdn.example",
            "s9.cdn.example",
            "img.cdn.example",
    };
    public static ImageLoader loader = ImageLoader.getInstance();

    /**
     * The same res is used for the loading, failure and empty-URI states, and radius is given to
     * RoundedBitmapDisplayer as the corner radius in pixels.
     */
    public static DisplayImageOptions displayOptions(int res, int radius) {
        return buildOptions(res, res, res, radius);
    }

    public static DisplayImageOptions buildOptions(int onLoading, int onFail, int onEmpty, int round) {
        return new DisplayImageOptions.Builder().showImageOnLoading(onLoading).showImageOnFail(onFail).showImageForEmptyUri(onEmpty)
                .cacheInMemory(true).cacheOnDisk(true).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(round)).build();
    }

    /**
     * res fills all three state images, and border and the three corner values are passed in this
     * order to RoundedCornersTransformation.
     */
    public static DisplayImageOptions buildPaddedOptions(int res, int border, int topLeft, int topRight,
            int bottomRight) {
        return buildCustomOptions(res, res, res, border, topLeft, topRight, bottomRight);
    }

    public static DisplayImageOptions buildCustomOptions(int onLoading, int onFail, int onEmpty,
            int border, int topLeft, int topRight, int bottomRight) {
        return new DisplayImageOptions.Builder().showImageOnLoading(onLoading).showImageOnFail(onFail).showImageForEmptyUri(onEmpty)
                .cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedCornersTransformation(border, topLeft, topRight,
                        bottomRight)).build();
    }

    /**
     * Same as buildBasicOptions with one drawable for all three states, so no displayer is set and
     * the loader's default one is used.
     */
    public static DisplayImageOptions simpleOptions(int res) {
        return buildBasicOptions(res, res, res);
    }

    public static DisplayImageOptions buildBasicOptions(int onLoading, int onFail, int onEmpty) {
        return new DisplayImageOptions.Builder().showImageOnLoading(onLoading).showImageOnFail(onFail).showImageForEmptyUri(onEmpty)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * SimpleBitmapDisplayer shows the bitmap as it is, with no rounding and no animation at
     * display time.
     */
    public static DisplayImageOptions buildFadeOptions(int res) {
        return new DisplayImageOptions.Builder().showImageOnLoading(res).showImageOnFail(res).showImageForEmptyUri(res)
                .cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
    }

    public static void displayFile(String imagePath, ImageView imageView, DisplayImageOptions options) {
        loader.displayImage("file://" + imagePath, imageView, options);
    }

    /**
     * Only this method passes the fade-in listener, so file and drawable images appear without it.
     */
    public static void displayUrl(String imagePath, ImageView imageView, DisplayImageOptions options) {
        loader.displayImage(imagePath, imageView, options, listener);
    }

    /**
     * The drawable scheme with a resource id makes the loader read the image from the app's
     * resources.
     */
    public static void displayDrawable(int drawableId, ImageView imageView, DisplayImageOptions options) {
        loader.displayImage("drawable://" + drawableId, imageView, options);
    }

    /**
     * The sizes are in dp and are converted to pixels. A value of -1 skips the conversion, so
     * appendResizeParams still reads it as "leave out".
     */
    public static String buildResizedUrl(String raw, int width, int height) {
        int w = width == -1 ? -1 : DensityUtil.dpToPx(width);
        int h = height == -1 ? -1 : DensityUtil.dpToPx(height);
        return appendResizeParams(raw, w, h);
    }

    /**
     * Adds an OSS resize parameter for known image hosts. A size of -1 is left out,
     * a size of 0 is replaced by the default size.
     */
    public static String appendResizeParams(String raw, int width, int height) {
        // When both sizes are -1 no resize is wanted, and the URL is returned as it is.
        if ((width != -1 || height != -1)) {
            if (isCdnHost(raw)) {
                final StringBuilder builder = new StringBuilder();
                builder.append(raw);
                // An existing query string is kept by appending with & instead of a second ?.
                if (raw.contains("?")) {
                    builder.append("&");
                } else {
                    builder.append("?");
                }
                builder.append("x-oss-process=image/resize,m_lfit");
                width = width == 0 ? DensityUtil.screenWidth : width;
                height = height == 0 ? DensityUtil.screenHeight : height;
                // The height parameter is written before the width whenever both are present.
                if (height != -1) {
                    builder.append(",h_").append(height);
                }
                if (width != -1) {
                    builder.append(",w_").append(width);
                }
                return builder.toString();
            }
        }
        return raw;
    }

    /**
     * Returns false for an empty or unparseable URL, or for one with no host such as a relative
     * path, so these inputs are never resized.
     */
    private static boolean isCdnHost(String url) {
        final boolean empty = TextUtils.isEmpty(url);
        if (!empty) {
            try {
                final URI uri = new URI(url);
                final String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    for (int index = 0; index < cdnHosts.length; index++) {
                        if (host.equals(cdnHosts[index])) {
                            return true;
                        }
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Remembered URIs are never removed, so an image shown again, even in another view, appears
     * without the fade.
     */
    public static class FadeInListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
        final static List<String> shownUrls = Collections
                .synchronizedList(new LinkedList<String>());


        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Nothing is recorded for a null bitmap, so a later successful load of the same URI
            // can still fade in.
            if (loadedImage != null) {
                final ImageView imageView = (ImageView) view;
                // Fade in only the first time an image is shown
                final boolean firstDisplay = !shownUrls.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 500 ms, and the URI is recorded once the animation has
                    // started.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUrls.add(imageUri);
                }
            }

        }
    }
}
