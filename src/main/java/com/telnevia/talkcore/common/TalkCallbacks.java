package com.telnevia.talkcore.common;

public interface TalkCallbacks {
    interface SingleStringCallback {
        void onSingle(String data);
    }

    interface PairCallback {
        void onPair(String key, String value);
    }

    interface PairHandler {
        void send(String key, String value);
    }

    /**
     * Implementers must supply both onPair and send, although both take the same key and value
     * strings.
     */
    interface FullListener extends PairCallback, SingleStringCallback, PairHandler {
    }
}
