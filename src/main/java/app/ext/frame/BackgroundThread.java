/*
 * Owns one lazily started HandlerThread and a Handler on its looper, giving a shared worker thread
 * for posting Runnables. getInstance keeps a single instance in the CacheManager, and the static
 * post helpers all go through getInstance().getHandler(), which creates the thread on first use.
 * close drops queued work and stops the thread; a later getLooper or getHandler starts a new one.
 */
package app.ext.frame;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ext.cache.CacheManager;

import java.io.Closeable;

public class BackgroundThread implements Closeable {
    private Handler handler = null;
    private HandlerThread thread = null;

    public BackgroundThread() {
    }

    public synchronized Looper getLooper() {
        if (thread == null) {
            thread = new HandlerThread(BackgroundThread.class.getName() + "-Thread");
            thread.start();
        }
        // HandlerThread.getLooper blocks until the started thread has prepared its looper.
        return thread.getLooper();
    }

    public synchronized Handler getHandler() {
        if (handler != null) return handler;
        handler = new Handler(getLooper());
        return handler;
    }

    @Override
    public void close() {
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (thread != null) {
            if (thread.isAlive()) {
                // quit discards messages still queued, and join then waits at most 200 ms for the
                // thread to end.
                thread.quit();
                try {
                    thread.join(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            thread = null;
        }
    }


    public synchronized static BackgroundThread getInstance() {
        // Without a CacheManager instance, get returns null and put stores nothing, so each call
        // makes a new BackgroundThread with its own thread.
        BackgroundThread instance = (BackgroundThread) CacheManager.get(BackgroundThread.class.getName());
        if (instance == null) {
            instance = new BackgroundThread();
            CacheManager.put(BackgroundThread.class.getName(), instance);
        }
        return instance;
    }

    public static Handler getWorkerHandler() {
        return getInstance().getHandler();
    }

    public static Looper getWorkerLooper() {
        return getInstance().getLooper();
    }

    /**
     * post
     *
     * @param r The runnable.
     */
    public static boolean post(Runnable r) {
        // Returns Handler.post's result, which is false if the looper is exiting.
        return getWorkerHandler().post(r);
    }

    /**
     * postAtTime
     *
     * @param r           The runnable.
     * @param uptimeMillis The uptime.
     */
    public static boolean postAtTime(Runnable r, long uptimeMillis) {
        // uptimeMillis is on the SystemClock.uptimeMillis time base.
        return getWorkerHandler().postAtTime(r, uptimeMillis);
    }

    /**
     * postDelayed
     *
     * @param r           The runnable.
     * @param delayMillis The delay.
     */
    public static boolean postDelayed(Runnable r, long delayMillis) {
        return getWorkerHandler().postDelayed(r, delayMillis);
    }

    /**
     * removeCallbacks
     *
     * @param r The runnable.
     */
    public static void removeCallbacks(Runnable r) {
        getWorkerHandler().removeCallbacks(r);
    }

}
