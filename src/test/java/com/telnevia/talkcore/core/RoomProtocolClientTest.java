/*
 * Joins two RoomProtocolClient instances to a class on the chat server named in AppConfig and
 * checks that a chat line from one reaches the other. join copies every UI message into a list
 * through the ClassInfo callback, logs in, and waits for MSG_JOIN_DONE. Those messages arrive
 * through the main looper, so await repeatedly idles the Robolectric main looper and scans the
 * list for up to 5 seconds. tearDown shuts down every client that was created.
 */
package com.telnevia.talkcore.core;

import static org.junit.Assert.assertEquals;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The class client, set up as TalkController sets it up, joins a class on the classroom stand-in
 * (reached through b2s.cfg as the class screens reach it) and receives the chat line that another
 * client of the class sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomProtocolClientTest {

    private final List<RoomProtocolClient> clients = new ArrayList<>();
    /** A room of this test's own (the stand-in keeps its rooms for the whole run). */
    private final long room = 880000 + System.nanoTime() % 100000;

    @After
    public void tearDown() {
        for (RoomProtocolClient c : clients) {
            c.shutdown();
        }
    }

    private RoomProtocolClient join(long uid, String name, final List<Message> ui) {
        // ClassInfo.ORIGIN_IP and ORIGIN_PORT are static, so both clients share this one server
        // address.
        ClassInfo.ORIGIN_IP = AppConfig.CHAT_SERVER_HOST;
        ClassInfo.ORIGIN_PORT = (short) AppConfig.CHAT_SERVER_PORT;
        ClassInfo info = new ClassInfo().withUser(uid, name).withClass(9, room);
        info.mCtrl = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy, since the looper recycles the original once it
                // has been handled.
                ui.add(Message.obtain(msg));
                return true;
            }
        };
        RoomProtocolClient client = new RoomProtocolClient();
        client.acServerInfo = info;
        client.init(RuntimeEnvironment.getApplication(), null);
        // The client is recorded before login, so tearDown shuts it down even if the join times
        // out.
        clients.add(client);
        client.login();
        await(ui, RoomProtocolClient.MSG_JOIN_DONE);
        return client;
    }

    /**
     * Returns the first collected message with a matching what, including one that arrived before
     * the call.
     */
    private static Message await(List<Message> ui, int what) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : ui) {
                if (m.what == what) {
                    return m;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("no message " + what);
        // Never reached, because fail throws.
        return null;
    }

    @Test
    public void receivesTheChatLineAnotherClientSent() {
        // The first client's UI messages are collected only to wait for its join and are then
        // ignored.
        RoomProtocolClient amy = join(7101L, "Amy", new ArrayList<Message>());
        List<Message> ui = new ArrayList<>();
        join(7102L, "Tom", ui);

        amy.sendTextChat("hello");
        NodeInfo line = (NodeInfo) await(ui, RoomProtocolClient.MSG_CHAT).obj;
        // The chat line arrives as a NodeInfo whose title holds the sender's name and whose
        // iconPath holds the text.
        assertEquals("Amy: hello", line.title + ": " + line.iconPath);
    }
}
