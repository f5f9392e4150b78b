package com.telnevia.talkcore.payload;

/**
 * One record of an AI class, shown by AiClassAdapter as four lines of text.
 */
public class RecordItem {

    public String dateText, titleText, contentText, extraText;

    /**
     * A recorded class event as EventRecorder writes it and ScriptLoader reads it back: its kind,
     * its name (head), its JSON text, its time in ms from the class start, and the next record.
     */
    public int type;

    public String head;

    public String jsonStr;

    public int acTime;

    public RecordItem next;
}
