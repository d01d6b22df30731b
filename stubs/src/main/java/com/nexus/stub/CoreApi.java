package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for the platform's sign-in and desktop endpoints: password sign-in, the current user,
 * sign-out, the desktop version and realtime settings, and the uploaded files it serves; also for
 * the Google sign-in service (a device-code flow whose verification page approves the code for
 * {@link #GOOGLE_ACCOUNT}) and the Windows installer download (a small stand-in file).
 */
final class CoreApi implements StubServer.Module {

    /** The seeded account a Google device code is approved for. */
    static final String GOOGLE_ACCOUNT = "student@nexus.test";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The user as the client's UserDto reads it. */
    static Map<String, Object> user(Row u) {
        return Json.obj("id", u.id(), "name", u.str("name"), "email", u.str("email"), "role", u.str("role"),
                "profile_photo_url", u.str("avatar_url"), "avatar", u.str("avatar_url"));
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.open("POST", "/login", req -> {
            String email = req.required("email", "email");
            String password = req.required("password", "password");
            Row user = s.table("users").first(u -> u.str("email").equalsIgnoreCase(email));
            if (user == null || !user.str("password").equals(password)) {
                AdminApi.recordLogin(s, user, email, false);
                throw new Http.Fail(401, "These credentials do not match our records.");
            }
            if ("blacklisted".equals(user.str("status")) || "suspended".equals(user.str("status"))) {
                AdminApi.recordLogin(s, user, email, false);
                throw new Http.Fail(403, "Your account has been suspended. Please contact support.");
            }
            user.set("last_active_at", s.now());
            AdminApi.recordLogin(s, user, email, true);
            return Json.obj("token", s.issueToken(user), "user", user(user));
        });
        r.on("GET", "/user", req -> user(req.user));
        r.on("POST", "/logout", req -> {
            s.revokeToken(req.bearer);
            return Json.done("Logged out.");
        });
        r.on("GET", "/desktop/version", req -> Json.obj(
                "version", System.getProperty("stub.latest_version", "1.0.0"),
                "download_page", System.getProperty("stub.download_page", s.webUrl + "/desktop/windows")));
        r.on("GET", "/desktop/realtime/config", req -> Json.obj("enabled", true, "key", Realtime.KEY,
                "host", "localhost", "port", Integer.parseInt(s.settings.get("ws_port")), "scheme", "http"));
        r.root("GET", "/desktop/windows", false, req -> Http.Res.html("<h1>Nexus Desktop for Windows</h1>"
                + "<p><a href=\"/desktop/windows/download\">Download the installer</a></p>"));
        r.root("GET", "/desktop/windows/download", false, req -> {
            String version = System.getProperty("stub.latest_version", "1.0.0");
            return Http.Res.file("application/octet-stream",
                    ("Stand-in for the Nexus Desktop " + version + " installer.\r\n").getBytes(StandardCharsets.UTF_8),
                    "Nexus-Desktop-Setup-" + version + ".exe");
        });
        googleDeviceFlow(r, s);
        r.root("GET", "/files/{name}", false, req -> {
            Http.Upload file = s.file(req.params.get("name"));
            if (file == null) {
                throw Http.notFound("File");
            }
            return Http.Res.file(file.contentType(), file.bytes(), null);
        });
    }

    /**
     * Device-code flow: start issues a code that lives {@code stub.google_expires_in} seconds
     * (default 120); opening its verification page approves it; poll answers pending, approved
     * (once, with a new token) or expired.
     */
    private static void googleDeviceFlow(Http.Router r, Store s) {
        r.open("POST", "/desktop/google/start", req -> {
            int expiresIn = Integer.getInteger("stub.google_expires_in", 120);
            String userCode = HexFormat.of().withUpperCase().formatHex(bytes(2)) + "-"
                    + HexFormat.of().withUpperCase().formatHex(bytes(2));
            Row code = s.table("device_codes").insert(Row.of("device_code", HexFormat.of().formatHex(bytes(20)),
                    "user_code", userCode, "user_id", null, "expires_at", s.now().plusSeconds(expiresIn)));
            return Json.obj("device_code", code.str("device_code"), "user_code", userCode,
                    "verification_uri", s.webUrl + "/desktop/google/verify?user_code=" + userCode,
                    "expires_in", expiresIn, "interval", 2);
        });
        r.open("GET", "/desktop/google/poll", req -> {
            String deviceCode = req.q("device_code", "");
            Row code = s.table("device_codes").first(c -> c.str("device_code").equals(deviceCode));
            if (code == null || code.time("expires_at").isBefore(s.now())) {
                return Json.obj("status", "expired_token");
            }
            if (code.lng("user_id") == null) {
                return Json.obj("status", "pending");
            }
            s.table("device_codes").remove(code.id());
            Row user = s.user(code.num("user_id"));
            user.set("last_active_at", s.now());
            return Json.obj("status", "approved", "token", s.issueToken(user), "user", user(user));
        });
        // Google's device flow asks the person on the verification page to sign in and approve
        // access, but in this stub, just loading the page with an unexpired code approves it for
        // GOOGLE_ACCOUNT, with no sign-in or consent step.
        r.root("GET", "/desktop/google/verify", false, req -> {
            String userCode = req.q("user_code", "");
            Row code = s.table("device_codes").first(c -> c.str("user_code").equalsIgnoreCase(userCode));
            if (code == null || code.time("expires_at").isBefore(s.now())) {
                return Http.Res.html("<h1>This code is unknown or expired.</h1>");
            }
            Row user = s.table("users").first(u -> u.str("email").equalsIgnoreCase(GOOGLE_ACCOUNT));
            code.set("user_id", user.id());
            return Http.Res.html("<h1>Signed in as " + user.str("name") + " (" + GOOGLE_ACCOUNT + ")</h1>"
                    + "<p>Code " + code.str("user_code") + " approved. You can return to Nexus Desktop.</p>");
        });
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
