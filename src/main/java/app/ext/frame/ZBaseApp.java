/*
 * Application base that, in the main process only, creates the CacheManager, stores itself under
 * APP_KEY and installs it as the shared instance the frame helpers look up. It closes that cache
 * on terminate.
 */
package app.ext.frame;

import android.app.Application;
import android.util.Log;

import ext.cache.CacheManager;

public class ZBaseApp extends Application implements AppConstants {

    public CacheManager cacheManager = null;


    public static void logError(String msg) {
        Log.e("ZBaseApp", msg);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        app.frame.ViewHelper.DensityUtil.init(this);

        // A null process name is treated as the main process by initForProcess.
        initForProcess(this.getPackageName(), AppUtils.getProcessName(this));

    }


    protected void initForProcess(String packageName, String processName) {
        logError("onInit:" + processName);
        // Other processes of the app get no CacheManager, so CacheManager lookups there return
        // null.
        if (processName == null || packageName.equals(processName)) {

            cacheManager = new CacheManager();
            cacheManager.store(APP_KEY, this);
            CacheManager.setInstance(cacheManager);
        }
    }

    protected void releaseForProcess(String packageName, String processName) {
        if(cacheManager!=null){
            // The app entry is taken out first. close then closes every Closeable still stored,
            // such as the NotifyCenter, BackgroundThread or MainThreadHandler instances.
            cacheManager.take(APP_KEY);
            cacheManager.close();
            cacheManager = null;
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        releaseForProcess(this.getPackageName(), AppUtils.getProcessName(this));
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

}
