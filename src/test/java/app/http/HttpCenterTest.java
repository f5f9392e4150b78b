/*
 * Runs HttpCenter end to end against servers on 127.0.0.1. setUp installs a CacheManager and
 * creates the HttpCenter singleton. serve starts a JDK HttpServer whose context records each
 * request as a Seen before the test's Handler answers. Each test builds an HttpItem on the
 * callback handler, restarts it, and waits on a Result listener while the main looper is advanced
 * in step with real time. Result also tracks whether every callback ran on the main thread.
 * tearDown destroys the singleton, closes the cache manager and stops every server, so no state
 * carries into the next test.
 */
package app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.ext.frame.AppConstants;
import ext.cache.CacheManager;
import net.http.client.core.config.HttpConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * app/http against a loopback server, started the way the app starts it: the main process installs
 * a CacheManager (ZBaseApp.initForProcess) and MainApplication creates the HttpCenter from an
 * HttpConfig; items go out through HttpCenter's callback handler.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCenterTest {

    /** One recorded request on the server side. */
    static class Seen {
        /**
         * Request method, URI path, and the first Content-Type and Cookie header values, as the
         * server received them.
         */
        String method, path, contentType, cookie;
        /**
         * The declared Content-Length, or -1 when the header was absent.
         */
        long contentLength;
        byte[] body;
    }

    /** Records what reaches the listener, and on which thread. */
    static class Result implements HttpConstants.ResultListener, HttpConstants.ProgressListener {
        /**
         * onMain starts true and is ANDed on every callback, so one call off the main looper
         * leaves it false for good.
         */
        boolean done, onMain = true;
        int code;
        String text;
        Exception error;
        /**
         * Only the latest progress pair is kept, so a test sees where progress ended.
         */
        long current, total;

        @Override
        public void onStringResult(HttpItem item, int responseCode, String text, Exception e) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            done = true;
            code = responseCode;
            this.text = text;
            error = e;
        }

        @Override
        public void onDownloadProgress(HttpItem item, long current, long total) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            this.current = current;
            this.total = total;
        }
    }

    interface Handler {
        void handle(HttpExchange ex, Seen seen) throws IOException;
    }

    /**
     * Copy-on-write because server threads add entries while the test thread reads them.
     */
    private final List<Seen> seen = new CopyOnWriteArrayList<>();
    /**
     * Every server started by serve, stopped in tearDown.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private CacheManager cacheManager;

    @Before
    public void setUp() {
        // The application is stored under APP_KEY and the manager installed as the instance before
        // HttpCenter is created.
        cacheManager = new CacheManager();
        cacheManager.store(AppConstants.APP_KEY, RuntimeEnvironment.getApplication());
        CacheManager.setInstance(cacheManager);
        HttpCenter.createInstance(HttpConfig.newBuilder().connectTimeout(5 * 1000).readTimeout(25 * 1000)
                .writeTimeout(5 * 1000).build(), null);
    }

    @After
    public void tearDown() {
        HttpCenter.destroyInstance();
        cacheManager.close();
        CacheManager.setInstance(null);
        for (HttpServer s : servers) {
            s.stop(0);
        }
    }

    /**
     * Port 0 lets the system pick a free port, and the bound port is returned for building URLs; a
     * fixed port is passed when a server must appear on a port a request is already trying.
     */
    private int serve(int port, final Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            Seen s = new Seen();
            s.method = ex.getRequestMethod();
            s.path = ex.getRequestURI().getPath();
            s.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            s.cookie = ex.getRequestHeaders().getFirst("Cookie");
            String len = ex.getRequestHeaders().getFirst("Content-Length");
            s.contentLength = len == null ? -1 : Long.parseLong(len);
            // The body is read completely before the handler runs, so Seen.body holds the whole
            // upload even when the handler ignores it.
            s.body = readAll(ex.getRequestBody());
            seen.add(s);
            try {
                handler.handle(ex, s);
            } finally {
                // Closing in finally ends the exchange even when the handler throws, so the client
                // is not left waiting.
                ex.close();
            }
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    /**
     * Copies 8 KiB at a time until read reports no more bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Sends the UTF-8 byte length, not the character count; for non-ASCII text the byte count
        // is larger.
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
    }

    private static HttpItem item(String url, Result result) {
        // Every item goes out through HttpCenter's callback handler; the tests assert that its
        // callbacks arrive on the main looper.
        return new HttpItem().setClient(HttpCenter.getCallbackHandler()).setUrl(url).setCallback(result);
    }

    /** Lets the main looper run (its clock kept close to real time) until the result arrives. */
    private static void await(Result result) throws InterruptedException {
        await(() -> result.done);
    }

    /**
     * Each pass sleeps 20 ms of real time and advances the main looper's clock by the same 20 ms,
     * so posted and delayed callbacks run at about real pace; after 15 s with no result the test
     * fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no result");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void formPostReachesServerAndEveryStatusComesBackOnMainThread() throws Exception {
        int port = serve(0, (ex, s) -> {
            if (s.path.equals("/login")) {
                // The cookie set here must come back on the second request.
                ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                reply(ex, 200, "{\"code\":1,\"msg\":\"\u597d\"}");
            } else {
                reply(ex, 500, "bad");
            }
        });
        String base = "http://127.0.0.1:" + port;

        Result ok = new Result();
        // The trailing space does not reach the server's path: only an exact /login gets the 200
        // answer that the test asserts.
        HttpItem login = item(base + "/login ", ok);
        // A String and an int share the params; the int goes out as its decimal text, age=7.
        login.getParams().put("name", "Tom \u4f60").put("age", 7);
        login.restart();
        await(ok);

        assertTrue(ok.onMain);
        assertEquals(200, ok.code);
        assertEquals("{\"code\":1,\"msg\":\"\u597d\"}", ok.text);
        assertNull(ok.error);
        Seen s = seen.get(0);
        assertEquals("POST", s.method);
        // Plain parameters go as a URL-encoded form; the prefix check allows a charset suffix.
        assertTrue(s.contentType, s.contentType.startsWith("application/x-www-form-urlencoded"));
        String form = new String(s.body, StandardCharsets.US_ASCII);
        // The space becomes + and the non-ASCII character becomes its UTF-8 bytes,
        // percent-encoded.
        assertTrue(form, form.contains("name=Tom+%E4%BD%A0"));
        assertTrue(form, form.contains("age=7"));

        // a server error still reaches onStringResult, and the session cookie goes along
        Result err = new Result();
        item(base + "/other", err).restart();
        await(err);
        assertTrue(err.onMain);
        assertEquals(500, err.code);
        assertEquals("bad", err.text);
        assertEquals("sid=abc", seen.get(1).cookie);
        // The cookie is also kept in HttpCenter's cookie list, where findCookie finds it by the
        // base URL.
        assertEquals("abc", CookieUtils.findCookie(base, HttpCenter.getCookies()).getValue());
    }

    @Test
    public void filesGoAsMultipartWithProgress() throws Exception {
        int port = serve(0, (ex, s) -> reply(ex, 200, "done"));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        // 150 KiB of repeated letters a to z, so ISO-8859-1 maps each byte to one char and the
        // body can be compared as a string.
        byte[] content = new byte[150 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) ('a' + i % 26);
        }
        Files.write(file.toPath(), content);

        Result result = new Result();
        HttpItem upload = item("http://127.0.0.1:" + port + "/up", result);
        upload.getParams().put("uid", "42").putFile("file", file);
        upload.restart();
        await(result);

        assertEquals(200, result.code);
        assertEquals("done", result.text);
        Seen s = seen.get(0);
        assertTrue(s.contentType, s.contentType.startsWith("multipart/form-data; boundary=--------FUZFileUploadboundary"));
        // The boundary is everything after "boundary=" (9 characters) to the end of the header
        // value.
        String boundary = s.contentType.substring(s.contentType.indexOf("boundary=") + 9);
        String body = new String(s.body, StandardCharsets.ISO_8859_1);
        // The expected part order is the text field, then the file part with its file name and
        // text/plain type, then the closing boundary followed by two dashes.
        String expected = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n42\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\""
                + "\r\nContent-Type: text/plain\r\n\r\n"
                + new String(content, StandardCharsets.ISO_8859_1)
                + "\r\n--" + boundary + "--\r\n";
        assertEquals(expected, body);
        // The declared Content-Length equals the bytes received, so the body's size was known
        // before sending.
        assertEquals(s.body.length, s.contentLength);
        // upload progress ends at the whole body
        assertTrue(result.onMain);
        assertEquals(s.body.length, result.current);
        assertEquals(s.body.length, result.total);
    }

    @Test
    public void interruptedDownloadResumesWithRange() throws Exception {
        // Bytes derived from each index, so a misplaced or repeated range shows up in the final
        // array comparison.
        final byte[] data = new byte[300 * 1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        // a raw server: the first answer stalls after 100000 bytes until the client goes away
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final List<String> ranges = new CopyOnWriteArrayList<>();
        Thread serverThread = new Thread(() -> {
            // Exactly two connections are served: the first without a Range header, the resumed
            // one with it.
            for (int n = 0; n < 2; n++) {
                try (Socket c = server.accept()) {
                    String head = "";
                    InputStream in = c.getInputStream();
                    // Reads the request head one byte at a time up to the blank line; any request
                    // body is left unread.
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char) in.read();
                    }
                    // Case-insensitive match of an open-ended range, bytes=N-, with N captured.
                    Matcher m = Pattern.compile("(?i)\r\nRange: bytes=(\\d+)-\r\n").matcher(head);
                    OutputStream out = c.getOutputStream();
                    if (!m.find()) {
                        ranges.add("");
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes());
                        out.write(data, 0, 100 * 1000);
                        out.flush();
                        // Blocks until the client closes, holding the first transfer at 100000
                        // bytes while the test cancels it.
                        while (in.read() >= 0) {
                            // waits for the client to drop the connection
                        }
                    } else {
                        int from = Integer.parseInt(m.group(1));
                        ranges.add("bytes=" + from + "-");
                        // The rest of the data goes as 206 with matching Content-Length and
                        // Content-Range, and Connection: close ends the exchange after it.
                        out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (data.length - from)
                                + "\r\nContent-Range: bytes " + from + "-" + (data.length - 1) + "/" + data.length
                                + "\r\nConnection: close\r\n\r\n").getBytes());
                        out.write(data, from, data.length - from);
                    }
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        serverThread.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/book.zip");
        // The .ts file beside the download exists while the file is partial and is gone once it
        // completes, as the asserts check.
        File meta = new File(file.getAbsolutePath() + ".ts");

        // the download is stopped once 100000 bytes are in, and started again
        Result result = new Result();
        // The body is written to the file rather than returned as text, which is why result.text
        // ends up empty.
        HttpItem download = item("http://127.0.0.1:" + server.getLocalPort() + "/book.zip", result)
                .setMode(256).setDownloadFile(file.getAbsolutePath(), 0);
        download.restart();
        // Progress reaches exactly the 100000 bytes the server sent, and total is already the full
        // Content-Length.
        await(() -> result.current == 100 * 1000);
        assertEquals(data.length, result.total);
        // After cancel(false) the .ts file stays, and the next restart asks for bytes=100000-.
        download.cancel(false);
        assertTrue(meta.exists());

        download.restart();
        await(result);
        serverThread.join(5000);
        server.close();
        assertEquals(206, result.code);
        assertEquals("", result.text);
        // The first request had no Range; the second starts at the byte count already on disk.
        assertEquals(List.of("", "bytes=100000-"), ranges);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertFalse(meta.exists());
        // Final progress counts the whole file: the 100000 bytes from before plus the 200000
        // resumed.
        assertEquals(data.length, result.current);
    }

    @Test
    public void connectFailuresAreRetriedUntilRetriesRunOut() throws Exception {
        int port;
        // The socket is opened and closed only to learn a free port; nothing listens there until
        // serve binds it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        final String url = "http://127.0.0.1:" + port + "/ping";

        // nothing listens yet: the first try fails, the retry a second later finds the server
        Result late = new Result();
        item(url, late).restart();
        // The server starts only after 300 ms, so the first attempt is refused and only a later
        // try connects.
        Thread.sleep(300);
        serve(port, (ex, s) -> reply(ex, 200, "pong"));
        await(late);
        assertEquals(200, late.code);
        assertEquals("pong", late.text);
        // Only one request reached the server, because the refused attempt never connected.
        assertEquals(1, seen.size());

        // with no server and one retry left after the start, the failure reaches the listener
        int closed;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = probe.getLocalPort();
        }
        Result gone = new Result();
        // Every attempt is refused, so once retries run out the listener gets code 0, null text
        // and the ConnectException.
        item("http://127.0.0.1:" + closed + "/ping", gone).setRetries(2).restart();
        await(gone);
        assertEquals(0, gone.code);
        assertNull(gone.text);
        assertTrue(String.valueOf(gone.error), gone.error instanceof ConnectException);
        // The count stays at 1: nothing reached any recording server.
        assertEquals(1, seen.size());
    }
}
