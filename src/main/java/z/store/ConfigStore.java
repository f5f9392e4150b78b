package z.store;

import android.content.SharedPreferences;

import com.telnevia.b2s.util.SharedPrefs;

/**
 * Named preferences files, on the context of {@link SharedPrefs}.
 */
public class ConfigStore {

    /**
     * One named preferences file. Reads go straight to the file; puts, removes and clear wait in
     * an edit until save.
     */
    public static class ConfigKey {

        private final String name;
        private SharedPreferences prefs;
        private SharedPreferences.Editor editor;

        public ConfigKey(String name) {
            this.name = name;
        }

        /**
         * Opens the file; the getters and puts open it themselves when this was not called.
         */
        public void load() {
            prefs = SharedPrefs.getContext().getSharedPreferences(name, SharedPrefs.MODE_PRIVATE);
        }

        private SharedPreferences prefs() {
            if (prefs == null) {
                load();
            }
            return prefs;
        }

        private SharedPreferences.Editor edit() {
            if (editor == null) {
                editor = prefs().edit();
            }
            return editor;
        }

        /**
         * A missing key reads as null.
         */
        public String getString(String key) {
            return prefs().getString(key, null);
        }

        public int getInt(String key) {
            return getInt(key, 0);
        }

        public int getInt(String key, int defValue) {
            return prefs().getInt(key, defValue);
        }

        public boolean getBoolean(String key) {
            return getBoolean(key, false);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs().getBoolean(key, defValue);
        }

        public void putString(String key, String value) {
            edit().putString(key, value);
        }

        public void putInt(String key, int value) {
            edit().putInt(key, value);
        }

        public void putBoolean(String key, boolean value) {
            edit().putBoolean(key, value);
        }

        public void remove(String key) {
            edit().remove(key);
        }

        /**
         * Empties the file when saved; puts made after it are kept.
         */
        public void clear() {
            edit().clear();
        }

        /**
         * now: written before returning (commit); otherwise in the background (apply). Readers in
         * this process see the values at once either way.
         */
        public void save(boolean now) {
            if (editor == null) {
                return;
            }
            if (now) {
                editor.commit();
            } else {
                editor.apply();
            }
            editor = null;
        }

        public static void clearStore(String name) {
            SharedPrefs.clear(name);
        }
    }

    /**
     * Static access by file name and key.
     */
    public static class PrefsStore {

        /**
         * A missing key reads as null.
         */
        public static String getString(String store, String key) {
            return SharedPrefs.getString(store, key, null);
        }

        public static void putString(String store, String key, String value) {
            SharedPrefs.putString(store, key, value);
        }

        public static Integer getInt(String store, String key) {
            return SharedPrefs.getInt(store, key);
        }

        public static void putInt(String store, String key, int value) {
            SharedPrefs.putInt(store, key, value);
        }

        public static boolean getBoolean(String store, String key) {
            return SharedPrefs.getBoolean(store, key);
        }

        public static void putBoolean(String store, String key, boolean value) {
            SharedPrefs.putBoolean(store, key, value);
        }

        public static Long getLong(String store, String key) {
            return SharedPrefs.getLong(store, key);
        }

        public static void putLong(String store, String key, long value) {
            SharedPrefs.putLong(store, key, value);
        }

        public static boolean contains(String store, String key) {
            return SharedPrefs.contains(store, key);
        }
    }
}
