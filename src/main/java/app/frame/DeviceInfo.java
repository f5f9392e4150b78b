/*
 * Collects app, display and device-identity facts into public fields of a map that also serves as
 * a general key-value store. init fills the package data, the screen size from resources and a
 * device id. For the id it tries the telephony id first, then the Wi-Fi MAC, then the Android id,
 * and each later step runs only while the id is still empty. measureDisplay later re-reads the
 * screen size from an Activity and, after a layout pass, sets the status bar and content heights.
 * hasNavigationBar and the dp/px helpers read context and displayMetrics, so init must run before
 * them.
 */
package app.frame;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

import z.data.Session;

/**
 * Extending HashMap lets callers attach arbitrary values next to the fields. Fields and map
 * entries are separate, and set never writes a field.
 */
public class DeviceInfo extends HashMap<String, Object> {
    public boolean initialized = false;
    public Session session;
    public Context context = null;
    public String appKey = null;
    public String deviceId = null;

    public String osName = "Android";
    public String osVersion;
    public String networkType = null;
    public DisplayMetrics displayMetrics;
    public int screenWidth    ;
    public int screenHeight   ;
    /**
     * Starts equal to screenHeight in init. measureDisplay replaces it with the height of the
     * visible frame below the status bar.
     */
    public int contentHeight   ;
    /**
     * Zero means not yet measured. Once this is positive, measureDisplay and its posted task
     * return early, so a successful measurement happens only once.
     */
    public int statusBarHeight = 0 ;
    /**
     * Cache for hasNavigationBar: 0 means not yet computed, 1 means no bar, 2 means a bar is
     * present.
     */
    public int navigationState = 0 ;
    public int dpi = 0 ;
    public int uptime = 0;
    public int orientation = 0;
    public int ramSize = 0;
    public int batteryLevel = 0;
    public String ipAddress = null;
    public String packageName ;
    public String versionName;
    public int versionCode;
    public int screenDensityDpi = 0;
    public String locale = null;
    public String timezone = null;
    public String country = null;
    public String language = null;
    public String deviceModel     ;
    public String sdkVersion;
    public String manufacturer;
    public String networkOperator = null;
    public String userAgent = null;
    public String buildId = null;
    public String carrier     ;
    public int sessionCount = 0;
    public int[] screenSize = new int[5];
    public double defaultDensity = 3.0;
    public Typeface typeface = null;
    public String channel;


    public static final String DEVICE_ID_KEY = "b2s_deviceId";

