/*
 * Speaks a framed, AES-encrypted binary protocol to a room server and mirrors the room's state
 * into acServerInfo, turning server packets into Handler messages for a UI controller. login first
 * opens a connection to the origin address and asks it for a server list; handleBalance points the
 * same connection object at the returned address, after which onConnectResult sends a client-type
 * packet, the login and a record-interval query, and the login reply leads on to joinClass and,
 * for one room type, joinSubClass. onReceive cuts complete frames out of a growable buffer, and
 * route picks a handler from the top 16 bits of each command. Handlers post results to uiHandler,
 * whose handleMessage on the main looper runs the reconnect, heartbeat and round-trip-report
 * timers and forwards the rest to acServerInfo.mCtrl. connState climbs from STATE_NONE to
 * STATE_JOINED, and the public requests check it before sending.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.talkcore.common.ClassInfo;
import com.telnevia.talkcore.common.NodeInfo;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.common.TalkPacket;

import app.frame.JsonWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts both as the socket listener for NioSocketThread and as the Handler.Callback for uiHandler,
 * so the network side and the timer side meet in one object and share its fields; handleMessage
 * always runs on the main looper, while the socket callbacks run wherever NioSocketThread delivers
 * them.
 */
public class RoomProtocolClient implements Handler.Callback, TalkConstants, NioSocketThread.ConnectionListener {
    /**
     * Public MSG_ codes are posted to uiHandler and reach acServerInfo.mCtrl through the default
     * branch of handleMessage, with MSG_CHAT and MSG_BOARDS_CHANGED also processed locally before
     * they are forwarded.
     */
    public static final int MSG_CONNECTION_LOST = 1001;
    public static final int MSG_LOGIN_OK = 1002;

    /**
     * Private codes drive the internal timers; each has its own case in handleMessage ending in
     * break, so none of them is forwarded to mCtrl.
     */
    private static final int MSG_RECONNECT = 1101;
    private static final int MSG_HEARTBEAT = 1102;
    private static final int MSG_RECORD_RTT = 1103;
    private static final int MSG_HEARTBEAT_TIMEOUT = 1104;

    public static final int MSG_CURSOR_POSITION = 1201;
    public static final int MSG_TEACHER_ENTER = 1202;
    public static final int MSG_TEACHER_LEAVE = 1203;
    public static final int MSG_JOIN_DONE = 1204;
    public static final int MSG_CHAT = 1205;
    public static final int MSG_PAGE_CHANGE = 1206;
    public static final int MSG_DISCONNECT = 1207;
    public static final int MSG_MIC_QUEUE = 1208;
    public static final int MSG_BOARDS_CHANGED = 1209;
    public static final int MSG_SETTINGS_CHANGED = 1210;
    public static final int MSG_RIGHT_CHANGED = 1211;
    public static final int MSG_QUESTION_CHANGED = 1212;
    public static final int MSG_URL_CHANGED = 1213;
    public static final int MSG_ROOM_EVENT_1303 = 1303;
    public static final int MSG_ROOM_EVENT_1304 = 1304;
    public static final int MSG_ROOM_EVENT_1305 = 1305;
    public static final int MSG_LOCAL_VIDEO_REQUEST = 1306;
    public static final int MSG_SDK_TYPE = 1307;
    public static final int MSG_MEDIA_MODE = 1401;
    public static final int MSG_UPLINK_LOSS = 1402;
    public static final int MSG_MEDIA_EVENT_1403 = 1403;
    public static final int MSG_JOIN_FAIL = 1601;
    public static final int MSG_SUBCLASS_EVENT_1602 = 1602;
    public static final int MSG_SUBCLASS_JOINED = 1603;
    public static final int MSG_SUBCLASS_JOINED_NOTIFY = 1604;
    public static final int MSG_EVENT_1701 = 1701;
    public static final int MSG_EVENT_1702 = 1702;


    /**
     * For MSG_USER_CHANGE, arg1 holds one of the USER_ constants below, written as a literal by
     * the handlers (0 list, 1 enter, 2 leave, 3 own right, 4 another member's right, 5 mic, 6
     * hand); obj, where set, holds the member, list or id involved.
     */
    public static final int MSG_USER_CHANGE = 1300;
    public static final int MSG_VIDEO_WALL = 1301;
    public static final int MSG_CUSTOM_DATA = 1302;
    /**
     * The states are compared with < and >=, so their numeric order is the order of progress;
     * joinClass, leaveClass, the send methods and the timers all test ranges rather than exact
     * values.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_LOGGED_IN = 2;
    public static final int STATE_JOINING = 3;
    public static final int STATE_JOINED = 4;

    /**
     * onDisconnect receives these as literals from its callers; REASON_NONE and REASON_CLOSED have
     * no case there, so they only tear the session down without posting anything or reconnecting.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_CLOSED = 1;
    public static final int REASON_LOST = 2;
    public static final int REASON_FORCE_OFFLINE = 3;
    public static final int REASON_CONNECT_FAIL = 4;
    public static final int REASON_TIMEOUT = 5;
    public static final int REASON_FORCE_LEAVE = 6;

    /**
     * MIC_ALLOW matches the value 2 that the mic-queue handler stores in mMicNew when the local
     * user's queue index is below the allowed count.
     */
    public static final int MIC_ALLOW = 2;
    public static final int MIC_SPEAKING = 3;


    private static final int FLAG_NONE = 0;

    /**
     * Milliseconds between round-trip reports, used until the server's record-interval reply sets
     * recordInterval to a positive value.
     */
    private static final int DEFAULT_RECORD_INTERVAL = 20000;
    /**
     * Shared room model: handlers write server data into it and requests read ids, names and flags
     * from it, so it must be assigned before login or any socket callback; its mStudents list also
     * serves as the lock for member and mic-queue updates.
     */
    public ClassInfo acServerInfo;

    /**
     * Both ciphers are built in init; send and onReceive pass them to TalkPacket, so init must run
     * before any traffic.
     */
    public Cipher encryptCipher;
    public Cipher decryptCipher;
    /**
     * 保存当前状态的UserID，可以用来检查多用户登录
     */
    public long userId = 0;
    /**
     * Non-zero only while a class is joined or being joined; incoming room packets are filtered
     * against it, and leaveClass and onDisconnect clear it.
     */
    public long acClassId = 0;
    /**
     * Copied from acServerInfo.mSubClassCid by joinClass; zero means no sub-class, which makes
     * joinSubClass and leaveSubClass return early.
     */
    public long subClassId = 0;

    public ClassroomSignalHandler docController;
    public long lastSeq = 0;
    public Logger2 acLog = new Logger2().configure(true, null, "AcMgr");
    /**
     * Optional; when set it receives each video-wall custom event before the wall messages are
     * posted.
     */
    public EventRecorder customDataListener;
    public static final int USER_LIST = 0;
    public static final int USER_ENTER = 1;
    public static final int USER_LEAVE = 2;
    public static final int USER_MY_RIGHT = 3;
    public static final int USER_RIGHT = 4;
    public static final int USER_MIC = 5;
    public static final int USER_HAND = 6;
    /**
     * Bound to the main looper with this object as callback, so every posted message, delayed
     * timers included, runs in handleMessage on the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(), this);


    /**
     * Address of the current room server: it starts at the origin, is replaced by the first entry
     * of a balance reply, and login and logout reset it to the origin.
     */
    private String ip = ClassInfo.ORIGIN_IP;
    private short port = ClassInfo.ORIGIN_PORT;


    /**
     * One of the STATE_ constants; login moves it to STATE_CONNECTING before the socket even
     * opens, which stops a second login from starting another connection.
     */
    private int connState = STATE_NONE;
    /**
     * Counts consecutive reconnect attempts for the back-off in onDisconnect; a successful login
     * reply sets it back to zero.
     */
    private int reconnectCount = 0;
    /**
     * Grows in 4096-byte steps when one frame does not fit; readBuffer must be rewrapped whenever
     * the array is replaced.
     */
    private byte[] recvBuffer = new byte[8192];
    private ByteBuffer readBuffer;
    /**
     * The one live connection: callbacks for any other SocketConnection release or close it and do
     * nothing else, which is how login drops the old connection after swapping in a new one.
     */
    private NioSocketThread.SocketConnection socket = new NioSocketThread.SocketConnection();
    /**
     * Reused for building log lines; the handlers lock on it while they fill it.
     */
    private StringBuilder logBuilder = new StringBuilder(512);
    private NioSocketThread connector;
    /**
     * One fallback address from the balance reply; onConnectResult tries it once on connect
     * failure and clears it before doing so.
     */
    private String nextIp;
    private short nextPort;

    /**
     * Set by the server's heartbeat config; while false, a pending heartbeat timeout does nothing.
     */
    private boolean heartbeatEnabled = false;

    /**
     * Delay in milliseconds before MSG_HEARTBEAT_TIMEOUT fires after a heartbeat is sent; logout
     * restores this 60-second default.
     */
    private int heartbeatInterval = 1000 * 60;
    private int recordInterval = DEFAULT_RECORD_INTERVAL;

