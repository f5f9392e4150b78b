/*
 * Stand-in for the live-class (classroom) server, which can't be had: a plain JDK TCP server on
 * 127.0.0.1 that speaks the frame format and session of the app's talkcore client (Frame.java;
 * notes/media.md). It answers the load balance (naming itself), the client connect, login (a
 * second login of the same uid forces the first offline), the record-interval query and heartbeat
 * config, echoes heartbeats, and joins clients to the rooms it holds (Room.java: made on the first
 * join of a class id from the request and a small seed: school, teacher 2101 in the room, assistant
 * 2102). It then names the AV SDK (8 when the client offers it) so that the class goes live, and
 * relays among the connected clients of a room: members entering and leaving, chat (refused while
 * the sender is muted by its rights or the room's all-muted setting), rights, the hand-raise (mic)
 * queue (the first hand holds the mic; a 7th hand is refused as too many), the room's key/value
 * store (hand-up, mic/video grants, pen colours), notices, page and scroll changes, transfers,
 * courseware and whiteboard drawings, and the small-class (sub-class) enter, chat and settings.
 * For the teacher's side, a caller can put a student out of his class (putOut) and see whether a
 * student's hand is up (handUp). The app's b2s.cfg keys "ac"/"acport" point at it; the app casts
 * the port to a short, so it must be 32767 or below. Run: java ... classroom.Classroom <port>;
 * tests call Classroom.start(0) (a free port of 32767 or below) and close().
 */
package classroom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;

public class Classroom {
    // Commands (the app's TalkConstants).
    static final int LOAD_BALANCE = 0x100010;
    static final int HEART_BEAT = 0x110001;
    static final int HEARTBEAT_CONFIG = 0x11000F;
    static final int CLIENT_CONNECT = 0x110011;
    static final int LOGIN = 0x110012;
    static final int FORCE_OFFLINE = 0x110014;
    static final int SETTING_QUERY = 1245185;
    static final int SETTING_CHANGE = 1245187;
    static final int USER_ENTER = 1245201;
    static final int JOIN_DONE = 1245202;
    static final int LEAVE = 1245203;
    static final int USER_LEAVE = 1245204;
    static final int CHAT = 1245206;
    static final int RECORD_INTERVAL = 1245222;
    static final int RIGHT_MODIFY = 1245226;
    static final int RIGHT_NOTIFY = 1245227;
    static final int TRANSFER = 1245408;
    static final int TRANSFER_S2C = 1245409;
    static final int NOTICE_SEND = 1245424;
    static final int NOTICE_RECV = 1245425;
    static final int STORE_NOTIFY = 1245432;
    static final int STORE_ADD = 1245433;
    static final int STORE_DEL = 1245434;
    static final int JOIN2 = 1245456;
    static final int FORCE_LEAVE = 1245457;
    static final int JOIN4 = 1245459;
    static final int AV_SDK = 1245469;
    static final int HAND_UP = 1245472;
    static final int HAND_DOWN = 1245473;
    static final int MIC_QUEUE = 1245475;
    static final int PAGE_MODIFY = 1245516;
    static final int SCROLL_MODIFY = 1245518;
    static final int CL_NOTIFY = 1245520;
    static final int CL_ADD = 1245521;
    static final int CL_DEL = 1245522;
    static final int CL_EDIT = 1245523;
    static final int CL_CLEAR = 1245524;
    static final int CL_GET = 1245535;
    static final int WB_NOTIFY = 1245525;
    static final int WB_GET = 1245526;
    static final int WB_ADD = 1245527;
    static final int WB_DEL = 1245528;
    static final int WB_EDIT = 1245529;
    static final int WB_CLEAR = 1245530;
    static final int PEN_COLOR = 1245531;
    static final int SUB_ENTER = 1253377;
    static final int SUB_LEAVE = 1253379;
    static final int SUB_CHAT = 1253381;
    static final int SUB_CHAT_ACK = 1253382;
    static final int SUB_SETTING_GET = 1253416;
    static final int MEMBER_NUM = 1253424;
    /** Hand-up result: too many hands (the app tells the user to try later). */
    static final int HANDS_FULL = 1048624;

    static final int RECORD_INTERVAL_SEC = 20;
    static final int HEARTBEAT_SEC = 90;

