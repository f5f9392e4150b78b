/*
 * Stand-in for the logging library com.logger.core, which no registry serves (a printer with
 * adapters and format strategies). Written from its one caller, com.gardenor.blitz.util.BlitzLogger,
 * on android.util.Log and a log file. LogPrinter hands each entry to every adapter whose isLoggable accepts it.
 */
package com.logger.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class LogPrinter {

    private static final int JSON_INDENT = 2;

    private final List<LogAdapter> adapters = new ArrayList<LogAdapter>();

    public synchronized void addAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    public synchronized void clearLogAdapters() {
        adapters.clear();
    }

    /** The entry, with the throwable's stack trace after the message, goes to each adapter that takes it. */
    public synchronized void log(int priority, String tag, String message, Throwable throwable) {
        if (throwable != null) {
            String trace = Log.getStackTraceString(throwable);
            message = message != null ? message + " : " + trace : trace;
        }
        if (message == null || message.length() == 0) {
            message = "Empty/NULL log message";
        }
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, tag)) {
                adapter.log(priority, tag, message);
            }
        }
    }

    public void d(String message, Object... args) {
        log(Log.DEBUG, null, format(message, args), null);
    }

    public void d(Object object) {
        log(Log.DEBUG, null, toText(object), null);
    }

    public void e(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, null, format(message, args), throwable);
    }

    public void i(String message, Object... args) {
        log(Log.INFO, null, format(message, args), null);
    }

    public void v(String message, Object... args) {
        log(Log.VERBOSE, null, format(message, args), null);
    }

    public void w(String message, Object... args) {
        log(Log.WARN, null, format(message, args), null);
    }

    public void wtf(String message, Object... args) {
        log(Log.ASSERT, null, format(message, args), null);
    }

    /** Logs the JSON object or array indented, or an error if it is not JSON. */
    public void json(String json) {
        if (json == null || json.trim().length() == 0) {
            d("Empty/Null json content");
            return;
        }
        try {
            json = json.trim();
            if (json.startsWith("{")) {
                d(new JSONObject(json).toString(JSON_INDENT));
                return;
            }
            if (json.startsWith("[")) {
                d(new JSONArray(json).toString(JSON_INDENT));
                return;
            }
            e(null, "Invalid Json");
        } catch (JSONException ex) {
            e(null, "Invalid Json");
        }
    }

    /** Logs the XML indented, or an error if it is not XML. */
    public void xml(String xml) {
        if (xml == null || xml.length() == 0) {
            d("Empty/Null xml content");
            return;
        }
        try {
            Source input = new StreamSource(new StringReader(xml));
            StreamResult output = new StreamResult(new StringWriter());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(input, output);
            d(output.getWriter().toString().replaceFirst(">", ">\n"));
        } catch (TransformerException ex) {
            e(null, "Invalid xml");
        }
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 || message == null ? message : String.format(message, args);
    }

    private static String toText(Object object) {
        if (object == null) {
            return "null";
        }
        if (object.getClass().isArray()) {
            return Arrays.deepToString(new Object[] {object}).replaceFirst("^\\[", "").replaceFirst("\\]$", "");
        }
        return object.toString();
    }
}
