package com.telnevia.b2s.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telnevia.b2s.Screen;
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
 * The login presenter against the backend stand-in (LoopbackApplication points the app at it).
 */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    /**
     * Records onHttpOK as "ok" plus the response code, and onHttpError as its request code, error
     * code and message, in the order they arrive.
     */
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

    @Before
    public void setUp() {
        MainApplication.getInstance().initComponent();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 s of wall time. Each round sleeps 20 ms and advances the main looper
        // by 20 ms, so that callbacks posted there can run.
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
        assertEquals("error " + UserSession.REQUEST_LOGIN + " 10002 账号或密码错误", page.calls.get(0));
        assertEquals("账号或密码错误", Screen.toast());
        assertFalse(PrefKeys.UserSession.isLoggedIn());

        presenter.login("13800000001", "123456");
        await(() -> page.calls.size() == 2);
        // The code recorded for an ok answer matches the request code: REQUEST_LOGIN here, and 7
        // for the request below.
        assertEquals("ok " + UserSession.REQUEST_LOGIN, page.calls.get(1));
        assertTrue(PrefKeys.UserSession.isLoggedIn());
        assertEquals("Amy", PrefKeys.UserSession.getCurrentUser().nickName);
        assertEquals("1001", PrefKeys.UserSession.getUserId());

        // the next request carries the token the login stored: the server answers it for that user
        new HttpRequest().setUrl(ApiUrls.USER_INFO_URL).setRequestCode(7).setCallback(page).send(null);
        await(() -> page.calls.size() == 3);
        assertEquals("ok 7", page.calls.get(2));

        // A one-element array lets the anonymous subclass and the await lambda share one mutable
        // flag.
        final boolean[] confirmed = {false};
        new UserSession(RuntimeEnvironment.getApplication()) {
            @Override
            public void onLogout(int code, boolean force) {
                // The flag turns true only for a logout that isn't forced, which the explicit
                // logout call below must produce.
                confirmed[0] = !force;
            }
        }.logout();
        await(() -> confirmed[0]);
        // After logout no session is left.
        assertFalse(PrefKeys.UserSession.isLoggedIn());
    }
}
