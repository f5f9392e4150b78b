/*
 * Part of the backend stand-in (see Backend): one request's parameters (query string, form body or
 * multipart parts, the last value of a name winning, as the app's RequestParams sends them), its
 * uploaded files and the user its token belongs to.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Req {

    /** An uploaded file part. */
    public static class Part {
        public final String fileName;
        public final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    public final Backend backend;
    public final String path;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, Part> files = new HashMap<>();
    public final Map<String, String> headers = new HashMap<>();

    private Req(Backend backend, String path) {
        this.backend = backend;
        this.path = path;
    }

    static Req parse(Backend backend, HttpExchange ex) throws IOException {
        Req r = new Req(backend, ex.getRequestURI().getPath());
        for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
            // Each header keeps only its first value, under a fully lower-cased name, whereas the
            // JDK's Headers keeps every value of a name in a list and looks names up without
            // regard to case.
            r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        r.form(ex.getRequestURI().getRawQuery());
        byte[] body = Backend.readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            r.multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            r.form(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    /** Builds a request from parameters, for tests and for endpoints that call each other. */
    public static Req of(Backend backend, String path, Map<String, String> params) {
        Req r = new Req(backend, path);
        r.params.putAll(params);
        return r;
    }

    private void form(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Only each part's name and filename are read: a part's own Content-Type is ignored and a text
     * field is always decoded as UTF-8, whereas RFC 7578 lets a part, or a _charset_ field, name
     * another charset.
     */
    private void multipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = text.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delim, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = text.substring(start, headEnd);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            byte[] data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Part(fileName, data));
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 3;
        return new String(head.substring(from, head.indexOf('"', from)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** The parameter, or "" when absent. */
    public String str(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The first of the names that is present, or "". */
    public String any(String... names) {
        for (String n : names) {
            if (params.containsKey(n)) {
                return params.get(n);
            }
        }
        return "";
    }

    public int num(String name, int def) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The page asked for (page, page_no or pageNo), from 1. */
    public int page() {
        try {
            return Math.max(1, Integer.parseInt(any("page", "page_no", "pageNo", "pageIndex").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The user of the request's token, or null. */
    public Accounts.User user() {
        return backend.accounts.byToken(str("token"));
    }

    /** The user of the request's token; without one the answer is "login needed". */
    public Accounts.User needUser() throws Backend.ApiError {
        Accounts.User u = user();
        if (u == null) {
            throw new Backend.ApiError(str("token").isEmpty() ? Backend.LOGIN_NEEDED : Backend.TOKEN_INVALID, "请先登录");
        }
        return u;
    }

    public static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
