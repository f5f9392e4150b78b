/*
 * Pins down DispatchHandler's dispatch order. The Handler.Callback given to the constructor is
 * asked first, and when it returns true it swallows the message even if the message carries a
 * Runnable. A RunnableCallback attached to a message receives the message in handleMessage instead
 * of having run called. A plain Runnable is run, and only a message with no callback reaches the
 * handler's own handleMessage.
 */
package app.ext.frame;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DispatchHandlerTest {

    @Test
    public void callbackConsumesElseRunnableCallbackGetsMessageElseRunElseHandleMessage() {
        final List<String> log = new ArrayList<>();
        Handler.Callback consumeWhat1 = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Consumes only what 1, so the plain Runnable on message 1 never runs, whereas a
                // stock Handler runs a message's Runnable before consulting its Callback.
                return msg.what == 1;
            }
        };
        DispatchHandler handler = new DispatchHandler(Looper.getMainLooper(), consumeWhat1) {
            @Override
            public void handleMessage(Message msg) {
                log.add("handler:" + msg.what);
            }
        };
        DispatchHandler.RunnableCallback both = new DispatchHandler.RunnableCallback() {
            @Override
            public boolean handleMessage(Message msg) {
                log.add("callback:" + msg.what + ":" + msg.obj);
                // Returning false still does not pass message 2 on to the handler's handleMessage,
                // as the expected log shows.
                return false;
            }

            @Override
            public void run() {
                log.add("run of RunnableCallback");
            }
        };
        Runnable plain = new Runnable() {
            @Override
            public void run() {
                log.add("run");
            }
        };

        handler.sendMessage(handler.createMessageWhat(1, plain));
        handler.sendMessage(handler.createMessageWhatObj(2, "data", both));
        handler.sendMessage(handler.createMessageWhat(3, plain));
        // Message 4 carries no callback, so it is the only one that handleMessage logs.
        handler.sendMessage(handler.createMessageFull(4, 0, 0, null, null));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("callback:2:data", "run", "handler:4"), log);
    }
}
