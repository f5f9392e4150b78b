package com.telnevia.b2s.service;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.activity.MultiVideoAct;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClassLogUploadTest {

    /**
     * A child enters the running class from the timetable and leaves it: the class's record goes
     * up in the background (RemoteService) to the cloud storage, under the course and the child,
     * and the copy on the device is gone.
     */
    @Test
    public void aClassLeftSendsItsRecordToTheCloud() {
        String mobile = Screen.newUser("13800000001");
        String uid = LoopbackApplication.backend.accounts.byMobile(mobile).id;
        Screen.login(mobile);
        Activity home = Screen.home();
        Screen.tapText(home, "Unit 2 Colours");
        Activity info = Screen.follow();
        Screen.tap(info, R.id.mRlClass);
        Screen.tap(info, R.id.btn_continue);
        final Activity room = Screen.follow();
        assertTrue(room instanceof MultiVideoAct);
        Screen.closeNotices(room);
        Screen.await(() -> "老师已进入教室，开始上课啦！".equals(Screen.toast()));
        final File record = new File(StoragePaths.getH5RecordFilePath("c102_h5Record.txt"));
        assertTrue(record.exists());

        room.onBackPressed();
        Screen.tap(room, R.id.mBtnOk);
        assertTrue(room.isFinishing());
        Screen.gone(room);
        Screen.serve();
        final File cloud = new File(RuntimeEnvironment.getApplication().getFilesDir(), "oss/ac-aclog/ac/LogsNew/b2s-android");
        Screen.await(() -> uploaded(cloud, "c_c102", "_s_" + uid + ".txt") != null && !record.exists());
        assertTrue(uploaded(cloud, "c_c102", "_s_" + uid + ".txt").length() > 0);
    }

    /**
     * A record the cloud cannot store (a file stands where its folder goes) stays on the device,
     * and goes up at a later try once the cloud can store it.
     */
    @Test
    public void aRecordTheCloudFailsStaysForTheNextTry() throws Exception {
        Screen.login(Screen.newUser("13800000001"));
        final File record = new File(StoragePaths.getH5RecordFilePath("c7_h5Record.txt"));
        Files.write(record.toPath(), "{}".getBytes());
        final File cloud = new File(RuntimeEnvironment.getApplication().getFilesDir(), "oss/ac-aclog/ac");
        cloud.getParentFile().mkdirs();
        cloud.createNewFile();
        SyncManager.uploadCourseLog("c7", record.getPath(), 12);
        Screen.serve();
        Thread.sleep(500);
        Screen.idle(500);
        assertTrue(record.exists());

        cloud.delete();
        Screen.await(() -> uploaded(cloud, "c_c7", ".txt") != null && !record.exists());
    }

    /** The file under dir whose folder is folder and whose name ends so, or null. */
    private static File uploaded(File dir, String folder, String end) {
        File[] kids = dir.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            if (kids[i].isDirectory()) {
                File found = uploaded(kids[i], folder, end);
                if (found != null) {
                    return found;
                }
            } else if (kids[i].getName().endsWith(end) && dir.getName().equals(folder)) {
                return kids[i];
            }
        }
        return null;
    }
}
