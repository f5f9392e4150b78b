package com.telnevia.talkcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.common.TalkPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The class client against a throwaway classroom server on loopback that speaks TalkPacket
 * frames: load balance, login, join, the join answer and chat relays.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomProtocolClientTest {

    private static final long ME = 1001L, AMY = 2002L, TEACHER = 3003L;

    private final String originIp = ClassInfo.ORIGIN_IP;
    private final short originPort = ClassInfo.ORIGIN_PORT;
    private ServerSocket server;
    private Cipher enc, dec;
    private RoomProtocolClient client;
    private ClassInfo info;
    private final List<Message> ui = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the port travels as a short, so the server takes one at or below 32767
        for (int p = 20000 + new Random().nextInt(10000); server == null; p++) {
            try {
                server = new ServerSocket(p, 5, InetAddress.getLoopbackAddress());
            } catch (IOException busy) {
                // next port
            }
        }
        server.setSoTimeout(5000);
        ClassInfo.ORIGIN_IP = "127.0.0.1";
        ClassInfo.ORIGIN_PORT = (short) server.getLocalPort();
        // the key RoomProtocolClient.init sets up; both ends share it
        SecretKeySpec key = new SecretKeySpec("YOUR_AES_KEY_32_CHARACTERS_HERE!".getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        enc.init(Cipher.ENCRYPT_MODE, key, iv);
        dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
        dec.init(Cipher.DECRYPT_MODE, key, iv);

        info = new ClassInfo().withUser(ME, "Tom").withClass(9, 77L);
        info.mCtrl = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ui.add(Message.obtain(msg));
                return true;
            }
        };
        client = new RoomProtocolClient();
        client.acServerInfo = info;
        client.init(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() throws Exception {
        client.shutdown();
        server.close();
        ClassInfo.ORIGIN_IP = originIp;
        ClassInfo.ORIGIN_PORT = originPort;
    }

    /** Reads the next frame the client sent, skipping heartbeats. */
    private TalkPacket read(DataInputStream in) throws IOException {
        while (true) {
            byte[] head = new byte[6];
            in.readFully(head);
            int len = ByteBuffer.wrap(head).getInt(2);
            byte[] frame = new byte[len];
            System.arraycopy(head, 0, frame, 0, 6);
            in.readFully(frame, 6, len - 6);
            TalkPacket p = new TalkPacket(0, 0);
            assertEquals(len, p.decode(dec, frame, 0, len));
            if (p.cmd != 0x110001) {
                p.getReadBuffer();
                return p;
            }
        }
    }

    private void write(OutputStream out, TalkPacket p) throws IOException {
        p.encode(enc);
        out.write(p.body, 0, p.bodyLength);
        out.flush();
    }

    private static void member(TalkPacket p, long uid, String nick, int right, int hidden) {
        p.addLong(uid).addString(nick).addByte((byte) 0).addByte((byte) right).addByte((byte) hidden)
                .addByte((byte) 0).addByte((byte) 0);
    }

    /** Lets the main looper run until the controller got a message with this what. */
    private Message awaitUi(int what, int index) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Message m : ui) {
                if (m.what == what && seen++ == index) {
                    return m;
                }
            }
        }
        fail("no message " + what);
        return null;
    }

    /** Load balance answered with no servers, then login on the origin address; returns the class connection. */
    private Socket logIn() throws Exception {
        client.login();
        Socket balance = server.accept();
        TalkPacket ask = read(new DataInputStream(balance.getInputStream()));
        assertEquals(0x100010, ask.cmd);
        write(balance.getOutputStream(), new TalkPacket(0, 0x100010).addInt(0).addInt(0));

        Socket s = server.accept();
        s.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(0x110011, read(in).cmd);
        TalkPacket login = read(in);
        assertEquals(0x110012, login.cmd);
        assertEquals(ME, login.sessionId);
        assertEquals(0, login.readByte());
        assertEquals("1001", login.readString());
        assertEquals(1245222, read(in).cmd);
        write(s.getOutputStream(), new TalkPacket(0, 0x110012).addInt(0));
        return s;
    }

    @Test
    public void joinsTheClassAndRelaysChat() throws Exception {
        Socket s = logIn();
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        long cid = 9L << 56 | 77L;

        // a pending class is joined right after login: cid three times, then the user's name
        TalkPacket join = read(in);
        assertEquals(1245456, join.cmd);
        assertEquals(cid, join.readLong());
        assertEquals(cid, join.readLong());
        assertEquals(cid, join.readLong());
        assertEquals(0, join.readInt());
        assertEquals("Tom", join.readString());
        TalkPacket joined = read(in);
        assertEquals(1245202, joined.cmd);
        assertEquals(cid, joined.readLong());

        TalkPacket answer = new TalkPacket(0, 1245456).addInt(0).addLong(5L).addLong(cid).addLong(300L)
                .addString("School").addString("Class A").addInt(1000).addByte((byte) 1).addByte((byte) 0)
                .addLong(0L).addLong(0L).addLong(0L).addByte((byte) 0).addString("")
                .addLong(TEACHER).addByte((byte) 1).addString("Ms Lee").addInt(0).addInt(3);
        member(answer, TEACHER, "Ms Lee", 0, 1);
        member(answer, AMY, "Amy", 0, 0);
        member(answer, ME, "Tom", 1, 0);
        write(out, answer);
        write(out, new TalkPacket(AMY, 1245206).addLong(cid).addLong(123L).addString("ft=x").addString("hello"));
        write(out, new TalkPacket(TEACHER, 1245206).addLong(cid).addLong(124L).addString("ft=x").addString("sit down"));
        // messages for another class are dropped
        write(out, new TalkPacket(AMY, 1245206).addLong(cid + 1).addLong(125L).addString("ft=x").addString("elsewhere"));

        // after the join answer the client asks for the room settings
        TalkPacket settings = read(in);
        assertEquals(1245185, settings.cmd);
        assertEquals(cid, settings.readLong());

        assertEquals(1, awaitUi(RoomProtocolClient.MSG_JOIN_DONE, 0).arg1);
        assertTrue(info.mTeacherIn);
        assertEquals(TEACHER, info.mTea.uid);
        assertEquals(3, info.mStudents.size());
        // right bit 0 set for this user: muted
        assertFalse(info.mCanSay);

        NodeInfo fromAmy = (NodeInfo) awaitUi(RoomProtocolClient.MSG_CHAT, 0).obj;
        assertEquals("Amy", fromAmy.title);
        assertEquals("hello", fromAmy.iconPath);
        assertEquals(AMY, fromAmy.rowId);
        assertEquals(123L, fromAmy.parentId);
        assertFalse(fromAmy.selected);
        NodeInfo fromTeacher = (NodeInfo) awaitUi(RoomProtocolClient.MSG_CHAT, 1).obj;
        assertEquals("sit down", fromTeacher.iconPath);
        assertTrue(fromTeacher.selected);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, info.mMsgs.size());

        // the user's own chat goes out as a class message
        client.sendTextChat("hi");
        TalkPacket chat = read(in);
        assertEquals(1245206, chat.cmd);
        assertEquals(ME, chat.sessionId);
        assertEquals(cid, chat.readLong());
        chat.readLong();
        chat.readString();
        assertEquals("hi", chat.readString());
        assertEquals(3, info.mMsgs.size());
    }

    @Test
    public void refusedJoinIsReported() throws Exception {
        Socket s = logIn();
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals(1245456, read(in).cmd);
        assertEquals(1245202, read(in).cmd);
        write(s.getOutputStream(), new TalkPacket(0, 1245456).addInt(1));

        awaitUi(RoomProtocolClient.MSG_JOIN_FAIL, 0);
        // not in the class: chat is not sent
        client.sendTextChat("hi");
        assertTrue(info.mMsgs.isEmpty());
        for (Message m : ui) {
            assertFalse(m.what == RoomProtocolClient.MSG_JOIN_DONE);
        }
    }
}
