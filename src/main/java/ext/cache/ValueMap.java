package ext.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by key. fetch leaves the entry in place; take removes it.
 */
public class ValueMap {

    /**
     * Created on the first store; subclasses may clear it or set it to null.
     */
    protected Map<String, Object> values;

    /**
     * Returns the value the key held before, or null.
     */
    public synchronized Object store(String key, Object value) {
        if (values == null) {
            values = new HashMap<String, Object>();
        }
        return values.put(key, value);
    }

    public synchronized Object fetch(String key) {
        return values != null ? values.get(key) : null;
    }

    /**
     * Removes the entry and returns its value.
     */
    public synchronized Object take(String key) {
        return values != null ? values.remove(key) : null;
    }

    /**
     * A copy of the entries.
     */
    public synchronized Map<String, Object> snapshot() {
        return values != null ? new HashMap<String, Object>(values) : new HashMap<String, Object>();
    }
}
