/*
 * Keeps client cookies in a java.util.Properties file, one entry per cookie keyed by domain and
 * name, with the cookie written as eight newline-separated fields. The Properties object is the
 * source of truth: each change edits it, rebuilds the in-memory list from it with loadCookies, and
 * rewrites the whole file with saveToFile. Loading drops expired cookies, and file errors are
 * printed and otherwise ignored.
 */
package app.http;

import android.text.TextUtils;
import android.util.Log;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PersistentCookieStore implements org.apache.http.client.CookieStore {
    /**
     * Parsed view of properties, rebuilt after every change in Properties iteration order rather
     * than insertion order.
     */
    private ArrayList<Cookie> cookies = null;
    private Properties properties = new Properties();
    public boolean debugEnabled = false;
    private String storePath;

    public PersistentCookieStore(String path) {
        this.storePath = path;
        load();
    }

    private void logDebug(String message) {
        if (!this.debugEnabled)
            return;
        Log.e("ZCookieStore", message);
    }

    public void load() {
        if (this.cookies == null)
            this.cookies = new ArrayList<Cookie>(10);
        // loadFromFile clears properties first, so a missing or unreadable file leaves the store
        // empty.
        loadFromFile(this.properties, this.storePath);
        loadCookies(this.cookies, this.properties);
        // Expired entries leave both list and properties, and the file is rewritten only if
        // something was removed.
        clearExpired(new Date());
        logDebug("load:" + this.cookies.toString());
    }

    // stores the cookie, or drops it when it is already expired
    @Override
    public void addCookie(Cookie cookie) {
        if (this.cookies == null)
            load();
        // An already expired cookie deletes any stored cookie with the same domain and name, which
        // is how servers remove a cookie.
        if (cookie.isExpired(new Date())) {
            this.properties.remove(cookieKey(cookie));
        } else {
            this.properties.setProperty(cookieKey(cookie), serializeCookie(cookie, null));
        }
        // The list is rebuilt from all properties rather than patched, so a replaced cookie leaves
        // no stale copy.
        loadCookies(this.cookies, this.properties);
        saveToFile(this.properties, this.storePath);
        logDebug("addCookie:" + this.cookies.toString());
    }

    @Override
    public List<Cookie> getCookies() {
        if (this.cookies == null)
            load();
        logDebug("getCookies:" + this.cookies.toString());
        // Returns the live internal list, which later changes clear and refill.
        return this.cookies;
    }

    // removes the cookies expired at the given date
    @Override
    public boolean clearExpired(Date date) {
        boolean removed = false;
        if (this.cookies == null)
            load();
        Iterator<Cookie> iter = this.cookies.iterator();
        while (iter.hasNext()) {
            Cookie c = iter.next();
            // BasicClientCookie reports no expiry for a null date, so cookies without one survive
            // every load.
            if (c.isExpired(date)) {
                iter.remove();
                this.properties.remove(cookieKey(c));
                removed = true;
            }
        }
        if (removed)
            saveToFile(this.properties, this.storePath);
        logDebug("clearExpired:" + this.cookies.toString());
        return removed;
    }

    @Override
    public void clear() {
        if (this.cookies == null)
            load();
        this.cookies.clear();
        this.properties.clear();
        saveToFile(this.properties, this.storePath);
        logDebug("clear:" + this.cookies.toString());
    }

    public static BasicClientCookie parseCookie(String str) {
        String[] parts = str.split("\n");
        BasicClientCookie c;
        // Entries with fewer than eight fields yield null and are skipped. Because String.split
        // drops trailing empty strings, serializeCookie writes a null comment as the text "null",
        // keeping the last field non-empty, and it is mapped back to null below.
        if ((parts == null) || (parts.length < 8))
            return null;
        c = new BasicClientCookie(parts[0], parts[1]);
        c.setDomain(parts[2]);
        c.setPath(parts[3]);
        String dateText = parts[4];
        // Expiry is stored in toGMTString form and read back with the Date(String) constructor; an
        // empty field leaves no expiry.
        if (!TextUtils.isEmpty(dateText))
            c.setExpiryDate(new Date(dateText));
        String numberText = parts[5];
        if (!TextUtils.isEmpty(numberText))
            c.setVersion(Integer.parseInt(numberText));
        boolean flagEmpty = TextUtils.isEmpty(parts[6]);
        // Secure is written as "1" or as empty text, so any non-empty field reads as secure.
        c.setSecure(!flagEmpty);
        c.setComment("null".equals(parts[7]) ? null : parts[7]);
        return c;
    }

    public static String serializeCookie(Cookie c, StringBuilder sb) {
        // A supplied builder is appended to, not cleared; saveCookies resets its shared builder
        // after each cookie.
        if (sb == null) {
            sb = new StringBuilder(1024);
        }
        sb.append(c.getName()).append('\n');
        sb.append(c.getValue()).append('\n');
        sb.append(c.getDomain()).append('\n');
        sb.append(c.getPath()).append('\n');
        Date date = c.getExpiryDate();
        sb.append(date != null ? date.toGMTString() : "").append('\n');
        sb.append(c.getVersion()).append('\n');
        sb.append(c.isSecure() ? "1" : "").append('\n');
        sb.append(c.getComment());
        return sb.toString();
    }

    /**
     * Text round trip in the same Properties format as the file; errors are only printed.
     */
    public static String propertiesToString(Properties properties) {
        StringWriter writer = new StringWriter(4096);
        try {
            properties.store(writer, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public static Properties loadFromString(String text, Properties properties) {
        if (properties == null)
            properties = new Properties();
        StringReader reader = new StringReader(text);
        try {
            properties.load(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    public static void loadFromFile(Properties properties, String path) {
        properties.clear();
        try {
            FileInputStream stream = new FileInputStream(path);
            properties.load(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadCookies(ArrayList<Cookie> list, Properties properties) {
        list.clear();
        // Only values are parsed; keys are recomputed from domain and name whenever cookies are
        // stored again.
        for (Object o : properties.entrySet()) {
            BasicClientCookie cookie = parseCookie((String) ((Map.Entry) o).getValue());
            if (cookie != null) {
                list.add(cookie);
            }
        }
    }

    // 域名-cookie名
    public static String cookieKey(Cookie cookie) {
        // Cookies with equal domain and name share one key, so storing the second replaces the first.
        return String.format("%s-%s", new Object[]{
                cookie.getDomain(), cookie.getName()
        });
    }

    public static void saveCookies(ArrayList<Cookie> list, Properties properties) {
        // Replaces all entries with the list's cookies but does not write the file.
        properties.clear();
        StringBuilder sb = new StringBuilder(1024);
        Iterator<Cookie> iterator = list.iterator();
        while (true) {
            if (!iterator.hasNext())
                return;
            Cookie cookie = iterator.next();
            if (list != null)
                properties.setProperty(cookieKey(cookie), serializeCookie(cookie, sb).toString());
            sb.setLength(0);
        }
    }

    public static void saveToFile(Properties properties, String path) {
        try {
            FileOutputStream stream = new FileOutputStream(path);
            // Overwrites the file with all entries; an I/O failure is only printed.
            properties.store(stream, "");
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
