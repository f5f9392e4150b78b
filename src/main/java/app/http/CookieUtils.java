package app.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ext.cache.CacheManager;
import e.a.b.g.b_2;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class CookieUtils {

    // first cookie whose domain equals the host of the url
    public static b_2 findCookie(final String url, final ArrayList<b_2> cookies) {
        // Matching is an exact host comparison, so a stored value with a leading dot or a parent
        // domain never matches. A malformed URL gives null.
        String host;
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Iterator<b_2> iterator = cookies.iterator();
        while (true) {
            if (!iterator.hasNext())
                break;
            b_2 cookie = (b_2) iterator.next();
            if ((cookie != null) && (host.equals(cookie.g()))) {
                return cookie;
            }
        }
        return null;
    }

    public static String toCookieString(b_2 c, boolean sessionOk) {
        if (c == null)
            return null;
        StringBuilder sb = new StringBuilder(512);
        sb.append(c.a()).append('=').append(c.b());
        sb.append("; domain=").append(c.g());
        sb.append("; path=").append(c.h());
        Date date = c.e();
        // A cookie with no date would end with the session. With sessionOk it instead expires one
        // day ahead (86,400,000 ms).
        if (date == null && sessionOk) {
            date = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        }
        if (date != null) {
            // Uses English day and month names in GMT, the form the expires attribute is written
            // in.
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
            // Every existing WebView cookie is removed first, so afterwards only the one set here
            // remains.
            cookieManager.removeAllCookie();
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(cookieString)) {
                cookieManager.setCookie(url, cookieString);
            }
            cookieSyncManager.sync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when no cookie matches the URL's host. Only the first match is passed on.
     */
    public static boolean syncCookies(final String url, ArrayList<b_2> cookies) {
        String cookieString = toCookieString(findCookie(url, cookies), true);
        if (cookieString == null)
            return false;
        return setWebViewCookie(url, cookieString);
    }

}
