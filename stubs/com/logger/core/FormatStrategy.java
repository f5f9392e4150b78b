/*
 * Stand-in for the logging library com.logger.core, which no registry serves (a printer with
 * adapters and format strategies). Written from its one caller, com.gardenor.blitz.util.BlitzLogger,
 * on android.util.Log and a log file. A FormatStrategy lays an entry out and writes it (to logcat or a file).
 */
package com.logger.core;

public interface FormatStrategy {

    void log(int priority, String tag, String message);
}
