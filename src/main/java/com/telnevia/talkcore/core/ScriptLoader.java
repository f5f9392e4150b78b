/*
 * Reads an event file in EventRecorder's record layout into a singly linked list of RecordItem and
 * hands items out in time order for replay. loadFile builds the list, getNextDelay tells how long
 * until the front item is due, and pollDue detaches the run ready now. findEvent and findAnswer
 * search only items not yet polled. Times are milliseconds since the class start time passed to
 * the constructor.
 */
package com.telnevia.talkcore.core;

import android.text.TextUtils;

import app.frame.JsonWrapper;

import com.telnevia.talkcore.payload.RecordItem;

import java.io.FileInputStream;
import java.io.IOException;

public class ScriptLoader {

    public RecordItem head;
    public Logger2 logger = new Logger2().configure(true, null, "AIScriptLoader");
    public RecordItem tail;
    private long startTime;
    private boolean teacherEntered;

    public ScriptLoader(long _classStartTime) {
        startTime = _classStartTime;
    }

    /**
     * Returns false only when the file cannot be opened; a short read or parse error ends loading
     * early, keeps the items already linked and still returns true.
     */
    public boolean  loadFile(String fileName, int TeamFixDelay) {
        RecordItem lastItem = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        byte[] buffer = new byte[2048];
        while (true) {
            try {
                // The header length is read as exactly two decimal digits, so only headers of 10
                // to 99 bytes are read back.
                int readLen = is.read(buffer, 0, 2);
                if (readLen != 2) {
                    logger.log("len != 2,读取长度不够跳过 lastItem.acTime=" + lastItem.acTime);
                    break; //read head len...
                }
                int len = Integer.parseInt(new String(buffer, 0, 2));
                readLen = is.read(buffer, 0, len);
                if (readLen < len) {
                    logger.log("readLen < len,读取长度不够跳过 lastItem.acTime=" + lastItem.acTime);
                    break;
                }
                readLen -= 2;// 去掉头部开头的','和末尾的'\n'
                String[] decodeArray = new String(buffer, 1, readLen).split(",");
                if (decodeArray.length < 4) {
                    logger.log("decodeArray.length < 4,读取长度不够跳过 lastItem.acTime=" + lastItem.acTime);
                    break;
                }
                int acTime = Integer.parseInt(decodeArray[0]);
                int dataType = Integer.parseInt(decodeArray[1]);
                String action = decodeArray[2];
                int jsonLen = Integer.parseInt(decodeArray[3]);
                if(jsonLen > buffer.length) {
                    buffer = new byte[jsonLen];
                }
                // jsonLen includes the record's trailing newline, which is dropped next.
                readLen = is.read(buffer, 0, jsonLen);
                if (readLen < jsonLen) {
                    logger.log("readLen < jsonLen < 4,读取长度不够跳过 lastItem.acTime=" + lastItem.acTime);
                    break;
                }
                readLen -= 1;
                String json = new String(buffer, 0, readLen);

                RecordItem item = new RecordItem();
                if (head == null) {
                    head = item;
                }
                if (lastItem != null) {
                    lastItem.next = item;
                }
                item.type = dataType;
                item.head = action;
                item.jsonStr = json;
                // Items after the first teacher-enter event are shifted; the entering item keeps
                // its time because the shift is tested before the flag is set. With 3000, an item
                // logged at 5000 ms after entry replays at 8000 ms.
                if (TeamFixDelay != 0) {
                    if(teacherEntered) {
                        acTime = acTime + TeamFixDelay;
                    }
                    if (!teacherEntered) {
                        checkTeacherEntered(item);
                    }
                }
                item.acTime = acTime;

                lastItem = item;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        tail = lastItem;

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void checkTeacherEntered(RecordItem lastItem) {
        JsonWrapper obj = new JsonWrapper();
        obj.parse(lastItem.jsonStr);
        String state = obj.getString("state");
        String type = obj.getString("type");
        if (TextUtils.equals("enter", state) && TextUtils.equals("tea", type)) {
            teacherEntered = true;
        }
    }

    /**
     * Returns -1 when empty, 0 when the front is due, otherwise the wait: front at 5000 ms with
     * 3200 ms elapsed gives 1800.
     */
    public int getNextDelay() {
        if (head == null)
            return -1;
        int timeNow = (int) (System.currentTimeMillis() - startTime);
        if (head.acTime <= timeNow) {
            return 0;
        }
        return head.acTime - timeNow;
    }

    /**
     * Returns the old head as a chain ending at front; items of types other than 1, 5 and 6 go
     * along regardless of time. At 600 ms, items (1,100),(3,900),(1,500),(1,2000) yield the first
     * three and leave the last as head.
     */
    public RecordItem pollDue() {
        if (head == null)
            return null;

        RecordItem front = null;
        int timeNow = (int) (System.currentTimeMillis() - startTime);
        RecordItem item = head;

        // front 停在开头连续的、已到时间或类型不是 1、5、6 的记录中的最后一条
        while (item != null && (item.acTime <= timeNow || item.type != 1 && item.type != 5 && item.type != 6)) {
            front = item;
            item = item.next;
        }
        if (front == null) {
            return null;
        }
        RecordItem ret = head;
        head = front.next;//如果head非null， 至少需要执行一次front = item， 否则上面会return
        front.next = null;// mark tail
        return ret;
    }

    /**
     * Drops pending items only; tail still refers to the last item loaded.
     */
    public void clear() {
        head = null;
    }

    public RecordItem findAnswer(String questionId) {

        // Answer entries carry the page as their action, so questionId is matched against that
        // page value.
        return findEvent(3, questionId);
    }

    /**
     * A null action matches the first remaining item of the given type.
     */
    public RecordItem findEvent(int type, String action) {
        RecordItem item = head;
        while (item != null) {
            if (item.type == type) {
                if (action == null) {
                    return item;
                }
                if (item.head.equals(action)) {
                    return item;
                }
            }
            item = item.next;
        }
        return null;
    }

    public RecordItem getTail() {
        return tail;
    }
}
