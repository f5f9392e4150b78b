/*
 * Exercises DownloadManager through real HTTP to a loopback server, which answers /book.zip with a
 * patterned 300000-byte body and any other path with 404. setUp installs the cache and HTTP
 * singletons the downloads use and starts the server. tearDown releases the held response, clears
 * the manager and undoes the singletons. Tests call await to pump the Robolectric main looper,
 * since the UI callback only runs when that looper does. The first test covers progress,
 * completion and an error answer; the second cancels mid-transfer and checks that a new start
 * resumes with a Range header.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import app.ext.frame.AppConstants;
import app.http.HttpCenter;
import ext.cache.CacheManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads by tag against a loopback server whose answers stop after 100000 of 300000 bytes until
 * the test lets them go on. Callbacks do what the app's callbacks do: commit the file on success.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Records which thread each callback ran on: the tests expect onPostDownload off the main
     * thread and onPostUI on it.
     */
    static class Callback implements DownloadCallbacks.PostUiCallback {
        /**
         * volatile because callback threads write these while await polls them from the test
         * thread.
         */
        volatile boolean postOffMain, done, ok;

        @Override
        public boolean onPostDownload(DownloadTask task, boolean success) {
            postOffMain = Looper.myLooper() != Looper.getMainLooper();
            if (success) {
                // Committing on success is what the test relies on to find the whole file and no
                // .ts file left.
                DownloadCallbacks.CommitFileCallback.commitFile(task);
            }
            return success;
        }

        @Override
        public boolean onPostUI(DownloadTask task, boolean success) {
            done = Looper.myLooper() == Looper.getMainLooper();
            ok = success;
            return success;
        }
    }

    /**
     * Filled with i*31+7 so a resumed file joined at the wrong offset fails the byte comparison.
     */
    private final byte[] data = new byte[300 * 1000];
    /**
     * Holds the Range header of each request, "" when absent; server threads append while the test
     * reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private CacheManager cacheManager;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        cacheManager = new CacheManager();
        cacheManager.store(AppConstants.APP_KEY, RuntimeEnvironment.getApplication());
        CacheManager.setInstance(cacheManager);
        HttpCenter.createInstance(null, null);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the held first response from blocking the resumed ranged request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(range == null ? "" : range);
                if (!ex.getRequestURI().getPath().equals("/book.zip")) {
                    ex.sendResponseHeaders(404, 3);
                    ex.getResponseBody().write("bad".getBytes());
                } else if (range == null) {
                    ex.sendResponseHeaders(200, data.length);
                    ex.getResponseBody().write(data, 0, 100 * 1000);
                    ex.getResponseBody().flush();
                    // A bounded wait, so a handler whose gate never opens still ends.
                    gate.await(20, TimeUnit.SECONDS);
                    ex.getResponseBody().write(data, 100 * 1000, data.length - 100 * 1000);
                } else {
                    // Strips all non-digits: "bytes=100000-" gives 100000, so only an open-ended
                    // range is read.
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    ex.getResponseHeaders().add("Content-Range",
                            "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                    // Sends 206 with the remaining length, from the requested offset to the end.
                    ex.sendResponseHeaders(206, data.length - from);
                    ex.getResponseBody().write(data, from, data.length - from);
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets any held handler finish before the server stops.
        gate.countDown();
        DownloadManager.getInstance().clear();
        server.stop(0);
        HttpCenter.destroyInstance();
        cacheManager.close();
        CacheManager.setInstance(null);
    }

    /** Lets the main looper run, its clock kept close to real time, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // idleFor advances the paused main looper clock and runs tasks due in that 20 ms,
            // keeping it in step with the real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/" + name);
    }

    @Test
    public void downloadReportsProgressAndCompletesOrFails() throws Exception {
        File file = file("book.zip");
        Callback cb = new Callback();
        DownloadTask task = DownloadManager.startDownload("book", base + "/book.zip", file, cb);
        // Waiting for exactly 100000 bytes, where the server holds, keeps the progress reading
        // stable.
        await(() -> task.getCurrentSize() == 100 * 1000);
        // 100000 of 300000 bytes; 100 is kept for after onPostDownload
        assertEquals(33, DownloadManager.getProgress("book"));
        assertEquals(1, DownloadManager.getRunningCount());

        gate.countDown();
        await(() -> cb.done);
        assertTrue(cb.ok);
        assertTrue(cb.postOffMain);
        assertEquals(100, DownloadManager.getProgress("book"));
        assertEquals(0, DownloadManager.getRunningCount());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The .ts partial file is gone once the download is committed.
        assertFalse(new File(file.getAbsolutePath() + ".ts").exists());

        // an error answer is a failed download that leaves no file behind
        File missing = file("missing.zip");
        Callback failed = new Callback();
        DownloadManager.startDownload("missing", base + "/missing.zip", missing, failed);
        await(() -> failed.done);
        assertFalse(failed.ok);
        // A failed download has no progress left and reads as -1, like a cancelled one.
        assertEquals(-1, DownloadManager.getProgress("missing"));
        assertFalse(missing.exists());
    }

    @Test
    public void cancelStopsByTagAndTheNextStartResumesWithRange() throws Exception {
        File file = file("video.mp4");
        Callback first = new Callback();
        DownloadTask task = DownloadManager.startDownload("video", base + "/book.zip", file, first);
        await(() -> task.getCurrentSize() == 100 * 1000);
        assertEquals(1, DownloadManager.getRunningCount());

        // Cancelled while the server is holding the first response.
        DownloadManager.cancel("video");
        assertEquals(0, DownloadManager.getRunningCount());
        assertNull(DownloadManager.getTask("video"));
        assertEquals(-1, DownloadManager.getProgress("video"));
        // The partial .ts file stays, holding the 100000 bytes to resume from.
        assertTrue(new File(file.getAbsolutePath() + ".ts").exists());

        Callback second = new Callback();
        DownloadManager.startDownload("video", base + "/book.zip", file, second);
        await(() -> second.done);
        assertTrue(second.ok);
        // The cancelled task never reaches onPostUI.
        assertFalse(first.done);
        // The first request had no Range; the second asks from byte 100000, where the cancelled
        // one stopped.
        assertEquals(List.of("", "bytes=100000-"), ranges);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(100, DownloadManager.getProgress("video"));
    }
}
