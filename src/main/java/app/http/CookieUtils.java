/*
 * Bridges the HTTP client's cookies into the Android WebView: syncCookies picks the cookie whose
 * domain equals the URL's host, renders it as a Set-Cookie style string with toCookieString, and
 * installs it through setWebViewCookie. The Context needed for CookieSyncManager comes from
 * CacheManager under the key "app".
 */
package app.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ext.cache.CacheManager;
import org.apache.http.cookie.Cookie;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class CookieUtils {

    // first cookie whose domain equals the host of the url
    public static Cookie findCookie(final String url, final ArrayList<Cookie> cookies) {
        String host;
        try {
            // A malformed URL yields null instead of an exception, and syncCookies then reports
            // false.
            host = new URL(url).getHost();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Iterator<Cookie> iterator = cookies.iterator();
        while (true) {
            if (!iterator.hasNext())
                break;
            Cookie cookie = iterator.next();
            if ((cookie != null) && (host.equals(cookie.getDomain()))) {
                return cookie;
            }
        }
        return null;
    }

    public static String toCookieString(Cookie c, boolean sessionOk) {
        if (c == null)
            return null;
        StringBuilder sb = new StringBuilder(512);
        sb.append(c.getName()).append('=').append(c.getValue());
        sb.append("; domain=").append(c.getDomain());
        sb.append("; path=").append(c.getPath());
        Date date = c.getExpiryDate();
        // With sessionOk, a cookie without expiry gets one from now plus 24*60*60*1000 =
        // 86,400,000 ms, one day; without sessionOk no expires attribute is written.
        if (date == null && sessionOk) {
            date = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        }
        if (date != null) {
            // English names are fixed so the day and month abbreviations do not follow the device
            // locale, and the time is printed in GMT.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            sb.append("; expires=").append(sdf.format(date));
        }
        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    public static boolean setWebViewCookie(final String url, final String cookieString) {
        try {
            Context context = (Context) CacheManager.get("app");
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Every cookie the WebView holds is removed first, so afterwards it has at most the
            // one cookie given here, or none when url or cookieString is empty.
            cookieManager.removeAllCookie();
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(cookieString)) {
                cookieManager.setCookie(url, cookieString);
            }
            cookieSyncManager.sync();
            // Any exception on the way is printed and reported as false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean syncCookies(final String url, ArrayList<Cookie> cookies) {
        // Returns false without touching the WebView when the URL cannot be parsed or no cookie
        // matches its host.
        String cookieString = toCookieString(findCookie(url, cookies), true);
        if (cookieString == null)
            return false;
        return setWebViewCookie(url, cookieString);
    }

}
