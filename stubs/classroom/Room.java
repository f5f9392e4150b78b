/*
 * Part of the stand-in for the live-class server (see Classroom.java), which can't be had: one
 * class room the server holds, made on the first join of its class id (courseStyle << 56 | roomId)
 * from the small seed below, with the members that joined, their rights, the hand-raise (mic)
 * queue, the room's key/value store and the drawings on the courseware and whiteboard pages.
 */
package classroom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Room {
    // The seed: every room has the same school, teacher (owner) and assistant (the backend
    // stand-in's teachers 2101 and 2102) and the same settings.
    static final long SCHOOL_ID = 1;
    static final String SCHOOL = "Sunny Hill English";
    static final long TEACHER_ID = 2101;
    static final String TEACHER = "Anna";
    static final String TEACHER_DATA = "{\"user\":{\"uid\":\"2101\",\"nickName\":\"Anna\",\"real_name\":\"Anna Smith\","
            + "\"role\":\"1\",\"sex\":\"2\",\"isB2s\":\"1\",\"smallimage\":\"\"}}";
    static final long ASSISTANT_ID = 2102;
    static final String ASSISTANT = "Mike";
    /** The AV SDK the room names, if the client offers it (the app offers 8 and 12). */
    static final byte SDK = 8;
    static final int MSG_SIZE = 256;
    static final int MSG_RATE = 3;
    /** Hands at the head of the queue that hold the mic. */
    static final int MIC_SEATS = 1;
    /** A hand raised when this many are up is refused (the app shows "too many hands"). */
    static final int MAX_HANDS = 6;
    /** Pen colours handed out in join order. */
    static final int[] COLORS = {0xff3b30, 0x34c759, 0x007aff, 0xff9500, 0xaf52de, 0x5ac8fa};

    /** RoomSet bit: all students muted in chat. */
    static final int SET_ALL_MUTED = 0x10;

    final long cid;
    final long courseId;
    final String className;
    final int startTime = (int) (System.currentTimeMillis() / 1000);
    /** Members in join order; the seed teacher until a teacher client takes or leaves its seat. */
    final LinkedHashMap<Long, Member> members = new LinkedHashMap<Long, Member>();
    final List<Member> assistants = new ArrayList<Member>();
    /** Rights bytes by uid, kept when a member leaves and rejoins (bit 0: may not chat). */
    final Map<Long, Byte> rights = new HashMap<Long, Byte>();
    /** Raised hands, oldest first; the first MIC_SEATS hold the mic. */
    final List<Long> hands = new ArrayList<Long>();
    /** Key -> {value, owner uid} (handup_<uid>, micDisabledByTeaFlag_<uid>, penColor_<uid>, ...). */
    final LinkedHashMap<String, String[]> store = new LinkedHashMap<String, String[]>();
    /** "wb|cl:textbook:type:page" -> items, by service id. */
    final Map<String, LinkedHashMap<Integer, Item>> boards = new HashMap<String, LinkedHashMap<Integer, Item>>();
    int roomSet;
    int nextServiceId = 1;
    int joins;
    int chatSeq;

    Room(long cid) {
        this.cid = cid;
        this.courseId = cid & 0x00ffffffffffffffL;
        this.className = "Class " + courseId;
        Member teacher = new Member(TEACHER_ID, TEACHER, (byte) 1, null);
        teacher.hidden = 1;
        teacher.data = TEACHER_DATA;
        members.put(TEACHER_ID, teacher);
        assistants.add(new Member(ASSISTANT_ID, ASSISTANT, (byte) 2, null));
    }

    boolean teacherIn() {
        return members.containsKey(TEACHER_ID);
    }

    byte right(long uid) {
        Byte r = rights.get(uid);
        return r == null ? 0 : r;
    }

    int micSeats() {
        return Math.min(MIC_SEATS, hands.size());
    }

    LinkedHashMap<Integer, Item> board(String key) {
        LinkedHashMap<Integer, Item> b = boards.get(key);
        if (b == null) {
            b = new LinkedHashMap<Integer, Item>();
            boards.put(key, b);
        }
        return b;
    }

    /** A member: a connected client (session set) or a seed member. */
    static final class Member {
        final long uid;
        final String nick;
        final byte role;
        final Classroom.Session session;
        byte hidden;
        byte device;
        byte clientType;
        /** The join's custom data (the app sends its user as JSON), sent as the member's "ip". */
        String data = "";
        long subCid;
        int color;

        Member(long uid, String nick, byte role, Classroom.Session session) {
            this.uid = uid;
            this.nick = nick;
            this.role = role;
            this.session = session;
        }
    }

    /** A shape or courseware mark drawn on a page. */
    static final class Item {
        final int id;
        final long owner;
        String value;

        Item(int id, long owner, String value) {
            this.id = id;
            this.owner = owner;
            this.value = value;
        }
    }
}
