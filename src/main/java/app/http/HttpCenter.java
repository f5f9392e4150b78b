/*
 * Owns the single asynchronous HTTP client, which createInstance registers in CacheManager under
 * TAG and getInstance looks up. init builds the client once with a cookie store, by default a
 * PersistentCookieStore file, and a TLS context whose trust decisions come from this class, then
 * starts it and creates two task queues, one on the main thread and one on a background worker.
 * Requests reach the client, the queues and a tag-keyed registry of in-flight HttpItems through
 * the RequestCallback, so cancelRequests can cancel every item registered under a tag. release
 * closes the client and drops both queues.
 */
package app.http;

import android.util.Log;

import ext.cache.CacheManager;
import app.ext.frame.AppUtils;
import app.ext.frame.BackgroundThread;
import app.ext.frame.DelayedTaskQueue;
import app.ext.frame.MainThreadHandler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpCenter implements Closeable, X509TrustManager, HttpConstants {
    public static final String TAG = "HttpCenter";
    public boolean debug = false;
    private org.apache.http.impl.nio.client.CloseableHttpAsyncClient client;
    private org.apache.http.client.CookieStore cookieStore;
    /**
     * In-flight items grouped by caller tag; every access synchronizes on this map.
     */
    private HashMap<Object, ArrayList<HttpItem>> listeners = new HashMap<Object, ArrayList<HttpItem>>(20);
    private RequestCallback callback = new RequestCallback() {

        @Override
        public org.apache.http.nio.client.HttpAsyncClient getClient() {
            return client;
        }

        @Override
        public int dispatch(final int what, final Object obj, DelayedTaskQueue.TaskCallback callback,
                            final int flags, final int delay) {

            // bit 0x100 selects the background queue, the low byte the dispatch mode
            DelayedTaskQueue queue = (flags & FLAG_ASYNC) == 0 ? dispatcher : fallbackDispatcher;
            // After release both queues are null, so every dispatch returns 0.
            if (queue == null) {
                return 0;
            }
            int result = flags;
            // The low byte picks the mode: 0 schedules; 1 schedules only if this what/callback
            // pair is not queued yet and returns 0 otherwise; 2 cancels that pair; 3 cancels
            // everything for the callback; 4 and 5 make those same cancels and then schedule.
            // Modes 2, 3 and unknown values return flags unchanged; for example 0x104 replaces the
            // pending what on the background queue.
            switch (flags & MASK_BYTE) {

                case 0:
                    result = queue.schedule(what, 0, obj, callback,
                            delay);
                    break;
                case 1:
                    if (queue.indexOfCallback(what, callback) < 0) {
                        result = queue.schedule(what, 0, obj, callback,
                                delay);
                    } else {
                        result = 0;
                    }
                    break;
                case 2:
                    queue.cancelWhatCallback(what, callback);
                    break;
                case 3:
                    queue.cancelCallback(callback);
                    break;
                case 4:
                    queue.cancelWhatCallback(what, callback);
                    result = queue.schedule(what, 0, obj, callback,
                            delay);
                    break;
                case 5:
                    queue.cancelCallback(callback);
                    result = queue.schedule(what, 0, obj, callback,
                            delay);
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public void updateListeners(Object tag, HttpItem listener, boolean pushOrRemove) {
            synchronized (listeners) {
                if (pushOrRemove) {
                    ArrayList<HttpItem> list = listeners.get(tag);
                    if (list == null) {
                        list = new ArrayList<HttpItem>(4);
                        listeners.put(tag, list);
                    }
                    list.add(listener);
                } else {
                    ArrayList<HttpItem> list = listeners.get(tag);
                    if (list == null) {
                        return;
                    }
                    list.remove(listener);
                    // An emptied list is dropped, so the map holds no tag without items.
                    if (list.size() == 0) {
                        listeners.remove(tag);
                    }
                }
            }
        }
    };
    private DelayedTaskQueue dispatcher;
    private DelayedTaskQueue fallbackDispatcher;

    private static void log(final String str) {
        Log.e(TAG, str);
    }

    public static void setDebug(final boolean enable) {
        // Does nothing before createInstance; otherwise it also toggles logging in a
        // PersistentCookieStore.
        HttpCenter hc = getInstance();
        if (hc == null) {
            return;
        }
        hc.debug = enable;
        if (hc.cookieStore != null && hc.cookieStore instanceof PersistentCookieStore)
            ((PersistentCookieStore) hc.cookieStore).debugEnabled = enable;
    }

    public static HttpCenter getInstance() {
        return (HttpCenter) CacheManager.get(TAG);
    }

    public static HttpCenter createInstance(final org.apache.http.client.config.RequestConfig configuration,
                                            final org.apache.http.client.CookieStore cookieStore) {
        log("createInstance");
        // Only one instance may be registered; a second call returns null and leaves the first in
        // place.
        if (getInstance() != null) {
            return null;
        }
        HttpCenter hc = new HttpCenter();
        hc.init(configuration, cookieStore);
        CacheManager.put(TAG, hc);
        return hc;
    }

    public static void destroyInstance() {
        log("destroyInstance");
        CacheManager.closeValue(TAG);
    }

    public static RequestCallback getCallbackHandler() {
        return getInstance().getCallback();
    }

    public static void cancelRequests(Object tag) {
        if (tag == null) {
            return;
        }
        HttpCenter hc = getInstance();
        List<HttpItem> list = null;
        // The list is detached under the lock and cancelled outside it; a later removal for this
        // tag finds no list and returns at once.
        synchronized (hc.listeners) {
            list = hc.listeners.remove(tag);
        }
        if (list == null) {
            return;
        }
        for (HttpItem o : list) {
            o.cancel(false);
        }
        list.clear();
    }

    private SSLContext createSslContext() {
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            // This object is the only trust manager, so server chains are judged by
            // checkServerTrusted below.
            sslcontext.init(null, new TrustManager[]{this}, null);
        } catch (Exception kme) {
            kme.printStackTrace();
        }
        return sslcontext;
    }

    private static X509TrustManager getSystemTrustManager() {
        try {
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // the first X509 manager found is returned, otherwise null.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Each certificate must be inside its validity period, and the chain is then passed to the
        // system trust manager.
        for (X509Certificate cert : chain) {
            cert.checkValidity();
        }
        if (chain.length == 0) {
            return;
        }
        // the chain must also lead to a certificate trusted by the system
        X509TrustManager systemTrustManager = getSystemTrustManager();
        if (systemTrustManager == null) {
            // Without a system trust manager the server chain is rejected.
            throw new CertificateException("no system trust manager");
        }
        systemTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }


    public HttpCenter init(org.apache.http.client.config.RequestConfig configuration,
                           org.apache.http.client.CookieStore cookieStore) {
        // Client and cookie store are built only once; a later init keeps them and ignores its
        // arguments, but recreates any queue that release dropped.
        if (client == null) {
            if (configuration == null) {
                // Defaults are 5 s to lease a connection, 5 s socket timeout and 3 s to connect.
                configuration = org.apache.http.client.config.RequestConfig.custom().setConnectionRequestTimeout(5 * 1000).setSocketTimeout(5 * 1000).setConnectTimeout(3 * 1000).build();
            }
            if (cookieStore == null) {
                File file = AppUtils.getAppContext().getFilesDir();
                file.mkdirs();
                file = new File(file, "cks.db");
                // By default cookies persist in cks.db inside the app's files directory.
                cookieStore = new PersistentCookieStore(file.getAbsolutePath());
            }
            this.cookieStore = cookieStore;
            SSLContext sslContext = createSslContext();
            client = org.apache.http.impl.nio.client.HttpAsyncClients.custom().setDefaultRequestConfig(configuration).setDefaultCookieStore(cookieStore).setSSLHostnameVerifier(new org.apache.http.conn.ssl.DefaultHostnameVerifier())
                    .setSSLContext(sslContext).useSystemProperties().build();
            // The async client must be started before it can execute requests.
            client.start();
        }
        if (dispatcher == null) {
            // The main-thread queue serves plain dispatches; the worker queue serves FLAG_ASYNC
            // ones.
            dispatcher = new DelayedTaskQueue(MainThreadHandler.getMainHandler());
        }
        if (fallbackDispatcher == null) {
            fallbackDispatcher = new DelayedTaskQueue(BackgroundThread.getWorkerHandler());
        }
        return this;
    }

    public HttpCenter release() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            client = null;
        }
        if (dispatcher != null) {
            dispatcher.cancelCallback(null);
            dispatcher = null;
        }
        if (fallbackDispatcher != null) {
            fallbackDispatcher.cancelCallback(null);
            fallbackDispatcher = null;
        }
        return this;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    @Override
    public void close() throws IOException {
        release();
    }

    public org.apache.http.client.CookieStore getCookieStore() {
        return cookieStore;
    }

    public static ArrayList<org.apache.http.cookie.Cookie> getCookies() {
        // The cast holds for PersistentCookieStore, whose getCookies returns its own ArrayList.
        return (ArrayList<org.apache.http.cookie.Cookie>) getInstance().getCookieStore().getCookies();
    }
}
