package ext.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Placeholder for building app.frame only (part 1 of issue 3): the real ValueMap is written by
 * another part and replaces this file.
 */
public class ValueMap {

    protected Map<String, Object> values = new HashMap<String, Object>();

    public Object store(String key, Object value) {
        return values.put(key, value);
    }

    public Object fetch(String key) {
        return values.get(key);
    }

    public Object take(String key) {
        return values.remove(key);
    }
}
