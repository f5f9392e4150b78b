package com.telnevia.b2s.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.igexin.sdk.PushManager;
import com.telnevia.b2s.R;
import com.telnevia.b2s.Screen;
import com.telnevia.b2s.core.LoopbackApplication;
import com.telnevia.b2s.service.GetuiReceiver;

import backend.AccountApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SyncManager's background reports that do not go through its (blank) t_sync table. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A homework push of this push task, shown by the app and tapped. */
    private void tapPush(String task) throws Exception {
        Screen.push("{\"t\":27,\"id\":\"p1\",\"title\":\"作业\"}", task);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .get(0).contentIntent.send();
        Screen.serve();
    }

    private static List<String> viewedTasks() {
        List<String> tasks = new ArrayList<String>();
        for (Map<String, String> report : AccountApi.of(LoopbackApplication.backend).received("pushViewed")) {
            tasks.add(report.get("taskId"));
        }
        return tasks;
    }

    /**
     * A tapped push opens its homework and the backend hears which push task was viewed; a push
     * tapped after that report was answered is reported too.
     */
    @Test
    public void eachTappedPushIsReportedViewed() throws Exception {
        PushManager.getInstance().registerPushIntentService(app, GetuiReceiver.class);
        Screen.login(Screen.newUser("13800000001"));
        tapPush("sync-a");
        final Activity page = Screen.follow();
        Screen.await(() -> "未完成".equals(Screen.text(page, R.id.mTvRecordHomeworkState)));
        Screen.await(() -> viewedTasks().contains("sync-a"));

        tapPush("sync-b");
        Screen.await(() -> viewedTasks().contains("sync-b"));
    }
}
