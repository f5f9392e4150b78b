package com.telnevia.talkcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalkControllerTest {

    @Test
    public void roomMessagesWaitUntilTheMediaSessionIsEntered() {
        final List<String> ui = new ArrayList<>();
        TalkController tc = TalkController.getInstance();
        tc.init(RuntimeEnvironment.getApplication());
        // the controller is one for the process: room events an earlier test's class left held go to no one
        tc.classInfo.mUI = null;
        tc.flushPendingMessages();
        tc.classInfo.withUser(1001L, "Tom").withClass(9, 77L);
        tc.classInfo.mYyLogDir = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
        tc.classInfo.mUI = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ui.add(msg.what + ":" + msg.arg1);
                return true;
            }
        };

        // a room event before the media session is held back
        tc.handleMessage(Message.obtain(null, RoomProtocolClient.MSG_URL_CHANGED, 3, 0));
        assertTrue(ui.isEmpty());

        // mode 8 starts the engine; once its session is entered the UI hears 270002, then the held event
        assertTrue(tc.switchMode(8));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[270002:1, 1213:3]", ui.toString());
        tc.exitRoom(true);
    }
}
