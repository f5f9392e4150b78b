/*
 * Stand-in for the logging library com.logger.core, which no registry serves (a printer with
 * adapters and format strategies). Written from its one caller, com.gardenor.blitz.util.BlitzLogger,
 * on android.util.Log and a log file. PrettyFormatStrategy prints an entry to logcat in a box: the thread, the
 * calling methods (methodCount of them, after methodOffset frames above the logger), and the
 * message, in chunks logcat takes. The tag is the strategy's tag, or tag-entryTag.
 */
package com.logger.core;

import android.util.Log;

public class PrettyFormatStrategy implements FormatStrategy {

    private static final int CHUNK_SIZE = 4000;
    private static final String TOP = "┌────────────────────────────────────────────────────────";
    private static final String MIDDLE = "├┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄";
    private static final String BOTTOM = "└────────────────────────────────────────────────────────";
    private static final String LEFT = "│ ";

    private final int methodCount;
    private final int methodOffset;
    private final boolean showThreadInfo;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        methodCount = builder.methodCount;
        methodOffset = builder.methodOffset;
        showThreadInfo = builder.showThreadInfo;
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String entryTag, String message) {
        String logTag = entryTag != null && entryTag.length() > 0 && !entryTag.equals(tag) ? tag + "-" + entryTag : tag;
        Log.println(priority, logTag, TOP);
        if (showThreadInfo) {
            Log.println(priority, logTag, LEFT + "Thread: " + Thread.currentThread().getName());
            Log.println(priority, logTag, MIDDLE);
        }
        if (methodCount > 0) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int start = callerIndex(trace) + methodOffset;
            int printed = 0;
            for (int i = start; i < trace.length && printed < methodCount; i++, printed++) {
                StackTraceElement e = trace[i];
                Log.println(priority, logTag, LEFT + e.getClassName() + "." + e.getMethodName()
                        + " (" + e.getFileName() + ":" + e.getLineNumber() + ")");
            }
            if (printed > 0) {
                Log.println(priority, logTag, MIDDLE);
            }
        }
        for (String line : message.split("\n")) {
            for (int i = 0; i < line.length(); i += CHUNK_SIZE) {
                Log.println(priority, logTag, LEFT + line.substring(i, Math.min(line.length(), i + CHUNK_SIZE)));
            }
            if (line.length() == 0) {
                Log.println(priority, logTag, LEFT);
            }
        }
        Log.println(priority, logTag, BOTTOM);
    }

    /** The first frame outside this package and the thread's own getStackTrace. */
    private static int callerIndex(StackTraceElement[] trace) {
        String pkg = PrettyFormatStrategy.class.getPackage().getName() + ".";
        boolean inLogger = false;
        for (int i = 0; i < trace.length; i++) {
            boolean logger = trace[i].getClassName().startsWith(pkg);
            if (logger) {
                inLogger = true;
            } else if (inLogger) {
                return i;
            }
        }
        return trace.length;
    }

    public static class Builder {

        private int methodCount = 2;
        private int methodOffset = 0;
        private boolean showThreadInfo = true;
        private String tag = "PRETTY_LOGGER";

        private Builder() {
        }

        public Builder methodCount(int count) {
            methodCount = count;
            return this;
        }

        public Builder methodOffset(int offset) {
            methodOffset = offset;
            return this;
        }

        public Builder showThreadInfo(boolean show) {
            showThreadInfo = show;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(this);
        }
    }
}
