package com.telnevia.talkcore.payload;

/**
 * One record of an AI class, shown by AiClassAdapter as four lines of text.
 */
public class RecordItem {

    public String dateText, titleText, contentText, extraText;
}
