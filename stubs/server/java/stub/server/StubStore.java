/*
 * Stand-in for the Pogo servlet server's and the SSO sign-in service's data and sessions, for tests
 * and the run command: users and passwords, issued tokens, SSO sessions, apps and each user's apps,
 * push tokens, 2nd-factor codes and the launcher version offered as an update. Loaded from the plain
 * files in stubs/server/data (users.json, apps.json) and kept in memory; every method is synchronized.
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubStore {

    /** A business refusal: the message, and the error code (00 general, 01, 02, 03). */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        String login, password, fullName, email, supervisorFullName;
        int customerUserId, customerId;
        boolean mustChangePassword, active;
        final Map<String, String> appSettings = new LinkedHashMap<>();
        final List<Integer> apps = new ArrayList<>();
        int defaultHome;
        String pushToken, lastTwoFactorCode;
    }

    static final class Session {
        final String token, login, ssoId;
        long expiresAt;

        Session(String token, String login, String ssoId, long expiresAt) {
            this.token = token;
            this.login = login;
            this.ssoId = ssoId;
            this.expiresAt = expiresAt;
        }
    }

    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();        // by lower-case login
    private final Map<Integer, JSONObject> apps = new LinkedHashMap<>();  // by ApplicationId
    private final Map<String, Session> sessions = new HashMap<>();        // by token
    private final Map<String, String> ssoSessions = new HashMap<>();      // SSO session id -> login
    private static final long TOKEN_TTL_MILLIS = 8L * 3600 * 1000;
    String launcherVersion, launcherDescription, launcherApk;
    boolean launcherMandatory;

    StubStore(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        reload();
    }

    Path dataDir() {
        return dataDir;
    }

    /** Back to the state in the data files: no tokens, sessions, push tokens or codes. */
    synchronized void reload() throws IOException {
        users.clear();
        apps.clear();
        sessions.clear();
        ssoSessions.clear();
        try {
            JSONArray list = read("users.json").getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject j = list.getJSONObject(i);
                User u = new User();
                u.login = j.getString("login");
                u.password = j.getString("password");
                u.fullName = j.optString("fullName");
                u.email = j.optString("email");
                u.supervisorFullName = j.optString("supervisorFullName");
                u.customerUserId = j.optInt("customerUserId");
                u.customerId = j.optInt("customerId");
                u.mustChangePassword = j.optBoolean("mustChangePassword", false);
                u.active = j.optBoolean("active", true);
                JSONObject settings = j.optJSONObject("appSettings");
                if (settings != null) {
                    for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
                        String k = it.next();
                        u.appSettings.put(k, settings.getString(k));
                    }
                }
                users.put(u.login.toLowerCase(Locale.ROOT), u);
            }
            JSONObject appsFile = read("apps.json");
            JSONObject upd = appsFile.getJSONObject("launcherUpdate");
            launcherVersion = upd.getString("appVersion");
            launcherMandatory = upd.optBoolean("mandatory", false);
            launcherDescription = upd.optString("description");
            launcherApk = upd.optString("apkFile", "pogoenterprise.apk");
            JSONArray appList = appsFile.getJSONArray("apps");
            for (int i = 0; i < appList.length(); i++) {
                JSONObject a = appList.getJSONObject(i);
                apps.put(a.getInt("ApplicationId"), a);
            }
            JSONObject userApps = appsFile.getJSONObject("userApps");
            for (Iterator<String> it = userApps.keys(); it.hasNext(); ) {
                String login = it.next();
                User u = users.get(login.toLowerCase(Locale.ROOT));
                if (u == null) continue;
                JSONObject ua = userApps.getJSONObject(login);
                JSONArray ids = ua.getJSONArray("apps");
                for (int i = 0; i < ids.length(); i++) u.apps.add(ids.getInt(i));
                u.defaultHome = ua.optInt("defaultHome");
            }
        } catch (JSONException e) {
            throw new IOException("bad stub data in " + dataDir + ": " + e.getMessage(), e);
        }
    }

    private JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8));
    }

    // ---- users and credentials -------------------------------------------------------------

    synchronized User user(String login) {
        return login == null ? null : users.get(login.trim().toLowerCase(Locale.ROOT));
    }

    synchronized List<String> logins() {
        List<String> l = new ArrayList<>();
        for (User u : users.values()) l.add(u.login);
        return l;
    }

    /** The user whose password this is; refuses unknown users, wrong passwords and inactive users. */
    synchronized User checkPassword(String login, String password) throws Refusal {
        User u = user(login);
        if (u == null || password == null || !u.password.equals(password))
            throw new Refusal("00", "Usuário ou senha inválidos.");
        if (!u.active) throw new Refusal("03", "Acesso negado: usuário bloqueado.");
        return u;
    }

    synchronized void changePassword(User u, String newPassword) {
        u.password = newPassword;
        u.mustChangePassword = false;
    }

    // ---- tokens and sessions ---------------------------------------------------------------

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    synchronized String issueToken(User u, String ssoId) {
        String token = newSecret();
        sessions.put(token, new Session(token, u.login, ssoId, System.currentTimeMillis() + TOKEN_TTL_MILLIS));
        return token;
    }

    /** Any token this server issued, expired or not (null if never issued). */
    synchronized Session anySession(String token) {
        return token == null ? null : sessions.get(token.trim());
    }

    /** The user of a token that is issued and not expired, or null. */
    synchronized User validUser(String token) {
        Session s = anySession(token);
        if (s == null || s.expiresAt <= System.currentTimeMillis()) return null;
        return user(s.login);
    }

    synchronized boolean expireToken(String token) {
        Session s = anySession(token);
        if (s == null) return false;
        s.expiresAt = 0;
        return true;
    }

    synchronized String newSsoSession(User u) {
        String id = newSecret();
        ssoSessions.put(id, u.login);
        return id;
    }

    synchronized String ssoSessionUser(String ssoId) {
        return ssoId == null ? null : ssoSessions.get(ssoId);
    }

    synchronized void endSsoSession(String ssoId) {
        if (ssoId != null) ssoSessions.remove(ssoId);
    }

    // ---- 2nd factor and push ---------------------------------------------------------------

    synchronized String newTwoFactorCode(User u) {
        u.lastTwoFactorCode = String.format("%06d", random.nextInt(1_000_000));
        return u.lastTwoFactorCode;
    }

    synchronized void setPushToken(User u, String pushToken) {
        u.pushToken = (pushToken == null || pushToken.trim().isEmpty()) ? null : pushToken.trim();
    }

    // ---- apps ------------------------------------------------------------------------------

    synchronized JSONObject app(int id) {
        return apps.get(id);
    }

    /** The user's apps as ApplicationInfo entries, with this server's base URL in their links. */
    synchronized JSONArray appList(User u, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : u.apps) {
            JSONObject a = apps.get(id);
            if (a == null) continue;
            JSONObject e = new JSONObject();
            for (String k : new String[]{"ApplicationId", "ApplicationName", "ApplicationDescription",
                    "ApplicationMode", "ApplicationType", "ApplicationVersion", "ApplicationSupportsFullScreen",
                    "AppsCategoryName", "AppsCategoryColor"}) {
                if (a.has(k)) e.put(k, a.get(k));
            }
            e.put("ApplicationIconURL", base + "icons/" + id + ".png");
            String url = a.has("bundle") ? base + "apps/" + id + "/bundle.zip?v=" + a.getInt("ApplicationVersion")
                    : a.optString("url").replace("{base}", base);
            e.put("ApplicationDownloadURL", url);
            e.put("deletedApp", a.optBoolean("deletedApp", false));
            e.put("defaultHome", id == u.defaultHome);
            JSONArray langs = new JSONArray();
            JSONObject names = a.optJSONObject("languages");
            if (names != null) {
                for (Iterator<String> it = names.keys(); it.hasNext(); ) {
                    String lang = it.next();
                    JSONObject l = new JSONObject();
                    l.put("ApplicationId", id);
                    l.put("languageCode", lang);
                    l.put("applicationName", names.getString(lang));
                    langs.put(l);
                }
            }
            e.put("languages", new JSONArray().put(
                    new JSONObject().put("br.com.pogoenterprise.appcenter.data.vo.AppCenterLanguages", langs)));
            out.put(e);
        }
        return out;
    }

    synchronized int bumpAppVersion(int appId) {
        JSONObject a = requireApp(appId);
        try {
            int v = a.getInt("ApplicationVersion") + 1;
            a.put("ApplicationVersion", v);
            return v;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject requireApp(int appId) {
        JSONObject a = apps.get(appId);
        if (a == null) throw new IllegalArgumentException("no app " + appId);
        return a;
    }

    synchronized User requireUser(String login) {
        User u = user(login);
        if (u == null) throw new IllegalArgumentException("no user " + login);
        return u;
    }
}
