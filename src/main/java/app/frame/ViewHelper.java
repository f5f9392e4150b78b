package app.frame;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Classes implement this interface to use its nested helpers unqualified. It declares no methods,
 * so implementing it costs nothing.
 */
public interface ViewHelper {

    /** The device facts, read by DensityUtil.init when the app starts. */
    DeviceInfo deviceInfo = new DeviceInfo();

    /**
     * Helpers for views found by id under a root view. A missing root or id is passed over and
     * gives null.
     */
    public static class ViewUtil {

        public static View setVisibility(View root, int id, int visibility) {
            View view = root == null ? null : root.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
            return view;
        }

        /**
         * An Integer is a string resource id; any other object is shown as its text.
         */
        public static View setText(View root, int id, Object text) {
            View view = root == null ? null : root.findViewById(id);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (text instanceof Integer) {
                    textView.setText((Integer) text);
                } else if (text instanceof CharSequence) {
                    textView.setText((CharSequence) text);
                } else {
                    textView.setText(text == null ? null : text.toString());
                }
            }
            return view;
        }

        public static View setClickListener(View root, int id, View.OnClickListener listener) {
            View view = root == null ? null : root.findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
            return view;
        }

        /**
         * Puts child into parent, taking it out of any other parent first. A null parent only
         * takes it out. Null params keep the child's own layout params.
         */
        public static void attachView(View child, ViewGroup parent, ViewGroup.LayoutParams params) {
            attachView(child, parent, params, -1);
        }

        /**
         * As attachView(child, parent, params), at the given child index (-1 for the end).
         */
        public static void attachView(View child, ViewGroup parent, ViewGroup.LayoutParams params, int index) {
            if (child == null) {
                return;
            }
            ViewParent current = child.getParent();
            if (current == parent && parent != null) {
                if (params != null) {
                    child.setLayoutParams(params);
                }
                return;
            }
            if (current instanceof ViewGroup) {
                ((ViewGroup) current).removeView(child);
            }
            if (parent != null) {
                if (params != null) {
                    parent.addView(child, index, params);
                } else {
                    parent.addView(child, index);
                }
            }
        }

        @SuppressWarnings("deprecation")
        public static void setTextColor(TextView textView, int colorRes) {
            if (textView != null) {
                textView.setTextColor(textView.getResources().getColor(colorRes));
            }
        }

        /**
         * Shows a drawable resource in the image view and starts it when it is a frame animation.
         * -1 leaves the view as it is.
         */
        public static void applyMode(ImageView imageView, int drawableRes) {
            if (imageView == null || drawableRes == -1) {
                return;
            }
            imageView.setImageResource(drawableRes);
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }

        /**
         * Stops a view animation and a running frame animation of the image view.
         */
        public static void stopAnimation(ImageView imageView) {
            if (imageView == null) {
                return;
            }
            imageView.clearAnimation();
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
        }

        /**
         * Clips the view to a rectangle of its own size with rounded corners.
         */
        public static void setRoundCorner(View view, int radius) {
            setRoundCorner(view, radius, -1, -1);
        }

        /**
         * Clips the view to a width x height rectangle at its top left with rounded corners; a
         * negative width or height is the view's own. Needs Android 5.0; older releases show
         * the view unclipped.
         */
        public static void setRoundCorner(View view, final int radius, final int width, final int height) {
            if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, width < 0 ? v.getWidth() : width,
                            height < 0 ? v.getHeight() : height, radius);
                }
            });
            view.setClipToOutline(true);
        }

        public static void setSelected(View view, boolean selected) {
            if (view != null) {
                view.setSelected(selected);
            }
        }

        /**
         * Shows the first view and hides the second.
         */
        public static void swapToFirst(View first, View second) {
            show(first, true);
            show(second, false);
        }

        /**
         * Shows the second view and hides the first.
         */
        public static void swapToSecond(View first, View second) {
            show(first, false);
            show(second, true);
        }

        private static void show(View view, boolean visible) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        public static void close(Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Screen and app facts, read once by init(Context) when the app starts (display, version and
     * channel from the shared deviceInfo). Until then the display facts are the system's and
     * context is null.
     */
    public static class DensityUtil {
        public static Context context;
        public static DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        public static int screenWidth = metrics.widthPixels;
        public static int screenHeight = metrics.heightPixels;
        public static String versionName;
        public static int versionCode;
        public static String channel;
        public static String imei;
        public static String mac;
        public static String androidId;
        public static Typeface typeface = null;

        public static void init(Context ctx) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            deviceInfo.init(context);
            metrics = deviceInfo.displayMetrics;
            screenWidth = deviceInfo.screenWidth;
            screenHeight = deviceInfo.screenHeight;
            versionCode = deviceInfo.versionCode;
            versionName = deviceInfo.versionName;
            channel = deviceInfo.channel;

            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm != null ? tm.getDeviceId() : null;
            } catch (Exception e) {
                imei = null;
            }
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
                mac = info != null ? info.getMacAddress() : null;
            } catch (Exception e) {
                mac = null;
            }
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                androidId = null;
            }
        }

        /**
         * Rounds half away from zero and keeps the sign: at density 3.0, 10 dp is 30 px and
         * -40 dp is -120 px.
         */
        public static int dpToPx(float dp) {
            float px = dp * metrics.density;
            return (int) (px >= 0 ? px + 0.5f : px - 0.5f);
        }

        public static boolean isTablet() {
            Resources res = context != null ? context.getResources() : Resources.getSystem();
            return (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }
}
