/*
 * Stand-in for the logging library com.logger.core, which no registry serves (a printer with
 * adapters and format strategies). Written from its one caller, com.gardenor.blitz.util.BlitzLogger,
 * on android.util.Log and a log file. A LogAdapter decides whether it takes an entry and prints it.
 */
package com.logger.core;

public interface LogAdapter {

    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
