/*
 * Stand-in for the video cache proxy library (com.danikula.videocache), which no registry serves.
 * No proxy server runs here: getProxyUrl(String) answers the address the player can open, which
 * is file:// of the cached copy when the cache folder holds one (named by the MD5 of the URL, with
 * the URL's extension), and the original URL otherwise. Built with HttpProxyCacheServer.Builder:
 * cacheDirectory(File) cache folder, maxCacheFilesCount(int) most files, maxCacheSize(long) most
 * bytes (kept; the stand-in writes nothing to the cache, so trims nothing), build() build.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpProxyCacheServer {

    private final File cacheRoot;
    private final int maxCacheFilesCount;
    private final long maxCacheSize;

    private HttpProxyCacheServer(File cacheRoot, int maxCacheFilesCount, long maxCacheSize) {
        this.cacheRoot = cacheRoot;
        this.maxCacheFilesCount = maxCacheFilesCount;
        this.maxCacheSize = maxCacheSize;
    }

    /** The address to play url from: the cached copy if there is one, else url itself. */
    public String getProxyUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        File cached = new File(cacheRoot, cacheName(url));
        if (cached.isFile() && cached.length() > 0) {
            return Uri.fromFile(cached).toString();
        }
        return url;
    }

    private static String cacheName(String url) {
        String path = Uri.parse(url).getPath();
        String extension = "";
        if (path != null) {
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            if (dot > slash && path.length() - dot <= 5) {
                extension = path.substring(dot);
            }
        }
        return md5(url) + extension;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builder of the proxy. */
    public static final class Builder {

        private File cacheRoot;
        private int maxCacheFilesCount;
        private long maxCacheSize;

        public Builder(Context context) {
            cacheRoot = new File(context.getApplicationContext().getCacheDir(), "video-cache");
        }

        /** The cache folder. */
        public Builder cacheDirectory(File cacheDirectory) {
            cacheRoot = cacheDirectory;
            return this;
        }

        /** The most files kept in the cache. */
        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        /** The most bytes kept in the cache. */
        public Builder maxCacheSize(long size) {
            maxCacheSize = size;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot, maxCacheFilesCount, maxCacheSize);
        }
    }
}
