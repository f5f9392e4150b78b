/*
 * Opening a PDF is split between a worker thread and a main-looper handler. The worker reads the
 * PDF and writes page PNGs; the handler publishes the results into the public fields and forwards
 * every message to callback. requestId ties the two together: open and close both bump it, and the
 * worker loop and each runnable it posts compare their own id with it, so work for an outdated
 * open stops or is dropped. Pages whose PNG is at least as new as the PDF are reused, so reopening
 * renders only missing or outdated pages.
 */
package com.telnevia.talkcore.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * pdf控制逻辑: opens a courseware PDF and renders its pages to PNG files beside it, on a worker
 * thread. The callback hears, on the main thread: 11 when the document is open (pageCount and
 * pagePaths set), 12 for each page image (arg1 the document's load id, arg2 the page, obj the
 * image's file:// url) and 13 with a text to show when the file cannot be read. Each open gets a
 * new requestId; work for an older request is dropped.
 */
public class PdfDocument implements Handler.Callback {
    public static final int MSG_OPENED = 11;
    public static final int MSG_PAGE_DONE = 12;
    public static final int MSG_TOAST = 13;

    public Logger2 log = new Logger2().configure(true, null, "PdfDoc");
    public Handler.Callback callback;
    public Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Volatile because the worker thread reads it in its render loop while the main thread changes
     * it.
     */
    public volatile int requestId;
    /**
     * The id whose page count and paths the fields now hold; set only when an open is published.
     */
    public int loadedId;
    public int pageCount;
    public ArrayList<String> pagePaths = new ArrayList<String>();
    public int serverPage;
    public int currentItem;
    private boolean opened;

    /**
     * False after close or a newer open, even while an older load's pages are still arriving.
     */
    public boolean isOpened() {
        return opened && loadedId == requestId;
    }

    public void open(final String filePath) {
        close();
        // open bumps requestId twice, once in close and once here; only the value from here is
        // matched by this load's work.
        final int id = ++requestId;
        new Thread("pdf-doc-" + id) {
            @Override
            public void run() {
                load(id, filePath);
            }
        }.start();
    }

    public void close() {
        opened = false;
        pageCount = 0;
        pagePaths = new ArrayList<String>();
        ++requestId;
    }

    public void release() {
        close();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (callback != null) {
            callback.handleMessage(msg);
        }
        return true;
    }

    private void load(final int id, String filePath) {
        File pdf = new File(filePath);
        // Pages go to a sibling folder, e.g. /a/b.pdf gives /a/b.pdf_pages/0.png.
        File dir = new File(filePath + "_pages");
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        try {
            fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            final int count = renderer.getPageCount();
            final ArrayList<String> paths = new ArrayList<String>(count);
            for (int i = 0; i < count; i++) {
                File png = new File(dir, i + ".png");
                // A null entry marks a page still to be rendered; a PNG older than the PDF counts
                // as missing.
                paths.add(png.exists() && png.lastModified() >= pdf.lastModified() ? "file://" + png.getAbsolutePath() : null);
            }
            log.log(id + ":open:" + filePath + ",pages=" + count);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (id != requestId) {
                        return;
                    }
                    loadedId = id;
                    pageCount = count;
                    pagePaths = paths;
                    opened = true;
                    handler.sendEmptyMessage(MSG_OPENED);
                }
            });
            dir.mkdirs();
            // Rechecked before each page so that close or a newer open stops rendering before the
            // next page.
            for (int i = 0; i < count && id == requestId; i++) {
                if (paths.get(i) != null) {
                    continue;
                }
                File png = new File(dir, i + ".png");
                PdfRenderer.Page page = renderer.openPage(i);
                // Twice the page size, e.g. a 595x842 page gives a 1190x1684 image.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                // Filled with white first so that pages with no painted background do not come out
                // transparent.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                FileOutputStream out = new FileOutputStream(png);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                bitmap.recycle();
                final int index = i;
                final String url = "file://" + png.getAbsolutePath();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both ids must match so the url is written only into the list published
                        // by this same load.
                        if (id != loadedId || id != requestId) {
                            return;
                        }
                        pagePaths.set(index, url);
                        handler.obtainMessage(MSG_PAGE_DONE, id, index, url).sendToTarget();
                    }
                });
            }
        } catch (Exception e) {
            log.log(id + ":open failed:" + filePath, e);
            // A load that a newer open or close has replaced fails without showing any text.
            if (id == requestId) {
                handler.obtainMessage(MSG_TOAST, "课件打开失败").sendToTarget();
            }
        } finally {
            try {
                if (renderer != null) {
                    renderer.close();
                }
                if (fd != null) {
                    fd.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
