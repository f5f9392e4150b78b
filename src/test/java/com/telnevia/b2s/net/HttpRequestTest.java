/*
 * Sends HttpRequests to a com.sun HttpServer on a loopback port and checks what reaches the
 * callback and what the server received. setUp installs a CacheManager, marks external storage as
 * mounted, initializes DensityUtil and HttpCenter, and then starts the server. The server's single
 * handler records each request body and picks a reply by path. Each test sends requests and polls
 * with await, which also runs Robolectric's main looper so that callbacks posted there are
 * delivered to Page. tearDown opens the gate before stopping the server, so a handler still
 * blocked on /slow can return.
 */
package com.telnevia.b2s.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import app.ext.frame.AppConstants;
import app.frame.ViewHelper;
import app.http.HttpCenter;
import ext.cache.CacheManager;
import z.util.SignUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Requests against a loopback server answering in the backend's envelope, set up as the app sets
 * up its network (CacheManager, DensityUtil.init, HttpCenter).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /** What reaches a page's callback, and whether on the main thread. */
    static class Page implements HttpRequest.HttpCallback, HttpRequest.HttpProgressListener {
        /**
         * Each callback appends one line here, and the tests wait on the list's size to know that
         * an answer has arrived.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        BaseResponse response;
        Throwable error;
        long current, total;
        boolean offMain;

        @Override
        public boolean onHttpOK(String msg, BaseResponse r) {
            // The flag is only ever or-ed, so a single callback run off the main looper leaves it
            // true for the rest of the test.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            calls.add("ok " + r.code + " " + msg);
            response = r;
            return true;
        }

        @Override
        public void onHttpError(int requestCode, int errCode, String msg, Throwable e) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            calls.add("error " + requestCode + " " + errCode + " " + msg);
            error = e;
        }

        /**
         * Only the latest values are kept, so the upload test sees the final report.
         */
        @Override
        public void onProgress(int requestCode, long current, long total) {
            this.current = current;
            this.total = total;
        }
    }

    /**
     * Bodies are decoded as ISO-8859-1 so that each byte becomes one char: body.length() then
     * equals the byte count, and binary file content can be compared as a string.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * The /slow handler blocks on this latch until a test or tearDown counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private CacheManager cacheManager;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        cacheManager = new CacheManager();
        cacheManager.store(AppConstants.APP_KEY, RuntimeEnvironment.getApplication());
        CacheManager.setInstance(cacheManager);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViewHelper.DensityUtil.init(RuntimeEnvironment.getApplication());
        HttpCenter.createInstance(null, null);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two threads let two /slow requests block at once; with one thread the second body would
        // never be recorded while the first waits.
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.createContext("/", ex -> {
            // The body is read and recorded before any blocking, so the recorded count shows how
            // many requests the server has taken up.
            bodies.add(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1));
            String path = ex.getRequestURI().getPath();
            // The reply defaults to the success envelope with code 1; only the three named paths
            // change it.
            String reply = "{\"code\":1,\"msg\":\"done\",\"data\":{\"name\":\"Amy\"}}";
            if (path.equals("/refused")) {
                reply = "{\"code\":10103,\"msg\":\"login needed\",\"data\":null}";
            } else if (path.equals("/broken")) {
                reply = "<html>busy</html>";
            } else if (path.equals("/slow")) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the handler still answers with the
                    // default reply.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so the client reads exactly the reply.
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Counting down a latch that is already at zero does nothing, so this is harmless when a
        // test has opened the gate itself.
        gate.countDown();
        server.stop(0);
        HttpCenter.destroyInstance();
        cacheManager.close();
        CacheManager.setInstance(null);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Polls every 20 ms for up to 15 s of wall time. Each round also advances the main looper by
     * 20 ms so that callbacks posted to it run on the test thread; after the deadline the test
     * fails with "no answer".
     */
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
    public void answersReachTheCallbackByStatus() throws Exception {
        Page page = new Page();
        new HttpRequest().setUrl(base + "/ok").setRequestCode(7).setCallback(page).addParam("grade", 3).send(page);
        // The test waits for each answer before sending the next, so the calls list is in request
        // order.
        await(() -> page.calls.size() == 1);
        new HttpRequest().setUrl(base + "/refused").setRequestCode(8).setCallback(page).send(page);
        await(() -> page.calls.size() == 2);
        new HttpRequest().setUrl(base + "/broken").setRequestCode(9).setCallback(page).send(page);
        await(() -> page.calls.size() == 3);

        // status 1: the request code, the params sent and the data come back
        assertEquals("ok 7 done", page.calls.get(0));
        assertEquals(1, page.response.getCode());
        assertEquals("Amy", page.response.getString("data", "name"));
        // response.body holds the params that were sent, with the int 3 as the string "3".
        assertEquals("3", page.response.body.get("grade"));
        // a refusal carries the server's status and message; an unreadable answer the exception
        assertEquals("error 8 10103 login needed", page.calls.get(1));
        // A reply that is not JSON maps to the general error code and the default message, with
        // the parse exception passed as the Throwable.
        assertEquals("error 9 " + ApiCodes.CODE_GENERAL_ERROR + " " + ApiCodes.DEFAULT_ERROR_MESSAGE, page.calls.get(2));
        assertTrue(String.valueOf(page.error), page.error instanceof Exception);
        // Every callback above ran on the main looper.
        assertFalse(page.offMain);

        // the form holds the params, the common params and the sign of all of them
        Map<String, String> form = new TreeMap<>();
        // The /ok form is split on & and then on the first =, and both parts are URL-decoded; the
        // TreeMap keeps the keys sorted.
        for (String pair : bodies.get(0).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("3", form.get("grade"));
        assertEquals("android", form.get("phoneType"));
        assertTrue(form.containsKey("timestamp") && form.containsKey("deviceId"));
        // The sign is taken out, and the remaining params, sorted by key, are joined as key=value
        // without encoding. For example deviceId=d, grade=3, phoneType=android and timestamp=t
        // give "deviceId=d&grade=3&phoneType=android&timestamp=t"; the salt string is appended and
        // the result is signed.
        String sign = form.remove("sign");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            query.append(query.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        assertEquals(SignUtils.sign(query + "YOUR_SIGN_SALT"), sign);
    }

    @Test
    public void fileUploadReportsProgressToTheCallback() throws Exception {
        // The file is 150 × 1024 = 153600 bytes of a to z repeated, so its content shows up
        // verbatim in the ISO-8859-1 body.
        byte[] content = new byte[150 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) ('a' + i % 26);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "merge.aac");
        Files.write(file.toPath(), content);

        Page page = new Page();
        // A File param makes the request a multipart upload whose part is named after the param
        // and the file.
        new HttpRequest().setUrl(base + "/ok").setRequestCode(5).setCallback(page).addParam("audio", file).send(page);
        await(() -> page.calls.size() == 1);

        assertEquals("ok 5 done", page.calls.get(0));
        String body = bodies.get(0);
        assertTrue(body.contains("name=\"audio\"; filename=\"merge.aac\""));
        assertTrue(body.contains(new String(content, StandardCharsets.ISO_8859_1)));
        // The progress total is the whole multipart body length, not just the file size, and
        // current ends equal to total.
        assertEquals(body.length(), page.total);
        assertEquals(page.total, page.current);
    }

    @Test
    public void requestsCancelledByTagCallBackNothing() throws Exception {
        Object screen = new Object();
        Page cancelled = new Page();
        Page other = new Page();
        // The two requests differ only in their tag: screen here, the test object below.
        new HttpRequest().setUrl(base + "/slow").setCallback(cancelled).send(screen);
        new HttpRequest().setUrl(base + "/slow").setCallback(other).send(this);
        // Both bodies being recorded means both handlers are now blocked on the gate.
        await(() -> bodies.size() == 2);

        // Cancelling happens while the server still holds both requests, and only the screen tag
        // is cancelled.
        HttpCenter.cancelRequests(screen);
        gate.countDown();
        await(() -> other.calls.size() == 1);
        // The extra 300 ms of wall and looper time give a late callback for the cancelled request
        // the chance to arrive before the assertions.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, cancelled.calls.size());
        assertNull(cancelled.response);
    }
}
