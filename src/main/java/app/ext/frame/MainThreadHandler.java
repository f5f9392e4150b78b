/*
 * Keeps one Handler on the main looper, created on first use and held by an instance stored in the
 * CacheManager. Static helpers post or remove Runnables on it. close removes everything pending
 * and drops the handler, so the next getHandler builds a fresh one.
 */
package app.ext.frame;

import android.os.Handler;
import android.os.Looper;

import ext.cache.CacheManager;

import java.io.Closeable;

public class MainThreadHandler implements Closeable {

    public Handler handler = null;


    public MainThreadHandler() {
    }


    public Handler getHandler() {
        // Created lazily; the Handler runs its work on the main thread whichever thread calls
        // this.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }


    /**
     * Synchronized on the class so two callers don't each store an instance. Without a
     * CacheManager instance nothing is stored, and a new holder is made on each call.
     */
    public synchronized static Handler getMainHandler() {
        MainThreadHandler instance = (MainThreadHandler) CacheManager.get(MainThreadHandler.class.getName());
        if (instance == null) {
            instance = new MainThreadHandler();
            CacheManager.put(MainThreadHandler.class.getName(), instance);
        }
        return instance.getHandler();
    }


    /**
     * post
     *
     * @param r The runnable.
     */
    public static boolean post(Runnable r) {
        return getMainHandler().post(r);
    }

    /**
     * postAtTime
     *
     * @param r           The runnable.
     * @param uptimeMillis The uptime.
     */
    public static boolean postAtTime(Runnable r, long uptimeMillis) {
        return getMainHandler().postAtTime(r, uptimeMillis);
    }

    /**
     * postDelayed
     *
     * @param r           The runnable.
     * @param delayMillis The delay.
     */
    public static boolean postDelayed(Runnable r, long delayMillis) {
        return getMainHandler().postDelayed(r, delayMillis);
    }


    /**
     * removeCallbacks
     *
     * @param r The runnable.
     */
    public static void removeCallbacks(Runnable r) {
        getMainHandler().removeCallbacks(r);
    }


    @Override
    public void close() {
        if (handler != null) {
            // null removes every pending Runnable and message posted to this handler.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

}
