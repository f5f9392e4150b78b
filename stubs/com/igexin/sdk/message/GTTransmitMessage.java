/*
 * Stand-in for the push service SDK's GTTransmitMessage (com.igexin.sdk.message), which no
 * registry serves: a pass-through message handed to GTIntentService.onReceiveMessageData.
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {

    private final byte[] payload;
    private final String taskId;
    private final String messageId;

    public GTTransmitMessage(byte[] payload, String taskId, String messageId) {
        this.payload = payload;
        this.taskId = taskId;
        this.messageId = messageId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }
}
