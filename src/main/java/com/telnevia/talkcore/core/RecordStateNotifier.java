/*
 * Relays the WebRTC recorder's pause state to a Handler as messages whose arg1 is 1 for paused and
 * 0 for resumed, sent only on a change. applyConfig resets the last state and registers this as
 * the recorder's global callback only when liveMode is 8; unregister clears it.
 */
package com.telnevia.talkcore.core;

import android.os.Handler;
import android.os.Message;

import com.telnevia.talkcore.common.TalkConstants;
import com.gardenor.blitz.webrtc.WebRtcAudioRecord;

public class RecordStateNotifier implements TalkConstants, WebRtcAudioRecord.RecordCallback {
    private int lastState = -1;
    private Handler handler;
    private int messageWhat;

    public RecordStateNotifier(Handler handler, int messageWhat) {
        super();
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    public void applyConfig(TalkController talkController) {
        lastState = -1;
        if (talkController.liveMode == 8) {
            WebRtcAudioRecord.setRecordCallBack(this);
        }
    }

    public void unregister() {
        WebRtcAudioRecord.setRecordCallBack(null);
    }

    @Override
    public void onPause(boolean _paused) {
        if (lastState == (_paused ? 1 : 0))
            return;
        if (handler != null) {
            lastState = _paused ? 1 : 0;
            handler.sendMessage(Message.obtain(handler, messageWhat, _paused ? 1 : 0, 0));
        }
    }
}