    private final ServerSocket server;
    private final List<Session> sessions = new ArrayList<Session>();
    private final Map<Long, Room> rooms = new HashMap<Long, Room>();
    private volatile boolean closed;
    private boolean log;

    private Classroom(ServerSocket server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Classroom c = start(args.length > 0 ? Integer.parseInt(args[0]) : 16000);
        c.log = true;
        System.out.println("classroom stand-in on 127.0.0.1:" + c.port());
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port of 32767 or below. */
    public static Classroom start(int port) throws IOException {
        ServerSocket ss = null;
        if (port != 0) {
            ss = bind(port);
        } else {
            Random random = new Random();
            for (int i = 0; ss == null; i++) {
                try {
                    ss = bind(20000 + random.nextInt(12768));
                } catch (BindException e) {
                    if (i > 200) {
                        throw e;
                    }
                }
            }
        }
        final Classroom c = new Classroom(ss);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                c.acceptLoop();
            }
        }, "classroom-accept");
        t.setDaemon(true);
        t.start();
        return c;
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        try {
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        return ss;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (this) {
            for (Session s : new ArrayList<Session>(sessions)) {
                s.close();
            }
        }
    }

    /**
     * The class's teacher puts a student out of the class: the student's client is told so
     * (FORCE_LEAVE) and leaves the room, the others are told he left.
     */
    public synchronized void putOut(long uid) {
        for (Session s : new ArrayList<Session>(sessions)) {
            if (s.uid == uid && s.room != null) {
                s.send(FORCE_LEAVE, uid, new Frame.Out().l(s.room.cid).b(0));
                leave(s);
            }
        }
    }

    /** Whether this student's hand is up in his class, as the teacher's side sees it. */
    public synchronized boolean handUp(long uid) {
        for (Room r : rooms.values()) {
            if (r.hands.contains(uid) || r.store.containsKey("handup_" + uid)) {
                return true;
            }
        }
        return false;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Session s = new Session(socket);
                synchronized (this) {
                    sessions.add(s);
                }
                Thread t = new Thread(s, "classroom-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void log(String msg) {
        if (log) {
            System.out.println("[classroom] " + msg);
        }
    }

    /** One client connection. */
    final class Session implements Runnable {
        final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final Cipher encrypt = Frame.cipher(Cipher.ENCRYPT_MODE);
        private final Cipher decrypt = Frame.cipher(Cipher.DECRYPT_MODE);
        long uid;
        int clientType;
        boolean loggedIn;
        Room room;
        Room.Member member;
        byte[] sdks = new byte[0];

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                while (!closed) {
                    Frame f = Frame.read(in, decrypt);
                    synchronized (Classroom.this) {
                        try {
                            handle(this, f);
                        } catch (RuntimeException e) {
                            // a packet shorter or other than its command's layout is skipped
                            log("skipped cmd " + f.cmd + " from " + uid + ": " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                synchronized (Classroom.this) {
                    drop(this);
                }
                close();
            }
        }

        void send(int cmd, long sessionId, Frame.Out payload) {
            send(cmd, sessionId, payload == null ? new byte[0] : payload.bytes());
        }

        synchronized void send(int cmd, long sessionId, byte[] plain) {
            try {
                out.write(Frame.encode(cmd, sessionId, plain, encrypt));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void handle(Session s, Frame f) {
        switch (f.cmd) {
            case LOAD_BALANCE:
                balance(s, f);
                break;
            case CLIENT_CONNECT:
                s.clientType = f.in().i();
                s.send(CLIENT_CONNECT, f.sessionId, new Frame.Out().i(0));
                break;
            case LOGIN:
                login(s, f);
                break;
            case RECORD_INTERVAL:
                s.send(RECORD_INTERVAL, f.sessionId, new Frame.Out().i(RECORD_INTERVAL_SEC));
                break;
            case HEART_BEAT:
                s.send(HEART_BEAT, f.sessionId, (Frame.Out) null);
                break;
            case JOIN2:
            case JOIN4:
                join(s, f);
                break;
            case JOIN_DONE:
                joined(s, f);
                break;
            case LEAVE:
                if (s.room != null && f.in().l() == s.room.cid) {
                    leave(s);
                }
                break;
            default:
                if (s.room != null) {
                    roomCommand(s, s.room, f);
                }
                break;
        }
    }

    /** Names this server (the address the client reached and its port) as the one to use. */
    private void balance(Session s, Frame f) {
        byte[] a = s.socket.getLocalAddress().getAddress();
        Frame.Out o = new Frame.Out().i(0);
        if (a.length == 4) {
            o.i(1).b(a[3]).b(a[2]).b(a[1]).b(a[0]).i(1).s(port());
        } else {
            o.i(0);
        }
        s.send(LOAD_BALANCE, f.sessionId, o);
    }

    private void login(Session s, Frame f) {
        Frame.In p = f.in();
        p.b();
        long uid;
        try {
            uid = Long.parseLong(p.t().trim());
        } catch (NumberFormatException e) {
            uid = f.sessionId;
        }
        for (Session other : new ArrayList<Session>(sessions)) {
            if (other != s && other.loggedIn && other.uid == uid) {
                log("uid " + uid + " logged in again: the older session goes offline");
                other.send(FORCE_OFFLINE, uid, new Frame.Out().i(1));
                drop(other);
                other.close();
            }
        }
        s.uid = uid;
        s.loggedIn = true;
        log("login " + uid);
        s.send(LOGIN, uid, new Frame.Out().i(0));
        s.send(HEARTBEAT_CONFIG, uid, new Frame.Out().s(60).b(1).s(HEARTBEAT_SEC));
    }

    private void join(Session s, Frame f) {
        Frame.In p = f.in();
        long cid = p.l();
        String name = "";
        String data = "";
        byte role = 0;
        byte[] offered = new byte[0];
        try {
            if (f.cmd == JOIN2) {
                p.l();
                p.l();
                p.i();
                name = p.t();
                offered = sdkList(p);
            } else {
                p.l();
                p.i();
                role = p.b();
                p.b();
                p.b();
                p.b();
                p.i();
                name = p.t();
                offered = sdkList(p);
                if (p.more()) {
                    data = p.t();
                }
            }
        } catch (BufferUnderflowException e) {
            // a shorter join keeps the fields read so far
        }
        if (!s.loggedIn) {
            s.send(f.cmd, f.sessionId, new Frame.Out().i(1));
            return;
        }
        if (s.room != null) {
            leave(s);
        }
        Room r = rooms.get(cid);
        if (r == null) {
            r = new Room(cid);
            rooms.put(cid, r);
        }
        Room.Member m = new Room.Member(s.uid, name, role, s);
        m.hidden = (byte) (s.uid == Room.TEACHER_ID ? 1 : 0);
        m.clientType = (byte) s.clientType;
        m.data = data;
        m.color = Room.COLORS[r.joins++ % Room.COLORS.length];
        r.members.put(s.uid, m);
        s.room = r;
        s.member = m;
        s.sdks = offered;
        log("join " + s.uid + " (" + name + ") to room " + r.courseId + " of style " + (cid >>> 56));

        byte teacherIn = (byte) (r.teacherIn() ? 1 : 0);
        Frame.Out o = new Frame.Out().i(0).l(Room.SCHOOL_ID).l(r.cid).l(r.courseId).t(Room.SCHOOL).t(r.className)
                .i(r.startTime).b(1).b(0).l(0).l(0)
                .l(Room.TEACHER_ID).b(teacherIn).t(Room.TEACHER)
                .l(Room.TEACHER_ID).b(teacherIn).t(Room.TEACHER);
        o.i(r.assistants.size());
        for (Room.Member a : r.assistants) {
            memberEntry(o, r, a);
        }
        o.i(r.members.size());
        for (Room.Member a : r.members.values()) {
            memberEntry(o, r, a);
        }
        o.i(0);
        o.i(r.members.size());
        for (Room.Member a : r.members.values()) {
            o.t(a.data);
        }
        s.send(f.cmd, s.uid, o);

        Frame.Out enter = new Frame.Out().l(r.cid).l(r.cid).l(r.courseId).l(m.uid).t(m.nick).b(m.role)
                .b(r.right(m.uid)).l(m.hidden).b(m.device).b(m.clientType).i(0).t(m.data);
        broadcast(r, USER_ENTER, m.uid, enter.bytes(), s);
    }

    private static byte[] sdkList(Frame.In p) {
        int n = p.i();
        if (n < 0 || n > p.buf.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] v = new byte[n];
        for (int i = 0; i < n; i++) {
            v[i] = p.b();
        }
        return v;
    }

    private static void memberEntry(Frame.Out o, Room r, Room.Member m) {
        o.l(m.uid).t(m.nick).b(m.role).b(r.right(m.uid)).b(m.hidden).b(m.device).b(m.clientType);
    }

    /** After the join: names the AV SDK, then sends the room's store and mic queue. */
    private void joined(Session s, Frame f) {
        Room r = s.room;
        if (r == null || f.in().l() != r.cid) {
            return;
        }
        byte sdk = s.sdks.length > 0 ? s.sdks[0] : Room.SDK;
        for (byte b : s.sdks) {
            if (b == Room.SDK) {
                sdk = b;
            }
        }
        s.send(AV_SDK, s.uid, new Frame.Out().l(r.cid).l(Room.TEACHER_ID).b(1).b(sdk));
        if (!r.store.isEmpty()) {
            Frame.Out o = new Frame.Out().l(r.cid).b(1).s(r.store.size());
            for (Map.Entry<String, String[]> e : r.store.entrySet()) {
                o.t(e.getKey()).t(e.getValue()[0]).l(Long.parseLong(e.getValue()[1]));
            }
            s.send(STORE_NOTIFY, s.uid, o);
        }
        if (!r.hands.isEmpty()) {
            s.send(MIC_QUEUE, s.uid, micQueue(r, s.uid));
        }
    }

    private void leave(Session s) {
        Room r = s.room;
        Room.Member m = s.member;
        if (r == null) {
            return;
        }
        s.room = null;
        s.member = null;
        if (r.members.get(m.uid) == m) {
            r.members.remove(m.uid);
        }
        log("leave " + m.uid + " from room " + r.courseId);
        broadcast(r, USER_LEAVE, m.uid, new Frame.Out().l(r.cid).l(r.cid).l(r.courseId).l(m.uid).t(m.nick)
                .b(m.role).l(m.hidden).bytes(), null);
        if (r.hands.remove(Long.valueOf(m.uid))) {
            broadcast(r, MIC_QUEUE, m.uid, micQueue(r, m.uid).bytes(), null);
        }
    }

    private void drop(Session s) {
        sessions.remove(s);
        leave(s);
        s.loggedIn = false;
    }

    /** Sends to the room's connected members, but the one left out. */
    private static void broadcast(Room r, int cmd, long sessionId, byte[] payload, Session except) {
        for (Room.Member m : new ArrayList<Room.Member>(r.members.values())) {
            if (m.session != null && m.session != except) {
                m.session.send(cmd, sessionId, payload);
            }
        }
    }

    /** Sends to the members named (none named: to every connected member but the sender). */
    private static void sendTo(Room r, Set<Long> uids, int cmd, long sessionId, byte[] payload, Session sender) {
        if (uids.isEmpty()) {
            broadcast(r, cmd, sessionId, payload, sender);
            return;
        }
        for (Room.Member m : new ArrayList<Room.Member>(r.members.values())) {
            if (m.session != null && uids.contains(m.uid)) {
                m.session.send(cmd, sessionId, payload);
            }
        }
    }

    private static Frame.Out micQueue(Room r, long uid) {
        Frame.Out o = new Frame.Out().l(r.cid).b(0).l(uid).s(r.micSeats()).i(r.hands.size());
        for (Long id : r.hands) {
            o.l(id);
        }
        return o;
    }

    private static boolean maySay(Room r, Room.Member m) {
        return m.hidden == 1 || ((r.right(m.uid) & 1) == 0 && (r.roomSet & Room.SET_ALL_MUTED) == 0);
    }

    private void roomCommand(Session s, Room r, Frame f) {
        Room.Member m = s.member;
        Frame.In p = f.in();
        switch (f.cmd) {
            case SUB_ENTER:
            case SUB_LEAVE:
            case SUB_CHAT:
            case SUB_SETTING_GET:
                subClass(s, r, f);
                return;
            default:
                break;
        }
        // every other room command starts with the class id
        if (p.buf.remaining() < 8 || p.l() != r.cid) {
            return;
        }
        switch (f.cmd) {
            case SETTING_QUERY:
                s.send(SETTING_QUERY, s.uid, new Frame.Out().i(0).l(r.cid).i(Room.MSG_SIZE).i(Room.MSG_RATE)
                        .i(r.roomSet).i(0));
                break;
            case SETTING_CHANGE:
                p.i();
                p.i();
                r.roomSet = p.i();
                broadcast(r, SETTING_CHANGE, s.uid, new Frame.Out().l(r.cid).i(Room.MSG_SIZE).i(Room.MSG_RATE)
                        .i(r.roomSet).bytes(), null);
                break;
            case CHAT:
                if (maySay(r, m)) {
                    broadcast(r, CHAT, s.uid, f.payload, s);
                } else {
                    log("chat of muted " + s.uid + " dropped");
                }
                break;
            case RIGHT_MODIFY: {
                long uid = p.l();
                byte right = p.b();
                byte extra = p.more() ? p.b() : 0;
                r.rights.put(uid, right);
                s.send(RIGHT_MODIFY, s.uid, new Frame.Out().i(0).l(r.cid).l(uid).b(right).b(extra));
                broadcast(r, RIGHT_NOTIFY, s.uid, new Frame.Out().l(r.cid).l(uid).b(right).bytes(), s);
                break;
            }
            case HAND_UP:
            case HAND_DOWN: {
                int result = 0;
                boolean changed = false;
                if (f.cmd == HAND_UP) {
                    if (!r.hands.contains(s.uid)) {
                        if (r.hands.size() >= Room.MAX_HANDS) {
                            result = HANDS_FULL;
                        } else {
                            changed = r.hands.add(s.uid);
                        }
                    }
                } else {
                    changed = r.hands.remove(Long.valueOf(s.uid));
                }
                s.send(f.cmd, s.uid, new Frame.Out().i(result).l(r.cid));
                if (changed) {
                    broadcast(r, MIC_QUEUE, s.uid, micQueue(r, s.uid).bytes(), null);
                }
                break;
            }
            case STORE_ADD:
                storeAdd(s, r, p);
                break;
            case STORE_DEL:
                storeDel(s, r, p);
                break;
            case NOTICE_SEND: {
                String data = p.t();
                Set<Long> targets = new HashSet<Long>();
                for (int i = 0, n = p.more() ? p.s() : 0; i < n; i++) {
                    targets.add(p.l());
                }
                sendTo(r, targets, NOTICE_RECV, s.uid, new Frame.Out().l(r.cid).l(s.uid).t(data).bytes(), s);
                break;
            }
            case PAGE_MODIFY:
            case SCROLL_MODIFY:
                // the notify (cmd + 1) carries the same fields
                broadcast(r, f.cmd + 1, s.uid, new Frame.Out().l(r.cid).raw(p.rest()).bytes(), s);
                break;
            case TRANSFER:
                transfer(s, r, p);
                break;
            case PEN_COLOR:
                s.send(PEN_COLOR, s.uid, new Frame.Out().i(0).l(r.cid).i(m.color));
                break;
            case WB_ADD:
            case WB_DEL:
            case WB_EDIT:
            case WB_CLEAR:
            case WB_GET:
            case CL_ADD:
            case CL_DEL:
            case CL_EDIT:
            case CL_CLEAR:
            case CL_GET:
                board(s, r, f.cmd, p);
                break;
            default:
                // RTT reports, answer cards and the like need no answer
                break;
        }
    }

    /**
     * Adds to the room's store and tells every member (the sender too). Two layouts come in: the
     * hand-up and pen-colour one (short count, key and value each) and the H5 page's (byte operate,
     * int count, key, value and owner each).
     */
    private void storeAdd(Session s, Room r, Frame.In p) {
        int start = p.pos();
        List<String[]> entries = new ArrayList<String[]>();
        int operate = 1;
        try {
            for (int i = 0, n = p.s(); i < n; i++) {
                entries.add(new String[]{p.t(), p.t(), String.valueOf(s.uid)});
            }
            if (p.more()) {
                throw new BufferUnderflowException();
            }
        } catch (BufferUnderflowException e) {
            entries.clear();
            p.pos(start);
            operate = p.b();
            for (int i = 0, n = p.i(); i < n; i++) {
                String key = p.t();
                String value = p.t();
                long owner = p.l();
                entries.add(new String[]{key, value, String.valueOf(owner != 0 ? owner : s.uid)});
            }
        }
        if (operate != 2) {
            operate = 1;
        }
        Frame.Out o = new Frame.Out().l(r.cid).b(operate).s(entries.size());
        for (String[] e : entries) {
            if (operate == 1) {
                r.store.put(e[0], new String[]{e[1], e[2]});
            } else {
                r.store.remove(e[0]);
            }
            o.t(e[0]).t(e[1]).l(Long.parseLong(e[2]));
        }
        broadcast(r, STORE_NOTIFY, s.uid, o.bytes(), null);
    }

    /** Removes keys (short or int count, then the keys) and tells every member. */
    private void storeDel(Session s, Room r, Frame.In p) {
        int start = p.pos();
        List<String> keys = new ArrayList<String>();
        try {
            for (int i = 0, n = p.s(); i < n; i++) {
                keys.add(p.t());
            }
            if (p.more()) {
                throw new BufferUnderflowException();
            }
        } catch (BufferUnderflowException e) {
            keys.clear();
            p.pos(start);
            for (int i = 0, n = p.i(); i < n; i++) {
                keys.add(p.t());
            }
        }
        Frame.Out o = new Frame.Out().l(r.cid).b(2).s(keys.size());
        for (String key : keys) {
            String[] old = r.store.remove(key);
            o.t(key).t(old == null ? "" : old[0]).l(old == null ? s.uid : Long.parseLong(old[1]));
        }
        broadcast(r, STORE_NOTIFY, s.uid, o.bytes(), null);
    }

    /** A transfer to the members named (or all); a bare request asks for the member count. */
    private void transfer(Session s, Room r, Frame.In p) {
        if (!p.more()) {
            s.send(MEMBER_NUM, s.uid, new Frame.Out().l(r.cid).l(r.cid).i(r.members.size()));
            return;
        }
        p.l();
        byte type = p.b();
        for (int i = 0, n = p.i(); i < n; i++) {
            p.l();
        }
        Set<Long> targets = new HashSet<Long>();
        for (int i = 0, n = p.i(); i < n; i++) {
            targets.add(p.l());
        }
        for (int i = 0, n = p.i(); i < n; i++) {
            p.s();
        }
        String data = p.t();
        sendTo(r, targets, TRANSFER_S2C, s.uid, new Frame.Out().s(0).l(r.cid).l(s.uid).b(type).l(r.cid).l(0)
                .t(data).t("").bytes(), s);
    }

    /**
     * Courseware (cl) and whiteboard (wb) drawings of a page: add (acknowledged to the sender with
     * the service ids given), delete, edit, clear, all told to the others with operate 1-4, and a
     * request for the page's items from an id on (operate 5, to the sender).
     */
    private void board(Session s, Room r, int cmd, Frame.In p) {
        boolean wb = cmd >= WB_GET && cmd <= WB_CLEAR;
        int notify = wb ? WB_NOTIFY : CL_NOTIFY;
        short textBook = p.s();
        byte type = p.b();
        short page = p.s();
        LinkedHashMap<Integer, Room.Item> items = r.board((wb ? "wb:" : "cl:") + textBook + ":" + type + ":" + page);
        Frame.Out head = new Frame.Out().l(r.cid).s(textBook).b(type).s(page);
        List<Room.Item> told = new ArrayList<Room.Item>();
        int operate;
        if (cmd == WB_ADD || cmd == CL_ADD) {
            operate = 1;
            int n = p.s();
            Frame.Out ack = new Frame.Out().i(0).l(r.cid).s(textBook).b(type).s(page).s(n);
            for (int i = 0; i < n; i++) {
                int localId = p.i();
                Room.Item item = new Room.Item(r.nextServiceId++, s.uid, p.t());
                p.bytes();
                items.put(item.id, item);
                told.add(item);
                ack.i(item.id).i(localId).t(item.value).s(0);
            }
            s.send(cmd, s.uid, ack);
        } else if (cmd == WB_DEL || cmd == CL_DEL) {
            operate = 2;
            for (int i = 0, n = p.s(); i < n; i++) {
                Room.Item item = items.remove(p.i());
                if (item != null) {
                    told.add(new Room.Item(item.id, item.owner, ""));
                }
            }
        } else if (cmd == WB_EDIT || cmd == CL_EDIT) {
            operate = 3;
            for (int i = 0, n = p.s(); i < n; i++) {
                Room.Item item = items.get(p.i());
                String value = p.t();
                p.bytes();
                if (item != null) {
                    item.value = value;
                    told.add(item);
                }
            }
        } else if (cmd == WB_CLEAR || cmd == CL_CLEAR) {
            operate = 4;
            items.clear();
        } else {
            int from = p.more() ? p.i() : 0;
            for (Room.Item item : items.values()) {
                if (item.id >= from) {
                    told.add(item);
                }
            }
            head.b(5).s(told.size());
            for (Room.Item item : told) {
                head.i(item.id).l(item.owner).t(item.value).s(0);
            }
            s.send(notify, s.uid, head);
            return;
        }
        head.b(operate).s(told.size());
        for (Room.Item item : told) {
            head.i(item.id).l(item.owner).t(item.value).s(0);
        }
        broadcast(r, notify, s.uid, head.bytes(), s);
    }

    /** The small class (sub-class) of a room: enter, leave, chat and its settings. */
    private void subClass(Session s, Room r, Frame f) {
        Room.Member m = s.member;
        Frame.In p = f.in();
        if (f.cmd == SUB_ENTER) {
            p.l();
            long cid = p.l();
            if (cid != r.cid) {
                s.send(SUB_ENTER, s.uid, new Frame.Out().i(1048577));
                return;
            }
            int n = p.i();
            long[] subs = new long[Math.max(n, 0)];
            for (int i = 0; i < subs.length; i++) {
                subs[i] = p.l();
            }
            long courseId = p.l();
            m.subCid = subs.length > 0 ? subs[0] : 0;
            Frame.Out o = new Frame.Out().i(0).l(r.cid).l(r.cid).i(subs.length);
            for (long sub : subs) {
                o.l(sub);
            }
            o.l(courseId).i(1).l(Room.TEACHER_ID).b(r.teacherIn() ? 1 : 0).t(Room.TEACHER).i(1).l(m.subCid);
            o.i(r.assistants.size());
            for (Room.Member a : r.assistants) {
                o.l(a.uid).t(a.nick).b(a.role).b(r.right(a.uid)).b(a.hidden);
            }
            List<Room.Member> mates = new ArrayList<Room.Member>();
            for (Room.Member a : r.members.values()) {
                if (a.subCid == m.subCid) {
                    mates.add(a);
                }
            }
            o.i(mates.size());
            for (Room.Member a : mates) {
                o.l(a.uid).t(a.nick).b(a.role).b(r.right(a.uid)).b(a.hidden);
            }
            s.send(SUB_ENTER, s.uid, o);
        } else if (f.cmd == SUB_LEAVE) {
            m.subCid = 0;
        } else if (f.cmd == SUB_CHAT) {
            byte classType = p.b();
            byte sendType = p.b();
            long cid = p.l();
            long sub = p.l();
            Set<Long> targets = new HashSet<Long>();
            for (int i = 0, n = p.i(); i < n; i++) {
                targets.add(p.l());
            }
            if (cid != r.cid) {
                return;
            }
            if (!maySay(r, m)) {
                log("chat of muted " + s.uid + " dropped");
                return;
            }
            int seq = ++r.chatSeq;
            s.send(SUB_CHAT_ACK, s.uid, new Frame.Out().i(0).b(classType).b(sendType).l(cid).l(sub).i(1).l(s.uid)
                    .i(seq).b(0).l(seq));
            // the whole class, or the small class and the members named
            for (Room.Member a : new ArrayList<Room.Member>(r.members.values())) {
                if (a.session != null && a.session != s
                        && (classType == 1 || (sub != 0 && a.subCid == sub) || targets.contains(a.uid))) {
                    a.session.send(SUB_CHAT, s.uid, f.payload);
                }
            }
        } else {
            byte classType = p.b();
            long cid = p.l();
            long sub = p.l();
            if (cid == r.cid) {
                s.send(SUB_SETTING_GET, s.uid, new Frame.Out().i(0).b(classType).l(cid).l(sub).i(Room.MSG_SIZE)
                        .i(Room.MSG_RATE).i(r.roomSet).i(0));
            }
        }
    }
}
