package z.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects kept by key in one file, as a JSON object. Values live in memory between open and
 * save; save and close write them all back.
 */
public class DiskCache {

    private final File file;
    private final boolean makeDirs;
    private JSONObject values = new JSONObject();

    /**
     * makeDirs: the directory is created on save when it is missing.
     */
    public DiskCache(File dir, String name, boolean makeDirs) {
        this.file = new File(dir, name);
        this.makeDirs = makeDirs;
    }

    public DiskCache(String path) {
        this.file = new File(path);
        this.makeDirs = true;
    }

    /**
     * Reads the file; a missing or unreadable file gives an empty cache.
     */
    public void open() {
        values = new JSONObject();
        if (!file.exists()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject read = JSON.parseObject(new String(out.toByteArray(), "UTF-8"));
            if (read != null) {
                values = read;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The value is taken as JSON at once, so later changes to the object are not kept.
     */
    public void put(String key, Object value) {
        values.put(key, JSON.toJSON(value));
    }

    /**
     * A value stored as a JSON string is parsed into the type.
     */
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        try {
            if (value instanceof String) {
                return JSON.parseObject((String) value, type);
            }
            return JSON.parseObject(JSON.toJSONString(value), type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public <T> ArrayList<T> getList(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        try {
            String json = value instanceof String ? (String) value : JSON.toJSONString(value);
            List<T> list = JSON.parseArray(json, type);
            return list == null ? null : new ArrayList<T>(list);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        Boolean value = values.getBoolean(key);
        return value == null ? defValue : value;
    }

    public void save() {
        OutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (makeDirs && dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(values.toJSONString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Saves, then empties the memory copy.
     */
    public void close() {
        save();
        values = new JSONObject();
    }

    /**
     * Empties the cache and deletes its file.
     */
    public void clear() {
        values = new JSONObject();
        file.delete();
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
