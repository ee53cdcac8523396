// Stand-in for the HSEQ web backend (backend.php, sja/api/index.php, images/): a local HTTP server for
// tests and the start launcher. It keeps its state in memory and its templates in stubs/server/data/*.json.
package com.melnebex.hseq.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * The backend the app talks to. Every request is kept in {@link #received}; reports, SJA/QRA/IA posts,
 * uploads and read counts are kept in the public collections below.
 */
public class BackendServer {
    /** Host part of the image URLs in the news replies (the app's BASE_DOMAIN; the host is ignored locally). */
    public static final String PUBLIC_BASE = "https://www.hseq-lakeside.example/";

    /** One request as received. */
    public static class Received {
        public final String method, uri;
        public final Map<String, String> form = new LinkedHashMap<>();
        public final List<String> files = new ArrayList<>();
        public String body = "";
        public int status;
        final List<Upload> parts = new ArrayList<>();

        Received(String method, String uri) { this.method = method; this.uri = uri; }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(method).append(' ').append(uri).append(" -> ").append(status);
            if (!form.isEmpty()) sb.append(" form=").append(form);
            if (!files.isEmpty()) sb.append(" files=").append(files);
            if (form.isEmpty() && files.isEmpty() && body.length() > 0) sb.append(" body=").append(body);
            return sb.toString();
        }
    }

    /** One uploaded file with the form fields sent beside it. */
    public static class Upload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fieldName, fileName;
        public byte[] data;

        @Override
        public String toString() { return fileName + " (" + data.length + " bytes, " + fieldName + ") " + fields; }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** Posted quick reports: the form fields plus "id". */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** Posted SJAs, QRAs and IAs: the JSON body plus "id". */
    public final List<JsonObject> sjas = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> qras = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> ias = Collections.synchronizedList(new ArrayList<>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    /** Read tracking: event id -> number of reads. */
    public final Map<String, Integer> reads = Collections.synchronizedMap(new LinkedHashMap<>());

    private final File dataDir;
    private final AtomicInteger reportIds = new AtomicInteger(100), sjaIds = new AtomicInteger(200),
            qraIds = new AtomicInteger(300), iaIds = new AtomicInteger(400);
    private HttpServer server;
    private ExecutorService executor;

    /** Data files from stubs/server/data (or ./data when run from stubs/server). */
    public BackendServer() {
        this(new File("stubs/server/data").isDirectory() ? new File("stubs/server/data") : new File("data"));
    }

    public BackendServer(File dataDir) { this.dataDir = dataDir; }

    /** Starts on 127.0.0.1 with an ephemeral port and returns the port. */
    public int start() throws IOException { return start(0); }

    public synchronized int start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The received requests whose path+query contains the given text. */
    public List<Received> received(String uriPart) {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) if (r.uri.contains(uriPart)) out.add(r);
        }
        return out;
    }

    /** A readable summary of everything received. */
    public String dump() {
        StringBuilder sb = new StringBuilder("Backend received " + received.size() + " request(s):\n");
        synchronized (received) {
            for (Received r : received) sb.append("  ").append(r).append('\n');
        }
        sb.append("reports=").append(reports.size()).append(" sja=").append(sjas.size()).append(" qra=")
                .append(qras.size()).append(" ia=").append(ias.size()).append(" uploads=").append(uploads.size())
                .append(" reads=").append(reads);
        return sb.toString();
    }

    /** Lowercase hex MD5 of a text: the hr_hash the app sends for its uid. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        Received rec = new Received(ex.getRequestMethod(), uri);
        received.add(rec);
        int status;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, rec);
            } else {
                rec.body = new String(body, StandardCharsets.UTF_8);
                String trimmed = rec.body.trim();
                if (trimmed.length() > 0 && !trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                    rec.form.putAll(parseForm(rec.body));
                }
            }
            String path = ex.getRequestURI().getPath();
            Reply r;
            if (path.equals("/backend.php")) {
                r = backend(query.get("r") == null ? "" : query.get("r"), query, rec);
            } else if (path.equals("/sja/api/index.php")) {
                r = sjaApi(query.get("do") == null ? "" : query.get("do"), query, rec);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                r = image(path.substring("/images/".length(), path.length() - 4));
                if (r.status == 200) type = "image/png";
            } else {
                r = error(404, "Not found");
            }
            status = r.status;
            reply = r.body;
        } catch (Exception e) {
            status = 500;
            reply = json(obj("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        rec.status = status;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    private static class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) { this.status = status; this.body = body; }
    }

    private static Reply ok(String json) { return new Reply(200, json.getBytes(StandardCharsets.UTF_8)); }

    private static Reply error(int status, String message) {
        return new Reply(status, json(obj("error", message)).getBytes(StandardCharsets.UTF_8));
    }

    private Reply backend(String route, Map<String, String> query, Received rec) throws IOException {
        Map<String, String> form = rec.form;
        switch (route) {
            case "report/api/add": {
                String uid = form.get("uid");
                if (uid == null || !md5(uid).equals(form.get("hr_hash"))) return error(403, "Invalid hr_hash");
                Map<String, String> report = new LinkedHashMap<>(form);
                String id = String.valueOf(reportIds.incrementAndGet());
                report.put("id", id);
                reports.add(report);
                return ok(json(obj("id", id)));
            }
            case "report/api/readTypes":
                return withUid(query, () -> ok(data("report_types.json").toString()));
            case "report/api/readIaTypes":
                return withUid(query, () -> ok(data("ia_types.json").toString()));
            case "report/api/readIaCategories":
                return withUid(query, () -> ok(data("ia_categories.json").toString()));
            case "report/api/upload": {
                if (rec.parts.isEmpty()) return error(400, "No file");
                uploads.addAll(rec.parts);
                Upload u = rec.parts.get(0);
                JsonObject o = obj("file", u.fileName);
                o.addProperty("size", u.data.length);
                return ok(json(o));
            }
            case "news/api/events":
                return withUid(query, () -> events(query.get("limit")));
            case "news/api/gallery":
                return withUid(query, () -> gallery(query.get("id")));
            case "news/api/read": {
                String uid = form.get("uid"), eventId = form.get("event_id");
                if (uid == null || !md5(uid).equals(form.get("hr_hash"))) return error(403, "Invalid hr_hash");
                if (eventId == null || findById(data("news.json"), eventId) == null) return error(404, "Unknown event");
                synchronized (reads) {
                    reads.merge(eventId, 1, Integer::sum);
                }
                return ok("{\"success\":true}");
            }
            case "user/api/login": {
                if (form.get("uid") == null || form.get("uid").isEmpty()) return error(400, "uid missing");
                for (JsonElement e : data("accounts.json")) {
                    JsonObject a = e.getAsJsonObject();
                    if (a.get("username").getAsString().equals(form.get("username"))
                            && a.get("password").getAsString().equals(form.get("password"))) {
                        return ok("{\"success\":true}");
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("success", false);
                o.addProperty("message", "Wrong user name or password");
                return ok(json(o));
            }
            default:
                return error(404, "Unknown route " + route);
        }
    }

    private Reply sjaApi(String action, Map<String, String> query, Received rec) throws IOException {
        switch (action) {
            case "get_emails":
                return withUid(query, () -> {
                    String sendType = query.get("send_type");
                    JsonArray out = new JsonArray();
                    for (JsonElement e : data("emails.json")) {
                        JsonObject m = e.getAsJsonObject().deepCopy();
                        JsonElement st = m.remove("send_type");
                        if (sendType == null || st == null || st.getAsString().equals(sendType)) out.add(m);
                    }
                    return ok(out.toString());
                });
            case "add_sja":
                return addJson(rec, sjas, sjaIds);
            case "add_qra":
                return addJson(rec, qras, qraIds);
            case "add_ia":
                return addJson(rec, ias, iaIds);
            default:
                return error(404, "Unknown action " + action);
        }
    }

    private interface Action { Reply run() throws IOException; }

    private static Reply withUid(Map<String, String> query, Action a) throws IOException {
        String uid = query.get("uid");
        if (uid == null || uid.isEmpty()) return error(400, "uid missing");
        return a.run();
    }

    /** Keeps a JSON post (must be an object with a uid) under a new id; the reply ends in ":<id>}". */
    private static Reply addJson(Received rec, List<JsonObject> store, AtomicInteger ids) {
        JsonObject o;
        try {
            o = JsonParser.parseString(rec.body).getAsJsonObject();
        } catch (Exception e) {
            return error(400, "Body is not a JSON object");
        }
        if (!o.has("uid")) return error(400, "uid missing");
        int id = ids.incrementAndGet();
        o.addProperty("id", id);
        store.add(o);
        return ok("{\"status\":\"ok\",\"id\":" + id + "}");
    }

    private Reply events(String limitParam) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data("news.json")) list.add(e.getAsJsonObject());
        // "yyyy-MM-dd HH:mm:ss" sorts as text; newest first.
        list.sort((a, b) -> b.get("start_date").getAsString().compareTo(a.get("start_date").getAsString()));
        int limit = list.size();
        if (limitParam != null) {
            try {
                limit = Math.max(0, Math.min(limit, Integer.parseInt(limitParam)));
            } catch (NumberFormatException e) {
                return error(400, "Bad limit");
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject ev : list.subList(0, limit)) {
            JsonObject o = ev.deepCopy();
            String photo = o.remove("photo").getAsString();
            o.addProperty("photo_thumb", PUBLIC_BASE + "images/" + photo + "_thumb.png");
            o.addProperty("photo_device", PUBLIC_BASE + "images/" + photo + "_device.png");
            o.addProperty("photo_original", PUBLIC_BASE + "images/" + photo + ".png");
            out.add(o);
        }
        return ok(out.toString());
    }

    private Reply gallery(String galleryId) throws IOException {
        if (galleryId == null || galleryId.isEmpty()) return error(400, "id missing");
        JsonArray out = new JsonArray();
        for (JsonElement e : data("gallery.json")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (!galleryId.equals(o.get("photogallery_id").getAsString())) continue;
            String photo = o.remove("photo").getAsString();
            o.addProperty("device_url", PUBLIC_BASE + "images/" + photo + "_device.png");
            o.addProperty("original_url", PUBLIC_BASE + "images/" + photo + ".png");
            out.add(o);
        }
        return ok(out.toString());
    }

    /** A solid PNG, its colour from the name (without _thumb/_device), its size from the suffix. */
    private static Reply image(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_-]+")) return error(404, "Not found");
        String base = name.replaceAll("_(thumb|device)$", "");
        int w = name.endsWith("_thumb") ? 96 : name.endsWith("_device") ? 320 : 640;
        int h = w * 3 / 4;
        int hash = base.hashCode();
        Color c = new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = c.getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return new Reply(200, bos.toByteArray());
    }

    // ---- helpers ----

    private JsonArray data(String name) throws IOException {
        String s = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(s).getAsJsonArray();
    }

    private static JsonObject findById(JsonArray arr, String id) {
        for (JsonElement e : arr) if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String json(JsonElement e) { return new Gson().toJson(e); }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** name=value pairs split on '&'; values are URL-decoded where they can be (the app also sends raw text). */
    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Splits a multipart/form-data body: plain parts go to rec.form, file parts to rec.files and rec.parts. */
    private void parseMultipart(byte[] body, String contentType, Received rec) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = headerParam(headers, "name"), fileName = headerParam(headers, "filename");
            if (fileName != null) {
                Upload u = new Upload();
                u.fieldName = name;
                u.fileName = fileName;
                u.data = data;
                rec.parts.add(u);
                rec.files.add(fileName + " (" + data.length + " bytes)");
            } else if (name != null) {
                rec.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        for (Upload u : rec.parts) u.fields.putAll(rec.form);
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