    /**
     * Each lookup block catches and prints its own exception and continues. A failure leaves its
     * fields at their defaults (null or 0) without stopping the later steps.
     */
    public void init(Context mCtx) {
        context = mCtx;
        osName = "Android";
        // device name :
        deviceModel = Build.MODEL;



        try {
            PackageManager pm = context.getPackageManager();
            packageName = context.getPackageName();
            PackageInfo packageInfo = pm != null ? pm.getPackageInfo(packageName, 0) : null;
            // A missing PackageInfo gives versionCode 0.
            versionCode = packageInfo != null ? packageInfo.versionCode : 0;

            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The channel comes from the application's meta-data. It becomes "unknown" when the
            // entry is absent or empty.
            String channel = appInfo != null && appInfo.metaData != null ? appInfo.metaData.getString("UMENG_CHANNEL") : null;
            this.channel = TextUtils.isEmpty(channel) ? "unknown" : channel;

             versionName = packageInfo != null ? packageInfo.versionName : null;
            // An empty or missing versionName falls back to "0.0.1".
            if (TextUtils.isEmpty(versionName)) {
                versionName = "0.0.1";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Resources res = context.getResources();
        displayMetrics = res.getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Until measureDisplay runs, no status bar is subtracted, so the content height equals the
        // full height.
        contentHeight = screenHeight;



        // device id: IMEI first, then Wi-Fi MAC, then Android id

        try {

            TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE);

            // getDeviceId throws a SecurityException without the phone-state permission. The catch
            // leaves deviceId null, so the fallbacks below run.
            deviceId =  tm !=null ? tm.getDeviceId() : null;

        } catch (Exception e) {
            e.printStackTrace();
        }


        if (TextUtils.isEmpty(deviceId)) {
            try {
                WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                if (wifiService != null) {

                    WifiInfo wifiInfo = wifiService.getConnectionInfo();
                    if (wifiInfo != null) {
                        deviceId = wifiInfo.getMacAddress();
                        // This fixed address is treated as no MAC, so the Android id fallback
                        // still runs.
                        if ("02:00:00:00:00:00".equals(deviceId)) {
                            deviceId = null;
                        }
                        if (!TextUtils.isEmpty(deviceId)) {
                            // The prefix records the id's source ("mac_" here, "android_" below).
                            // A telephony id keeps no prefix.
                            deviceId = "mac_" + deviceId;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs only when neither the telephony id nor the MAC produced a value.
        if (TextUtils.isEmpty(deviceId)) {
            try {
                ContentResolver cr = context.getContentResolver();
                if (cr != null) {
                    deviceId = android.provider.Settings.System.getString(cr, android.provider.Settings.Secure.ANDROID_ID);
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceId = "android_" + deviceId;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };

    }

    @SuppressWarnings("deprecation")
    public void measureDisplay(Activity activity) {

        // Once the status bar has been measured, the display is not re-read.
        if (statusBarHeight > 0) {
            return;
        }

        WindowManager wm = activity.getWindowManager();

        Display display = wm.getDefaultDisplay();

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        try {
            final View v = activity.getWindow().getDecorView();
            if (v == null) return;

            // Posting to the decor view defers the frame read until the view is attached and laid
            // out. Until then the rectangle is not meaningful, so statusBarHeight still reads 0
            // right after this call returns.
            v.post(new Runnable() {
                @Override
                public void run() {

                    // A second measureDisplay call before this runs posts a second task, and this
                    // check makes that task a no-op.
                    if (statusBarHeight > 0) {
                        return;
                    }

                    Rect rect = new Rect();

                    v.getWindowVisibleDisplayFrame(rect);

                    // A top of 0 leaves the heights unchanged, and a later call retries. Example:
                    // a frame from 72 to 2214 gives statusBarHeight 72 and contentHeight 2142.
                    if (rect.top > 0) {
                        statusBarHeight = rect.top;
                        contentHeight = rect.height();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean hasNavigationBar() {
        if (navigationState == 0) {
            int sdkInt = android.os.Build.VERSION.SDK_INT;
            // Below API 17 getRealMetrics is unavailable, so the device is cached as having no
            // bar.
            if (sdkInt < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                navigationState = 1;
            } else {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Returning here caches nothing, so the next call tries again.
                if (windowManager == null) return false;
                Display d = windowManager.getDefaultDisplay();
                if (d == null) return false;
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);
                int realHeight = realDisplayMetrics.heightPixels;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);
                int displayHeight = displayMetrics.heightPixels;
                // The one-dp slack absorbs rounding. Example: real 2340, display 2214, density 3
                // gives dpToPx(1) = 3, and 2340 > 2217 means a bar is present.
                if (realHeight > displayHeight + dpToPx(1)) {
                    navigationState = 2;
                } else {
                    navigationState = 1;
                }
            }
        }
        return navigationState == 2;
    }

    public int pxToDp(float pxValue) {
        // Adding 0.5 before truncating rounds to nearest. Example: 100 px at density 2.75 gives
        // 36.36 + 0.5, which becomes 36.
        int dpValue = (int) (pxValue / displayMetrics.density + 0.5f);
        // Results of zero or below become 1, so pxToDp(0) returns 1 and never 0.
        return dpValue > 0 ? dpValue : 1;
    }

    public int dpToPx(float dpValue) {
        // Same rounding and minimum of 1: 10 dp at density 2.75 gives 27.5 + 0.5, which becomes
        // 28.
        int pixelValue = (int) (dpValue * displayMetrics.density + 0.5f);
        return pixelValue > 0 ? pixelValue : 1;
    }

    /**
     * Returns this so several set calls can be chained.
     */
    public DeviceInfo set(String key, Object value) {
        put(key, value);
        return this;
    }

    public String getString(String key) {
        return getAs(key, String.class);
    }

    public <T> T getAs(String key, Class<T> clazz) {
        Object val = get(key);
        // There is no type conversion. An Integer stored under a key comes back as null from
        // getAs(key, Long.class), so getLong falls back to its default.
        return val == null ? null : clazz.isInstance(val) ? clazz.cast(val) : null;
    }

    /**
     * The default is returned both when the key is absent and when its value is not an Integer.
     */
    public int getInt(String key, int defVal) {
        Integer val = getAs(key, Integer.class);
        return val == null ? defVal : val;
    }

    public long getLong(String key, long defVal) {
        Long val = getAs(key, Long.class);
        return val == null ? defVal : val;
    }

    public float getFloat(String key, float defVal) {
        Float val = getAs(key, Float.class);
        return val == null ? defVal : val;
    }

    /**
     * A String "true" stored under the key is not a Boolean, so defVal is returned.
     */
    public boolean getBoolean(String key, boolean defVal) {
        Boolean val = getAs(key, Boolean.class);
        return val == null ? defVal : val;
    }

}
