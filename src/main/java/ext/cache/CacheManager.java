/*
 * A ValueMap that also holds one process-wide instance behind static put, get, take and close
 * helpers, each returning null or doing nothing while no instance is set. Frame singletons store
 * themselves here by key, and close closes every Closeable value before emptying the map.
 */
package ext.cache;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class CacheManager extends ValueMap implements Closeable {

    private static CacheManager instance;


    public static CacheManager getInstance() {
        return instance;
    }

    public static CacheManager setInstance(CacheManager cm) {
        CacheManager old = instance;
        instance = cm;
        return old;
    }

    public static <T> T put(String key, T value) {
        return instance != null ? (T) instance.store(key, value) : null;
    }

    public static <T> T get(String key) {
        return instance != null ? (T) instance.fetch(key) : null;
    }

    public static <T> T getInstanceValue(String key) {
        return instance != null ? (T) instance.take(key) : null;
    }

    /**
     * IOExceptions from close are printed and not rethrown.
     */
    public static void closeValue(String key) {
        Object obj = getInstanceValue(key);
        if (obj != null && obj instanceof Closeable) {
            Closeable closable = (Closeable) obj;
            try {
                closable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        if (values != null) {
            Iterator<Map.Entry<String, Object>> i = values.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Object> en = i.next();
                // Values that are not Closeable are simply dropped by clear. A failing close is
                // printed and the loop goes on.
                if (en.getValue() instanceof Closeable) {
                    Closeable closable = (Closeable) en.getValue();
                    try {
                        closable.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            values.clear();
            // values is set to null after clearing, so a second close finds it null and does
            // nothing.
            values = null;
        }
    }

}