    /**
     * Must run before login: it creates the two ciphers and attaches to a socket thread, either
     * starting a private NioSocketThread or taking a shared one with acquire, which shutdown later
     * balances with release.
     */
    public void init(Context context, NioSocketThread connThread) {
        // Both ciphers use one key and this IV, so what send encrypts onReceive can decrypt with
        // the same settings; if Cipher setup throws, only a stack trace is printed and any cipher
        // field not yet assigned stays null.
        byte[] ivs = {0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0};

        javax.crypto.spec.IvParameterSpec ivps = new IvParameterSpec(ivs);
        javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec("YOUR_AES_KEY_32_CHARACTERS_HERE!".getBytes(), "AES");
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, keySpec, ivps);
            decryptCipher = c;
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, keySpec, ivps);
            encryptCipher = c;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (connThread == null) {
            connector = new NioSocketThread();
            connector.start();
        } else {
            connector = connThread;
            connThread.acquire();
        }
    }

    /**
     * Runs when a queued connect finishes; a result for a connection that is no longer current is
     * released. A connected room server gets three packets in order: client type and version, then
     * the login, then the record-interval query, all from one reused TalkPacket that reset clears
     * between sends.
     */
    @Override
    public void onConnectResult(NioSocketThread.SocketConnection s, boolean success) {
        acLog.log("onConnect:" + success + ",s=" + s);
        if (s != socket) {
            s.release();
            return;
        }
        // login configures its connection with 0 as the last configure argument and handleBalance
        // uses 1; for id 0 only a failure matters, counted as a connect failure (reason 4), since
        // login has already queued the balance request on that connection.
        if (s.id == 0) {
            if (!success) {
                acLog.log("load balance connect fail");
                onDisconnect(s, 4);
            } else {
                acLog.log("load balance connect ok");
            }
            return;
        }
        if (success) {
            // userId is taken from acServerInfo here, so the login and every later packet carry
            // the id that was current when the room server answered.
            userId = acServerInfo.mUserId;
            acLog.log("ac server connect ok,mUserId=" + userId);

            TalkPacket pkt = new TalkPacket(userId, 0);
            pkt.cmd = 0x110011;
            pkt.addInt((int) acServerInfo.mClientType).addString(acServerInfo.mVer).addString("123421242").addByte((byte) 0);
            send(pkt);

            //send login
            pkt.reset();
            // The login reply has this same command number and is handled in handleSystem: zero
            // moves to STATE_LOGGED_IN, anything else drops the connection with reason 4.
            pkt.cmd = 0x110012;
            pkt.addByte((byte) (0)).addString(String.valueOf(userId)).addInt(0).addByte((byte) 0).addString("");
            send(pkt);

            //send query record interval
            pkt.reset();
            // Asks for the round-trip report interval; the dispatch case with this same number
            // turns the reply from seconds into milliseconds.
            pkt.cmd = 1245222;
            pkt.addInt(0);
            send(pkt);
            connState = STATE_CONNECTING;
        } else {
            acLog.log("ac server connect fail");
            // On failure the single fallback address from the balance reply is tried once on the
            // same connection object; nextIp is cleared first so a second failure reaches
            // onDisconnect with reason 4, and readBuffer is cleared so no bytes from the earlier
            // connection remain.
            if (nextIp != null) {
                acLog.log("ac server try next ip/port:" + nextIp + ":" + nextPort);
                s.release();
                s.configure(nextIp, nextPort, this, 2);
                nextIp = null;
                if (readBuffer != null) {
                    readBuffer.clear();
                }
                connector.enqueueConnect(s);
            } else {
                onDisconnect(s, 4);
            }
        }
    }

    /**
     * Reads what is available, then decodes as many whole frames as the buffer holds and routes
     * each one; a partial frame stays at the front of the buffer for the next call. Data arriving
     * on a connection that is no longer current is dropped by releasing that connection.
     */
    @Override
    public void onReceive(NioSocketThread.SocketConnection s) {
        if (s != socket) {
            s.release();
            return;
        }
        // Wrapped lazily and kept across calls; its position marks the end of the data not yet
        // decoded.
        if (readBuffer == null) {
            readBuffer = ByteBuffer.wrap(recvBuffer);
        }
        int n = s.read(readBuffer);
        acLog.log("recv:len=" + n);
        // A negative or zero read returns with buffer and state left as they were.
        if (n < 0) {
            return;
        }
        if (n == 0) {
            //is buffer full?
            readBuffer.hasRemaining();
            return;
        }
        // limit marks the end of received data and cursor the start of the next undecoded frame,
        // both as indexes into recvBuffer.
        int limit = readBuffer.position();
        int cursor = 0;
        // One TalkPacket is decoded into repeatedly; decode returns the bytes consumed, or zero or
        // less when less than one full frame remains.
        TalkPacket pkt = new TalkPacket(-1, -1);
        for (; ; ) {
            int len = pkt.decode(decryptCipher, recvBuffer, cursor, limit - cursor);
            if (len <= 0) {
                break;
            }
            cursor += len;
            // The cursor-position command is kept out of the receive log; every other packet is
            // tagged with the class id for its log line.
            if (pkt.cmd != 1245208) {
                pkt.channelId = acClassId;
                acLog.log(pkt.toDebugString(logBuilder, "recv["));
            }
            // A handler exception is logged and the loop goes on to the next frame, so one
            // malformed packet does not cost the rest of the read.
            try {
                route(s, pkt);
            } catch (Exception e) {
                acLog.log("handlePacket Exception:", e);
            }
            // The handlers for both commands release the connection and call onDisconnect, so the
            // rest of the buffer is thrown away and the loop stops without processing anything
            // more from it.
            if (pkt.cmd == 1245457 || pkt.cmd == 0x110014) {
                readBuffer.clear();
                limit = 0;
                cursor = 0;
                break;
            }
        }
        // No frame consumed and the buffer full means one frame is larger than the buffer, so it
        // grows by 4096 bytes keeping its data, e.g. 8192 full bytes become an array of 12288 with
        // position 8192. After the clear above, limit is 0 and nothing happens here.
        if (cursor == 0) {
            //check buffer full
            if (limit == recvBuffer.length) {
                acLog.log("enlarge buffer:" + limit);
                byte[] tmp = new byte[limit + 4096];
                System.arraycopy(recvBuffer, 0, tmp, 0, limit);
                recvBuffer = tmp;
                readBuffer = ByteBuffer.wrap(recvBuffer);
                readBuffer.position(limit);
            }
        } else {
            // Otherwise the consumed bytes are dropped by compacting: with limit 1000 and cursor
            // 800, the 200 trailing bytes move to index 0 and the position becomes 200, ready for
            // the next read.
            readBuffer.limit(limit);
            readBuffer.position(cursor);
            readBuffer.compact();
        }
    }

    /**
     * Encodes with the shared cipher and appends the frame to the current connection's outgoing
     * data; true means the frame was queued, not delivered, and false comes only when there is no
     * connection object.
     */
    public boolean send(TalkPacket pkt) {
        pkt.encode(encryptCipher);
        pkt.channelId = acClassId;
        acLog.log(pkt.toDebugString(logBuilder, "send["));
        if (socket == null) {
            return false;
        }
        socket.append(pkt.body, 0, pkt.bodyLength);
        return true;
    }

    /**
     * Handles group-0x13 commands: where a case applies a class check it runs first, then fields
     * are read in wire order, so reads must not be reordered or skipped. Results go into
     * acServerInfo and out through uiHandler; the document ranges go to docController and every
     * other command goes on to dispatchExtended.
     */
    private void dispatch(NioSocketThread.SocketConnection s, TalkPacket pkt) {
        switch (pkt.cmd) {
            case 1245185: {
                if (pkt.mismatches(0, acClassId)) {
                    break;
                }
                // acServerInfo is used through its Room type here; bit 0x10 of RoomSet being clear
                // means everyone may speak, e.g. RoomSet 0x13 gives false and 0x03 gives true.
                Room ci = acServerInfo;
                ci.mMsgSize = pkt.readInt();
                ci.mMsgRate = pkt.readInt();
                ci.mRoomSet = pkt.readInt();
                acServerInfo.mCanAllSay = (ci.mRoomSet & 0x10) == 0;
                uiHandler.sendEmptyMessage(MSG_SETTINGS_CHANGED);
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_COMMON_SETTING_QUERY:MsgSize=").append(ci.mMsgSize).append(",MsgRate=").append(ci.mMsgRate).
                            append(",RoomSet=").append(ci.mRoomSet).append(",CanAllSay=").append(acServerInfo.mCanAllSay);
                    acLog.log(logBuilder.toString());
                }
                //skip vector right
                int n = pkt.readInt();
                for (int i = 0; i < n; i++) {
                    pkt.readInt();
                }
                break;
            }
            // Same settings fields as the query reply, pushed by the server and without the
            // trailing int vector; both post MSG_SETTINGS_CHANGED.
            case 1245187: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                Room ci = acServerInfo;
                ci.mMsgSize = pkt.readInt();
                ci.mMsgRate = pkt.readInt();
                ci.mRoomSet = pkt.readInt();
                acServerInfo.mCanAllSay = (ci.mRoomSet & 0x10) == 0;
                acLog.log("CMD_COMMON_SETTING_CHANGE:" + ci.mRoomSet + ",canAllSay=" + acServerInfo.mCanAllSay);
                uiHandler.sendEmptyMessage(MSG_SETTINGS_CHANGED);
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_COMMON_SETTING_CHANGE:MsgSize=").append(ci.mMsgSize).append(",MsgRate=").append(ci.mMsgRate).
                            append(",RoomSet=").append(ci.mRoomSet).append(",CanAllSay=").append(acServerInfo.mCanAllSay);
                    acLog.log(logBuilder.toString());
                }
                break;
            }
            // A member entered; only packets whose second long equals the current class id are
            // used. A member already in mId2Stu is updated in place, otherwise a new one is added
            // to both mStudents and mId2Stu, so list and map keep holding the same objects.
            case 1245201: {
                pkt.readLong();
                long targetId = pkt.readLong();
                long classId = pkt.readLong();
                if (targetId != acClassId) {
                    break;
                }
                long memberId = pkt.readLong();
                Room.RoomMember u = acServerInfo.mId2Stu.get(memberId);
                synchronized (acServerInfo.mStudents) {
                    if (u == null) {
                        u = new Room.RoomMember();
                        u.uid = memberId;
                        acServerInfo.mStudents.add(u);
                        acServerInfo.mId2Stu.put(memberId, u);
                    }
                    u.nick = pkt.readString();
                    u.role = pkt.readByte();
                    u.state = pkt.readByte();
                    // The hidden flag is a long here but a byte in the join reply; only the value
                    // 1 marks the member hidden, and a hidden member becomes acServerInfo.mTea.
                    u.isHidden = pkt.readLong() == 1;
                    u.device = pkt.readByte();
                    u.clientType = pkt.readByte();
                    // An int and an address string follow only when the packet has bytes left, so
                    // shorter packets still parse.
                    if (pkt.hasMore()) {
                        pkt.readInt();
                        u.ip = pkt.readString();
                    }
                    if (u.isHidden) {
                        //保存隐身用户为老师
                        acServerInfo.mTea = u;
                    }
                }
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_USER_ENTER:cid=").append(targetId).append(",courseId=").append(classId).append(",sid=").append(memberId).
                            append(",").append(u.nick).append(",").append(u.role).append(",right=").
                            append(u.state).append(",teacher=").append(u.isHidden).append(",client=").append(u.device).append(",role=").
                            append(u.clientType);
                    acLog.log(logBuilder.toString());
                }
                // arg1 1 is USER_ENTER and arg2 1 marks a hidden member, which also raises
                // MSG_TEACHER_ENTER.
                uiHandler.obtainMessage(MSG_USER_CHANGE, 1, u.isHidden ? 1 : 0, u).sendToTarget();
                if (u.isHidden) {
                    uiHandler.sendEmptyMessage(MSG_TEACHER_ENTER);
                }
                break;
            }
            // A member left. The teacher counts as leaving only when the hidden flag is 1 and the
            // id matches mTea; then mTea's uid is set to 0 while mTea itself stays assigned.
            case 1245204: {
                pkt.readLong();
                pkt.readLong();
                pkt.readLong();
                long memberId = pkt.readLong();
                String nickName = pkt.readString();
                byte role = pkt.readByte();
                long isHidden = pkt.readLong();

                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_USER_LEAVE:id=").append(memberId).append(",").append(nickName).append
                            (",").append(role).append(",").append(isHidden);
                    acLog.log(logBuilder.toString());
                }
                long isTea = 0;
                if (isHidden == 1) {
                    if (acServerInfo.teaIsValid() && acServerInfo.mTea.uid == memberId) {
                        uiHandler.sendEmptyMessage(MSG_TEACHER_LEAVE);
                        isTea = 1;
                        acServerInfo.mTea.uid = 0;
                    }
                }
                // An unknown id posts no MSG_USER_CHANGE; a known one is removed from map and list
                // and posted with arg1 2 (USER_LEAVE) and arg2 1 when it was the teacher.
                Room.RoomMember u = acServerInfo.mId2Stu.remove(memberId);
                if (u != null) {
                    synchronized (acServerInfo.mStudents) {
                        acServerInfo.mStudents.remove(u);
                    }
                    if (u.uid == 0) {
                        u.uid = memberId;
                    }
                    uiHandler.obtainMessage(MSG_USER_CHANGE, 2, isTea == 1 ? 1 : 0, u).sendToTarget();
                }
                break;
            }
            // Room chat, held in NodeInfo fields the way the send methods use them: parentId the
            // send time in seconds, url the format options, iconPath the text. A packet with empty
            // options or empty text is logged and dropped.
            case 1245206: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                NodeInfo w = new NodeInfo();
                w.parentId = pkt.readLong();
                w.url = pkt.readString();
                w.iconPath = pkt.readString();
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_TEXT_CHAT:").append(pkt.sessionId).append(",").append(w.url).append(",").append(w.iconPath);
                    acLog.log(logBuilder.toString());
                }
                if (TextUtils.isEmpty(w.url) || w.iconPath.length() == 0) {
                    break;
                }
                // Sender name and teacher flag are looked up only when the member list is
                // non-empty; with an empty list, title and rowId keep their defaults. selected is
                // true only when the sender is hidden and is the current mTea.
                if (acServerInfo.mStudents.size() > 0) {
                    Room.RoomMember u = acServerInfo.mId2Stu.get(pkt.sessionId);
                    if (u != null) {
                        w.title = u.nick;
                        w.selected = u.isHidden && (acServerInfo.teaIsValid() ? acServerInfo.mTea.uid == u.uid : false);
                    } else {
                        w.title = "unknown";
                        w.selected = false;
                    }
                    w.rowId = pkt.sessionId;
                }
                // Posted to the main thread, where handleMessage adds it to the 50-line history
                // before forwarding it.
                Message msg = Message.obtain();
                msg.what = MSG_CHAT;
                msg.obj = w;
                uiHandler.sendMessage(msg);
                break;
            }
            // Board update filed under whatever page mCurrentServerPage holds when it arrives.
            // Board types 0, 1, 2, 3 and 5 carry shapes; any other type leaves the list null,
            // which handleMessage treats as clearing every page's boards.
            case 1245207: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                pkt.readInt();
                pkt.readNullTerminatedString(false);
                ArrayList<Room.Shape> context = null;
                byte boardType = pkt.readByte();
                switch (boardType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5: {
                        context = parseBoards(pkt);
                        break;
                    }
                }
                uiHandler.obtainMessage(MSG_BOARDS_CHANGED, acServerInfo.mCurrentServerPage, 0, context).sendToTarget();
                break;
            }
            // Two shorts are packed per int: arg1 carries totalPage in the high 16 bits and page
            // in the low, e.g. 10 pages at page 3 gives 0x000A0003; arg2 packs the coordinates the
            // same way.
            case 1245208: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                pkt.readLong();
                pkt.readByte();
                short totalPage = pkt.readShort();
                short page = pkt.readShort();
                short x = pkt.readShort();
                short y = pkt.readShort();
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_CURSOR_POSITION:(").append(page).append(",").append(y).append(")/(")
                            .append(totalPage).append(",").append(x).append(")");
                    acLog.log(logBuilder.toString());
                }
                //save x to high, y to low
                uiHandler.obtainMessage(MSG_CURSOR_POSITION, totalPage << 16 | page, y | x << 16).sendToTarget();
                break;
            }
            // mCurrentServerPage is updated here so that later board packets are filed under this
            // page.
            case 1245209: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                pkt.readLong();
                pkt.readByte();
                short totalPage = pkt.readShort();
                short page = pkt.readShort();
                acServerInfo.mCurrentServerPage = page;
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_PDF_PAGE_CHANGE:").append(page).append("/").append(totalPage);
                    acLog.log(logBuilder.toString());
                }
                uiHandler.obtainMessage(MSG_PAGE_CHANGE, page, totalPage).sendToTarget();
                break;
            }
            // An id of 0 closes the question (arg1 1, no object); otherwise the fields are read in
            // wire order into a ClassSpec whose field names differ from the log labels, e.g. h5Ext
            // is logged as title and title as content.
            case 1245217: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                long queId = pkt.readLong();//question id
                if (queId == 0) {
                    acLog.log("close question");
                    uiHandler.obtainMessage(MSG_QUESTION_CHANGED, 1, 0).sendToTarget();
                    break;
                }
                ClassInfo.ClassSpec cs = new ClassInfo.ClassSpec();
                cs.classId = queId;
                cs.needLive = pkt.readByte() == 1;
                cs.h5Ext = pkt.readString();
                cs.title = pkt.readString();
                int n = pkt.readInt();
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_Que_Ctrl:id=").append(queId).append(",isMulti=").
                            append(cs.needLive).append(",title=").append(cs.h5Ext).append(",content=").
                            append(cs.title).append(",opts=").append(n);
                    acLog.log(logBuilder.toString());
                }
                // Option strings go to tags and answer bytes to counts, each list preceded by its
                // own int count; the closing long is kept in subClassId and sent back by
                // sendAnswerCard.
                cs.tags = new String[n];
                for (int i = 0; i < n; i++) {
                    cs.tags[i] = pkt.readString();
                    acLog.log("CMD_Que_Ctrl item:" + cs.tags[i]);
                }
                n = pkt.readInt();
                cs.counts = new int[n];
                for (int i = 0; i < n; i++) {
                    cs.counts[i] = pkt.readByte();
                    acLog.log("CMD_Que_Ctrl ans:" + cs.counts[i]);
                }
                cs.subClassId = pkt.readLong();
                acLog.log("CMD_Que_Ctrl uid:" + cs.subClassId);
                uiHandler.obtainMessage(MSG_QUESTION_CHANGED, cs).sendToTarget();
                break;
            }
            // The interval arrives in seconds and is turned into milliseconds, e.g. 30 becomes
            // 30000; zero or negative falls back to 20000. It applies from the next MSG_RECORD_RTT
            // scheduling.
            case 1245222: {
                int v = pkt.readInt() * 1000;
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_QUERY_RECORD_INTERVAL:v=").append(v);
                    acLog.log(logBuilder.toString());
                    //default 20 sec
                    if (v <= 0) {
                        v = DEFAULT_RECORD_INTERVAL;
                    }
                }
                recordInterval = v;
                break;
            }
            // A known member's state byte takes the new right; for the local user bit 0x1 decides
            // speaking, e.g. right 3 sets mCanSay false and right 2 sets it true. arg1 3
            // (USER_MY_RIGHT) is used for the local user and 4 (USER_RIGHT) for others.
            // modifyRoomRight sends this same command.
            case 1245226: {
                if (pkt.mismatches(0, acClassId)) {
                    break;
                }
                long uid = pkt.readLong();
                byte right = pkt.readByte();
                pkt.readByte();
                Room.RoomMember u = acServerInfo.mId2Stu.get(uid);
                if (u != null) {
                    u.state = right;
                }
                if (uid == userId) {
                    acServerInfo.mMyRight = right;
                    acServerInfo.mCanSay = (right & 0x1) == 0;
                    uiHandler.sendEmptyMessage(MSG_RIGHT_CHANGED);
                    synchronized (logBuilder) {
                        logBuilder.setLength(0);
                        logBuilder.append("CMD_UserRightModify:MyRight=").
                                append(acServerInfo.mMyRight).append(",CanSay=").append(acServerInfo.mCanSay);
                        acLog.log(logBuilder.toString());
                    }
                }
                uiHandler.obtainMessage(MSG_USER_CHANGE, uid == userId ? 3 : 4, 0).sendToTarget();
                break;
            }
            // Same update as the case above, checked against the session id and without the
            // trailing byte.
            case 1245227: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                long uid = pkt.readLong();
                byte right = pkt.readByte();
                Room.RoomMember u = acServerInfo.mId2Stu.get(uid);
                if (u != null) {
                    u.state = right;
                }
                if (uid == userId) {
                    acServerInfo.mMyRight = right;
                    acServerInfo.mCanSay = (right & 0x1) == 0;
                    uiHandler.sendEmptyMessage(MSG_RIGHT_CHANGED);
                    synchronized (logBuilder) {
                        logBuilder.setLength(0);
                        logBuilder.append("CMD_UserRightNotify:MyRight=").
                                append(acServerInfo.mMyRight).append(",CanSay=").append(acServerInfo.mCanSay);
                        acLog.log(logBuilder.toString());
                    }
                }
                uiHandler.obtainMessage(MSG_USER_CHANGE, uid == userId ? 3 : 4, 0).sendToTarget();
                break;
            }
            // The sender id and a one-byte type are read here and the rest of the body is left for
            // handleRoomCustom.
            case 1245231: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                long fromUid = pkt.readLong(); //fuid
                int type = pkt.readByte();
                handleRoomCustom(fromUid, type, pkt);
                break;
            }
            // Join reply to either command joinClass sends. A non-zero first int drops back to
            // STATE_LOGGED_IN and reports MSG_JOIN_FAIL; zero sets STATE_JOINED before the class
            // details are parsed.
            case 1245456:
            case 1245459: {
                if (pkt.readInt() != 0) {
                    //join fail
                    connState = STATE_LOGGED_IN;
                    uiHandler.sendEmptyMessage(MSG_JOIN_FAIL);
                    break;
                }
                connState = STATE_JOINED;
                ClassInfo ci = acServerInfo;
                ci.mTeacherIn = false;
                ci.mSchoolId = pkt.readLong();
                long cid = pkt.readLong();
                ci.mCourseId = pkt.readLong();
                ci.mSchoolName = pkt.readString();
                ci.mClassName = pkt.readString();
                ci.mStartTime = pkt.readInt();
                ci.mCourseStatus = pkt.readByte();
                ci.mMsgMode = pkt.readByte();
                ci.mSwitchFlag = pkt.readLong();
                ci.mOperatonFlag = pkt.readLong();
                ci.mOwnerID = pkt.readLong();
                ci.mOwnerIn = pkt.readByte() == 1;
                ci.mOwnerName = pkt.readString();
                ci.mTeacherID = pkt.readLong();
                ci.mTeacherIn = pkt.readByte() == 1;
                ci.mTeacherName = pkt.readString();
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_JOIN_CLASS:cid=").append(cid).append(",CourseId=").append(ci.mCourseId).append(",SchoolName=").append(ci.mSchoolName).
                            append(",ClassName=").append(ci.mClassName).append(",StartTime=").append(ci.mStartTime).append(",CourseStatus=").append(ci.mCourseStatus).
                            append(",MsgMode=").append(ci.mMsgMode).append(",SwitchFlag=").append(ci.mSwitchFlag).append(",OperatonFlag=").append(ci.mOperatonFlag).
                            append(",OwnerID=").append(ci.mOwnerID).append(",OwnerIn=").append(ci.mOwnerIn).append(",OwnerName=").append(ci.mOwnerName).
                            append(",TeacherID=").append(ci.mTeacherID).append(",TeacherIn=").append(ci.mTeacherIn).append(",TeacherName=").append(ci.mTeacherName);
                    acLog.log(logBuilder.toString());
                }
                // All member collections are rebuilt under the mStudents lock: assistants go only
                // to mAssists, students to both mStudents and mId2Stu, and the mic queue is
                // emptied. A hidden student becomes the teacher, and the local user's own entry
                // sets mMyRight and mCanSay.
                ArrayList<Room.RoomMember> l;
                //store assistant student
                synchronized (ci.mStudents) {
                    ci.mAssists.clear();
                    ci.mStudents.clear();
                    ci.mId2Stu.clear();
                    ci.mSays.clear();
                    ci.mSayCnt = 0;
                    int count = pkt.readInt();
                    l = ci.mAssists;
                    for (int i = 0; i < count; i++) {
                        Room.RoomMember u = new Room.RoomMember();
                        u.uid = pkt.readLong();
                        u.nick = pkt.readString();
                        u.role = pkt.readByte();
                        u.state = pkt.readByte();
                        u.isHidden = pkt.readByte() == 1;
                        u.device = pkt.readByte();
                        u.clientType = pkt.readByte();
                        l.add(u);
                        synchronized (logBuilder) {
                            logBuilder.setLength(0);
                            logBuilder.append("Assist list:id=").append(u.uid).append(",").append(u.nick).append
                                    (",").append(u.role).append(",right=").append
                                    (u.state).append(",teacher=").append(u.isHidden).append(",client=").append(u.device).append(",role=").append
                                    (u.clientType);
                            acLog.log(logBuilder.toString());
                        }
                    }
                    count = pkt.readInt();
                    l = ci.mStudents;
                    HashMap<Long, Room.RoomMember> m = ci.mId2Stu;
                    boolean noStu = true;
                    for (int i = 0; i < count; i++) {
                        Room.RoomMember u = new Room.RoomMember();
                        u.uid = pkt.readLong();
                        u.nick = pkt.readString();
                        u.role = pkt.readByte();
                        u.state = pkt.readByte();
                        u.isHidden = pkt.readByte() == 1;
                        if (u.isHidden) {
                            //保存隐身用户为老师
                            ci.mTeacherIn = true;
                            ci.mTea = u;
                        }
                        u.device = pkt.readByte();
                        u.clientType = pkt.readByte();
                        l.add(u);
                        m.put(u.uid, u);
                        if (u.uid == userId) {
                            ci.mMyRight = u.state;
                            acServerInfo.mCanSay = (u.state & 1) == 0;
                            uiHandler.sendEmptyMessage(MSG_RIGHT_CHANGED);
                            noStu = false;
                        }
                        synchronized (logBuilder) {
                            logBuilder.setLength(0);
                            logBuilder.append("student list:id=").append(u.uid).append(",").append(u.nick).append
                                    (",").append(u.role).append(",right=").append
                                    (u.state).append(",teacher=").append(u.isHidden).append(",client=").append(u.device).append(",role=").append
                                    (u.clientType);
                            acLog.log(logBuilder.toString());
                        }
                    }
                    synchronized (logBuilder) {
                        logBuilder.setLength(0);
                        logBuilder.append("CMD_JOIN_CLASS:(").append(count).append(")hasMe=").
                                append(!noStu).append(",teacher=").
                                append(ci.mTeacherIn).append(",right=").append(ci.mMyRight).append(",canSay=").append(acServerInfo.mCanSay);
                        acLog.log(logBuilder.toString());
                    }
                    // Two optional tails follow: an int vector that is skipped, then address
                    // strings in the same order as the students just read, matched to them by
                    // index.
                    if (pkt.hasMore()) {
                        for (int i = 0, n = pkt.readInt(); i < n; i++) {
                            pkt.readInt();
                        }
                    }
                    if (pkt.hasMore()) {
                        for (int i = 0, n = pkt.readInt(); i < n; i++) {
                            Room.RoomMember u = l.get(i);
                            u.ip = pkt.readString();
                        }
                    }
                    // Reversed only after addresses are matched by index, leaving the last-listed
                    // student first in mStudents.
                    Collections.reverse(l);
                }
                // After a join the RTT report timer starts, a board clear is requested when
                // mBookType is 1, room settings are queried and, for mType 26, the sub-class is
                // joined; MSG_USER_CHANGE with arg1 0 (USER_LIST) carries the rebuilt list.
                uiHandler.obtainMessage(MSG_JOIN_DONE, ci.mTeacherIn ? 1 : 0, 0).sendToTarget();
                uiHandler.obtainMessage(MSG_USER_CHANGE, 0, ci.mTeacherIn ? 1 : 0, l).sendToTarget();
                //start send rtt
                uiHandler.sendEmptyMessageDelayed(MSG_RECORD_RTT, recordInterval);
                if (acServerInfo.mBookType == 1) {
                    docController.sendClearRequest();
                }
                queryRoomSettings();
                if (acServerInfo.mType == 26) {
                    joinSubClass();
                }
                break;
            }
            // The connection is released before onDisconnect, and onReceive discards the rest of
            // the buffer afterwards. A non-zero reason byte maps to REASON_FORCE_OFFLINE
            // (MSG_DISCONNECT with arg1 0) and zero to REASON_FORCE_LEAVE (MSG_DISCONNECT with
            // arg1 1); neither reconnects.
            case 1245457:
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_FORCE_LEAVE_CLASSROOM:cid=").append(acClassId);
                    acLog.log(logBuilder.toString());
                }
                s.release();
                int rs = pkt.readByte();
                onDisconnect(s, rs != 0 ? 3 : 6);
                break;
            // Only the first SDK entry is forwarded, as arg1 of MSG_SDK_TYPE; an empty list posts
            // nothing.
            case 1245469: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                long srcUid = pkt.readLong();
                byte sdkNum = pkt.readByte();
                byte[] sdks = new byte[sdkNum];
                for (int i = 0; i < sdkNum; i++) {
                    sdks[i] = pkt.readByte();
                }
                if (socket != null) {
                    acLog.log(socket.toString());
                }
                if (sdks.length > 0) {
                    acLog.log("SourceUID=" + srcUid + " ,SDKNum=" + sdkNum + " ,VecSDK[0]=" + sdks[0]);
                    uiHandler.obtainMessage(MSG_SDK_TYPE, sdks[0], 0).sendToTarget();
                }
                break;
            }
            // Replies to the two commands sendJushou sends; only a result of 1048624 is reported,
            // as MSG_USER_CHANGE with arg1 6 (USER_HAND).
            case 1245472:
            case 1245473: {
                int result = pkt.readInt();
                long targetId = pkt.readLong();

                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_JUSHOU/FANGSHOU:cid=").append(targetId).append(",result=").append(result);
                    acLog.log(logBuilder.toString());
                }
                if (result == 1048624) {
                    uiHandler.obtainMessage(MSG_USER_CHANGE, 6, 0).sendToTarget();
                }
                break;
            }
            // Layout: a header byte and id, the allowed count as a short, the queue length as an
            // int, then that many ids. The allowed count is capped at the queue length and mSays
            // is rebuilt under the mStudents lock.
            case 1245475: {
                if (pkt.notEqualsSessionId(acClassId)) {
                    break;
                }
                pkt.readByte();
                long id = pkt.readLong();
                int tempNum = pkt.readShort();
                int num = pkt.readInt();
                long my = userId;
                //allowed count cannot exceed queue size
                if (tempNum > num) {
                    tempNum = num;
                }
                ClassInfo ci = acServerInfo;
                synchronized (ci.mStudents) {
                    ci.mSays.clear();
                    ci.mSayCnt = 0;
                    for (int i = 0; i < num; i++) {
                        id = pkt.readLong();
                        ci.mSays.add(id);
                    }
                    ci.mSayCnt = tempNum;
                }
                //0:idle, 1:wait, 2:allow
                int myState;
                // The local state comes from the queue index: for queue [7, 9, 4] with 2 allowed,
                // user 9 (index 1) gets 2 and user 4 (index 2) gets 1, while an id not in the
                // queue gets 0.
                int index = ci.mSays.indexOf(my);
                if (index < 0) {
                    myState = 0;
                } else myState = index < tempNum ? 2 : 1;
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_MIC_QUEUE_NOTIFY:me=").append(myState).append(",count=").append(num).append(",allow=").append(tempNum);
                    for (Long l : ci.mSays) {
                        logBuilder.append(",").append(l);
                    }
                    acLog.log(logBuilder.toString());
                }
                if (acServerInfo.mMicNew != myState) {
                    acServerInfo.mMicNew = myState;
                }
                uiHandler.obtainMessage(MSG_MIC_QUEUE).sendToTarget();
                // obj is the last id read from the queue, or the header id when the queue is
                // empty, and arg2 is the local state.
                uiHandler.obtainMessage(MSG_USER_CHANGE, 5, myState, id).sendToTarget();
                break;
            }
            // Each entry is a JSON string; any entry whose net.uplinkpacketloss is non-zero posts
            // MSG_UPLINK_LOSS, and the trailing byte is only logged.
            case 1245506: {
                pkt.readLong();
                short deviceNum = pkt.readShort();
                for (int i = 0; i < deviceNum; i++) {
                    String str = pkt.readString();
                    acLog.log(i + " ,vecDevStatu=" + str);
                    if (!TextUtils.isEmpty(str)) {
                        JsonWrapper json = new JsonWrapper().parse(str);
                        int net = json.getInt(0, new String[]{"net", "uplinkpacketloss"});
                        json.getInt(0, new String[]{"mic", "isopen"});
                        json.getString(new String[]{"uid"});

                        if (net != 0) {
                            uiHandler.obtainMessage(MSG_UPLINK_LOSS, 0, 0).sendToTarget();
                        }
                    }
                }
                byte setVolumeFlag = pkt.readByte();
                acLog.log("deviceNum=" + deviceNum + " ,initFlag=" + setVolumeFlag);
                break;
            }
            // MSG_LOCAL_VIDEO_REQUEST is posted only for the current room with a first byte of 8;
            // anything else is read and ignored.
            case 1245552: {
                byte rs2 = pkt.readByte();
                pkt.readLong();
                long roomId = pkt.readLong();
                if (roomId == acClassId && rs2 == 8) {
                    uiHandler.obtainMessage(MSG_LOCAL_VIDEO_REQUEST, 0, 0).sendToTarget();
                }
                break;
            }
            // Commands in the three doc ranges go to docController only while mBookType is 1 and
            // are dropped otherwise; any other group-0x13 command, such as 1253377 (0x132001),
            // continues to dispatchExtended.
            default:
                //doc
                if ((pkt.cmd >= 1245424 && pkt.cmd <= 1245435) ||
                        (pkt.cmd >= 1245511 && pkt.cmd <= 1245535) ||
                        (pkt.cmd >= 1245408 && pkt.cmd <= 1245409)) {
                    if (acServerInfo.mBookType == 1) {
                        docController.dispatchRequest(pkt);
                    }
                } else {
                    dispatchExtended(s, pkt);
                }
                break;
        }
    }

    /**
     * Handles the sub-class commands and the user-message batch, reached from dispatch for
     * unmatched group-0x13 commands and from route for group 0x19, e.g. 1638486 is 0x190056. Most
     * fields are read only to keep the reader in step and are then logged.
     */
    private void dispatchExtended(NioSocketThread.SocketConnection s, TalkPacket pkt) {
        int cmd = pkt.cmd;
        switch (cmd) {
            // Reply to joinSubClass. On success the id lists are walked only to move past them,
            // then sub-class info is requested, MSG_SUBCLASS_JOINED is posted and the sub-class
            // settings are queried. Result 1048577 reports MSG_JOIN_FAIL; any other non-zero
            // result is ignored.
            case 1253377: {
                int errorNo = pkt.readInt();
                if (errorNo == 0) {
                    long sessionId = pkt.readLong();
                    long classId = pkt.readLong();
                    int subClsNum = pkt.readInt();
                    for (int i = 0; i < subClsNum; i++) {
                        pkt.readLong();
                    }
                    long courseId = pkt.readLong();
                    int status = pkt.readInt();
                    long ownId = pkt.readLong();
                    byte ownerIn = pkt.readByte();
                    String ownerName = pkt.readString();

                    int subClsInfoNum = pkt.readInt();
                    long subCId = pkt.readLong();

                    int assistantNum = pkt.readInt();
                    for (int i = 0; i < assistantNum; i++) {
                        pkt.readLong();
                        pkt.readString();
                        pkt.readByte();
                        pkt.readByte();
                        pkt.readByte();
                    }
                    int studentNum = pkt.readInt();
                    for (int i = 0; i < studentNum; i++) {
                        pkt.readLong();
                        pkt.readString();
                        pkt.readByte();
                        pkt.readByte();
                        pkt.readByte();
                    }
                    acLog.log("进入子教室成功 >>> sid=" + sessionId + " ,cid=" + classId + " ,subCIDNum=" + subClsNum +
                            " ,cid=" + classId + " ,courseID=" + courseId + " ,status=" + status + " ,ownerID=" + ownId +
                            " ,ownerIn=" + ownerIn + " ,ownerName=" + ownerName + " ,subClsInfoNum=" + subClsInfoNum + " ,subCID=" + subCId +
                            " ,AssistantNum=" + assistantNum + " ,StudentNum=" + studentNum);

                    querySubClassInfo();
                    uiHandler.sendEmptyMessage(MSG_SUBCLASS_JOINED);
                    querySubClassSettings();
                    break;
                }
                if (errorNo == 1048577) {
                    uiHandler.sendEmptyMessage(MSG_JOIN_FAIL);
                    acLog.log("rspCode=" + errorNo + "大教室不存在");
                }
                break;
            }
            // After the routing fields, a sender name and a level byte, masked with 0xFF to
            // 0..255, come before the same time, options and text layout as room chat. Empty
            // options or empty text drop the line; selected comes from acServerInfo.isTeacher.
            case 1253381: {
                pkt.readByte();
                pkt.readByte();
                pkt.readLong();
                pkt.readLong();
                int num = pkt.readInt();
                for (int i = 0; i < num; i++) {
                    pkt.readLong();
                }

                String sendName = pkt.readString();
                int level = pkt.readByte() & 0xFF;

                NodeInfo w = new NodeInfo();
                w.parentId = pkt.readLong();
                w.url = pkt.readString();
                w.iconPath = pkt.readString();

                acLog.log("CMD_SUBCLASS_MSG_CHAT >>> 收到别人的聊天消息 sentTime=" + w.parentId + " , options=" + w.url + " ,msg=" + w.iconPath);
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_SUBCLASS_MSG_CHAT:").append(pkt.sessionId).append(",").append(w.url).append(",").append(w.iconPath);
                    acLog.log(logBuilder.toString());
                }
                if (TextUtils.isEmpty(w.url) || w.iconPath.length() == 0) {
                    break;
                }
                w.title = sendName;
                w.selected = acServerInfo.isTeacher(pkt.sessionId);
                w.rowId = pkt.sessionId;
                w.level = level;
                Message msg = Message.obtain();
                msg.what = MSG_CHAT;
                msg.obj = w;
                uiHandler.sendMessage(msg);
                break;
            }
            // Receipt for a sent sub-class chat line; it is only logged.
            case 1253382: {
                int errorNo = pkt.readInt();
                byte classType = pkt.readByte();
                byte sendType = pkt.readByte();
                long cid = pkt.readLong();
                long subId = pkt.readLong();
                long sendUIDNum = pkt.readInt();
                long sendUID = pkt.readLong();
                long sequence = pkt.readInt();
                byte status = pkt.readByte();
                long msgID = pkt.readLong();

                acLog.log("聊天消息回执>>> rspCode=" + errorNo + " ,classType=" + classType + " ,sendType=" + sendType + " ,cid=" + cid +
                        " ,subCid=" + subId + " ,sendUIDNum=" + sendUIDNum + " ,sendUID=" + sendUID + " ,sendUID=" + sendUID + " ,sequence=" + sequence + " ,status=" + status + " ,msgID=" + msgID +
                        " ,sendTime=0");
                break;
            }
            // classType 0 updates mCanSubAllSay and 1 updates mCanAllSay, both true when bit 0x10
            // of the set value is clear; any other type changes nothing but still posts
            // MSG_SETTINGS_CHANGED.
            case 1253415: {
                byte classType = pkt.readByte();
                pkt.readLong();//cid
                pkt.readLong();//subid
                pkt.readInt();//size
                pkt.readInt();//rate
                int set = pkt.readInt();//set
                int num = pkt.readInt();
                for (int i = 0; i < num; i++) {
                    pkt.readInt();
                }

                if (classType == 0) {
                    //小班
                    acServerInfo.mCanSubAllSay = (set & 0x10) == 0;
                } else if (classType == 1) {
                    //大班
                    acServerInfo.mCanAllSay = (set & 0x10) == 0;
                }

                acLog.log("CMD_SUBCLASS_COMMON_NOTIFY: classType=" + classType + " ,set=" + set);

                uiHandler.sendEmptyMessage(MSG_SETTINGS_CHANGED);
                break;
            }
            // Reply to querySubClassSettings, with the same command number; the body matches the
            // pushed form after one extra leading int.
            case 1253416: {
                pkt.readInt();
                byte classType = pkt.readByte();
                pkt.readLong();//cid
                pkt.readLong();//subid
                pkt.readInt();//size
                pkt.readInt();//rate
                int set = pkt.readInt();//set
                int num = pkt.readInt();
                for (int i = 0; i < num; i++) {
                    pkt.readInt();
                }

                if (classType == 0) {
                    acServerInfo.mCanSubAllSay = (set & 0x10) == 0;
                } else if (classType == 1) {
                    acServerInfo.mCanAllSay = (set & 0x10) == 0;
                }
                acLog.log("CMD_SUBCLASS_COMMON_GET: classType=" + classType + " ,set=" + set);
                uiHandler.sendEmptyMessage(MSG_SETTINGS_CHANGED);
                break;
            }
            // The ids are collected into uid and, after the rest of the body is read and logged,
            // returned in a single sendUserMsgSeq packet.
            case 1638486: {
                byte hasMoreMsg = pkt.readByte();
                byte msgLen = pkt.readByte();
                long[] uid = new long[msgLen];
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < msgLen; i++) {
                    uid[i] = pkt.readLong();
                    sb.append(i + "=" + uid[i]);
                }
                short msgType = pkt.readShort();
                short resUint16 = pkt.readShort();
                int resUint32 = pkt.readInt();
                long begTime = pkt.readLong();
                long endTime = pkt.readLong();
                String content = pkt.readString();
                String ext = pkt.readString();
                String reserved = pkt.readString();
                acLog.log("hasMoreMsg=" + hasMoreMsg + " ,msgNum=" + msgLen + " ,userMsgSeq=" + sb.toString() +
                        " ,msgType=" + msgType + " ,resUint16=" + resUint16 + " ,resUint32=" + resUint32 + " ,beginTime=" + begTime +
                        " ,endTime=" + endTime + " ,content=" + content + " ,ext=" + ext + " ,reserved=" + reserved);
                sendUserMsgSeq(msgLen, uid);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts on the custom event type: 41 switches media mode (obj false for audio, true for video),
     * 10 and 11 open and close a URL, 12 reports the teacher leaving as USER_LEAVE with arg2 1 and
     * no object, 90 and 91 update the video wall; other types are only logged.
     */
    private void handleRoomCustom(long uid, int type, TalkPacket pkt) {
        acLog.log("handleRoomCustom:type=" + type);
        switch (type) {
            case 41: {
                String content = pkt.readString();
                acLog.log("handleRoomCustom:老师开关视频" + type + " " + content);
                if (TextUtils.isEmpty(content)) {
                    break;
                }
                if ("audio".equals(content)) {
                    uiHandler.obtainMessage(MSG_MEDIA_MODE, Boolean.valueOf(false)).sendToTarget();
                } else if ("video".equals(content)) {
                    uiHandler.obtainMessage(MSG_MEDIA_MODE, Boolean.valueOf(true)).sendToTarget();
                }
                break;
            }

            case 10: {
                String s = pkt.readString();
                acLog.log("b2s url open:" + s);
                uiHandler.obtainMessage(MSG_URL_CHANGED, s).sendToTarget();
                break;
            }
            case 11: {
                acLog.log("b2s url close");
                uiHandler.obtainMessage(MSG_URL_CHANGED, 1, 0).sendToTarget();
                break;
            }
            case 12: {
                acLog.log("b2s teacher leave");
                uiHandler.obtainMessage(MSG_USER_CHANGE, 2, 1).sendToTarget();
                break;
            }
            // The raw string goes to customDataListener first when one is set. Each JSON array
            // entry then becomes one MSG_VIDEO_WALL carrying a long[5]: uid first, then for type
            // 90 width, height, x and y, while for 91 those four stay 0.
            case 90:
            case 91: {
                String v = pkt.readString();
                acLog.log("handleRoomCustom:视频上下墙" + type + " " + v);
                if (customDataListener != null) {
                    JsonWrapper w = new JsonWrapper();
                    w.put("svcID", Integer.valueOf(1245231));
                    w.put("fromUID", Long.valueOf(uid));
                    w.put("type", Integer.valueOf(type));
                    w.put("values", (Object) v);
                    customDataListener.recordEvent(5, "CustomData", w);
                }
                JSONArray arr = JsonWrapper.parseArray(v);
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    long[] p = new long[5];
                    p[0] = o.getLong("uid");
                    if (type == 90) {
                        p[1] = o.getIntValue("width");
                        p[2] = o.getIntValue("height");
                        p[3] = o.getIntValue("x");
                        p[4] = o.getIntValue("y");
                    }
                    uiHandler.obtainMessage(MSG_VIDEO_WALL, type, 0, p).sendToTarget();
                }
                break;
            }
        }
    }

    /**
     * Reads a count and then that many length-prefixed board records. Each record is read through
     * a sub-buffer of exactly its length while the saved outer buffer is moved past it, so a shape
     * that reads less than its record, or an unrecognised type, still leaves the next record
     * aligned. Shape types 1, 4 and 5 are built; the outer buffer is restored before returning.
     */
    private ArrayList<Room.Shape> parseBoards(TalkPacket pkt) {
        ArrayList<Room.Shape> l = new ArrayList<Room.Shape>();
        int boardNum = pkt.readInt();
        acLog.log("parseBoards:count=" + boardNum + ",page=" + acServerInfo.mCurrentServerPage);
        ByteBuffer save = pkt.readBuffer;
        for (int i = 0; i < boardNum; i++) {
            // Restoring the outer reader at the top of each pass undoes the swap made for the
            // previous record.
            pkt.readBuffer = save;
            pkt.readInt();
            pkt.readInt();
            int align = pkt.readInt();
            ByteBuffer sub = ByteBuffer.wrap(pkt.body, pkt.readBuffer.position(), align);
            sub.order(null);
            pkt.readBuffer = sub;
            save.position(save.position() + align);
            Room.Shape shape = null;
            byte shapeType = pkt.readByte();
            switch (shapeType) {
                case 1:
                    shape = new Room.RectShape();
                    break;
                case 4:
                    shape = new Room.LineShape();
                    break;
                case 5:
                    shape = new Room.TextShape();
                    break;
            }
            if (shape != null) {
                shape.read(pkt);
                acLog.log("parseBoards:" + i + ",ctx=" + shape.toString());
                l.add(shape);
            }
        }
        pkt.readBuffer = save;
        return l;
    }

    /**
     * Every group-0x18 packet ends here and is dropped without being read.
     */
    private void handleGroup24(NioSocketThread.SocketConnection s, TalkPacket pkt) {
        switch (pkt.cmd) {
            default:
                return;
        }
    }

    /**
     * Handles group-0x11 connection commands: heartbeat echo and config, the replies to the first
     * packet and to the login, and forced offline. Failure cases release the connection before
     * calling onDisconnect.
     */
    private void handleSystem(NioSocketThread.SocketConnection s, TalkPacket pkt) {
        switch (pkt.cmd) {
            // A heartbeat echo cancels the pending timeout, so the connection is lost only when no
            // echo arrives within heartbeatInterval of a heartbeat.
            case 1114113: {
                uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
                break;
            }
            // The second short is the timeout in seconds, e.g. 15 gives 15000 ms, and the first
            // short is only logged. Enabling sends a heartbeat at once; disabling cancels a
            // pending timeout.
            case 1114127: {
                short v = pkt.readShort();
                boolean enabled = pkt.readByte() == 1;
                short sec = pkt.readShort();
                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_HEARTBEAT_CONFIG:").append(enabled).append(",interval=").append(v).append(",sec=").append(sec);
                    acLog.log(logBuilder.toString());
                }
                heartbeatEnabled = enabled;
                heartbeatInterval = sec * 1000;
                if (enabled) {
                    uiHandler.sendEmptyMessage(MSG_HEARTBEAT);
                } else {
                    uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
                }
                break;
            }
            // Same command number as the client-type packet sent on connect; a non-zero result
            // drops the connection with reason 5, which schedules a reconnect.
            case 1114129: {
                if (pkt.readInt() != 0) {
                    s.release();
                    onDisconnect(s, 5);
                }
                break;
            }
            // Success resets the reconnect back-off and starts the heartbeat chain, and a pending
            // join now passes joinClass's login check; failure uses reason 4, which also
            // reconnects.
            case 1114130: {
                int rs = pkt.readInt();
                acLog.log("CMD_LOGIN:" + rs);
                if (rs == 0) {
                    //login
                    connState = STATE_LOGGED_IN;
                    reconnectCount = 0;
                    uiHandler.sendEmptyMessage(MSG_LOGIN_OK);
                    //immediate heartbeat
                    uiHandler.sendEmptyMessage(MSG_HEARTBEAT);
                    if (acServerInfo.mNeedClass) {
                        //join when pending
                        joinClass();
                    }
                } else {
                    //login fail
                    s.release();
                    onDisconnect(s, 4);
                }
                break;
            }
            // Reason 3 posts MSG_DISCONNECT without reconnecting, and onReceive discards the rest
            // of the buffer.
            case 1114132: {
                int rs = pkt.readInt();

                synchronized (logBuilder) {
                    logBuilder.setLength(0);
                    logBuilder.append("CMD_FORCE_OFFLINE:").append(rs);
                    acLog.log(logBuilder.toString());
                }
                s.release();
                onDisconnect(s, 3);
                break;
            }

            // Only the byte is consumed.
            case 1114145: {
                pkt.readByte();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reply to the balance request queued by login. A non-zero code or more than 50 entries counts
     * as a connect failure. Otherwise each entry is a 4-byte address followed by its own port
     * list, and all ports go into one list whatever entry they came with.
     */
    private void handleBalance(NioSocketThread.SocketConnection s, TalkPacket pkt) {
        int rspCode = pkt.readInt();
        int count = pkt.readInt();
        if (rspCode != 0 || count > 50) {
            s.release();
            onDisconnect(s, 4);
        } else {
            List<String> listIps = new ArrayList<String>(count);
            List<Short> listPorts = new LinkedList<Short>();

            StringBuilder sb = new StringBuilder(32);
            for (int i = 0; i < count; i++) {
                byte b1 = pkt.readByte();
                byte b2 = pkt.readByte();
                byte b3 = pkt.readByte();
                byte b4 = pkt.readByte();
                sb.setLength(0);
                sb.append(b4 & 0x0ff).append('.').append(b3 & 0x0ff).append('.').append(b2 & 0x0ff).append('.').append(b1 & 0x0ff);
                listIps.add(sb.toString());
                for (int j = 0, k = pkt.readInt(); j < k; j++) {
                    listPorts.add(pkt.readShort());
                }
            }
            // The first address and port are used and the second pair kept as fallback; with a
            // single port the fallback port is the origin port, and with no ports at all the
            // origin address is used again with no fallback.
            s.release();
            ip = ClassInfo.ORIGIN_IP;
            port = ClassInfo.ORIGIN_PORT;

            if (listIps != null && listIps.size() > 0) {
                ip = listIps.get(0);
                nextIp = listIps.size() > 1 ? listIps.get(1) : null;
                if (listPorts != null && listPorts.size() > 0) {
                    port = listPorts.get(0);
                    nextPort = listPorts.size() > 1 ? listPorts.get(1) : ClassInfo.ORIGIN_PORT;
                } else {
                    ip = ClassInfo.ORIGIN_IP;
                    nextIp = null;
                }
            }
            synchronized (logBuilder) {
                logBuilder.setLength(0);
                logBuilder.append("Balance:ip=").append(ip).append(",port=").append(port);
                if (nextIp != null) {
                    logBuilder.append(",next ip=").append(nextIp).append(",port=").append(nextPort);
                }
                acLog.log(logBuilder.toString());
            }
            acLog.log("Balance:ip=" + ip + ",port=" + port);
            // The same connection object is reconfigured and queued again, so it stays the current
            // socket and its later callbacks pass the s == socket check.
            s.configure(ip, port, this, 1);
            if (readBuffer != null) {
                readBuffer.clear();
            }
            connector.enqueueConnect(s);
        }
    }

    /**
     * Chooses the handler from the top 16 bits of the command, e.g. 1245457 is 0x130111 and goes
     * to dispatch, 1114130 is 0x110012 and goes to handleSystem. Group 0x10 handles only the
     * balance reply 1048592 (0x100010), and unknown groups are ignored; getReadBuffer is called
     * before any handler reads fields.
     */
    private void route(NioSocketThread.SocketConnection s, TalkPacket pkt) {
        pkt.getReadBuffer();
        switch (pkt.cmd >> 16) {
            case 0x10:
                if (pkt.cmd == 1048592) {
                    //balance response
                    handleBalance(s, pkt);
                }
                break;
            case 0x11:
                handleSystem(s, pkt);
                break;
            case 0x13:
                dispatch(s, pkt);
                break;
            case 0x18:
                handleGroup24(s, pkt);
                break;
            case 0x19:
                dispatchExtended(s, pkt);
                break;
            default:
                break;
        }
    }

    /**
     * reason: 2/5 = connection lost, 4 = connect or login failure,
     * 3 = forced offline, 6 = forced to leave the class
     *
     * @param reason
     */
    private void onDisconnect(NioSocketThread.SocketConnection s, int reason) {
        // Only the current connection tears down the session; a stale one is closed and nothing
        // else happens.
        acLog.log("onDisconnect:" + reason);
        if (s != socket) {
            s.close();
            return;
        }
        // acClassId is zeroed before logout so that leaveClass resets local room state without
        // sending a leave packet on the dropped connection.
        acClassId = 0;
        logout();
        // REASON_LOST and REASON_TIMEOUT post MSG_CONNECTION_LOST and then fall through, so they
        // reconnect like a connect failure.
        switch (reason) {
            case REASON_LOST:
            case REASON_TIMEOUT:
                uiHandler.sendEmptyMessage(MSG_CONNECTION_LOST);
            case REASON_CONNECT_FAIL:
                //reconnect
                ++reconnectCount;
                if (acServerInfo.mNeedLogin) {
                    // The delay grows 500 ms per attempt from 200 ms and is capped at 10 s:
                    // attempt 1 waits 200, attempt 3 waits 1200, attempt 21 would wait 10200 and
                    // is cut to 10000. Nothing is scheduled unless mNeedLogin is set.
                    int n = 200 + (reconnectCount - 1) * 500;
                    if (n > 1000 * 10) {
                        n = 1000 * 10;
                    }
                    uiHandler.sendEmptyMessageDelayed(MSG_RECONNECT, n);
                }
                break;
            case REASON_FORCE_OFFLINE:
                uiHandler.sendEmptyMessage(MSG_DISCONNECT);
                break;
            case REASON_FORCE_LEAVE: {
                uiHandler.obtainMessage(MSG_DISCONNECT, 1, 0).sendToTarget();
                break;
            }
        }
    }

    /**
     * Before login it starts login and relies on the login reply calling back here; with a
     * different class already joined it leaves that class first; while a join is in progress or
     * done it returns. Page, teacher and mic fields from the previous class are reset before the
     * request.
     */
    public void joinClass() {
        acLog.log("doJoinClass:" + acServerInfo.mNeedClass + ",state=" + connState);
        if (!acServerInfo.mNeedClass) {
            return;
        }
        if (connState < STATE_LOGGED_IN) {
            //next step when login ok
            login();
            return;
        }
        if (acClassId != 0 && acServerInfo.mAcClassId != acClassId) {
            leaveClass();
        }
        if (connState >= STATE_JOINING || connState <= STATE_NONE) {
            return;
        }
        acServerInfo.mCurrentServerPage = 0;
        acServerInfo.mTeacherIn = false;
        acServerInfo.mMicState = 0;
        acServerInfo.mMicNew = 0;
        try {
            // mRole -1 sends 1245456 with three class ids; any other role sends 1245459 with the
            // class id as an int, the role byte and the custom data string. The reply to either is
            // handled by the same dispatch case.
            TalkPacket pkt = new TalkPacket(userId, acServerInfo.mRole == -1 ? 1245456 : 1245459);
            acClassId = acServerInfo.mAcClassId;
            subClassId = acServerInfo.mSubClassCid;
            long nClassID = acClassId;
            pkt.addLong(nClassID).addLong(nClassID);
            if (acServerInfo.mRole == -1) {
                pkt.addLong(nClassID);
                pkt.addInt(0).addString(acServerInfo.mUserName).addInt(2).addByte((byte) 0x08).addByte((byte) 0x0c);
            } else {
                pkt.addInt((int) acClassId);
                pkt.addByte((byte) acServerInfo.mRole).addByte((byte) 0).addByte((byte) 0).addByte((byte) 0);
                pkt.addInt(0).addString(acServerInfo.mUserName).addInt(2).addByte((byte) 0x08).addByte((byte) 0x0c);
                pkt.addString(!TextUtils.isEmpty(acServerInfo.mCusData) ? acServerInfo.mCusData : "");
            }
            synchronized (logBuilder) {
                logBuilder.setLength(0);
                logBuilder.append("doJoinClass:cid=").append(nClassID).
                        append(",name=").append(acServerInfo.mUserName).append(",role=").append(acServerInfo.mRole);
                acLog.log(logBuilder.toString());
            }
            send(pkt);
            pkt.reset();
            // A second request with three class ids follows at once; connState becomes
            // STATE_JOINING only after both are queued, and an exception is logged and leaves
            // connState as it was.
            pkt.cmd = 1245202;
            pkt.addLong(nClassID).addLong(nClassID).addLong(nClassID);
            send(pkt);

            connState = STATE_JOINING;
        } catch (Exception e) {
            e.printStackTrace();
            acLog.log("doJoinClass Exception:", e);
        }

    }

    /**
     * A different user logs the old one out first, and any state from STATE_CONNECTING up returns
     * at once. The new connection to the origin replaces socket before the old one is closed, so
     * the old one's callbacks fail the s == socket check.
     */
    public void login() {
        acLog.log("doLogin:" + acServerInfo.mNeedLogin + ",state=" + connState);
        if (!acServerInfo.mNeedLogin) {
            return;
        }
        if (userId != 0 && acServerInfo.mUserId != userId) {
            logout();
        }
        if (connState >= STATE_CONNECTING) {
            return;
        }
        connState = STATE_CONNECTING;
        //balance connect
        NioSocketThread.SocketConnection s = new NioSocketThread.SocketConnection();
        s.configure(ClassInfo.ORIGIN_IP, ClassInfo.ORIGIN_PORT, RoomProtocolClient.this, 0);
        NioSocketThread.SocketConnection old = socket;
        socket = s;
        if (old != null) {
            old.close();
        }
        ip = ClassInfo.ORIGIN_IP;
        port = ClassInfo.ORIGIN_PORT;
        if (readBuffer != null) {
            readBuffer.clear();
        }
        connector.enqueueConnect(s);

        // The balance request is queued right after the connect; its reply returns as 1048592 and
        // goes to handleBalance.
        TalkPacket pkt = new TalkPacket(acServerInfo.mUserId, 1048592);
        pkt.addInt(0).addRepeatedInt(0, 0).addByte((byte) 0).addByte((byte) 0).addLong(0L);
        send(pkt);
    }

    /**
     * Acts only once a join has started. It stops RTT reports, drops to STATE_LOGGED_IN and resets
     * the room model even when no class id is set; the sub-class is left before the class, and
     * acClassId is zeroed before the leave packet so a second call sends nothing.
     */
    public void leaveClass() {
        acLog.log("doLeaveClass:state=" + connState);
        if (connState <= STATE_LOGGED_IN) {
            return;
        }
        uiHandler.removeMessages(MSG_RECORD_RTT);
        connState = STATE_LOGGED_IN;
        acServerInfo.resetRoom();
        if (acClassId == 0) {
            return;
        }
        if (subClassId != 0) {
            leaveSubClass();
        }
        TalkPacket pkt = new TalkPacket(userId, 1245203);
        long tmp = acClassId;
        acClassId = 0;
        pkt.addLong(tmp).addLong(tmp).addLong(tmp);
        send(pkt);
    }

    /**
     * Leaves any class, stops both heartbeat timers and restores their defaults, forgets the user
     * id, closes the current connection and returns to STATE_NONE; it does nothing when already in
     * STATE_NONE.
     */
    public void logout() {
        acLog.log("doLogout:state=" + connState);
        if (connState == STATE_NONE) {
            return;
        }
        leaveClass();
        uiHandler.removeMessages(MSG_HEARTBEAT);
        uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
        heartbeatEnabled = false;
        heartbeatInterval = 1000 * 60;
        userId = 0;
        socket.close();
        ip = ClassInfo.ORIGIN_IP;
        port = ClassInfo.ORIGIN_PORT;
        connState = STATE_NONE;
    }

    /**
     * Keeps at most 50 chat lines: at 50 the oldest is removed before the new line is added, so
     * the size stays 50.
     */
    private void addChatMessage(NodeInfo node) {
        if (acServerInfo.mMsgs.size() >= 50) {
            acServerInfo.mMsgs.remove(0);
        }
        acServerInfo.mMsgs.add(node);
    }

    /**
     * Runs on the main looper for every message posted to uiHandler and always returns true, so
     * each message counts as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RECONNECT:
                login();
                break;

            // Removing pending copies first keeps a single heartbeat chain. While logged in it
            // sends a heartbeat, schedules the next one in 60 s and, if enabled, arms the timeout;
            // below STATE_LOGGED_IN the chain stops.
            case MSG_HEARTBEAT: {
                uiHandler.removeMessages(MSG_HEARTBEAT);
                uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
                if (connState >= STATE_LOGGED_IN) {
                    send(new TalkPacket(userId, 1114113));
                    uiHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 60 * 1000);
                    if (heartbeatEnabled) {
                        uiHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT_TIMEOUT, heartbeatInterval);
                    }
                }
                break;
            }
            // Reschedules itself every recordInterval while joined and reports mRtt, mUpPercent
            // and mDownPercent for the current class; leaveClass removes it.
            case MSG_RECORD_RTT: {
                uiHandler.removeMessages(MSG_RECORD_RTT);
                if (connState >= STATE_JOINED) {
                    uiHandler.sendEmptyMessageDelayed(MSG_RECORD_RTT, recordInterval);
                    TalkPacket pkt = new TalkPacket(userId, 1245223);
                    pkt.addLong(acClassId).addInt(acServerInfo.mRtt).//rtt
                            addInt(acServerInfo.mUpPercent).//upLoss
                            addInt(acServerInfo.mDownPercent).//downLoss
                            addInt(0).
                            addString("");
                    send(pkt);
                    acLog.log("CMD_RECORD_RTT:rtt=" + acServerInfo.mRtt + ",up=" + acServerInfo.mUpPercent + ",dn=" + acServerInfo.mDownPercent);
                }
                break;
            }
            // Fires only when no heartbeat echo cancelled it; handled as reason 5, so the session
            // is torn down and a reconnect scheduled.
            case MSG_HEARTBEAT_TIMEOUT:
                if (heartbeatEnabled) {
                    onDisconnect(socket, 5);
                }
                break;
            // A page's shapes are stored, or appended when the page already has some; a null list
            // clears all pages. No break follows, so the message falls into default and also
            // reaches mCtrl.
            case MSG_BOARDS_CHANGED:
                SparseArray<ArrayList<Room.Shape>> boards = acServerInfo.mPageBoards;
                if (msg.obj == null) {
                    boards.clear();
                } else {
                    ArrayList<Room.Shape> shapes = boards.get(msg.arg1);
                    if (shapes == null) {
                        boards.put(msg.arg1, (ArrayList<Room.Shape>) msg.obj);
                    } else {
                        shapes.addAll((ArrayList<Room.Shape>) msg.obj);
                    }
                }
            // Every other code, including the public MSG_ values posted by the handlers and by
            // fireEvent, is forwarded to mCtrl when one is set.
            default:
                if (acServerInfo.mCtrl != null) {
                    acServerInfo.mCtrl.handleMessage(msg);
                }
                break;
            // Incoming chat goes into the history before mCtrl sees it.
            case MSG_CHAT:
                addChatMessage((NodeInfo) msg.obj);
                if (acServerInfo.mCtrl != null) {
                    acServerInfo.mCtrl.handleMessage(msg);
                }
                break;

        }
        return true;
    }

    /**
     * Does nothing before STATE_JOINED. The line is first echoed locally, added to history and
     * handed to mCtrl synchronously, then sent as class id, time in seconds, a fixed options
     * string and the text.
     */
    public void sendTextChat(String text) {
        acLog.log("sendTextChat:" + text);
        if (connState < STATE_JOINED) {
            //send after join
            return;
        }
        long time = System.currentTimeMillis() / 1000;
        NodeInfo w = new NodeInfo();
        w.url = "";
        w.title = "我";
        w.rowId = userId;
        w.selected = false;
        w.iconPath = text;
        w.parentId = time;
        addChatMessage(w);
        if (acServerInfo.mCtrl != null) {
            // The Message is handed over directly rather than posted, so it is recycled once mCtrl
            // returns.
            Message msg = Message.obtain();
            msg.what = MSG_CHAT;
            msg.obj = w;
            acServerInfo.mCtrl.handleMessage(msg);
            msg.recycle();
        }
        TalkPacket pkt = new TalkPacket(userId, 1245206);
        pkt.addLong(acClassId).addLong(time).addString("ft=宋体|cr=0|hi=11|bd=0|it=0|ul=0").//options
                addString(w.iconPath);
        send(pkt);
    }

    /**
     * The replies to both commands come back through the dispatch case that reports result 1048624
     * as USER_HAND.
     */
    public void sendJushou(boolean enable) {
        acLog.log("sendJushou:" + enable);
        if (connState < STATE_JOINED) {
            //send after join
            return;
        }
        TalkPacket pkt = new TalkPacket(userId, enable ? 1245472 : 1245473);
        pkt.addLong(acClassId);
        send(pkt);
    }

    /**
     * Both commands fall in the 1245424..1245435 range that dispatch forwards to docController;
     * the body carries a key built from the user id, and only raising the hand adds the id as a
     * string.
     */
    public void sendHandUp(boolean enable) {
        acLog.log("sendHandUpNew:" + enable);
        if (connState < STATE_JOINED) {
            //send after join
            return;
        }
        TalkPacket pkt = new TalkPacket(userId, enable ? 1245433 : 1245434);
        pkt.addLong(acClassId);
        pkt.addShort((short) 1);
        pkt.addString("handup_" + userId);
        if (enable)
            pkt.addString(String.valueOf(userId));
        send(pkt);
    }

    /**
     * Ends the session and gives up the socket thread taken in init.
     */
    public void shutdown() {
        logout();
        connector.release();
    }

    /**
     * Sends the chosen options for a question parsed from the question-control packet, including
     * its subClassId; each selection is narrowed to a byte.
     */
    public void sendAnswerCard(ClassInfo.ClassSpec question, int[] sel) {
        acLog.log("answerCard:id=" + question.classId + "sel=" + Arrays.toString(sel));
        if (connState < STATE_JOINED) {
            //send after join
            return;
        }
        TalkPacket pkt = new TalkPacket(userId, 1245218);
        pkt.addLong(acClassId).addLong(question.classId).addLong(question.subClassId).addInt(sel.length);
        for (int i = 0; i < sel.length; i++) {
            pkt.addByte((byte) sel[i]);
        }
        send(pkt);
    }

    /**
     * No state check, so it can be sent at any time; the reply is handled by the settings case in
     * dispatch, and the join reply handler calls this after each successful join.
     */
    public void queryRoomSettings() {
        acLog.log("queryRoomSettings");
        TalkPacket pkt = new TalkPacket(userId, 1245185);
        pkt.addLong(acClassId);
        send(pkt);
    }

    /**
     * Sends a right change for the local user with the command number the rights handler reads;
     * the mode is narrowed to a byte.
     */
    public void modifyRoomRight(int mode) {
        acLog.log("modifyRoomRight:" + mode);
        TalkPacket pkt = new TalkPacket(userId, 1245226);
        pkt.addLong(acClassId);
        pkt.addLong(userId);
        pkt.addByte((byte) mode);
        pkt.addByte((byte) 0);
        send(pkt);
    }

    /**
     * Posts any message to uiHandler, so any code reaches handleMessage, the private timer codes
     * included.
     */
    public void fireEvent(int what, int arg1, int arg2, Object obj) {
        uiHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Chat to the teacher: classType byte 1, sub id 0 and a one-entry recipient list holding
     * mTea's uid, so mTea must be set; the local echo works as in sendTextChat.
     */
    public void sendSubClassChat(String text) {
        acLog.log("sendTextChat:" + text);
        if (connState < STATE_JOINED) {
            //send after join
            return;
        }
        long time = System.currentTimeMillis() / 1000;
        NodeInfo w = new NodeInfo();
        w.url = "";
        w.title = "我";
        w.rowId = userId;
        w.selected = false;
        w.iconPath = text;
        w.parentId = time;
        addChatMessage(w);
        if (acServerInfo.mCtrl != null) {
            Message msg = Message.obtain();
            msg.what = MSG_CHAT;
            msg.obj = w;
            acServerInfo.mCtrl.handleMessage(msg);
            msg.recycle();
        }
        TalkPacket pkt = new TalkPacket(userId, 1253381);

        pkt.addByte((byte) 1)
                .addByte((byte) 0)
                .addLong(acClassId)
                .addLong(0L) // subID
                .addInt(1);

        for (int i = 0; i < 1; i++) {
            pkt.addLong(acServerInfo.mTea.uid);
        }

        pkt.addString(acServerInfo.mUserName)//sendname
                .addByte((byte) 0)
                .addLong(time)  //sentTime
                .addString("ft=宋体|cr=0|hi=11|bd=0|it=0|ul=0").//options
                addString(w.iconPath);
        send(pkt);
    }

    /**
     * Same as sendSubClassChat but with classType byte 0 and the current mSubClassCid as sub id.
     */
    public void sendSubClassChatWithSubId(String text) {
        acLog.log("sendTextChat:" + text);
        if (connState < STATE_JOINED) {
            //send after join
            return;
        }
        long time = System.currentTimeMillis() / 1000;
        NodeInfo w = new NodeInfo();
        w.url = "";
        w.title = "我";
        w.rowId = userId;
        w.selected = false;
        w.iconPath = text;
        w.parentId = time;
        addChatMessage(w);
        if (acServerInfo.mCtrl != null) {
            Message msg = Message.obtain();
            msg.what = MSG_CHAT;
            msg.obj = w;
            acServerInfo.mCtrl.handleMessage(msg);
            msg.recycle();
        }
        TalkPacket pkt = new TalkPacket(userId, 1253381);

        pkt.addByte((byte) 0)
                .addByte((byte) 0)
                .addLong(acClassId)
                .addLong(acServerInfo.mSubClassCid) // subID
                .addInt(1);

        for (int i = 0; i < 1; i++) {
            pkt.addLong(acServerInfo.mTea.uid);
        }

        pkt.addString(acServerInfo.mUserName)//sendname
                .addByte((byte) (0))
                .addLong(time)  //sentTime
                .addString("ft=宋体|cr=0|hi=11|bd=0|it=0|ul=0").//options
                addString(w.iconPath);
        send(pkt);
    }

    /**
     * Needs a non-zero subClassId, set by joinClass, and a login. The request carries one
     * sub-class id; its reply is handled in dispatchExtended.
     */
    public void joinSubClass() {
        acLog.log("doJoinClass:" + acServerInfo.mNeedClass + ",state=" + connState);
        if (subClassId == 0) {

            return;
        }

        if (!acServerInfo.mNeedClass) {
            return;
        }
        if (connState < STATE_LOGGED_IN) {
            //next step when login ok
            login();
            return;
        }
        // When acServerInfo now names a different sub-class, the old one is left, which zeroes
        // subClassId, and the new id is taken over.
        if (subClassId != 0 && acServerInfo.mSubClassCid != subClassId) {
            leaveSubClass();
            subClassId = acServerInfo.mSubClassCid;
        }
        TalkPacket pkt = new TalkPacket(userId, 1253377);
        long nClassID = acClassId;
        pkt.addLong(nClassID)
                .addLong(nClassID)
                .addInt(1);   //subCIDnum
        pkt.addLong(acServerInfo.mSubClassCid);   //subCID
        pkt.addLong(nClassID) //courseID
                .addString(acServerInfo.mUserName)
                .addString(!TextUtils.isEmpty(acServerInfo.mCusData) ? acServerInfo.mCusData : "");

        acLog.log("doJoinSubClass >>> SID=" + nClassID + " ,CID=" + nClassID + " ,SubCIDNum=" + 1 + " ,SubCID=" + acServerInfo.mSubClassCid + " ,CourseID=" + nClassID + " ,UserName=" + acServerInfo.mUserName + " ,UserCusData=" + acServerInfo.mCusData);
        send(pkt);
    }

    /**
     * The reply has the same command number, carries an extra leading int and is handled in
     * dispatchExtended.
     */
    public void querySubClassSettings() {
        TalkPacket pkt = new TalkPacket(userId, 1253416);

        long nClassID = acClassId;
        pkt.addByte((byte) 1)
                .addLong(nClassID)
                .addLong(subClassId);
        send(pkt);
    }

    /**
     * Asks for info on the current class and sub-class; called after a successful sub-class join.
     */
    private void querySubClassInfo() {
        TalkPacket pkt = new TalkPacket(userId, 1253383);
        long nClassID = acClassId;
        pkt.addLong(nClassID)
                .addLong(nClassID)
                .addLong(subClassId)
                .addLong(nClassID);
        send(pkt);
    }

    /**
     * subClassId is cleared before sending, so a repeated call returns early instead of sending a
     * second leave.
     */
    public void leaveSubClass() {
        acLog.log("doLeaveSubClass:state=" + connState);
        if (subClassId == 0) {
            acLog.log("mAcClassId == 0");
            return;
        }
        TalkPacket pkt = new TalkPacket(userId, 1253379);
        long tmp = acClassId;
        pkt.addLong(tmp)
                .addLong(tmp)
                .addInt(1)
                .addLong(subClassId)
                .addLong(tmp);
        subClassId = 0;
        send(pkt);
    }

    //上报消息序列
    public void sendUserMsgSeq(int length, long[] uid) {
        TalkPacket pkt = new TalkPacket(userId, 1638487);
        pkt.addByte((byte) length);
        for (int i = 0; i < length; i++) {
            pkt.addLong(uid[i]);
        }
        send(pkt);
    }

    /**
     * Lets outside code raise MSG_SUBCLASS_JOINED_NOTIFY, which reaches mCtrl through the default
     * branch of handleMessage.
     */
    public void notifySubClassJoined() {
        uiHandler.sendEmptyMessage(MSG_SUBCLASS_JOINED_NOTIFY);
    }

}
