/*
 * Stand-in for the logging library com.logger.core, which no registry serves (a printer with
 * adapters and format strategies). Written from its one caller, com.gardenor.blitz.util.BlitzLogger,
 * on android.util.Log and a log file. AndroidLogAdapter prints to logcat through its strategy; it takes every entry
 * unless isLoggable is overridden.
 */
package com.logger.core;

public class AndroidLogAdapter implements LogAdapter {

    private final FormatStrategy formatStrategy;

    public AndroidLogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
