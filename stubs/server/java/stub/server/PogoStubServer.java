/*
 * Stand-in for the Pogo servlet server and the SSO sign-in service, for tests and the run command.
 * Plain JDK (com.sun.net.httpserver) plus org.json, on 127.0.0.1:18765 by default:
 *   POST /PogoServer            the servlets (XML envelope, gzip'd when X-Pogo-Compressed is 1)
 *   GET  /sso/login             sign-in page; its form POSTs back and the answer page calls
 *                               Android.onLoginSuccess(json) or Android.onLoginError(message)
 *   GET  /sso/silentrenew       page whose renewToken() POSTs /sso/renew and calls
 *                               Android.onSilentRenewSuccess(token) or onSilentRenewError(message)
 *   GET  /helpdesk              help desk page
 *   GET  /apps/<id>/bundle.zip  an app's bundle, zipped on the fly from data/apps/<bundle>/
 *   GET  /web/...               web app pages (data/web)
 *   GET  /files/<name>          files to download (data/files), for "Authorization: Bearer <token>"
 *   GET  /db/<name>.zip         data/db/<name>.db zipped, for DownloadAndInstallDB
 *   GET  /update/<file>.apk     the launcher update (data/update)
 *   GET  /icons/<id>.png        app icons
 * Data is read from stubs/server/data (or -Dpogo.stub.data=DIR) and kept in memory.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PogoStubServer {

    public static final int DEFAULT_PORT = 18765;
    static final String LOGIN_INFO = "com.lannezo.pogoserver.core.pogoservlet.impl.login.LoginInfo";
    static final String LOGIN_RESPONSE = "com.lannezo.pogoserver.core.pogoservlet.impl.login.LoginResponse";
    static final String PUSH_INFO = "com.lannezo.pogoserver.core.pogoservlet.impl.push.DevicePushInfo";
    static final String APP_INFO = "br.com.pogoenterprise.appcenter.data.vo.ApplicationInfo";
    static final String TWO_FACTOR = "br.com.pogoenterprise.appcenter.data.vo.Send2FactorAuthenticationCodeToUserResult";
    static final String SSO_COOKIE = "POGO_SSO";

    /** The SSO service's refusal, with the message its page hands to Android.onLoginError / onSilentRenewError. */
    public static final class SsoException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SsoException(String message) {
            super(message);
        }
    }

    private static PogoStubServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final StubStore store;
    private final String base;
    private volatile long delayMillis;
    private volatile String appListAnswer;

    private PogoStubServer(int port, Path dataDir) throws IOException {
        store = new StubStore(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pogo-stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- start and stop ---------------------------------------------------------------------

    /** Starts the server on this port (0: any free port); returns the running one if it is on this port already. */
    public static synchronized PogoStubServer start(int port) throws IOException {
        if (running != null) {
            if (port == 0 || running.port() == port) return running;
            running.stop();
        }
        running = new PogoStubServer(port, findDataDir());
        return running;
    }

    /** The running server, started on -Dpogo.stub.port (default 18765) if none runs. */
    public static synchronized PogoStubServer ensureStarted() {
        if (running != null) return running;
        try {
            return start(Integer.getInteger("pogo.stub.port", DEFAULT_PORT));
        } catch (IOException e) {
            throw new IllegalStateException("Pogo stub server could not start: " + e, e);
        }
    }

    /** The running server, or null. */
    public static synchronized PogoStubServer current() {
        return running;
    }

    /** Stops at once and frees the port; the next start loads the data files afresh. */
    public void stop() {
        synchronized (PogoStubServer.class) {
            if (running == this) running = null;
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:18765/" */
    public String baseUrl() {
        return base;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) System.setProperty("pogo.stub.data", args[1]);
        PogoStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("pogo.stub.port", DEFAULT_PORT));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Pogo stub server on " + s.baseUrl() + "PogoServer, SSO login " + s.baseUrl()
                + "sso/login, data " + s.store.dataDir() + ", users " + s.store.logins());
        new CountDownLatch(1).await();
    }

    static Path findDataDir() {
        String p = System.getProperty("pogo.stub.data", System.getenv("POGO_STUB_DATA"));
        if (p != null && !p.isEmpty()) return Paths.get(p).toAbsolutePath();
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path c = d.resolve("stubs/server/data");
            if (Files.isDirectory(c)) return c;
        }
        return Paths.get("data").toAbsolutePath();
    }

    // ---- what tests change and read -------------------------------------------------------------

    /** Back to the data files' state: passwords, flags and apps as there; no tokens, push tokens or codes. */
    public void reset() {
        try {
            store.reload();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        delayMillis = 0;
        appListAnswer = null;
    }

    /** Raises an app's version by one (its bundle URL changes with it); returns the new version. */
    public int bumpAppVersion(int appId) {
        return store.bumpAppVersion(appId);
    }

    /** Takes the app out of the user's list. */
    public void withdrawApp(String user, int appId) {
        synchronized (store) {
            store.requireUser(user).apps.remove(Integer.valueOf(appId));
        }
    }

    /** The token is refused from now on (ErrorCode 01); false if this server never issued it. */
    public boolean expireToken(String token) {
        return store.expireToken(token);
    }

    /** The launcher version this server holds: requests with an older appVersion get SUCCESS_WITH_APPUPDATE. */
    public void setServerAppVersion(String version, boolean mandatory) {
        synchronized (store) {
            store.launcherVersion = version;
            store.launcherMandatory = mandatory;
        }
    }

    /** The push token kept for the user, or null. */
    public String pushToken(String user) {
        synchronized (store) {
            return store.requireUser(user).pushToken;
        }
    }

    /** The last 2nd-factor code generated for the user, or null. */
    public String lastTwoFactorCode(String user) {
        synchronized (store) {
            return store.requireUser(user).lastTwoFactorCode;
        }
    }

    /** Whether this is the user's password now. */
    public boolean passwordIs(String user, String password) {
        synchronized (store) {
            return store.requireUser(user).password.equals(password);
        }
    }

    /** The user of a valid (issued, unexpired) token, or null. */
    public String tokenUser(String token) {
        StubStore.User u = store.validUser(token);
        return u == null ? null : u.login;
    }

    /** Every answer of /PogoServer waits this long first (for time-out tests); 0 for none. */
    public void setResponseDelayMillis(long millis) {
        delayMillis = millis;
    }

    /** UserApplicationList answers this pogoRootList (JSON) instead of the user's apps; null for the apps. */
    public void setAppListAnswer(String pogoRootList) {
        appListAnswer = pogoRootList;
    }

    // ---- the SSO service's operations, as its pages' scripts do them ---------------------------

    /**
     * Signs in as the login page does: the JSON string that page hands to Android.onLoginSuccess
     * (username, token, userfullname, customeruserid, customerid, email).
     * @throws SsoException with the message the page hands to Android.onLoginError
     */
    public String ssoLogin(String user, String password) {
        return ssoLoginSession(user, password)[1];
    }

    /**
     * Renews as the silent renew page does, for the SSO session that issued this token (even an
     * expired one): the new token that page hands to Android.onSilentRenewSuccess.
     * @throws SsoException with the message the page hands to Android.onSilentRenewError
     */
    public String ssoRenew(String token) {
        StubStore.Session s = store.anySession(token);
        return renewSso(s == null ? null : s.ssoId);
    }

    /** {ssoSessionId, loginInfoJson} */
    private String[] ssoLoginSession(String user, String password) {
        StubStore.User u;
        try {
            u = store.checkPassword(user, password);
        } catch (StubStore.Refusal r) {
            throw new SsoException(r.getMessage());
        }
        String sso = store.newSsoSession(u);
        String token = store.issueToken(u, sso);
        try {
            JSONObject info = new JSONObject();
            info.put("username", u.login);
            info.put("token", token);
            info.put("userfullname", u.fullName);
            info.put("customeruserid", u.customerUserId);
            info.put("customerid", u.customerId);
            info.put("email", u.email);
            return new String[]{sso, info.toString()};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String renewSso(String ssoId) {
        String login = store.ssoSessionUser(ssoId);
        StubStore.User u = store.user(login);
        if (u == null) throw new SsoException("Sessão de login não encontrada; entre novamente.");
        if (!u.active) throw new SsoException("Acesso negado: usuário bloqueado.");
        return store.issueToken(u, ssoId);
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/PogoServer")) {
                if (!method.equals("POST")) send(ex, 405, "text/plain", bytes("POST only"));
                else servlet(ex);
            } else if (path.equals("/sso/login")) {
                ssoLoginPage(ex, method.equals("POST"));
            } else if (path.equals("/sso/silentrenew")) {
                send(ex, 200, "text/html; charset=utf-8", bytes(SILENT_RENEW_PAGE));
            } else if (path.equals("/sso/renew")) {
                ssoRenewCall(ex);
            } else if (path.equals("/sso/logout")) {
                store.endSsoSession(cookie(ex, SSO_COOKIE));
                ex.getResponseHeaders().add("Set-Cookie", SSO_COOKIE + "=; Path=/sso; Max-Age=0");
                send(ex, 200, "text/html; charset=utf-8", bytes(page("Sessão encerrada", "<p>Você saiu.</p>")));
            } else if (path.equals("/helpdesk")) {
                send(ex, 200, "text/html; charset=utf-8", bytes(page("Helpdesk",
                        "<h1>Helpdesk</h1><p>Suporte Pogo Enterprise: suporte@example.com</p>")));
            } else if (path.startsWith("/apps/")) {
                appBundle(ex, path);
            } else if (path.startsWith("/web/")) {
                sendFile(ex, store.dataDir().resolve("web"), path.substring(5));
            } else if (path.startsWith("/files/")) {
                if (store.validUser(bearer(ex)) == null) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Bearer");
                    send(ex, 401, "text/plain", bytes("Unauthorized"));
                } else {
                    sendFile(ex, store.dataDir().resolve("files"), path.substring(7));
                }
            } else if (path.startsWith("/db/") && path.endsWith(".zip")) {
                String name = path.substring(4, path.length() - 4) + ".db";
                Path db = safe(store.dataDir().resolve("db"), name);
                if (db == null || !Files.isRegularFile(db)) send(ex, 404, "text/plain", bytes("Not found"));
                else send(ex, 200, "application/zip", zipOf(db.getParent(), List.of(db), null, null));
            } else if (path.startsWith("/update/")) {
                sendFile(ex, store.dataDir().resolve("update"), path.substring(8));
            } else if (path.startsWith("/icons/")) {
                send(ex, 200, "image/png", ICON);
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain; charset=utf-8", bytes("Pogo stub server. POST " + base + "PogoServer; SSO "
                        + base + "sso/login; users " + store.logins() + "\n"));
            } else {
                send(ex, 404, "text/plain", bytes("Not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", bytes("Stub server error: " + e));
            } catch (Exception ignored) {
                // answer already started
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The file under root, or null if the name leaves it. */
    private static Path safe(Path root, String name) {
        Path r = root.toAbsolutePath().normalize();
        Path f = r.resolve(name).normalize();
        return f.startsWith(r) && !f.equals(r) ? f : null;
    }

    private static void sendFile(HttpExchange ex, Path root, String name) throws IOException {
        name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        Path f = safe(root, name);
        if (f != null && Files.isDirectory(f)) f = f.resolve("index.html");
        if (f == null || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", bytes("Not found"));
            return;
        }
        send(ex, 200, contentType(f.getFileName().toString()), Files.readAllBytes(f));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt") || n.endsWith(".csv")) return "text/plain; charset=utf-8";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return h.substring(7).trim();
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs == null) return null;
        for (String h : hs) {
            for (String part : h.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    // ---- bundles and zips -----------------------------------------------------------------------

    private void appBundle(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/apps/(\\d+)/bundle\\.zip").matcher(path);
        JSONObject app = m.matches() ? store.app(Integer.parseInt(m.group(1))) : null;
        String folder = app == null ? null : app.optString("bundle", null);
        Path dir = folder == null ? null : safe(store.dataDir().resolve("apps"), folder);
        if (dir == null || !Files.isDirectory(dir)) {
            send(ex, 404, "text/plain", bytes("Not found"));
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList());
        }
        String info;
        synchronized (store) {
            info = "{\"ApplicationId\":" + app.optInt("ApplicationId") + ",\"ApplicationVersion\":"
                    + app.optInt("ApplicationVersion") + "}";
        }
        send(ex, 200, "application/zip", zipOf(dir.getParent(), files, folder + "/bundle-info.json", info));
    }

    /**
     * Zips files by their names relative to root. For a bundle (root = data/apps, files under one
     * folder) the folder's own entry comes first, so the zip's first entry is its one root folder.
     */
    static byte[] zipOf(Path root, List<Path> files, String extraName, String extraText) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            List<String> dirsDone = new ArrayList<>();
            for (Path f : files) {
                String rel = root.relativize(f).toString().replace('\\', '/');
                // parent folders first, each once
                String[] parts = rel.split("/");
                StringBuilder d = new StringBuilder();
                for (int i = 0; i < parts.length - 1; i++) {
                    d.append(parts[i]).append('/');
                    if (!dirsDone.contains(d.toString())) {
                        dirsDone.add(d.toString());
                        z.putNextEntry(new ZipEntry(d.toString()));
                        z.closeEntry();
                    }
                }
                if (Files.isDirectory(f)) {
                    if (!dirsDone.contains(rel + "/")) {
                        dirsDone.add(rel + "/");
                        z.putNextEntry(new ZipEntry(rel + "/"));
                        z.closeEntry();
                    }
                    continue;
                }
                z.putNextEntry(new ZipEntry(rel));
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
            if (extraName != null) {
                z.putNextEntry(new ZipEntry(extraName));
                z.write(bytes(extraText));
                z.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    // ---- the servlets -----------------------------------------------------------------------------

    /** A servlet's answer: status, error fields and JSON body. */
    private static final class Answer {
        String status = "SUCCESS", type, code, message, json;

        static Answer ok(String json) {
            Answer a = new Answer();
            a.json = json;
            return a;
        }

        static Answer error(String type, String code, String message) {
            Answer a = new Answer();
            a.status = "ERROR";
            a.type = type;
            a.code = code;
            a.message = message;
            return a;
        }
    }

    private void servlet(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        boolean gz = "1".equals(ex.getRequestHeaders().getFirst("X-Pogo-Compressed"))
                || (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b);
        Answer a;
        String envelope = "";
        try {
            envelope = new String(gz ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw,
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            envelope = null;
        }
        String name = tag(envelope, "pogoServletName");
        if (envelope == null || name == null) {
            a = Answer.error("RUNTIME_ERROR", "00", "Envelope de requisição inválido.");
        } else {
            try {
                a = dispatch(name, tag(envelope, "userSessionToken"), body(envelope));
            } catch (JSONException e) {
                a = Answer.error("RUNTIME_ERROR", "00", "Corpo JSON inválido para " + name + ": " + e.getMessage());
            }
        }
        String update = null;
        synchronized (store) {
            if (a.status.equals("SUCCESS") && envelope != null
                    && compareVersions(tag(envelope, "appVersion"), store.launcherVersion) < 0) {
                a.status = "SUCCESS_WITH_APPUPDATE";
                update = "<AppUpdate><Mandatory>" + (store.launcherMandatory ? "1" : "0") + "</Mandatory>"
                        + "<DownloadURL>" + xml(base + "update/" + store.launcherApk) + "</DownloadURL>"
                        + "<appVersion>" + xml(store.launcherVersion) + "</appVersion>"
                        + "<Description>" + xml(store.launcherDescription) + "</Description></AppUpdate>";
            }
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        x.append("<tns:PogoServletResponseEnvelope xmlns:tns=\"http://schema.example/MessageSchema\">");
        x.append("<EnvelopHeader><pogoServletName>").append(xml(name == null ? "" : name)).append("</pogoServletName>");
        x.append("<ExecutionStatus>").append(a.status).append("</ExecutionStatus>");
        if (a.type != null) {
            x.append("<MessageType>").append(a.type).append("</MessageType>");
            x.append("<ErrorCode>").append(a.code).append("</ErrorCode>");
            x.append("<ErrorMessage>").append(xml(a.message)).append("</ErrorMessage>");
        }
        if (update != null) x.append(update);
        x.append("</EnvelopHeader>");
        if (a.json != null) {
            x.append("<EnvelopJSONBody><![CDATA[").append(a.json.replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></EnvelopJSONBody>");
        }
        x.append("</tns:PogoServletResponseEnvelope>");
        byte[] out = bytes(x.toString());
        long delay = delayMillis;
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (gz) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(bos)) {
                g.write(out);
            }
            send(ex, 200, "application/octet-stream", bos.toByteArray());
        } else {
            send(ex, 200, "text/xml; charset=utf-8", out);
        }
    }

    private Answer dispatch(String name, String token, Object body) throws JSONException {
        switch (name) {
            case "ValidateUserLogin":
                return validateUserLogin(body, null);
            case "CheckLoginExpiration":
                return validateUserLogin(body, token);
            case "ChangeUserPassword":
                return changeUserPassword(body, token);
            case "Echo":
                return Answer.ok(wrap("java.lang.String", body == null ? "" : body));
            case "RegisterDeviceForPushNotification": {
                StubStore.Session s = store.anySession(token);     // a logged-out device sends its last token
                StubStore.User u = s == null ? null : store.user(s.login);
                if (u == null) return Answer.error("BUSINESS_ERROR", "01", "Sessão expirada; entre novamente.");
                String push = body instanceof JSONObject ? ((JSONObject) body).optString("pushToken", "") : "";
                store.setPushToken(u, push);
                JSONObject r = new JSONObject();
                r.put("pushToken", push);
                r.put("registered", !push.trim().isEmpty());
                return Answer.ok(wrap(PUSH_INFO, r));
            }
            case "Send2FactorAuthenticationCodeToUser":
            case "UserApplicationList": {
                StubStore.User u = store.validUser(token);
                if (u == null) return Answer.error("BUSINESS_ERROR", "01", "Sessão expirada; entre novamente.");
                if (!u.active) return Answer.error("BUSINESS_ERROR", "03", "Acesso negado: usuário bloqueado.");
                if (u.mustChangePassword)
                    return Answer.error("BUSINESS_ERROR", "02", "É necessário trocar a senha.");
                if (name.equals("UserApplicationList")) return Answer.ok(appListAnswer != null
                        ? "{\"pogoRootList\":" + appListAnswer + "}" : wrap(APP_INFO, store.appList(u, base)));
                JSONObject r = new JSONObject();
                r.put("code", store.newTwoFactorCode(u));
                r.put("email", u.email);
                return Answer.ok(wrap(TWO_FACTOR, r));
            }
            default:
                return Answer.error("RUNTIME_ERROR", "00", "Servlet não encontrado: " + name);
        }
    }

    private Answer validateUserLogin(Object body, String sessionToken) throws JSONException {
        JSONObject in = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
        String login = in.optString("userName"), password = in.optString("password");
        StubStore.User u = store.user(login);
        String token;
        if (sessionToken != null && u != null && store.validUser(sessionToken) == u) {
            // CheckLoginExpiration with a live session of this user: the session goes on
            if (!u.active) return Answer.error("BUSINESS_ERROR", "03", "Acesso negado: usuário bloqueado.");
            token = sessionToken.trim();
        } else {
            if (sessionToken != null && u != null && password.isEmpty())
                return Answer.error("BUSINESS_ERROR", "01", "Sessão expirada; entre novamente.");
            try {
                u = store.checkPassword(login, password);
            } catch (StubStore.Refusal r) {
                return Answer.error("BUSINESS_ERROR", r.code, r.getMessage());
            }
            token = null;
        }
        if (u.mustChangePassword) return Answer.error("BUSINESS_ERROR", "02", "É necessário trocar a senha.");
        if (token == null) token = store.issueToken(u, null);
        return Answer.ok(loginResponse(u, token));
    }

    private Answer changeUserPassword(Object body, String sessionToken) throws JSONException {
        JSONObject in = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
        String login = in.optString("userName");
        if (login.trim().isEmpty()) {
            StubStore.User su = store.validUser(sessionToken);
            if (su != null) login = su.login;
        }
        String newPassword = in.optString("newPassword");
        StubStore.User u;
        try {
            u = store.checkPassword(login, in.optString("password"));
        } catch (StubStore.Refusal r) {
            return Answer.error("BUSINESS_ERROR", r.code,
                    r.code.equals("00") ? "Usuário ou senha atual incorretos." : r.getMessage());
        }
        if (newPassword.trim().isEmpty()) return Answer.error("BUSINESS_ERROR", "00", "Informe a nova senha.");
        if (newPassword.equals(in.optString("password")))
            return Answer.error("BUSINESS_ERROR", "00", "A nova senha deve ser diferente da atual.");
        store.changePassword(u, newPassword);
        return Answer.ok(loginResponse(u, store.issueToken(u, null)));
    }

    private String loginResponse(StubStore.User u, String token) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("login", u.login);
        r.put("token", token);
        r.put("fullName", u.fullName);
        r.put("customerUserId", String.valueOf(u.customerUserId));
        r.put("supervisorFullName", u.supervisorFullName);
        JSONArray entries = new JSONArray();
        synchronized (store) {
            for (Map.Entry<String, String> e : u.appSettings.entrySet())
                entries.put(new JSONObject().put("string", new JSONArray().put(e.getKey()).put(e.getValue())));
        }
        r.put("appSettings", new JSONArray().put(new JSONObject().put("entry", entries)));
        return wrap(LOGIN_RESPONSE, r);
    }

    /** {"pogoRootList":[{"<class name>": value}]}, non-ASCII as \\u escapes so any client charset reads it. */
    static String wrap(String className, Object value) throws JSONException {
        String s = new JSONObject().put("pogoRootList", new JSONArray().put(new JSONObject().put(className, value))).toString();
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x7f) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /** The request's JSON body: the value of pogoRootList[0]'s one entry, or null if none. */
    private static Object body(String envelope) throws JSONException {
        Matcher m = Pattern.compile("<EnvelopJSONBody>\\s*<!\\[CDATA\\[(.*?)]]>\\s*</EnvelopJSONBody>", Pattern.DOTALL)
                .matcher(envelope);
        if (!m.find() || m.group(1).trim().isEmpty()) return null;
        JSONObject root = new JSONObject(m.group(1));
        JSONObject first = root.getJSONArray("pogoRootList").optJSONObject(0);
        if (first == null || first.length() == 0) return null;
        return first.get((String) first.keys().next());
    }

    private static String tag(String envelope, String name) {
        if (envelope == null) return null;
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(envelope);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Negative if a is older than b; a version that is missing or has no digits counts as oldest. */
    static int compareVersions(String a, String b) {
        String[] x = versionParts(a), y = versionParts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    /** The numbers of the first "1.2.3" found in a version name ("4.6.15-debug" gives 4, 6, 15). */
    private static String[] versionParts(String v) {
        Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(v == null ? "" : v);
        return m.find() ? m.group().split("\\.") : new String[0];
    }

    /** XML text with markup and non-ASCII characters escaped. */
    private static String xml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '&') sb.append("&amp;");
            else if (c == '"') sb.append("&quot;");
            else if (c < 0x7f) sb.append(c);
            else sb.append("&#").append((int) c).append(';');
        }
        return sb.toString();
    }

    // ---- the SSO pages ----------------------------------------------------------------------------

    private void ssoLoginPage(HttpExchange ex, boolean post) throws IOException {
        if (!post) {
            send(ex, 200, "text/html; charset=utf-8", bytes(loginForm("", "")));
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        String user = form.getOrDefault("username", "");
        try {
            String[] s = ssoLoginSession(user, form.getOrDefault("password", ""));
            ex.getResponseHeaders().add("Set-Cookie", SSO_COOKIE + "=" + s[0] + "; Path=/sso; HttpOnly");
            send(ex, 200, "text/html; charset=utf-8", bytes(page("Conectado",
                    "<p>Conectado como " + html(user) + ".</p><script>if (window.Android) Android.onLoginSuccess("
                            + js(s[1]) + ");</script>")));
        } catch (SsoException e) {
            send(ex, 200, "text/html; charset=utf-8", bytes(loginForm(user, e.getMessage())
                    .replace("</body>", "<script>if (window.Android) Android.onLoginError(" + js(e.getMessage())
                            + ");</script></body>")));
        }
    }

    private void ssoRenewCall(HttpExchange ex) throws IOException {
        String sso = cookie(ex, SSO_COOKIE);
        if (sso == null) {
            StubStore.Session s = store.anySession(bearer(ex));
            if (s != null) sso = s.ssoId;
        }
        JSONObject r = new JSONObject();
        try {
            try {
                r.put("token", renewSso(sso));
            } catch (SsoException e) {
                r.put("error", e.getMessage());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json; charset=utf-8", bytes(r.toString()));
    }

    private static String loginForm(String user, String error) {
        return page("Entrar - Pogo Enterprise",
                "<h1>Pogo Enterprise</h1>"
                        + (error.isEmpty() ? "" : "<p id=\"error\" style=\"color:#c00\">" + html(error) + "</p>")
                        + "<form method=\"post\" action=\"/sso/login\">"
                        + "<p><label>Usuário <input name=\"username\" id=\"username\" value=\"" + html(user) + "\"></label></p>"
                        + "<p><label>Senha <input name=\"password\" id=\"password\" type=\"password\"></label></p>"
                        + "<p><button type=\"submit\">Entrar</button></p></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + html(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JavaScript string literal, safe inside a script element. */
    private static String js(String s) {
        return JSONObject.quote(s).replace("<", "\\u003c").replace(">", "\\u003e");
    }

    private static final String SILENT_RENEW_PAGE = page("SSO silent renew",
            "<p>SSO</p><script>"
                    + "function renewToken() {"
                    + " var x = new XMLHttpRequest(); x.open('POST', '/sso/renew', true); x.withCredentials = true;"
                    + " x.onload = function () {"
                    + "  var r = {}; try { r = JSON.parse(x.responseText); } catch (e) { r = {error: 'Resposta inválida'}; }"
                    + "  if (!window.Android) return;"
                    + "  if (r.token) Android.onSilentRenewSuccess(r.token); else Android.onSilentRenewError(r.error || 'Erro');"
                    + " };"
                    + " x.onerror = function () { if (window.Android) Android.onSilentRenewError('Sem conexão com o serviço de login'); };"
                    + " x.send('');"
                    + "}</script>");

    /** A 1x1 PNG for every app icon. */
    private static final byte[] ICON = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
}
