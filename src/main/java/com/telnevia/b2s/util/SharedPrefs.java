/*
 * Reads and writes SharedPreferences files through static helpers that reopen the named file on
 * each call in private mode. getContext picks which Context opens the files, so either
 * ViewHelper.DensityUtil.context or appContext must be set before any other call. Each put and get
 * comes in a form with an explicit file name and a shorter form that uses DEFAULT_PREFS_NAME.
 * putAll and getValues batch several keys, choosing the typed method from a value's class or from
 * a Class object.
 */
package com.telnevia.b2s.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.frame.ViewHelper;

/**
 * Static access to SharedPreferences.
 **/
public class SharedPrefs {

    /**
     * Fallback Context for getContext. setAppContext must set it whenever DensityUtil.context is
     * still null, or every read and write fails when it dereferences a null Context.
     */
    public static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * File used by every overload that takes no prefs_name.
     */
    public final static String DEFAULT_PREFS_NAME = "talk51_kid";
    public final static int MODE_PRIVATE = Context.MODE_PRIVATE;
    public final static int MODE_WORLD_READABLE = 1;
    public final static int MODE_WORLD_WRITEABLE = 2;

    /**
     * Prefers DensityUtil.context whenever it is non-null, so appContext is only read while that
     * field is unset.
     */
    public static Context getContext() {
        if (ViewHelper.DensityUtil.context != null)
            return ViewHelper.DensityUtil.context;
        else
            return appContext;
    }

    public static void putString(String prefs_name, String key, String value) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        // commit writes synchronously on the calling thread; remove and clear below use the
        // asynchronous apply instead.
        sp.edit().putString(key, value).commit();
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(DEFAULT_PREFS_NAME, MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    public static void putBoolean(String prefs_name, String key, Boolean value) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        sp.edit().putBoolean(key, value).commit();
    }

    public static void putBoolean(String key, Boolean value) {
        putBoolean(DEFAULT_PREFS_NAME, key, value);
    }

    public static void putInt(String prefs_name, String key, int value) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        sp.edit().putInt(key, value).commit();
    }

    public static void putInt(String key, int value) {
        putInt(DEFAULT_PREFS_NAME, key, value);
    }

    public static void putFloat(String prefs_name, String key, Float value) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        sp.edit().putFloat(key, value).commit();
    }

    public static void putFloat(String key, Float value) {
        putFloat(DEFAULT_PREFS_NAME, key, value);
    }

    public static void putLong(String prefs_name, String key, Long value) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        sp.edit().putLong(key, value).commit();
    }

    public static void putLong(String key, Long value) {
        putLong(DEFAULT_PREFS_NAME, key, value);
    }

    /**
     * A missing key reads as the empty string. The other two-argument getters return 0, 0f, 0L or
     * false for a missing key.
     */
    public static String getString(String prefs_name, String key) {
        return getString(prefs_name, key, "");
    }

    public static String getString(String key) {
        return getString(DEFAULT_PREFS_NAME, key);
    }

    /**
     * Passing a defaultValue lets a caller tell an absent key apart from a stored empty string.
     */
    public static String getString(String prefs_name, String key, String defaultValue) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public static Float getFloat(String prefs_name, String key) {
        return getFloat(prefs_name, key, 0f);
    }

    public static Float getFloat(String key) {
        return getFloat(DEFAULT_PREFS_NAME, key);
    }

    public static Float getFloat(String prefs_name, String key, Float defaultValue) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        return sp.getFloat(key, defaultValue);
    }

    public static int getInt(String prefs_name, String key) {
        return getInt(prefs_name, key, 0);
    }

    public static int getInt(String key) {
        return getInt(DEFAULT_PREFS_NAME, key);
    }

    public static int getInt(String prefs_name, String key, int defaultValue) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    public static boolean getBoolean(String prefs_name, String key) {
        return getBoolean(prefs_name, key, false);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(DEFAULT_PREFS_NAME, key);
    }

    public static boolean getBoolean(String prefs_name, String key, Boolean defaultValue) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public static Long getLong(String prefs_name, String key) {
        return getLong(prefs_name, key, 0L);
    }

    public static Long getLong(String key) {
        return getLong(DEFAULT_PREFS_NAME, key);
    }

    public static Long getLong(String prefs_name, String key, Long defaultValue) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        return sp.getLong(key, defaultValue);
    }

    /**
     * The type of each value is matched by exact class. A value of any other class, such as a
     * Double, is skipped without notice.
     */
    public static void putAll(String prefs_name, HashMap<String, Object> p) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (null != p && !p.isEmpty()) {
            Set<String> keys = p.keySet();
            Iterator<String> iterator = keys.iterator();
            Object valueObj = null;
            while (iterator.hasNext()) {
                String key = iterator.next();
                valueObj = p.get(key);
                if (valueObj.getClass() == String.class) {
                    editor.putString(key, (String) valueObj);
                } else if (valueObj.getClass() == Integer.class) {
                    editor.putInt(key, (Integer) valueObj);
                } else if (valueObj.getClass() == Boolean.class) {
                    editor.putBoolean(key, (Boolean) valueObj);
                } else if (valueObj.getClass() == Long.class) {
                    editor.putLong(key, (Long) valueObj);
                } else if (valueObj.getClass() == Float.class) {
                    editor.putFloat(key, (Float) valueObj);
                }
            }
            // Every accepted entry is written in a single commit, and an empty or null map writes
            // nothing.
            editor.commit();
        }
    }

    /**
     * The map's values must be Class objects such as Integer.class that name the type to read, not
     * stored values. Results follow HashMap iteration order, not insertion order, and keys of an
     * unlisted class add nothing, so the list can be shorter than the map.
     */
    public static List<Object> getValues(String prefs_name, HashMap<String, Object> p) {
        List<Object> rslt = new ArrayList<Object>();
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        if (null != p && !p.isEmpty()) {
            Set<String> keys = p.keySet();
            Iterator<String> iterator = keys.iterator();
            Object cls = null;
            while (iterator.hasNext()) {
                String key = iterator.next();
                cls = p.get(key);
                if (cls == String.class) {
                    rslt.add(sp.getString(key, ""));
                } else if (cls == Integer.class) {
                    rslt.add(sp.getInt(key, 0));
                } else if (cls == Boolean.class) {
                    rslt.add(sp.getBoolean(key, false));
                } else if (cls == Long.class) {
                    rslt.add(sp.getLong(key, 0l));
                } else if (cls == Float.class) {
                    rslt.add(sp.getFloat(key, 0.0f));
                }
            }
        }
        return rslt;
    }

    public static Map<String, ?> getAll(String prefs_name) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        return sp.getAll();
    }

    public static boolean contains(String prefs_name, String key) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        return sp.contains(key);
    }

    public static void remove(String prefs_name, String key) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        // Edits only a key that exists, and does so asynchronously with apply.
        if (sp.contains(key))
            sp.edit().remove(key).apply();
    }

    public static void clear(String prefs_name) {
        SharedPreferences sp = SharedPrefs.getContext().getSharedPreferences(prefs_name, MODE_PRIVATE);
        // Empties the whole file asynchronously, so a read on the same thread right after it may
        // still see the old values.
        sp.edit().clear().apply();
    }

}
