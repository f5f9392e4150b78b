package com.telnevia.b2s.task;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.TaskCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.frame.PageHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a screen tall enough to show the whole homework book
public class WxTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the task cache is kept on the device in one table that outlives an application (an earlier test's tasks): none yet
        z.data.Session.getDatabase().execSQL("DROP TABLE IF EXISTS task_cache");
        Screen.login(Screen.newUser("13800000001"));
    }

    /** Opens the read-aloud exercise from the homework book, once the server's answer on it is in. */
    private Activity readAloud() {
        new PageHost.IntentBuilder(app, SecondAct.class, 2000).start();
        final Activity book = Screen.follow();
        Screen.await(() -> Screen.withText(book.getWindow().getDecorView(), "跟读句子") != null);
        Screen.tapText(book, "跟读句子");
        final Activity act = Screen.follow();
        Screen.await(() -> act.findViewById(R.id.ll_info).isShown() && TaskCache.getTask("w204") != null
                && TaskCache.getTask("w204").lastGetTime > 0);
        return act;
    }

    /**
     * The server has a newer version of the read-aloud exercise than the one on the phone: its
     * dictionary is downloaded again before the reading opens.
     */
    @Test
    public void aNewerVersionIsDownloadedBeforeTheReading() throws IOException {
        final Activity first = readAloud();
        Screen.tap(first, R.id.mBtnDown);
        Screen.await(() -> Screen.page(first) instanceof WxReadFragment);
        File dic = new File(StoragePaths.getTaskFile("w204"), "w204.dic");
        String fresh = new String(Files.readAllBytes(dic.toPath()), StandardCharsets.UTF_8);
        // the phone holds the exercise as an older version left it
        TaskBeans.TaskBean kept = TaskCache.getTask("w204");
        kept.lastUpdateTime--;
        kept.lastGetTime = 0;
        TaskCache.save(kept);
        Files.write(dic.toPath(), "stale".getBytes(StandardCharsets.UTF_8));

        final Activity act = readAloud();
        Screen.tap(act, R.id.mBtnDown);
        Screen.await(() -> Screen.page(act) instanceof WxReadFragment);
        assertEquals(fresh, new String(Files.readAllBytes(dic.toPath()), StandardCharsets.UTF_8));
    }

    /** A download whose dictionary fails the check says so, and a second tap downloads it again. */
    @Test
    public void aDictionaryThatFailsItsCheckIsDownloadedAgain() throws IOException {
        final Activity act = readAloud();
        String url = TaskCache.getTask("w204").weixinContent.dictUrl;
        File zip = new File(LoopbackApplication.backend.uploadsDir, url.substring(url.lastIndexOf('/') + 1));
        byte[] good = Files.readAllBytes(zip.toPath());
        try {
            // the package served holds an empty dictionary
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
                out.putNextEntry(new ZipEntry("w204.dic"));
            }
            Screen.tap(act, R.id.mBtnDown);
            Screen.await(() -> "下载失败或者文件错误".equals(Screen.toast()));

            Files.write(zip.toPath(), good);
            Screen.idle(1000);
            Screen.tap(act, R.id.mBtnDown);
            Screen.await(() -> Screen.page(act) instanceof WxReadFragment);
        } finally {
            Files.write(zip.toPath(), good);
        }
    }
}
