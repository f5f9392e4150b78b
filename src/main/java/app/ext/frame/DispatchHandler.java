/*
 * A Handler that first offers each message to its own Handler.Callback, then lets a message's
 * Runnable that also implements Handler.Callback receive the whole Message instead of being run.
 * NotifyCenter posts its Events this way so their handleMessage sees msg.obj. The create helpers
 * obtain messages aimed at this handler, ready for the caller to send.
 */
package app.ext.frame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DispatchHandler extends Handler {

    /**
     * One object usable both as a message's Runnable and as a receiver of the whole Message.
     */
    public static interface RunnableCallback extends Handler.Callback, Runnable {}

    public static class NoOpCallback implements RunnableCallback {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }

        @Override
        public void run() {

        }
    }

    /**
     * Set only by the constructors that take a callback; it is null for the Looper-only one.
     */
    protected Handler.Callback callback;


    /**
     * With no Looper given, Handler binds to the calling thread's looper.
     */
    public DispatchHandler(Handler.Callback callback) {
        super(callback);
        this.callback = callback;
    }


    public DispatchHandler(Looper looper) {
        super(looper);
    }

    public DispatchHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
        this.callback = callback;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // A true return from the handler-wide callback consumes the message.
        if (callback != null && callback.handleMessage(msg))
            return;
        Runnable r = msg.getCallback();
        if (r != null) {
            // The message is passed to handleMessage; its return value is not used, and run is not
            // called.
            if (r instanceof Callback) {
                ((Callback) r).handleMessage(msg);
            } else {
                r.run();
            }
        } else {
            handleMessage(msg);
        }
    }

    public Message createMessageWhat(int what, Runnable callback) {
        return createMessageFull(what, 0, 0, null, callback);
    }

    public Message createMessageObj(Object obj, Runnable callback) {
        return createMessageFull(0, 0, 0, obj, callback);
    }

    public Message createMessageWhatObj(int what, Object obj, Runnable callback) {
        return createMessageFull(what, 0, 0, obj, callback);
    }

    public Message createMessageFull(int what, int arg1, int arg2, Object obj, Runnable callback) {
        // Message.obtain takes a pooled message with this handler as target and callback as its
        // Runnable, so removeCallbacks(callback) also drops it once sent.
        Message msg = Message.obtain(this, callback);
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        return msg;
    }
}
