package com.telnevia.b2s.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler that passes its messages to an ActionCallback, holding the callback (an
 * activity) weakly so pending messages don't keep it alive.
 */
public class MessageHandler extends Handler {

    public interface ActionCallback {
        void handleMsg(Message msg);
    }

    private final WeakReference<ActionCallback> callback;

    public MessageHandler(ActionCallback callback) {
        super(Looper.getMainLooper());
        this.callback = new WeakReference<ActionCallback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        ActionCallback cb = callback.get();
        if (cb != null) {
            cb.handleMsg(msg);
        }
    }
}
