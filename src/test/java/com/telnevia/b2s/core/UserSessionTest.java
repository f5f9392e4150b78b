package com.telnevia.b2s.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.toast.widget.ToastHelper;

import app.ext.frame.AppConstants;
import app.frame.ViewHelper;
import app.http.HttpCenter;
import ext.cache.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The login presenter against a loopback server in the backend's place. The app's address comes
 * from b2s.cfg, read once when AppConfig loads: the test points it at a free loopback port (unless
 * an earlier test in this JVM already loaded it with one) and serves on that port.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    static class Page implements HttpRequest.HttpCallback {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public boolean onHttpOK(String msg, BaseResponse r) {
            calls.add("ok " + r.code);
            return true;
        }

        @Override
        public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
            calls.add("error " + requestCode + " " + errCode + " " + msg);
        }
    }

    /** path and form of each request the server got */
    private final List<Map<String, String>> seen = new CopyOnWriteArrayList<>();
    private CacheManager cacheManager;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        cacheManager = new CacheManager();
        cacheManager.store(AppConstants.APP_KEY, RuntimeEnvironment.getApplication());
        CacheManager.setInstance(cacheManager);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViewHelper.DensityUtil.init(RuntimeEnvironment.getApplication());
        ToastHelper.init(RuntimeEnvironment.getApplication());
        ToastHelper.setLayout(0);
        HttpCenter.createInstance(null, null);

        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Files.write(Paths.get(StoragePaths.getRootPath(), "b2s.cfg"),
                ("{\"url\":\"http://127.0.0.1:" + port + "\"}").getBytes(StandardCharsets.UTF_8));
        URI api = URI.create(ApiUrls.CLIENT_URL);
        assertEquals("AppConfig was loaded without a loopback b2s.cfg", "127.0.0.1", api.getHost());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
        server.createContext("/", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            form.put("path", ex.getRequestURI().getPath());
            seen.add(form);
            String reply = "{\"code\":1,\"msg\":\"\",\"data\":null}";
            if (form.get("path").equals("/client/login")) {
                reply = "123456".equals(form.get("password")) && "13800000001".equals(form.get("mobile"))
                        ? "{\"code\":1,\"msg\":\"\",\"data\":{\"uid\":\"1001\",\"token\":\"tok-1001\",\"nickName\":\"Amy\",\"role\":\"student\"}}"
                        : "{\"code\":10002,\"msg\":\"wrong password\",\"data\":null}";
            }
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        HttpCenter.destroyInstance();
        cacheManager.close();
        CacheManager.setInstance(null);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void loginStoresTheTokenLaterRequestsSendAndLogoutEndsTheSession() throws Exception {
        Page page = new Page();
        UserSession presenter = new UserSession(RuntimeEnvironment.getApplication());
        presenter.setListener(page);

        // a refused login: the server's message is shown and nobody is logged in
        presenter.login("13800000001", "000000");
        await(() -> page.calls.size() == 1);
        assertEquals("error " + UserSession.REQUEST_LOGIN + " 10002 wrong password", page.calls.get(0));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefKeys.UserSession.isLoggedIn());

        presenter.login("13800000001", "123456");
        await(() -> page.calls.size() == 2);
        assertEquals("ok " + UserSession.REQUEST_LOGIN, page.calls.get(1));
        assertTrue(PrefKeys.UserSession.isLoggedIn());
        assertEquals("Amy", PrefKeys.UserSession.getCurrentUser().nickName);
        assertEquals("1001", PrefKeys.UserSession.getUserId());

        // the next request carries the token the login stored
        new HttpRequest().setUrl(ApiUrls.USER_INFO_URL).send(null);
        await(() -> seen.size() == 3);
        assertEquals("/client/center/info", seen.get(2).get("path"));
        assertEquals("tok-1001", seen.get(2).get("token"));

        final boolean[] confirmed = {false};
        new UserSession(RuntimeEnvironment.getApplication()) {
            @Override
            public void onLogout(int code, boolean force) {
                confirmed[0] = !force;
            }
        }.start();
        await(() -> confirmed[0]);
        assertEquals("/client/logout", seen.get(3).get("path"));
        assertEquals("tok-1001", seen.get(3).get("token"));
        assertFalse(PrefKeys.UserSession.isLoggedIn());
    }
}
