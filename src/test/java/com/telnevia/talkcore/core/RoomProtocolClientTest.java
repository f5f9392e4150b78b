package com.telnevia.talkcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telnevia.b2s.config.AppConfig;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.NodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The class client against the classroom stand-in (LoopbackApplication.classroom, reached through
 * b2s.cfg as the class screens reach it): two clients join one class, see each other and the
 * teacher, and each receives the chat line the other sent; a second login of the same user puts
 * the first offline.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomProtocolClientTest {

    private final String originIp = ClassInfo.ORIGIN_IP;
    private final short originPort = ClassInfo.ORIGIN_PORT;
    private final List<RoomProtocolClient> clients = new ArrayList<>();
    /** A room of this test's own (the stand-in keeps its rooms for the whole run). */
    private final long room = 880000 + System.nanoTime() % 100000;

    @Before
    public void setUp() {
        // as the class screens do before they enter
        ClassInfo.ORIGIN_IP = AppConfig.CHAT_SERVER_HOST;
        ClassInfo.ORIGIN_PORT = (short) AppConfig.CHAT_SERVER_PORT;
    }

    @After
    public void tearDown() {
        for (RoomProtocolClient c : clients) {
            c.shutdown();
        }
        ClassInfo.ORIGIN_IP = originIp;
        ClassInfo.ORIGIN_PORT = originPort;
    }

    /** A client of this user for the room, its UI messages kept in ui. */
    private RoomProtocolClient client(long uid, String name, final List<Message> ui) {
        ClassInfo info = new ClassInfo().withUser(uid, name).withClass(9, room);
        info.mCtrl = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ui.add(Message.obtain(msg));
                return true;
            }
        };
        RoomProtocolClient client = new RoomProtocolClient();
        client.acServerInfo = info;
        client.init(RuntimeEnvironment.getApplication(), null);
        clients.add(client);
        return client;
    }

    /** Lets the main looper run until ui holds a message with this what; returns the first. */
    private static Message await(List<Message> ui, int what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : ui) {
                if (m.what == what) {
                    return m;
                }
            }
        }
        fail("no message " + what);
        return null;
    }

    @Test
    public void joinsTheClassAndReceivesTheChatAnotherClientSent() throws Exception {
        List<Message> amyUi = new ArrayList<>();
        RoomProtocolClient amy = client(7101L, "Amy", amyUi);
        amy.login();
        assertEquals(1, await(amyUi, RoomProtocolClient.MSG_JOIN_DONE).arg1);

        List<Message> ui = new ArrayList<>();
        RoomProtocolClient me = client(7102L, "Tom", ui);
        // before the class is joined nothing is said
        me.sendTextChat("too early");
        assertTrue(me.acServerInfo.mMsgs.isEmpty());
        me.login();
        assertEquals(1, await(ui, RoomProtocolClient.MSG_JOIN_DONE).arg1);
        ClassInfo info = me.acServerInfo;
        assertTrue(info.mTeacherIn);
        assertEquals(2101L, info.mTea.uid);
        assertTrue(info.mId2Stu.containsKey(7101L));
        assertTrue(info.mCanSay);

        amy.sendTextChat("hello");
        NodeInfo line = (NodeInfo) await(ui, RoomProtocolClient.MSG_CHAT).obj;
        assertEquals("hello", line.iconPath);
        assertEquals("Amy", line.title);
        assertEquals(7101L, line.rowId);
        assertFalse(line.selected);

        me.sendTextChat("hi");
        amyUi.clear();
        line = (NodeInfo) await(amyUi, RoomProtocolClient.MSG_CHAT).obj;
        assertEquals("hi", line.iconPath);
        assertEquals("Tom", line.title);
        // each keeps the lines of the class: Tom's own and the one he received
        assertEquals(2, info.mMsgs.size());
    }

    @Test
    public void aSecondLoginOfTheUserPutsTheFirstOffline() throws Exception {
        List<Message> ui = new ArrayList<>();
        RoomProtocolClient first = client(7103L, "Tom", ui);
        first.login();
        await(ui, RoomProtocolClient.MSG_JOIN_DONE);

        List<Message> otherUi = new ArrayList<>();
        client(7103L, "Tom", otherUi).login();
        await(otherUi, RoomProtocolClient.MSG_JOIN_DONE);
        // forced offline (arg1 0), not a forced leave of the class, and no reconnect
        assertEquals(0, await(ui, RoomProtocolClient.MSG_DISCONNECT).arg1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int joins = 0;
        for (Message m : ui) {
            joins += m.what == RoomProtocolClient.MSG_JOIN_DONE ? 1 : 0;
        }
        assertEquals(1, joins);
    }
}
