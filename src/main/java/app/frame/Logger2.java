package app.frame;

import android.content.Context;
import android.util.Log;

/**
 * App statistics: each event is written to the log.
 */
public class Logger2 {
    private static final String TAG = "Logger2";

    public static void onEvent(String page, String label) {
        Log.i(TAG, page + ":" + label);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static boolean isWeixinInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
