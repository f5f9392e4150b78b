/*
 * Appends timestamped log lines to a file. Each line carries the time, process and thread ids, and
 * a tag, followed by the message and any stack trace. open replaces any stream already held. write
 * does nothing until open succeeds, and close returns the logger to that state. Every public
 * method is synchronized, so threads never interleave their lines or share the formatter unsafely.
 */
package com.telnevia.talkcore.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private PrintStream printStream;

    private SimpleDateFormat dateFormat;
    /**
     * One Date and one SimpleDateFormat are reused for every line. This is sound only because
     * write is synchronized, since SimpleDateFormat is not thread-safe.
     */
    private Date date;

    public FileLogger() {
        date = new Date();
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    }

    public synchronized boolean open(String filePath) {
        // Closing first means a second open starts a new file without leaking the old stream.
        close();
        try {
            File f = new File(filePath);
            File dir = f.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            OutputStream out = new FileOutputStream(f);
            printStream = new PrintStream(out);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The result is false when the stream could not be created; the exception is printed and
        // swallowed.
        return printStream != null;
    }

    public synchronized void close() {
        if (printStream != null) {
            try {
                printStream.flush();
                printStream.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            printStream = null;
        }
    }

    public synchronized void write(String tag, String msg, Throwable tw) {
        if (printStream == null) {
            return;
        }

        date.setTime(System.currentTimeMillis());
        // A line looks like "20240101120000<TAB>1234/1240<TAB>tag<TAB>message", with the timestamp
        // in yyyyMMddHHmmss form.
        printStream.print(this.dateFormat.format(this.date));
        printStream.print('\t');
        printStream.print(android.os.Process.myPid());
        printStream.print('/');
        printStream.print(android.os.Process.myTid());
        printStream.print('\t');
        printStream.print(tag);
        printStream.print('\t');

        // With a null message no newline is written, so a stack trace starts on the same line as
        // the tag.
        if (msg != null) {
            printStream.println(msg);
        }
        if (tw != null) {
            tw.printStackTrace(printStream);
        }
        // Flushing after every entry keeps the file current even if the process dies before close.
        printStream.flush();
    }

}
