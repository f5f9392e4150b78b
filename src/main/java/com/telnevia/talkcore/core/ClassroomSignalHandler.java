/*
 * Connects a classroom server session to a paired page in both directions. Incoming server packets
 * go through dispatchRequest, which decodes them into named JSON events sent through transport;
 * page messages arrive in onPair and are encoded into request packets sent through session. Most
 * handle* methods take (json, packet) and pick the direction by which one is null: a null json
 * decodes the packet, a non-null json builds a request. Each request starts in newRequest, which
 * appends the class id, and textbook-based requests then add their header through
 * fillTextBookParams. Star totals for groups and students live in session.acServerInfo and are
 * read or changed while holding locks on its collections.
 */
package com.telnevia.talkcore.core;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.talkcore.common.Room;
import com.telnevia.talkcore.common.TalkCallbacks;
import com.telnevia.talkcore.common.TalkConstants;
import com.telnevia.talkcore.common.TalkPacket;

import java.util.ArrayList;
import java.util.Map;

import app.frame.JsonWrapper;

/**
 * Implements PairCallback so that the page's messages reach onPair. session and transport must be
 * assigned before any other method runs, because nearly every path dereferences them.
 */
public class ClassroomSignalHandler implements TalkConstants,
        TalkCallbacks.PairCallback {
    /**
     * Server connection used for its class id, user id, shared room info, send and fireEvent.
     */
    public RoomProtocolClient session;
    /**
     * Channel to the page; dispatchEvent sends every event through it as a name plus JSON text.
     */
    public TalkCallbacks.PairHandler transport;
    /**
     * Optional recorder. When it is null, events are sent without being recorded.
     */
    public EventRecorder listener;
    /**
     * Page number from the most recent drawing packet whose operate code is 1. It is 0 until such
     * a packet arrives and is reported with "recording" messages in onPair.
     */
    private int currentPage;

    public ClassroomSignalHandler() {
    }

    /**
     * Incoming path: reads an owner id and a notify string, applies any star increments inside it,
     * pushes refreshed star totals, then emits notifyData. Outgoing path: validates the target
     * count and sends the notify string with a target count.
     */
    private void handleNotifyData(JsonWrapper json, TalkPacket packet) {
        long owner;
        String notifyData;
        JsonWrapper helperJson;
        if (json == null) {
            // Returns early when notEqualsSessionId reports a mismatch with this class id.
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            // The read order must match the packet layout: the owner long comes first, then the
            // notify string.
            owner = packet.readLong();
            notifyData = packet.readString();

            JsonWrapper notifyJson = new JsonWrapper();
            notifyJson.put("CID", session.acClassId);
            notifyJson.put("ownerID", owner);
            // The notify string is parsed and stored as a JSON object, so the page receives nested
            // JSON rather than escaped text.
            notifyJson.put("notifyData", new JsonWrapper().parse(notifyData).root);

            helperJson = new JsonWrapper();
            // Pulls the inner "data" member back out as text and parses it on its own.
            // handleStarCount reads value.starAdd, value.starType, value.senderID and
            // value.receivers from it.
            helperJson.parse(notifyJson.getString("notifyData", "data"));
            handleStarCount(helperJson);
            // Runs after handleStarCount so that the starData event already includes the
            // increments just applied, and it is sent before notifyData itself.
            sendStarCount();
            sendEvent("notifyData", notifyJson);
        } else {
            helperJson = json;
            // The -1 default makes a missing targetUIDNum abort the request, so nothing is sent.
            int targetUidNum = helperJson.getInt(-1, "targetUIDNum");
            if (targetUidNum < 0) {
                return;
            }

            long[] targetUids = null;
            if (targetUidNum > 0) {
                helperJson.getBean(long[].class,
                        "targeUID");
            }

            notifyData = helperJson.getString("notifyData");
            // the target list is not forwarded, its count is always sent as 0
            short targetNum = (short) (targetUidNum > 0 ? 0 : targetUidNum);
            // The request holds the class id, then the notify string, then a short target count.
            TalkPacket notifyPacket = newRequest(1245424);
            notifyPacket.addString(notifyData).addShort(targetNum);
            if (targetNum > 0) {
                for (int i = 0; i < targetUids.length; i++) {
                    notifyPacket.addLong(targetUids[i]);
                }
            }

            session.send(notifyPacket);
        }

    }

    /**
     * Incoming path: reads an operate byte, a short entry count and, for each entry, key, value
     * and owner uid. It emits gSetData, then scans the keys to fire per-user session events.
     * Outgoing path: packs the page's entries into a request.
     */
    private void handleGroupSetData(JsonWrapper json, TalkPacket packet) {
        if (json == null) {
            JSONArray array;
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            int operate = packet.readByte();
            short index = packet.readShort();
            array = new JSONArray();

            JsonWrapper groupSetJson;
            for (int i = 0; i < index; ++i) {
                JSONObject jsonObject = new JSONObject();
                String key = packet.readString();
                String value = packet.readString();
                long ownerUid = packet.readLong();
                // A classStatus entry with value "3" tells the session through
                // notifySubClassJoined. This happens before the event reaches the page.
                if ("classStatus".equals(key) && "3".equals(value)) {
                    session.notifySubClassJoined();
                }
                jsonObject.put("key", key);
                jsonObject.put("value", value);
                // CID, operate and ownerUID are all sent as strings through string concatenation.
                jsonObject.put("ownerUID", ownerUid + "");
                array.add(jsonObject);
            }

            groupSetJson = new JsonWrapper();
            groupSetJson.put("CID", session.acClassId + "");
            groupSetJson.put("operate", operate + "");
            groupSetJson.put("data", array);
            sendEvent("gSetData", groupSetJson);

            long uid;
            String key;

            // This second pass runs after gSetData has been sent, so the page gets the full data
            // even when parsing a key below fails.
            for (int i = 0; i < array.size(); ++i) {
                key = array.getJSONObject(i).getString("key");
                if (!TextUtils.isEmpty(key)) {
                    // Each entry has its own try block, so a non-numeric uid suffix throws
                    // NumberFormatException and skips only that entry.
                    try {
                        // "handup" is six characters, and substring(7) also skips one separator.
                        // For example, "handup_42" gives uid 42.
                        if (key.startsWith("handup")) {
                            uid = Long.parseLong(key.substring(7));
                            session.fireEvent(1303,
                                    operate, 0, uid);
                        } else if (key.startsWith("micDisabledByTeaFlag")) {
                            int boolValue = array.getJSONObject(i).getIntValue(
                                    "value");
                            uid = Long.parseLong(key.substring(21));
                            session.fireEvent(
                                    1304, operate,
                                    boolValue, uid);
                        } else if (key.startsWith("videoDisabledFlag_")) {
                            int boolValue = array.getJSONObject(i).getIntValue(
                                    "value");
                            // The prefix length already includes the underscore, so
                            // "videoDisabledFlag_7" gives uid 7.
                            uid = Long
                                    .parseLong(key.substring("videoDisabledFlag_"
                                            .length()));
                            session.fireEvent(
                                    1305, operate,
                                    boolValue, uid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The request holds the class id, the operate byte, an int entry count, then key,
            // value and owner uid for each entry.
            TalkPacket groupSetPacket = newRequest(1245433);
            int operate = json.getInt(0, "operate");
            groupSetPacket.addByte((byte) operate);

            JSONArray array = json.root.getJSONArray("data");
            int count = array.size();
            groupSetPacket.addInt(count);

            for (int i = 0; i < count; ++i) {
                JSONObject object = array.getJSONObject(i);
                groupSetPacket.addString(object.getString("key"));
                groupSetPacket.addString(object.getString("value"));
                // getLongValue returns 0 when ownerUID is absent.
                groupSetPacket.addLong(object.getLongValue("ownerUID"));
            }

            session.send(groupSetPacket);
        }

    }

    /**
     * Builds a starData event with operate 1. It lists each group's total (gid, gname, count taken
     * from index) and each student's total (id, name, count taken from level). The student map is
     * read under the same lock that handleStarCount holds while it adds stars.
     */
    private void sendStarCount() {
        JsonWrapper json = new JsonWrapper();
        json.put("type", "starCount");
        json.put("CID", session.acClassId);

        JSONArray gdata = new JSONArray();
        synchronized (session.acServerInfo.mGroup) {
            for (int i = 0; i < session.acServerInfo.mGroup.size(); ++i) {
                JSONObject o = new JSONObject();
                Room.RoomGroup g = session.acServerInfo.mGroup.get(i);
                o.put("gid", g.groupId);
                o.put("gname", g.name);
                o.put("count", g.index);
                gdata.add(o);
            }
        }
        JSONObject value = new JSONObject();
        value.put("gdata", gdata);

        JSONArray data = new JSONArray();
        synchronized (session.acServerInfo.mId2StuNew) {
            for (Map.Entry<Long, Room.RoomStudent> entry : session.acServerInfo.mId2StuNew
                    .entrySet()) {
                JSONObject o = new JSONObject();
                Room.RoomStudent stu = entry.getValue();
                o.put("id", stu.userId);
                o.put("name", stu.nickname);
                o.put("count", stu.level);
                data.add(o);
            }
        }
        value.put("data", data);
        value.put("operate", 1);

        json.put("value", value);
        sendEvent("starData", json);
    }

    /**
     * Incoming-only handler. A leading int is read and dropped, the class is checked, then a short
     * count of key/value pairs is read. They are emitted as gSetData with operate fixed to 1. A
     * non-null json does nothing.
     */
    private void handleBoardData(JsonWrapper json, TalkPacket packet) {
        JSONArray array;
        if (json == null) {
            packet.readInt();
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            short list = packet.readShort();
            array = new JSONArray();

            for (int i = 0; i < list; ++i) {
                JSONObject object = new JSONObject();
                object.put("key", packet.readString());
                object.put("value", packet.readString());
                array.add(object);
            }

            JsonWrapper wrapper = new JsonWrapper();
            wrapper.put("CID", session.acClassId);
            wrapper.put("data", array);
            wrapper.put("operate", 1);
            sendEvent("gSetData", wrapper);
        }
    }

    /**
     * Incoming-only handler shaped like handleBoardData, except each entry carries only a key and
     * the gSetData event uses operate 2.
     */
    private void handleKeyListData(JsonWrapper json, TalkPacket packet) {
        JSONArray array;
        if (json == null) {
            packet.readInt();
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            short list = packet.readShort();
            array = new JSONArray();

            for (int i = 0; i < list; ++i) {
                JSONObject object = new JSONObject();
                object.put("key", packet.readString());
                array.add(object);
            }

            JsonWrapper wrapper = new JsonWrapper();
            wrapper.put("CID", session.acClassId);
            wrapper.put("data", array);
            wrapper.put("operate", 2);
            sendEvent("gSetData", wrapper);
        }
    }

    /**
     * Incoming path: reads a short textbook id, a byte type, a short current page and a reserved
     * string. It emits pageData, then fires session event 1702. Outgoing path: writes the same
     * fields from JSON.
     */
    private void handlePageData(JsonWrapper json, TalkPacket packet) {
        JsonWrapper wrapper;
        if (json == null) {
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            wrapper = new JsonWrapper();
            wrapper.put("CID", session.acClassId);
            wrapper.put("textBookID", Short.valueOf(packet.readShort()));
            wrapper.put("textBookType", Byte.valueOf(packet.readByte()));
            wrapper.put("curPage", packet.readShort());
            wrapper.put("reserved", packet.readString());
            sendEvent("pageData", wrapper);
            // Fired after pageData has been sent to the page.
            session.fireEvent(1702, 0, 0, null);
        } else {
            TalkPacket packet1 = newRequest(1245516);
            int textBookID = json.getInt(-1, new String[]{"textBookID"});
            int textBookType = json.getInt(-1, new String[]{"textBookType"});
            // A missing id or type returns the -1 default, so the request is dropped unsent. This
            // method builds its header here instead of calling fillTextBookParams because the page
            // field is named curPage rather than page.
            if (textBookID < 0 || textBookType < 0) {
                return;
            }

            // The casts keep only the low bits. For example, an id of 70000 is written as the
            // short 4464.
            packet1.addShort((short) textBookID);
            packet1.addByte((byte) textBookType);
            packet1.addShort((short) json.getInt(0, new String[]{"curPage"}));
            packet1.addString(json.getString(new String[]{"reserved"}));
            session.send(packet1);
        }
    }

    /**
     * Incoming path: after the textbook header, reads two strings, parses each as JSON and nests
     * them as SXData and SYData under data. Outgoing path: writes the header through
     * fillTextBookParams, then the two values taken from data.
     */
    private void handleScrollData(JsonWrapper json, TalkPacket packet) {
        if (json == null) {
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            JsonWrapper value = new JsonWrapper();
            value.put("CID", session.acClassId);
            value.put("textBookID", Short.valueOf(packet.readShort()));
            value.put("textBookType", Byte.valueOf(packet.readByte()));
            value.put("page", Short.valueOf(packet.readShort()));

            JsonWrapper data = new JsonWrapper();
            data.put("SXData", new JsonWrapper().parse(packet.readString()).root);
            data.put("SYData", new JsonWrapper().parse(packet.readString()).root);

            value.put("data", data.root);
            sendEvent("scrollData", value);
        } else {
            TalkPacket packet1 = newRequest(1245518);
            if (!fillTextBookParams(json, packet1)) {
                return;
            }

            packet1.addString(json.getString("data", "SXData"));
            packet1.addString(json.getString("data", "SYData"));
            session.send(packet1);
        }
    }

    /**
     * Decodes drawing packets for both the clData and wbData events; every field is converted to a
     * string. The operate code decides the item layout: 2 keeps only item ids, while 1, 3 and 5
     * keep full items. Any other code reads no items, so the event carries an empty data array.
     */
    private void handleDrawData(JsonWrapper json, TalkPacket packet,
                                String eventName) {
        if (json == null) {
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            JsonWrapper value = new JsonWrapper();
            value.put("CID", session.acClassId + "");
            value.put("textBookID", packet.readShort() + "");
            value.put("textBookType", packet.readByte() + "");
            short page = packet.readShort();
            value.put("page", page + "");
            byte operate = packet.readByte();
            short list = packet.readShort();
            value.put("operate", operate + "");
            // Only operate 1 updates currentPage. For example, a packet for page 12 with operate 1
            // sets it to 12.
            if (operate == 1) {
                currentPage = page;
            }

            JSONArray array = new JSONArray();
            int i;
            JsonWrapper item;
            if (operate == 2) {
                for (i = 0; i < list; ++i) {
                    // The owner, value and bytes of each item are still read and thrown away,
                    // because the next item follows straight after them in the packet.
                    array.add(packet.readInt());
                    packet.readLong();
                    packet.readString();
                    packet.readBytes();
                }
            } else if (operate != 4) {
                if (operate == 1 || operate == 3 || operate == 5) {
                    for (i = 0; i < list; ++i) {
                        item = new JsonWrapper();
                        item.put("svcID", packet.readInt() + "");
                        item.put("ownerID", packet.readLong() + "");
                        // The value string is parsed as JSON. The byte payload is read but not
                        // forwarded; byteData and byteDataLength are sent as empty strings.
                        item.put("value", new JsonWrapper().parse(packet.readString()).root);
                        item.put("byteData", "");
                        item.put("byteDataLength", "");
                        packet.readBytes();
                        array.add(item.root);
                    }
                }
            }

            // array is created above, so data is set on every path.
            if (array != null) {
                value.put("data", array);
            }
            sendEvent(eventName, value);
        }
    }

    /**
     * Incoming path: continues only when the leading result int is 0 and the class matches. It
     * then reads a textbook header and a short item count. Outgoing path: sends added items with
     * localID and value. isVideo 0 selects the wb event names and request code, and any other
     * value selects the cl ones.
     */
    private void handleBackData(JsonWrapper json, TalkPacket packet, int isVideo) {
        if (json == null) {
            int result = packet.readInt();
            if (result != 0) {
                return;
            }

            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            JsonWrapper value = new JsonWrapper();
            value.put("CID", session.acClassId);
            value.put("textBookID", Short.valueOf(packet.readShort()));
            value.put("textBookType", Byte.valueOf(packet.readByte()));
            value.put("page", Short.valueOf(packet.readShort()));
            short list = packet.readShort();

            for (int i = 0; i < list; ++i) {
                JsonWrapper item = new JsonWrapper();
                item.put("svcID", packet.readInt());
                item.put("localID", packet.readInt());
                item.put("value", new JsonWrapper().parse(packet.readString()).root);
                packet.readBytes();
                // value is reused, and each item replaces data before its own event is sent. A
                // packet with three items therefore yields three events that share the header, and
                // a count of 0 yields none.
                value.put("data", item.root);
                sendEvent(isVideo == 0 ? "wbBackData" : "clBackData", value);
            }
        } else {
            TalkPacket packet1 = newRequest(isVideo == 0 ? 1245527
                    : 1245521);
            if (!fillTextBookParams(json, packet1)) {
                return;
            }

            // Each item is written as its localID int, its value string and a trailing short 0.
            JSONArray data = json.root.getJSONArray("data");
            packet1.addShort((short) data.size());

            for (int i = 0; i < data.size(); ++i) {
                JSONObject obj = data.getJSONObject(i);
                packet1.addInt(obj.getIntValue("localID"));
                packet1.addString(obj.getString("value"));
                packet1.addShort((short) 0);
            }

            session.send(packet1);
        }
    }

    /**
     * The caller supplies a request already made by newRequest with the wb or cl delete code. This
     * method appends the textbook header, a short count and each id as an int, then sends it.
     * Nothing is sent when json is null or the header is invalid.
     */
    private void handleDeleteData(JsonWrapper json, TalkPacket packet) {
        TalkPacket packet1 = packet;
        if (json != null) {
            if (!fillTextBookParams(json, packet1)) {
                return;
            }

            JSONArray array = json.root.getJSONArray("data");
            packet.addShort((short) array.size());

            for (int i = 0; i < array.size(); i++) {
                packet.addInt(array.getIntValue(i));
            }

            session.send(packet);
        }
    }

    /**
     * Same flow as handleDeleteData, except each item is written as svcID int, value string and a
     * trailing short 0.
     */
    private void handleEditData(JsonWrapper json, TalkPacket packet) {
        TalkPacket packet1 = packet;
        if (json != null) {
            if (!fillTextBookParams(json, packet1)) {
                return;
            }

            JSONArray array = json.root.getJSONArray("data");
            packet.addShort((short) array.size());

            for (int i = 0; i < array.size(); ++i) {
                JSONObject object = array.getJSONObject(i);
                packet.addInt(object.getIntValue("svcID"));
                packet.addString(object.getString("value"));
                packet.addShort((short) 0);
            }

            session.send(packet);
        }
    }

    /**
     * Sends the caller's request with only the textbook header after the class id.
     */
    private void handleClearData(JsonWrapper json, TalkPacket packet) {
        TalkPacket packet1 = packet;
        if (json != null) {
            if (!fillTextBookParams(json, packet1)) {
                return;
            }
            session.send(packet1);
        }
    }

    /**
     * Appends the textbook header and a beginID int, which defaults to 0, then sends the request.
     */
    private void handleRequestData(JsonWrapper json, TalkPacket packet) {
        TalkPacket packet1 = packet;
        if (json != null) {
            if (!fillTextBookParams(json, packet1)) {
                return;
            }
            packet1.addInt(json.getInt(0, new String[]{"beginID"}));
            session.send(packet1);
        }
    }

    /**
     * Returns the received color as lowercase hex without padding, so 0x00FF00 becomes "ff00". It
     * returns null when the result int is non-zero, when the class does not match, or when json is
     * given. dispatchRequest stops on a null or empty result.
     */
    private String handleToolsColor(JsonWrapper json, TalkPacket packet) {
        String color;
        if (json == null) {
            int result = packet.readInt();
            if (result != 0) {
                return null;
            }

            if (packet.notEqualsSessionId(session.acClassId)) {
                return null;
            }

            JsonWrapper value = new JsonWrapper();
            color = "" + Integer.toHexString(packet.readInt());
            value.put("color", color);
            sendEvent("toolsColorSet", value);
            return color;
        } else {
            return null;
        }
    }

    /**
     * Incoming path: reads a fixed layout in which some fields are read only to advance the
     * position. It emits transferData only when the target uid equals the class id, a check made
     * after every field has been read. Outgoing path: builds a transfer request from the page's
     * target and type lists.
     */
    private void handleTransferData(JsonWrapper json, TalkPacket packet) {
        if (json == null) {
            packet.readShort();
            packet.readLong();
            long sourceUid = packet.readLong();
            long broadcastType = (long) packet.readByte();
            long targetUid = packet.readLong();
            packet.readLong();
            String stringData = packet.readString();
            packet.readString();
            if (targetUid != session.acClassId) {
                return;
            }

            JsonWrapper value = new JsonWrapper();
            value.put("BroadcastType", Long.valueOf(broadcastType));
            value.put("SourceUID", Long.valueOf(sourceUid));
            value.put("StringData", stringData);
            sendEvent("transferData", value);
        } else {
            TalkPacket packet1 = newRequest(1245408);
            // The layout is user id, broadcast byte, a fixed int 1, then the user id again.
            packet1.addLong(session.userId);
            packet1.addByte((byte) json.getInt(0, new String[]{"BroadcastType"}));
            packet1.addInt(1);
            packet1.addLong(session.userId);
            int targetNum = json.getInt(0, new String[]{"TargetUidNum"});
            JSONArray targetUids = json.getArray("TargetUidVec");
            // The declared count is capped at the array size. For example, TargetUidNum 5 with
            // three ids writes 3 and three longs.
            if (targetNum > targetUids.size()) {
                targetNum = targetUids.size();
            }

            packet1.addInt(targetNum);

            for (int i = 0; i < targetNum; ++i) {
                packet1.addLong(targetUids.getLong(i));
            }

            int transferTypeNum = json.getInt(0, new String[]{"TransferTypeNum"});
            JSONArray transferTypes = json.getArray("TransferTypeVec");
            // The transfer type count is capped in the same way, and each type is written as a
            // short.
            if (transferTypeNum > transferTypes.size()) {
                transferTypeNum = transferTypes.size();
            }

            packet1.addInt(transferTypeNum);

            for (int i = 0; i < transferTypeNum; ++i) {
                packet1.addShort(transferTypes.getShort(i));
            }
            packet1.addString(json.getString(new String[]{"StringData"}));
            // Extra data from the room info always closes the request.
            packet1.addString(session.acServerInfo.getH5ExtData());
            session.send(packet1);
        }
    }

    /**
     * Incoming path: CID is taken from the packet's own long rather than from session, and is sent
     * with CurrentNum. Outgoing path: the request carries only the class id appended by
     * newRequest.
     */
    private void handleMemberNum(JsonWrapper json, TalkPacket packet) {
        if (json == null) {
            if (packet.notEqualsSessionId(session.acClassId)) {
                return;
            }

            JsonWrapper value = new JsonWrapper();
            value.put("CID", packet.readLong());
            value.put("CurrentNum", packet.readInt());
            sendEvent("memberNum", value);
        } else {
            TalkPacket packet1 = newRequest(1245408);
            session.send(packet1);
        }
    }

    /**
     * Passes videoPlayStatus, which defaults to 0, as the first argument of session event 1701.
     */
    private void handleVideoPlayStatus(JsonWrapper json) {
        int param1 = json.getInt(0, new String[]{"videoPlayStatus"});
        session.fireEvent(1701, param1, 0,
                null);
    }

    /**
     * Appends a short textbook id, a byte type and a short page (default 0), then returns true. If
     * the id or type is missing or negative, it writes nothing and returns false, and callers then
     * drop the request. For example, {"textBookID":3,"textBookType":1} appends 3, 1, 0.
     */
    private boolean fillTextBookParams(JsonWrapper json, TalkPacket packet) {
        int textBookID = json.getInt(-1, new String[]{"textBookID"});
        int textBookType = json.getInt(-1, new String[]{"textBookType"});
        if (textBookID >= 0 && textBookType >= 0) {
            packet.addShort((short) textBookID);
            packet.addByte((byte) textBookType);
            packet.addShort((short) json.getInt(0, new String[]{"page"}));
            return true;
        } else {
            return false;
        }
    }

    /**
     * op selects the request code. Any op other than 0, 1 or 2 returns without sending. Only op 1
     * writes a type string after each id, so types must then be at least as long as ids. A null
     * ids array sends a count of 0.
     */
    public void sendIdsRequest(int op, String[] ids, String[] types) {
        String[] sentTypes = null;
        int code = 0;
        switch (op) {
            case 0:
                code = 1245429;
                break;
            case 1:
                code = 1245427;
                sentTypes = types;
                break;
            case 2:
                code = 1245428;
                break;
            default:
                return;
        }

        TalkPacket del = newRequest(code);

        int count = ids == null ? 0 : ids.length;
        del.addShort((short) count);

        for (int i = 0; i < count; ++i) {
            del.addString(ids[i]);
            if (sentTypes != null) {
                del.addString(sentTypes[i]);
            }
        }

        session.send(del);
    }

    /**
     * Sends a request carrying only the class id, using the same code that dispatchRequest routes
     * to handleToolsColor.
     */
    public void sendClearRequest() {
        TalkPacket packet = newRequest(1245531);
        session.send(packet);
    }

    /**
     * Splits members by isHidden. Visible members go in a "stu" event, which is sent even when the
     * list is empty. Hidden members go in a second "tea" event, sent only if there are any. Star
     * totals are pushed afterwards.
     */
    public void sendMemberListChange(ArrayList<Room.RoomMember> members,
                                     boolean isEntering) {
        ArrayList<Room.RoomMember> hiddens = new ArrayList<>();

        JsonWrapper json = new JsonWrapper();
        json.put("type", "stu");
        json.put("state", isEntering ? "enter" : "out");
        JSONArray array = new JSONArray();

        for (int i = 0; i < members.size(); ++i) {
            Room.RoomMember m = members.get(i);
            if (m.isHidden) {
                hiddens.add(m);
            } else {
                JSONObject user = buildUserJson(m);
                JSONObject object = new JSONObject();
                object.put("user", user);
                array.add(object);
            }
        }

        json.put("data", array);
        sendEvent("memberChange", json);
        if (hiddens.size() > 0) {
            JsonWrapper json1 = new JsonWrapper();
            json1.put("type", "tea");
            json1.put("state", isEntering ? "enter" : "out");
            JSONArray array2 = new JSONArray();

            for (int i = 0; i < hiddens.size(); ++i) {
                JSONObject user = buildUserJson(hiddens.get(i));
                JSONObject object = new JSONObject();
                object.put("user", user);
                array2.add(object);
            }

            json1.put("data", array2);
            sendEvent("memberChange", json1);
        }
        sendStarCount();
    }

    /**
     * m.ip is parsed as JSON, and real_name, isB2s, smallimage and sex come from its "user"
     * object. For a hidden member, bit 24 is set in uid, so uid 5 becomes 16777221, and role is
     * "1"; otherwise role is "0".
     */
    private JSONObject buildUserJson(Room.RoomMember m) {
        JSONObject user = new JSONObject();
        JsonWrapper userIp = new JsonWrapper().parse(m.ip);
        user.put("uid", m.isHidden ? 0x1000000L | m.uid : m.uid);
        user.put("nickName", m.nick);
        user.put("real_name", userIp.getString("user", "real_name"));
        user.put("isB2s", userIp.getString("user", "isB2s"));
        user.put("smallimage", userIp.getString("user", "smallimage"));
        user.put("sex", userIp.getString("user", "sex"));
        user.put("role", m.isHidden ? "1" : "0");
        return user;
    }

    /**
     * Sends one member as "tea" or "stu" depending on isHidden. Unlike sendMemberListChange, it
     * does not push star totals.
     */
    public void sendMemberChange(Room.RoomMember m, boolean isEntering) {
        JsonWrapper json = new JsonWrapper();
        json.put("type", m.isHidden ? "tea" : "stu");
        json.put("state", isEntering ? "enter" : "out");
        JSONArray array = new JSONArray();
        JSONObject user = buildUserJson(m);
        JSONObject object = new JSONObject();
        object.put("user", user);
        array.add(object);
        json.put("data", array);
        sendEvent("memberChange", json);
    }

    /**
     * Routes a server packet by its cmd to the decoding path of a handler. Unknown commands are
     * ignored. The cl and wb variants share handlers and differ only by event name or the isVideo
     * flag.
     */
    public void dispatchRequest(TalkPacket packet) {
        int cmd = packet.cmd;
        switch (cmd) {
            case 1245409:
                handleTransferData(null, packet);
                break;
            case 1253424:
                handleMemberNum(null, packet);
                break;
            case 1245425:
                handleNotifyData(null, packet);
                break;
            case 1245432:
                handleGroupSetData(null, packet);
                break;
            case 1245433:
                handleBoardData(null, packet);
                break;
            case 1245434:
                handleKeyListData(null, packet);
                break;
            case 1245517:
                handlePageData(null, packet);
                break;
            case 1245519:
                handleScrollData(null, packet);
                break;
            case 1245520:
                handleDrawData(null, packet, "clData");
                break;
            case 1245521:
                handleBackData(null, packet, 1);
                break;
            case 1245525:
                handleDrawData(null, packet, "wbData");
                break;
            case 1245527:
                handleBackData(null, packet, 0);
                break;
            // After the page gets toolsColorSet, a request is sent back with one entry: the key
            // "penColor_" followed by the room's user id, and the color as its value.
            case 1245531: {
                String color = handleToolsColor(null, packet);
                if (TextUtils.isEmpty(color)) {
                    return;
                }

                TalkPacket packet1 = newRequest(1245433);
                packet1.addShort((short) 1);
                packet1.addString("penColor_"
                        + session.acServerInfo.mUserId);
                packet1.addString(color);
                session.send(packet1);
            }
            break;
            default:
                break;
        }

    }

    /**
     * Parses the message, records it with code 2, then dispatches by name. Each wb and cl pair
     * shares a handler and differs only in request code or the isVideo flag. Unknown names are
     * recorded but otherwise ignored.
     */
    @Override
    public void onPair(String name, String json) {
        JsonWrapper dataJson = new JsonWrapper().parse(json);
        if (listener != null) {
            listener.recordEvent(2, name, dataJson);
        }

        if (name.equals("notifyData")) {
            handleNotifyData(dataJson, null);
        } else if (name.equals("gSetData")) {
            handleGroupSetData(dataJson, null);
        } else if (name.equals("pageData")) {
            handlePageData(dataJson, null);
        } else if (name.equals("scrollData")) {
            handleScrollData(dataJson, null);
        } else if (name.equals("wbAddData")) {
            handleBackData(dataJson, null, 0);
        } else if (name.equals("wbDelData")) {
            TalkPacket packet = newRequest(1245528);
            handleDeleteData(dataJson, packet);
        } else if (name.equals("wbEditData")) {
            TalkPacket packet = newRequest(1245529);
            handleEditData(dataJson, packet);
        } else if (name.equals("wbClearData")) {
            TalkPacket packet = newRequest(1245530);
            handleClearData(dataJson, packet);
        } else if (name.equals("wbReqData")) {
            TalkPacket packet = newRequest(1245526);
            handleRequestData(dataJson, packet);
        } else if (name.equals("clAddData")) {
            handleBackData(dataJson, null, 1);
        } else if (name.equals("clDelData")) {
            TalkPacket packet = newRequest(1245522);
            handleDeleteData(dataJson, packet);
        } else if (name.equals("clEditData")) {
            TalkPacket packet = newRequest(1245523);
            handleEditData(dataJson, packet);
        } else if (name.equals("clClearData")) {
            TalkPacket packet = newRequest(1245524);
            handleClearData(dataJson, packet);
        } else if (name.equals("clReqData")) {
            TalkPacket packet = newRequest(1245535);
            handleRequestData(dataJson, packet);
        } else if (name.equals("starData")) {
            handleStarCount(dataJson);
        } else if (name.equals("showerrorpage")) {
            session.fireEvent(3002, 0, 0,
                    null);
        } else if (name.equals("recording")) {
            // The word string and action are passed with currentPage, the page from the last
            // drawing packet with operate 1.
            String url = dataJson.getString(new String[]{"word"});
            int action = dataJson.getInt(0, new String[]{"action"});
            session.fireEvent(3003, action,
                    currentPage, url);
        } else if (name.equals("transferData")) {
            handleTransferData(dataJson, null);
        } else if (name.equals("memberNum")) {
            handleMemberNum(dataJson, null);
        } else if (name.equals("notifyVideoPlayStatus")) {
            handleVideoPlayStatus(dataJson);
        }
    }

    /**
     * Stops when starAdd is 0 or less. Otherwise it sets users[0] to the sender (default -1) and
     * parses the receivers. Type 0 or 2 adds stars to a student's level, type 1 adds to a group's
     * index, and other types change nothing. For example, starAdd 2, type 0, sender 9 and
     * receivers ["4","x","6"] give users [9,4,0,0]: student 4 gains 2, and the loop stops at "x".
     */
    private void handleStarCount(JsonWrapper json) {
        int starCount = json.getInt(0, new String[]{"value", "starAdd"});
        if (starCount <= 0) {
            return;
        }

        int starType = json.getInt(0, new String[]{"value", "starType"});
        long sender = json.getLong(-1L, new String[]{"value", "senderID"});
        ArrayList<String> receivers = json.getList(String.class, "value",
                "receivers");
        long[] users = new long[receivers.size() + 1];
        users[0] = sender;
        // The student map lock is held for the whole loop, and group updates also happen under
        // this lock.
        synchronized (session.acServerInfo.mId2StuNew) {
            for (int i = 1; i < users.length; ++i) {
                String user = receivers.get(i - 1);
                try {
                    if (starType == 0 || starType == 2) {
                        users[i] = Long.parseLong(user);

                        try {
                            Room.RoomStudent student = session.acServerInfo.mId2StuNew
                                    .get(users[i]);
                            if (student != null) {
                                student.level += starCount;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (starType == 1) {
                        users[i] = Long.parseLong(user);

                        try {
                            Room.RoomGroup group = session.acServerInfo.mId2Group
                                    .get(users[i]);
                            if (group != null) {
                                group.index += starCount;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // stop at the first receiver id that cannot be parsed
                    break;
                }
            }
        }
        // The session event fires whenever starAdd is positive, even if no receiver matched.
        session.fireEvent(1302, starType, starCount,
                users);
    }

    /**
     * Events built from server data are recorded with code 1.
     */
    private void sendEvent(String name, JsonWrapper json) {
        dispatchEvent(name, json, false);
    }

    /**
     * Records the event with code 0 for local events or 1 otherwise, then sends its JSON text.
     * transport must be non-null.
     */
    private void dispatchEvent(String name, JsonWrapper json, boolean isLocal) {
        if (listener != null) {
            listener.recordEvent(isLocal ? 0 : 1, name, json);
        }

        transport.send(name, json.toString());
    }

    /**
     * Creates a packet for session.userId and the command, then appends the class id. Every
     * handler writes its own fields after the class id.
     */
    private TalkPacket newRequest(int cmd) {
        TalkPacket packet = new TalkPacket(session.userId, cmd);
        packet.addLong(session.acClassId);
        return packet;
    }

    /**
     * The style is shifted left 56 bits and OR-ed into the id. For example, style 1 and id 100
     * give 72057594037928036. The plain id is also sent as cid.
     */
    public void sendCourseInfo(long courseId, int courseRole, int courseStyle,
                               String courseUrl, int textBookID) {
        JsonWrapper json = new JsonWrapper();
        // the course style is packed into the top byte of the course id
        json.put("courseId", String.valueOf((long) courseStyle << 56 | courseId));
        json.put("cid", courseId + "");
        json.put("courserole", courseRole);
        json.put("coursestyle", courseStyle);
        json.put("language", courseUrl);
        json.put("textType", textBookID + "");
        json.put("appType", 2);
        dispatchEvent("course", json, true);
    }

    /**
     * userId is written under both uid and userid.
     */
    public void sendUserInfo(long courseId, String userId, String userName,
                             String userSex, int userRole, int userType) {
        JsonWrapper json = new JsonWrapper();
        json.put("uid", userId);
        json.put("userid", userId);
        json.put("userName", userName);
        json.put("userSex", userSex);
        json.put("userrole", userRole);
        json.put("usertype", userType);
        dispatchEvent("user", json, true);
    }

    /**
     * countNum and headUrl are nested under h5Course in a local url event.
     */
    public void sendH5Course(int countNum, String headUrl) {
        JsonWrapper json = new JsonWrapper();
        JsonWrapper courseJson = new JsonWrapper();
        courseJson.put("countNum", countNum);
        courseJson.put("headUrl", headUrl);
        json.put("h5Course", courseJson.root);
        dispatchEvent("url", json, true);
    }

    /**
     * Students with status 1 are sent as "stu" with their plain uid. Everyone else is sent as
     * "tea" with bit 56 set, so id 5 becomes 72057594037927941. gid is -1 when the student has no
     * group, and every value is sent as a string.
     */
    public void setStudents(ArrayList<Room.RoomStudent> list) {
        JSONArray array = new JSONArray();

        for (int i = 0; i < list.size(); ++i) {
            Room.RoomStudent student = list.get(i);
            JSONObject object = new JSONObject();
            object.put("userid", student.userId + "");
            object.put("name", student.nickname);
            if (1 == student.status) {
                object.put("role", "stu");
                object.put("uid", student.userId + "");
            } else {
                object.put("role", "tea");
                object.put("uid", (0x100000000000000L | student.userId) + "");
            }
            object.put("gid", (student.group == null ? -1L : student.group.groupId) + "");
            array.add(object);
        }

        JsonWrapper json = new JsonWrapper();
        json.put("list", array);
        dispatchEvent("appointMemberList", json, true);
    }

    /**
     * teacherId is parsed as the base JSON object. controller and courseH5Source are added only
     * when both strings are non-empty.
     */
    public void setCourseInfo(String teacherId, String groupMember,
                              String studentsId) {
        JsonWrapper json = new JsonWrapper();
        json.parse(teacherId);
        if (!TextUtils.isEmpty(groupMember) && !TextUtils.isEmpty(studentsId)) {
            json.put("controller", groupMember);
            json.put("courseH5Source", studentsId);
        }

        dispatchEvent("courseAll", json, true);
    }

    /**
     * isB2s is fixed at 1 and smallimage is sent empty.
     */
    public void sendUserAll(String userId, String userNickName,
                            String userRealName, String userGender, int role, int userCate) {
        JsonWrapper json = new JsonWrapper();
        json.put("isB2s", (Object) 1);
        json.put("nickName", userNickName);
        json.put("real_name", userRealName);
        json.put("role", role);
        json.put("sex", userGender);
        json.put("uid", userId);
        json.put("smallimage", "");
        dispatchEvent("userAll", json, true);
    }

    /**
     * Sends a local boardSet event with an empty JSON object.
     */
    public void start() {
        JsonWrapper json = new JsonWrapper();
        json.parse("{}");
        dispatchEvent("boardSet", json, true);
    }
}
