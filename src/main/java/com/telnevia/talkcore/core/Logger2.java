/*
 * Sends each message to the Android log at error level when enabled, and also to a FileLogger when
 * one is attached. configure sets all three settings and returns the same instance for chaining.
 */
package com.telnevia.talkcore.core;

import android.util.Log;

public class Logger2 {
    public boolean enabled= false;
    public FileLogger logSink;
    public String tag="LogMgr";

    public void log(String msg) {
        log(msg, null);
    }

    public void log(String msg, Throwable e) {
        if (enabled) {
            Log.e(tag, msg, e);
        }
        if (logSink != null) {
            logSink.write(tag, msg, e);
        }
    }

    public Logger2 configure(boolean enabled2, FileLogger logSink2, String tag2) {
        this.enabled=enabled2;
        this.logSink = logSink2;
        this.tag = tag2;
        return this;
    }
}
