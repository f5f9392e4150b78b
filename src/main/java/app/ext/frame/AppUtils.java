/*
 * Static helpers that turn a String or string-resource id into text and reach the application
 * Context that ZBaseApp stores in the CacheManager under APP_KEY. They also tell whether the
 * current process is the app's main process by matching its pid against the running processes.
 */
package app.ext.frame;

import android.app.ActivityManager;
import android.content.Context;

import ext.cache.CacheManager;

import java.util.List;

public class AppUtils {

    /**
     * A String is returned as is, and an Integer is read as a string resource id through context.
     * Any other value, null included, gives null.
     */
    public static String resolveName(Context context, Object value) {
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Integer) {
            return context.getString((Integer) value);
        }
        return null;
    }

    public static Context getAppContext() {
        // Null when no CacheManager instance is set, as in processes where ZBaseApp skipped setup.
        return (Context) CacheManager.get(AppConstants.APP_KEY);
    }

    public static String resolveAppName(Object value) {
        return resolveName(getAppContext(), value);
    }

    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = mActivityManager.getRunningAppProcesses();
        if (running == null) return null;
        for (ActivityManager.RunningAppProcessInfo appProcess : running) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static boolean isMainProcess(Context context) {
        String pn = getProcessName(context);
        String ap = context.getPackageName();
        // An unknown process name counts as main. Otherwise package com.x with process
        // com.x:remote gives false.
        if (pn == null) {
            return true;
        } else {
            return ap.equals(pn);
        }
    }

}
