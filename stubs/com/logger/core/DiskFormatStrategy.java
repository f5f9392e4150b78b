/*
 * Stand-in for the logging library com.logger.core, which no registry serves (a printer with
 * adapters and format strategies). Written from its one caller, com.gardenor.blitz.util.BlitzLogger,
 * on android.util.Log and a log file. DiskFormatStrategy appends each entry as one line, "time,level,tag,message"
 * (line breaks in the message written as " <br> "), to the file fileName in the folder path.
 */
package com.logger.core;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiskFormatStrategy implements FormatStrategy {

    private final String tag;
    private final File file;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);

    private DiskFormatStrategy(Builder builder) {
        tag = builder.tag;
        file = new File(builder.path, builder.fileName);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public synchronized void log(int priority, String entryTag, String message) {
        String logTag = entryTag != null && entryTag.length() > 0 && !entryTag.equals(tag) ? tag + "-" + entryTag : tag;
        StringBuilder line = new StringBuilder();
        line.append(dateFormat.format(new Date())).append(',').append(level(priority)).append(',')
                .append(logTag).append(',').append(message.replace("\n", " <br> ")).append('\n');
        Writer writer = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(line.toString());
        } catch (IOException e) {
            Log.e(logTag, "cannot write the log file " + file, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String level(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }

    public static class Builder {

        private String tag = "PRETTY_LOGGER";
        private String path;
        private String fileName;

        private Builder() {
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The folder of the log file. */
        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DiskFormatStrategy build() {
            return new DiskFormatStrategy(this);
        }
    }
}
