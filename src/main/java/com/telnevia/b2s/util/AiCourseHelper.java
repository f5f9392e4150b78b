package com.telnevia.b2s.util;

import com.telnevia.b2s.core.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.frame.PageHost;

/**
 * Debug tool of the AI class (DebugFragment): moves the recorded script of every downloaded AI
 * course (AICourse/&lt;courseId&gt;/h5Record.txt) by an offset, so that a class can be replayed
 * earlier or later than it was recorded.
 * <p>
 * A script is a list of records, each a two-digit byte count, a header
 * ",time,type,action,jsonLen\n" of that many bytes and jsonLen bytes of JSON ending in '\n' (the
 * layout talkcore's EventRecorder writes and ScriptLoader reads). Only the time changes.
 */
public class AiCourseHelper {

    private static final String RECORD_FILE_NAME = "h5Record.txt";

    private PageHost host;

    public AiCourseHelper(PageHost host) {
        this.host = host;
    }

    /**
     * Adds offset (milliseconds, may be negative) to the time of every record of every script and
     * tells the host how many scripts were rewritten.
     */
    public void processOffset(int offset) {
        int count = 0;
        File[] courses = StoragePaths.getAiCourseDir().listFiles();
        if (courses != null) {
            for (File course : courses) {
                File script = new File(course, RECORD_FILE_NAME);
                if (script.isFile() && shiftScript(script, offset)) {
                    count++;
                }
            }
        }
        if (host != null) {
            host.log("processOffset >>> offset=" + offset + ", scripts=" + count);
            host.showToast(count > 0 ? "已处理" + count + "个AI课记录，偏移" + offset + "毫秒" : "没有找到AI课记录");
        }
    }

    /**
     * Rewrites one script with every time moved by offset. A short or malformed record ends the
     * script there, as it ends loading; the records before it are kept.
     */
    private static boolean shiftScript(File script, int offset) {
        byte[] data;
        try {
            data = readAll(script);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 64);
        int pos = 0;
        try {
            while (pos + 2 <= data.length) {
                int headLen = Integer.parseInt(new String(data, pos, 2, "UTF-8").trim());
                pos += 2;
                if (headLen < 2 || pos + headLen > data.length) {
                    break;
                }
                // the header without its leading ',' and the trailing '\n'
                String[] fields = new String(data, pos + 1, headLen - 2, "UTF-8").split(",");
                pos += headLen;
                if (fields.length < 4) {
                    break;
                }
                int jsonLen = Integer.parseInt(fields[3]);
                if (pos + jsonLen > data.length) {
                    break;
                }
                long time = Long.parseLong(fields[0]) + offset;
                byte[] head = ("," + time + "," + fields[1] + "," + fields[2] + "," + jsonLen + "\n").getBytes("UTF-8");
                String prefix = String.valueOf(head.length);
                if (prefix.length() == 1) {
                    prefix = "0" + prefix;
                }
                out.write(prefix.getBytes("UTF-8"));
                out.write(head);
                out.write(data, pos, jsonLen);
                pos += jsonLen;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(script);
            out.writeTo(os);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }
}
