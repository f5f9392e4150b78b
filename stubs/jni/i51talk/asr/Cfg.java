/*
 * Stand-in for the speech recognizer's option set jni.i51talk.asr.Cfg (native library asr_core,
 * which no registry serves; its options are PocketSphinx-style "-key" names). It keeps each value
 * as given; Core reads "-dict" and "-samprate" from it.
 */
package jni.i51talk.asr;

import java.util.HashMap;

public class Cfg {
    /** The recognizer's default sample rate when "-samprate" is not set. */
    static final double DEFAULT_SAMPLE_RATE = 16000;

    private final HashMap<String, Object> values = new HashMap<String, Object>();

    /** A null value unsets the key. */
    public void setString(String key, String value) {
        put(key, value);
    }

    public void setInt(String key, int value) {
        put(key, value);
    }

    public void setFloat(String key, double value) {
        put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        put(key, value);
    }

    /**
     * The key's value as a number: "-samprate" is 16000 until set; any other key not set, or set to
     * text that is no number, gives 0.
     */
    public double getFloat(String key) {
        final Object v = values.get(key);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return "-samprate".equals(key) ? DEFAULT_SAMPLE_RATE : 0;
    }

    /** Frees the options: every key is unset. */
    public void delete() {
        values.clear();
    }

    String text(String key) {
        final Object v = values.get(key);
        return v != null ? v.toString() : null;
    }

    private void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
