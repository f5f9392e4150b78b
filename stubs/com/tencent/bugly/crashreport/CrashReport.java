/*
 * Stand-in for the crash reporting SDK (com.tencent.bugly.crashreport), which no registry serves.
 * There is no report server here: initCrashReport only logs the version and channel it was given.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public static class UserStrategy {

        private String appVersion;
        private String appChannel;

        public UserStrategy(Context context) {
        }

        public UserStrategy setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public UserStrategy setAppChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }
    }

    public static void initCrashReport(Context context, UserStrategy strategy) {
        Log.i(TAG, "crash report for " + context.getPackageName() + " version " + strategy.appVersion
                + " channel " + strategy.appChannel + " (logged only)");
    }
}
