/*
 * Logs classroom events to a file as length-prefixed records and, from the same stream, assembles
 * the answer to each page's question. recordEvent first runs dispatchEvent, whose side effects
 * open, fill and close a question, then either queues the event while buffering is true or writes
 * it through writeEntry. flushBuffered later writes the queue in order. A closed question with a
 * type, template, response and at least one answer step becomes a type-3 entry whose action is the
 * current page.
 */
package com.telnevia.talkcore.core;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import app.frame.JsonWrapper;

import com.telnevia.talkcore.payload.RecordItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EventRecorder {
    public ArrayList<String> answers;
    /**
     * Starts true; while true, recordEvent queues events in bufferedEvents instead of writing
     * them.
     */
    public boolean buffering;
    public ArrayList<RecordItem> bufferedEvents;
    private String curPage;
    public String questionType, template, response;
    public String userId;
    /**
     * True from a classStatus of "2" until the next pageData or other classStatus value; clAddData
     * steps are collected only in this window.
     */
    private boolean questionOpen;
    private FileOutputStream os;
    private long startTime;
    /**
     * Star count for the open question: reset to 1 on every flush and overwritten by a matching
     * starData notice.
     */
    public int star = 1;

    /**
     * If the file cannot be opened, os stays null and every write is dropped, though events can
     * still be queued.
     */
    public EventRecorder(long _classStartTime, String fileName) {
        this.answers = new ArrayList();
        this.buffering = true;
        this.bufferedEvents = new ArrayList();
        this.startTime = _classStartTime;
        File file = new File(fileName);
        try {
            this.os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void recordInit(String userId, String courseId, String controllerId, String backUrl) {
        String json = JsonWrapper.buildObject("userId", userId, "courseId", courseId, "controller", controllerId, "h5Source", backUrl).toJSONString();
        this.userId = userId;
        // Written at once, bypassing the buffering queue.
        writeEntry(0, "init", json);
    }

    public void recordEvent(int dataType, String action, JsonWrapper obj) {
        int dataType2 = dataType;
        String jsonStr = obj.toString();
        // Dispatch runs before queuing, so question state advances as events arrive even while
        // they are only buffered; answer entries written during dispatch can therefore land in the
        // file before queued events.
        if (dispatchEvent(dataType2, action, obj)) {
            dataType2 = 4;
        }
        if (this.buffering) {
            RecordItem item = new RecordItem();
            item.type = dataType2;
            item.head = action;
            item.jsonStr = jsonStr;
            this.bufferedEvents.add(item);
            return;
        }
        writeEntry(dataType2, action, jsonStr);
    }

    /**
     * Returns true, relabelling the event as type 4, only for a captured resultSyncStu clData,
     * clBackData and wbBackData; every other path returns false.
     */
    private boolean dispatchEvent(int dataType, String action, JsonWrapper obj) {
        if (dataType == 1) {
            if (action.equals("pageData")) {
                flushQuestion();
                this.curPage = obj.getString(new String[]{"curPage"});
                return false;
            } else if (action.equals("gSetData")) {
                JsonWrapper jw = new JsonWrapper();
                JSONArray datas = obj.getArray("data");
                // The first element keyed classStatus decides: "2" opens a fresh question and any
                // other value closes the current one; with no such key nothing changes.
                for (int i = 0; i < datas.size(); i++) {
                    jw.setRoot(datas.getJSONObject(i));
                    if ("classStatus".equals(jw.getString(new String[]{"key"}))) {
                        String status = jw.getString(new String[]{"value"});
                        if ("2".equals(status)) {
                            beginQuestion();
                            return false;
                        } else {
                            flushQuestion();
                            return false;
                        }
                    }
                }
            } else if (action.equals("clData")) {
                return captureStudentResult(obj);
            } else {
                if (action.equals("notifyData")) {
                    handleStarData(obj);
                } else if (action.equals("clBackData")) {
                    return true;
                } else {
                    if (action.equals("wbBackData")) {
                        return true;
                    }
                }
            }
        } else if (this.questionOpen && dataType == 2 && action.equals("clAddData")) {
            collectAnswerStep(obj);
        }
        return false;
    }

    /**
     * Writes the header length in decimal, then ",elapsed,type,action,len\n", then the JSON and a
     * newline; len counts the JSON bytes plus that newline. Example: JSON "{}" at 1500 ms, type 1,
     * action pageData gives a 19-byte header, so the record is "19,1500,1,pageData,3\n{}\n".
     */
    private void writeEntry(int dataType, String action, String jsonStr) {
        String oneLine;
        if (this.os != null) {
            byte[] lineData = jsonStr.getBytes();
            int len = lineData.length + 1;
            oneLine = "," + (System.currentTimeMillis() - this.startTime) + "," + dataType + "," + action + "," + len + "\n";
            byte[] line = oneLine.getBytes();
            oneLine = String.valueOf(line.length);
            try {
                this.os.write(oneLine.getBytes());
                this.os.write(line);
                this.os.write(lineData);
                this.os.write(10);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void beginQuestion() {
        flushQuestion();
        this.questionOpen = true;
    }

    /**
     * A no-op when no question is open; otherwise emits only when type, template, response and at
     * least one step are present, then resets all of them so the next question starts empty.
     */
    private void flushQuestion() {
        if (this.questionOpen) {
            this.questionOpen = false;
            if (this.questionType != null && this.template != null && this.response != null && this.answers.size() > 0) {
                JsonWrapper ans = new JsonWrapper();
                ans.put("questionType", this.questionType);
                ans.put("tplate", this.template);
                ans.put("answers", this.answers);
                ans.put("star", Integer.valueOf(this.star));
                ans.put("rsp", this.response);
                // This page-keyed type-3 entry is what ScriptLoader.findAnswer looks up.
                writeEntry(3, this.curPage, ans.toString());
            }
            this.questionType = null;
            this.template = null;
            this.response = null;
            this.star = 1;
            this.answers.clear();
        }
    }

    /**
     * Accepts only operate "1" steps for the current page with non-empty data; the first accepted
     * step fixes questionType and template from data[0].value, and a step lacking either adds
     * nothing. Each step appends its syncAction.index as one answer.
     */
    public void collectAnswerStep(JsonWrapper obj) {
        if ("1".equals(obj.getString(new String[]{"operate"}))) {
            JSONArray arr = obj.getArray("data");
            if (arr != null && arr.size() != 0) {
                if (TextUtils.equals(obj.getString(new String[]{"page"}), this.curPage)) {
                    JsonWrapper jw = new JsonWrapper().setRoot(arr.getJSONObject(0));
                    jw.setRoot(jw.getObject(new String[]{"value"}));
                    if (this.questionType == null) {
                        this.questionType = jw.getString(new String[]{"questionType"});
                        if (this.questionType == null) {
                            return;
                        }
                    }
                    if (this.template == null) {
                        this.template = jw.getString(new String[]{"tplate"});
                        if (this.template == null) {
                            return;
                        }
                    }
                    String index = jw.getString("syncAction", "index");
                    if (index != null) {
                        this.answers.add(index);
                    }
                }
            }
        }
    }

    /**
     * Uses the same operate, data and page guards as collectAnswerStep, then keeps the whole
     * data[0] object as the response when its value.type is resultSyncStu.
     */
    public boolean captureStudentResult(JsonWrapper jw) {
        if (!"1".equals(jw.getString(new String[]{"operate"}))) {
            return false;
        }
        JSONArray arr = jw.getArray("data");
        if (arr == null || arr.size() == 0) {
            return false;
        }
        if (!TextUtils.equals(jw.getString(new String[]{"page"}), this.curPage)) {
            return false;
        }
        JsonWrapper value = new JsonWrapper().setRoot(arr.getJSONObject(0));
        if (!"resultSyncStu".equals(value.getString("value", "type"))) {
            return false;
        }
        this.response = value.toString();
        return true;
    }

    /**
     * Applies starAdd only when this recorder's userId is among the receivers of a starData
     * notice.
     */
    private void handleStarData(JsonWrapper jw) {
        JsonWrapper notify = new JsonWrapper().setRoot(jw.getObject(new String[]{"notifyData"}));
        if (!"starData".equals(notify.getString(new String[]{"cmd"}))) {
            return;
        }
        notify.setRoot(notify.getObject(new String[]{"data", "value"}));
        JSONArray ay = notify.getArray("receivers");
        if (ay == null) {
            return;
        }
        if (ay.contains(this.userId)) {
            this.star = notify.getInt(0, new String[]{"starAdd"});
        }
    }

    public void release() {
        if (this.os != null) {
            try {
                this.os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes queued events in arrival order, skipping null entries, then empties the queue; the
     * buffering flag is left as it is.
     */
    public void flushBuffered() {
        int n = this.bufferedEvents.size();
        if (n != 0) {
            for (int i = 0; i < n; i++) {
                RecordItem item = this.bufferedEvents.get(i);
                if (item != null) {
                    writeEntry(item.type, item.head, item.jsonStr);
                }
            }
            this.bufferedEvents.clear();
        }
    }
}
