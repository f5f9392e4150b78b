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

import z.f.a.b.c.b_2;
import z.f.a.b.c.e_2;
import z.f.a.b.c_2;
import z.f.a.b.d_2;
import z.f.a.b.f.a_2;
import app.frame.ViewHelper.DensityUtil;

public class ImageLoaderUtil {

    public static a_2 listener = new FadeInListener();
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
    public static d_2 loader = d_2.a();

    public static c_2 displayOptions(int res, int radius) {
        return buildOptions(res, res, res, radius);
    }

    public static c_2 buildOptions(int onLoading, int onFail, int onEmpty, int round) {
        return new c_2.a_2().a(onLoading).c(onFail).d(onEmpty)
                .b(true).c(true).a(new z.f.a.b.c.c_2(round)).d();
    }

    public static c_2 buildPaddedOptions(int res, int border, int topLeft, int topRight,
            int bottomRight) {
        return buildCustomOptions(res, res, res, border, topLeft, topRight, bottomRight);
    }

    public static c_2 buildCustomOptions(int onLoading, int onFail, int onEmpty,
            int border, int topLeft, int topRight, int bottomRight) {
        return new c_2.a_2().a(onLoading).c(onFail).d(onEmpty)
                .b(true).c(true).a(new RoundedCornersTransformation(border, topLeft, topRight,
                        bottomRight)).d();
    }

    public static c_2 simpleOptions(int res) {
        return buildBasicOptions(res, res, res);
    }

    public static c_2 buildBasicOptions(int onLoading, int onFail, int onEmpty) {
        return new c_2.a_2().a(onLoading).c(onFail).d(onEmpty)
                .b(true).c(true).d();
    }

    public static c_2 buildFadeOptions(int res) {
        return new c_2.a_2().a(res).c(res).d(res)
                .b(true).c(true).a(new e_2()).d();
    }

    public static void displayFile(String imagePath, ImageView imageView, c_2 options) {
        loader.a("file://" + imagePath, imageView, options);
    }

    public static void displayUrl(String imagePath, ImageView imageView, c_2 options) {
        loader.a(imagePath, imageView, options, listener);
    }

    public static void displayDrawable(int drawableId, ImageView imageView, c_2 options) {
        loader.a("drawable://" + drawableId, imageView, options);
    }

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
        if ((width != -1 || height != -1)) {
            if (isCdnHost(raw)) {
                final StringBuilder builder = new StringBuilder();
                builder.append(raw);
                if (raw.contains("?")) {
                    builder.append("&");
                } else {
                    builder.append("?");
                }
                builder.append("x-oss-process=image/resize,m_lfit");
                width = width == 0 ? DensityUtil.screenWidth : width;
                height = height == 0 ? DensityUtil.screenHeight : height;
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

    public static class FadeInListener extends z.f.a.b.f.d_2 {
        final static List<String> shownUrls = Collections
                .synchronizedList(new LinkedList<String>());


        @Override
        public void a(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                final ImageView imageView = (ImageView) view;
                // Fade in only the first time an image is shown
                final boolean firstDisplay = !shownUrls.contains(imageUri);
                if (firstDisplay) {
                    b_2.a(imageView, 500);
                    shownUrls.add(imageUri);
                }
            }

        }
    }
}
