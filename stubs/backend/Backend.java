/*
 * Stand-in for the app's backend server, which can't be had: a small JDK HTTP server on 127.0.0.1
 * that answers the endpoints the screens call, in the app's envelope {"code":1,"msg":"","data":...},
 * computing each answer from the request and the seed data in stubs/backend/data/*.json. Static
 * files (covers, audio, packages) are served from stubs/backend/files under /files/, with Range;
 * files the app uploads are kept in a temp folder and served under /uploads/.
 * Run: java ... backend.Backend <port> [dataDir]; tests call Backend.start(0, dir).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend implements HttpHandler {

    /** An endpoint: its answer becomes the envelope's data. */
    public interface Api {
        Object call(Req r) throws ApiError;
    }

    /** Makes the bytes of a file under /files/ when it is first asked for; null: no such file. */
    public interface FileMaker {
        byte[] make(String path) throws IOException;
    }

    /** An answer with the server's error code and message. */
    public static class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A successful answer whose envelope carries a message the app shows (msg beside data). */
    public static class Reply {
        public final String msg;
        public final Object data;

        public Reply(String msg, Object data) {
            this.msg = msg;
            this.data = data;
        }
    }

    /** An answer sent as it is, outside the envelope (a web page, another service's format). */
    public static class Raw {
        public final String type;
        public final byte[] body;

        public Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    public static final int TOKEN_INVALID = 10001;
    public static final int LOGIN_NEEDED = 10103;
    public static final int GENERAL_ERROR = 10002;

    private final Map<String, Api> routes = new HashMap<>();
    private final List<String> requested = new ArrayList<>();
    private final Map<String, FileMaker> makers = new HashMap<>();
    private File madeDir;
    private final HttpServer server;
    public final File dataDir;
    public final File filesDir;
    /** Files the app uploads (avatars, recordings), kept in a temp folder and served under /uploads/. */
    public final File uploadsDir;
    public final Accounts accounts;

    private Backend(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir.getParentFile(), "files");
        this.uploadsDir = Files.createTempDirectory("backend-uploads").toFile();
        this.uploadsDir.deleteOnExit();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newFixedThreadPool(4));
        accounts = new Accounts(this);
        AccountApi.register(this);
        HomeApi.register(this);
        CourseApi.register(this);
        TaskApi.register(this);
        BookApi.register(this);
        DubApi.register(this);
        GameApi.register(this);
        ForumApi.register(this);
        GrowthApi.register(this);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) with the seed data of dataDir. */
    public static Backend start(int port, File dataDir) throws IOException {
        Backend b = new Backend(port, dataDir);
        b.server.start();
        return b;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        Backend b = start(port, dir);
        System.out.println("backend on " + b.base());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The server's address, e.g. http://127.0.0.1:8089. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        synchronized (makers) {
            if (madeDir != null) {
                List<File> all = new ArrayList<>();
                all.add(madeDir);
                for (int i = 0; i < all.size(); i++) {
                    File[] kids = all.get(i).listFiles();
                    if (kids != null) {
                        all.addAll(java.util.Arrays.asList(kids));
                    }
                }
                for (int i = all.size() - 1; i >= 0; i--) {
                    all.get(i).delete();
                }
                madeDir = null;
            }
        }
    }

    /** The paths of the endpoint requests received so far, in order (for tests). */
    public List<String> requested() {
        synchronized (requested) {
            return new ArrayList<>(requested);
        }
    }

    /** Registers an endpoint; paths match without regard to case. */
    public void route(String path, Api api) {
        routes.put(key(path), api);
    }

    private static String key(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        while (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * The seed data file dataDir/name.json, with "{base}" in its text replaced by the server's
     * address, so that urls in it point at this server.
     */
    public JSONObject seed(String name) {
        File f = new File(dataDir, name + ".json");
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return JSON.parseObject(text.replace("{base}", base()));
        } catch (IOException e) {
            throw new IllegalStateException("no seed data " + f, e);
        }
    }

    /**
     * Files under /files/prefix that stubs/backend/files lacks are made by maker when first asked
     * for (packages, placeholder art, uploads) and kept in a temporary folder for later requests.
     */
    public void makeFiles(String prefix, FileMaker maker) {
        synchronized (makers) {
            makers.put(prefix, maker);
        }
    }

    private File madeFile(String rel) throws IOException {
        synchronized (makers) {
            for (Map.Entry<String, FileMaker> m : makers.entrySet()) {
                if (!rel.startsWith(m.getKey())) {
                    continue;
                }
                if (madeDir == null) {
                    madeDir = Files.createTempDirectory("backend-files").toFile().getCanonicalFile();
                }
                File f = new File(madeDir, rel).getCanonicalFile();
                if (!f.getPath().startsWith(madeDir.getPath() + File.separator)) {
                    return null;
                }
                if (!f.isFile()) {
                    byte[] bytes = m.getValue().make(rel);
                    if (bytes == null) {
                        return null;
                    }
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), bytes);
                }
                return f;
            }
        }
        return null;
    }

    /** A url of this server for a path under /files/. */
    public String fileUrl(String path) {
        return base() + "/files/" + path;
    }

    /** Keeps an uploaded file under uploadsDir; answers the url this server serves it at. */
    public String saveUpload(String name, byte[] data) {
        File f = new File(uploadsDir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException("can't keep upload " + f, e);
        }
        f.deleteOnExit();
        return base() + "/uploads/" + f.getName();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, filesDir, path.substring("/files/".length()));
                return;
            }
            if (path.startsWith("/uploads/")) {
                serveFile(ex, uploadsDir, path.substring("/uploads/".length()));
                return;
            }
            Api api = routes.get(key(path));
            if (api == null) {
                reply(ex, 404, envelope(404, "no such endpoint: " + path, null));
                return;
            }
            synchronized (requested) {
                requested.add(path);
            }
            Req r = Req.parse(this, ex);
            Object answer;
            try {
                answer = api.call(r);
            } catch (ApiError e) {
                reply(ex, 200, envelope(e.code, e.getMessage(), null));
                return;
            }
            if (answer instanceof Raw) {
                ex.getResponseHeaders().set("Content-Type", ((Raw) answer).type);
                ex.sendResponseHeaders(200, ((Raw) answer).body.length);
                ex.getResponseBody().write(((Raw) answer).body);
            } else if (answer instanceof Reply) {
                reply(ex, 200, envelope(1, ((Reply) answer).msg, ((Reply) answer).data));
            } else {
                reply(ex, 200, envelope(1, "", answer));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, envelope(500, String.valueOf(e), null));
        } finally {
            ex.close();
        }
    }

    private static String envelope(int code, String msg, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        o.put("data", data);
        // no "$ref": the app parses parts of an answer on their own
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Serves a file under dir, honouring "Range: bytes=N-" and "bytes=N-M". */
    private void serveFile(HttpExchange ex, File dir, String rel) throws IOException {
        File f = new File(dir, rel).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getCanonicalPath()) || !f.isFile()) {
            f = madeFile(rel);
        }
        if (f == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long len = f.length();
        long from = 0;
        long to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Long.parseLong(parts[0].trim());
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(parts[1].trim()));
            }
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
        long count = to - from + 1;
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0 || "HEAD".equals(ex.getRequestMethod())) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    /** One page of items; pages count from 1. */
    public static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        if (from >= all.size() || size <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
