/*
 * Stand-in for the app's API server: it answers both ApiConstants.Api.URL_BASE (signed
 * /api/mobile/v2/... calls with Basic credentials) and hiupBaseUrl (OAuth token, news, device
 * token, password reset page), whose paths do not overlap. It works from the data file
 * stubs/server/data/stub-data.json (class path resource /stub-data.json), held in memory as one
 * Gson JsonObject that the routes read and change for the life of the JVM. In that file the text
 * {{server}} stands for this server's base URL (system property hiup.server, as the app reads it).
 *
 * Area route classes each have `static void register(StubServer s)`; adding an area is one line in
 * the constructor below. Helper API for them:
 *   s.get(pattern, r -> ...), s.post(pattern, r -> ...)
 *       pattern is a path such as "/api/mobile/v2/records/member/{id}/details"; a trailing "/" on
 *       the request is ignored; {name} matches one path segment (percent-decoded).
 *   Req r:
 *     r.param("id"), r.intParam("page")       path parameters
 *     r.query("page")                          query parameter (null if absent)
 *     r.body(), r.json(), r.form()             raw body text, body as JsonObject, url-encoded form
 *     r.form() also holds the query parameters (the app puts some POST data in the query)
 *     r.header("Authorization"), r.rawPath(), r.method()
 *     r.member()   checks the HMAC signature and the Basic credentials as the app sends them;
 *                  returns the member (JsonObject from "members") or null after replying
 *     r.signed()   HMAC check only (401 when wrong)
 *     r.oauth()    checks an access token from /oauth/token, with or without "Bearer " (401)
 *     r.send(json), r.send(status, json), r.send(status, contentType, text)
 *     r.ok(result) -> {"success":true,"result":result};  r.fail(text) -> {"success":false,"errors":text}
 *                  (HTTP 200: the app shows the text where it reads "errors")
 *   static: data(), list("members"), find(list, key, value), nextId(list), dbDate("yyyy-MM-dd HH:mm:ss"),
 *           now(), page(rows, page, size) (page 0 = 1; past the end = empty), PAGE_SIZE (150),
 *           userJson(member) (a member as the app's DBUser/DBMember parsers read it),
 *           memberById(id), memberByCredentials(identifier, password).
 * Handlers run one at a time, so they may change data() freely.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public interface Handler { void handle(Req r) throws Exception; }

    public static final int PAGE_SIZE = 150;
    static final String HMAC_KEY = "HMAC_SECRET_KEY_PLACEHOLDER";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static StubServer instance;
    private static JsonObject data;
    private final List<Object[]> routes = new ArrayList<>(); // {method, Pattern, param names, Handler}

    private StubServer() {
        AuthRoutes.register(this);
        NewsRoutes.register(this);
        NewsDetailRoutes.register(this);
        LearningRoutes.register(this);
        MediaRoutes.register(this);
        ProfileRoutes.register(this);
        MemberRoutes.register(this);
        WalletRoutes.register(this);
    }

    public static synchronized void start() {
        if (instance != null) return;
        try {
            StubServer s = new StubServer();
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
            } catch (java.net.BindException busy) {
                // Another run (or an earlier Robolectric sandbox of this run) holds the port, and
                // none was set from outside: take a free one and point the app at it (ApiConstants
                // reads hiup.server when the app first calls out).
                boolean picked = System.getProperty("hiup.server.picked") != null;
                if (System.getProperty("hiup.server.port") != null && !picked) throw busy;
                System.setProperty("hiup.server.picked", "true");
                http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
                System.setProperty("hiup.server.port", String.valueOf(http.getAddress().getPort()));
                System.setProperty("hiup.server", "http://localhost:" + port());
            }
            reset();
            http.createContext("/", s::dispatch);
            http.setExecutor(Executors.newFixedThreadPool(4, run -> {
                Thread t = new Thread(run, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // Its dispatcher thread inherits daemon status from the thread that starts it, so a
            // daemon thread starts it and the server never keeps a test JVM alive.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            instance = s;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("stub server: cannot start on port " + port(), e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on " + baseUrl());
        new CountDownLatch(1).await();
    }

    static int port() { return Integer.getInteger("hiup.server.port", 8089); }

    static String baseUrl() { return System.getProperty("hiup.server", "http://localhost:" + port()); }

    /** Reloads the data file, dropping whatever the app has posted. */
    public static synchronized void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
            if (in == null) throw new IllegalStateException("stub-data.json is not on the class path");
            String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{{server}}", baseUrl());
            data = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized JsonObject data() { return data; }

    // ---- routing ----

    public void get(String pattern, Handler h) { route("GET", pattern, h); }

    public void post(String pattern, Handler h) { route("POST", pattern, h); }

    private void route(String method, String pattern, Handler h) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        StringBuffer re = new StringBuffer();
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(re, "([^/]+)");
        }
        m.appendTail(re);
        routes.add(new Object[]{method, Pattern.compile(re.toString()), names, h});
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Object[] found = null;
            Matcher m = null;
            for (Object[] route : routes) {
                m = ((Pattern) route[1]).matcher(path);
                if (route[0].equals(ex.getRequestMethod()) && m.matches()) { found = route; break; }
            }
            if (found == null) {
                r.send(404, error("Not found: " + ex.getRequestMethod() + " " + path));
                return;
            }
            @SuppressWarnings("unchecked") List<String> names = (List<String>) found[2];
            for (int i = 0; i < names.size(); i++) r.params.put(names.get(i), decode(m.group(i + 1).replace("+", "%2B")));
            synchronized (StubServer.class) {
                ((Handler) found[3]).handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!r.replied) r.send(500, error(String.valueOf(e)));
        } finally {
            if (!r.replied) r.send(500, error("no reply"));
            ex.close();
        }
    }

    // ---- request and reply ----

    public static class Req {
        final HttpExchange ex;
        final Map<String, String> params = new LinkedHashMap<>();
        private byte[] body;
        boolean replied;

        Req(HttpExchange ex) { this.ex = ex; }

        public String method() { return ex.getRequestMethod(); }
        public String rawPath() { return ex.getRequestURI().getRawPath(); }
        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        public String param(String name) { return params.get(name); }
        public int intParam(String name) { return Integer.parseInt(params.get(name)); }
        public String query(String name) { return parseForm(ex.getRequestURI().getRawQuery()).get(name); }

        public byte[] bodyBytes() throws IOException {
            if (body == null) body = readAll(ex.getRequestBody());
            return body;
        }

        public String body() throws IOException { return new String(bodyBytes(), StandardCharsets.UTF_8); }

        /** The body as a JSON object (an empty object when the body is empty). */
        public JsonObject json() throws IOException {
            String b = body().trim();
            return b.isEmpty() ? new JsonObject() : JsonParser.parseString(b).getAsJsonObject();
        }

        /** Query parameters, then url-encoded body fields (body wins). */
        public Map<String, String> form() throws IOException {
            Map<String, String> f = parseForm(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) f.putAll(parseForm(body()));
            return f;
        }

        /** HMAC-SHA256 over "<path>?" (+ raw body for POST), as HmacManager computes it. */
        public boolean signed() throws IOException {
            String q = ex.getRequestURI().getRawQuery();
            String sig = q == null ? null : parseForm(q).get("signature");
            if (sig != null) {
                byte[] b = "POST".equals(method()) ? bodyBytes() : new byte[0];
                if (sig.equals(hmac(rawPath() + "?", b)) || sig.equals(hmac(ex.getRequestURI().getPath() + "?", b))) return true;
            }
            send(401, error("Invalid signature"));
            return false;
        }

        /** The member whose Basic credentials came with a correctly signed request, else null (reply sent). */
        public JsonObject member() throws IOException {
            if (!signed()) return null;
            JsonObject m = basicMember(header("Authorization"));
            if (m == null) fail("These credentials do not match our records.");
            return m;
        }

        /** True for an access token issued by /oauth/token, sent bare or after "Bearer ". */
        public boolean oauth() throws IOException {
            String a = header("Authorization");
            if (a != null && a.startsWith("Bearer ")) a = a.substring(7);
            if (a != null && AuthRoutes.isIssued(a.trim())) return true;
            send(401, error("Unauthenticated."));
            return false;
        }

        public void ok(JsonElement result) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("result", result);
            send(o);
        }

        public void fail(String errors) throws IOException { send(200, error(errors)); }

        public void send(JsonElement json) throws IOException { send(200, json); }

        public void send(int status, JsonElement json) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(json));
        }

        public void send(int status, String contentType, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            replied = true;
            if (status >= 400) System.err.println("stub server: " + method() + " " + ex.getRequestURI() + " -> " + status + " " + text);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        }
    }

    // ---- shared helpers ----

    public static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errors", text);
        return o;
    }

    public static JsonArray list(String section) {
        if (!data.has(section)) data.add(section, new JsonArray());
        return data.getAsJsonArray(section);
    }

    /** Replies 200 with the bytes as the content type. */
    public static void sendBytes(Req r, String contentType, byte[] bytes) throws IOException {
        r.replied = true;
        r.ex.getResponseHeaders().set("Content-Type", contentType);
        r.ex.sendResponseHeaders(200, bytes.length);
        r.ex.getResponseBody().write(bytes);
    }

    /** A 600x400 PNG in the colour, with the lines written on it. */
    public static byte[] png(java.awt.Color background, String... lines) throws IOException {
        System.setProperty("java.awt.headless", "true");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(600, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 600, 400);
        g.setColor(java.awt.Color.DARK_GRAY);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 22));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 40, 90 + i * 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF with the lines in Helvetica. */
    public static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 50 780 Td");
        for (String line : lines) text.append(" (").append(line.replaceAll("[()\\\\]", "")).append(") Tj 0 -36 Td");
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** First object in the list whose key has this value (compared as text), or null. */
    public static JsonObject find(JsonArray list, String key, Object value) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    public static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement e : list) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    /** "yyyy-MM-dd HH:mm:ss" (UTC) as the DB_DATE object the app parses; null stays null. */
    public static JsonElement dbDate(String date) {
        if (date == null) return com.google.gson.JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("date", date);
        o.addProperty("timezone_type", 3);
        o.addProperty("timezone", "UTC");
        return o;
    }

    public static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** One page of rows; page 0 counts as 1, a page past the end is empty. */
    public static JsonArray page(List<? extends JsonElement> rows, int page, int size) {
        JsonArray out = new JsonArray();
        int from = (Math.max(page, 1) - 1) * size;
        for (int i = from; i < Math.min(rows.size(), from + size); i++) out.add(rows.get(i));
        return out;
    }

    public static JsonObject memberById(int id) { return find(list("members"), "id", id); }

    /** The identifier may be the email, the username or the mobile number (with or without its code). */
    public static JsonObject memberByCredentials(String identifier, String password) {
        String id = identifier.trim();
        String digits = id.replaceAll("\\D", "");
        for (JsonElement e : list("members")) {
            JsonObject m = e.getAsJsonObject();
            String mobile = str(m, "mobile_number").replaceAll("\\D", "");
            String full = (str(m, "mobile_country_code") + mobile).replaceAll("\\D", "");
            boolean match = id.equalsIgnoreCase(str(m, "email")) || id.equalsIgnoreCase(str(m, "username"))
                    || (!mobile.isEmpty() && !id.contains("@") && (digits.equals(mobile) || digits.equals(full) || digits.equals("0" + mobile)));
            if (match) return str(m, "password").equals(password) ? m : null;
        }
        return null;
    }

    /** Member for an "Authorization: Basic base64(identifier:password)" header, or null. */
    public static JsonObject basicMember(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        try {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : memberByCredentials(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A member as the login result: every stored field but the password and device data, dates as DB_DATE. */
    public static JsonObject userJson(JsonObject member) {
        JsonObject o = member.deepCopy();
        o.remove("password");
        for (String k : new String[]{"created_at", "updated_at"}) {
            if (o.has(k) && o.get(k).isJsonPrimitive()) o.add(k, dbDate(o.get(k).getAsString()));
        }
        return o;
    }

    public static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String hmac(String message, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
