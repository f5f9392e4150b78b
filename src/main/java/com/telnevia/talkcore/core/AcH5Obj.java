/*
 * Exposes two JavaScript-callable methods that forward a key/value pair or a single message to a
 * listener; after release both calls are silently dropped.
 */
package com.telnevia.talkcore.core;

import android.webkit.JavascriptInterface;

import com.telnevia.talkcore.common.TalkCallbacks;

public class AcH5Obj {

    private volatile TalkCallbacks.FullListener mLis;

    public AcH5Obj(TalkCallbacks.FullListener lis) {
        mLis = lis;
    }

    public void release() {
        mLis = null;
    }

    @JavascriptInterface
    public void AcJs_get(String param, String data) {
        // Reading the volatile field once means a concurrent release cannot null it between the
        // check and the call.
        TalkCallbacks.FullListener lis = mLis;
        if (lis != null) {
            lis.onPair(param, data);
        }
    }

    @JavascriptInterface
    public void print(String message) {
        TalkCallbacks.FullListener lis = mLis;
        if (lis != null) {
            lis.onSingle(message);
        }
    }

}
