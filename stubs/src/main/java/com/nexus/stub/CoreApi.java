package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.util.Map;

/**
 * Stand-in for the platform's sign-in and desktop endpoints: password sign-in, the current user,
 * sign-out, the desktop version and realtime settings, and the uploaded files it serves.
 */
final class CoreApi implements StubServer.Module {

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
        r.on("GET", "/desktop/realtime/config", req -> Json.obj("enabled", false));
        r.root("GET", "/files/{name}", false, req -> {
            Http.Upload file = s.file(req.params.get("name"));
            if (file == null) {
                throw Http.notFound("File");
            }
            return Http.Res.file(file.contentType(), file.bytes(), null);
        });
    }
}
