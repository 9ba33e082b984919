// Stand-in for the SDK's ad server, for local runs and tests; not the real service.
// A small JDK HttpServer on 127.0.0.1: init config, placement checks, events, user balances and payouts,
// encrypted offer-wall reward claims, files (with ETag and byte ranges), plus /echo and /status helpers.
// Data: <stub.dir>/data/init.json and <stub.dir>/files/, where stub.dir defaults to "stubs/server".
package com.fentalix.bingo.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService pool;
    private final int port;
    private final Path filesDir;
    private final JSONObject apps;
    private final JSONArray offers;
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>();
    private final Map<String, Integer> balances = new ConcurrentHashMap<>();
    private final Set<String> claimed = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts a server on the port (0 = any free port), or returns the one already running on it in this JVM. */
    public static synchronized StubServer start(int port) throws IOException {
        StubServer s = port == 0 ? null : RUNNING.get(port);
        if (s == null) {
            s = new StubServer(port);
            RUNNING.put(s.port, s);
        }
        return s;
    }

    private StubServer(int wanted) throws IOException {
        Path dir = Paths.get(System.getProperty("stub.dir", "stubs/server")).toAbsolutePath().normalize();
        filesDir = dir.resolve("files");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted), 0);
        port = server.getAddress().getPort();
        String text = new String(Files.readAllBytes(dir.resolve("data/init.json")), StandardCharsets.UTF_8);
        try {
            JSONObject init = new JSONObject(text.replace("{base}", baseUrl()));
            apps = init.optJSONObject("apps") != null ? init.optJSONObject("apps") : new JSONObject();
            offers = init.optJSONArray("offers") != null ? init.optJSONArray("offers") : new JSONArray();
            JSONObject rewards = init.optJSONObject("rewards");
            if (rewards != null) {
                for (Iterator<String> it = rewards.keys(); it.hasNext(); ) {
                    String uid = it.next();
                    balances.put(uid, rewards.optInt(uid));
                }
            }
        } catch (Exception e) {
            server.stop(0);
            throw new IOException("bad init.json: " + e, e);
        }
        byte[] apk = new byte[262144];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i % 251);
        generated.put("demo.apk", apk);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            ZipEntry d = new ZipEntry("offerwall/"); // directory first: the SDK creates no parent folders
            d.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
            z.putNextEntry(d);
            z.closeEntry();
            ZipEntry e = new ZipEntry("offerwall/app.js");
            e.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0)); // fixed time: same bytes and ETag on every run
            z.putNextEntry(e);
            z.write("window.offerwallReady = true;\n".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        generated.put("ow.zip", zip.toByteArray());
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        synchronized (StubServer.class) {
            RUNNING.remove(port, this);
        }
        server.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() { return "http://127.0.0.1:" + port; }

    public List<JSONObject> events() { return new ArrayList<>(events); }

    public List<String> requests() { return new ArrayList<>(requests); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        System.out.println("stub server on " + s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), q = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (q == null ? "" : "?" + q));
        try {
            route(ex, method, path, q == null ? "" : q);
        } catch (Exception e) {
            try {
                json(ex, 500, new JSONObject().put("code", 500).put("msg", e.toString()).toString());
            } catch (Exception ignored) { // response already under way
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String q) throws Exception {
        Map<String, String> qp = query(q);
        String appk = ex.getRequestHeaders().getFirst("x-appk");
        if (appk == null) appk = qp.get("appk");
        JSONObject app = appk == null ? null : apps.optJSONObject(appk);
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && path.equals("/v1/spin/init")) {
            if (app == null) json(ex, 404, "{\"code\":404,\"msg\":\"unknown app key\"}");
            else json(ex, 200, app.toString());
        } else if (get && path.equals("/v1/spin/placement")) {
            json(ex, 200, hasPlacement(app, qp.get("pid")) ? "{\"code\":0}" : "{\"code\":107,\"msg\":\"unknown placement\"}");
        } else if (get && path.equals("/v1/spin/click")) {
            json(ex, 200, "{\"code\":0}");
        } else if (post && path.equals("/v1/spin/event")) {
            JSONObject ev = parse(text(body(ex)));
            if (ev == null) { json(ex, 400, "{\"code\":400}"); return; }
            events.add(ev);
            System.out.println("event " + ev.optString("name") + " pid=" + ev.optString("pid"));
            json(ex, 200, "{\"code\":0}");
        } else if (post && (path.equals("/v1/spin/rewards") || path.equals("/v1/spin/payout"))) {
            JSONObject b = parse(text(body(ex)));
            if (b == null) { json(ex, 400, "{\"code\":400}"); return; }
            String uid = b.isNull("uid") ? "" : b.optString("uid", "");
            if (uid.isEmpty()) {
                json(ex, 200, "{\"code\":1,\"msg\":\"no user\"}");
            } else if (path.endsWith("/rewards")) {
                JSONObject data = new JSONObject().put("uid", uid).put("amount", (int) balances.getOrDefault(uid, 0));
                json(ex, 200, new JSONObject().put("code", 0).put("data", data).toString());
            } else {
                Integer was = balances.put(uid, 0);
                json(ex, 200, new JSONObject().put("code", 0).put("data", was == null ? 0 : (int) was).toString());
            }
        } else if (post && path.equals("/v1/spin/ow/reward")) {
            claim(ex, appk == null ? "" : appk);
        } else if (get && path.startsWith("/files/")) {
            String name = URLDecoder.decode(path.substring("/files/".length()), StandardCharsets.UTF_8);
            byte[] data = generated.get(name);
            if (data == null && !name.isEmpty() && !name.contains("..")) {
                Path p = filesDir.resolve(name).normalize();
                if (p.startsWith(filesDir) && Files.isRegularFile(p)) data = Files.readAllBytes(p);
            }
            if (data == null) json(ex, 404, "{\"code\":404}");
            else file(ex, name, data);
        } else if ((get || post) && path.equals("/echo")) {
            ex.getResponseHeaders().set("X-Stub", "echo");
            JSONObject o = new JSONObject().put("method", method);
            if (post) {
                o.put("body", text(body(ex)));
            } else {
                JSONObject hs = new JSONObject();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
                    hs.put(h.getKey().toLowerCase(Locale.ROOT), String.join(", ", h.getValue()));
                o.put("query", q).put("headers", hs);
            }
            json(ex, 200, o.toString());
        } else if (get && path.matches("/status/[2-5]\\d\\d")) {
            int code = Integer.parseInt(path.substring("/status/".length()));
            if (code == 204 || code == 304) ex.sendResponseHeaders(code, -1); // no body allowed
            else json(ex, code, "{\"code\":" + code + "}");
        } else {
            json(ex, 404, "{\"code\":404}");
        }
    }

    private static boolean hasPlacement(JSONObject app, String pid) {
        JSONArray pls = app == null || pid == null ? null : app.optJSONArray("pls");
        for (int i = 0; pls != null && i < pls.length(); i++) {
            JSONObject pl = pls.optJSONObject(i);
            if (pl != null && pl.optString("id").equals(pid)) return true;
        }
        return false;
    }

    /** Offer reward claim: body = AES-GCM(gzip(json)) followed by the 16-byte IV interleaved with 4 seed bytes. */
    private void claim(HttpExchange ex, String appKey) throws Exception {
        JSONObject c;
        try {
            c = new JSONObject(new String(gunzip(decrypt(body(ex), appKey)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            c = null;
        }
        String uid = c == null || c.isNull("uid") ? "" : c.optString("uid", "");
        if (uid.isEmpty()) { json(ex, 400, "{\"code\":400,\"msg\":\"bad body\"}"); return; }
        int cid = c.optInt("cid", -1), amount = -1;
        String step = c.optString("step", "");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.optJSONObject(i);
            JSONObject steps = o == null || o.optInt("cid", -2) != cid ? null : o.optJSONObject("steps");
            if (steps != null) amount = steps.optInt(step, -1);
        }
        if (amount < 0) {
            json(ex, 200, "{\"code\":1,\"msg\":\"unknown step\"}");
        } else if (!claimed.add(uid + "|" + cid + "|" + step)) {
            json(ex, 200, "{\"code\":2,\"msg\":\"already claimed\"}");
        } else {
            balances.merge(uid, amount, Integer::sum);
            json(ex, 200, new JSONObject().put("code", 0).put("data", amount)
                    .put("content", "You earned " + amount + " coins").toString());
        }
    }

    static byte[] decrypt(byte[] in, String appKey) throws Exception {
        if (in.length < 20 + 16) throw new IOException("body too short");
        // The device XORs the key bytes with an all-zero mask (a no-op), then zero-pads or cuts to 32 bytes.
        byte[] key = Arrays.copyOf(appKey.getBytes(StandardCharsets.UTF_8), 32);
        int n = in.length - 20;
        byte[] iv = new byte[16];
        for (int g = 0; g < 4; g++) System.arraycopy(in, n + g * 5, iv, g * 4, 4); // byte n+g*5+4 is seed[g], unused
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(in, 0, n);
    }

    private static void file(HttpExchange ex, String name, byte[] data) throws Exception {
        Headers h = ex.getResponseHeaders();
        h.set("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + "\"");
        h.set("Accept-Ranges", "bytes");
        int total = data.length, from = 0, to = total - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) { // anything else in Range is ignored, as HTTP allows
            long f = Long.parseLong(m.group(1)), t = m.group(2).isEmpty() ? total - 1 : Long.parseLong(m.group(2));
            if (f >= total || t < f) {
                h.set("Content-Range", "bytes */" + total);
                send(ex, 416, JSON, "{\"code\":416}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            from = (int) f;
            to = (int) Math.min(t, total - 1);
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        send(ex, code, type(name), code == 200 ? data : Arrays.copyOfRange(data, from, to + 1));
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "zip": return "application/zip";
            case "apk": return "application/vnd.android.package-archive";
            case "js": return "application/javascript";
            case "json": return JSON;
            default: return "application/octet-stream";
        }
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        // Android's org.json writes "/" as "\/"; each such "\/" is exactly one escaped slash, so undo it for readability.
        send(ex, code, JSON, body.replace("\\/", "/").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); // sets Content-Length
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] body(HttpExchange ex) throws IOException { return ex.getRequestBody().readAllBytes(); }

    private static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Body as UTF-8 text, gunzipped first when it starts with the gzip magic 1f 8b. */
    private static String text(byte[] b) {
        if (b.length > 1 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) {
            try {
                b = gunzip(b);
            } catch (IOException ignored) { // not really gzip: keep the raw bytes
            }
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] gunzip(byte[] b) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
