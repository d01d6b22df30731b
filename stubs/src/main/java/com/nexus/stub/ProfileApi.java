package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's "my profile" endpoints: personal, location and academic details,
 * the password, privacy and notification preferences, and the profile photo. Profile keys live
 * on the user's row; preferences in table "preferences".
 */
final class ProfileApi implements StubServer.Module {

    static final List<String> TEXT_KEYS = List.of("name", "email", "username", "location", "timezone", "locale",
            "bio", "date_of_birth", "course", "qualification", "university", "contact_phone", "professional_title",
            "expertise", "publications", "industry_experience", "awards", "speaking_engagements");
    static final List<String> LECTURER_KEYS = List.of("qualification", "university", "professional_title",
            "expertise", "publications", "industry_experience", "awards", "speaking_engagements");
    static final List<String> PREFERENCE_FLAGS = List.of("show_email", "show_phone", "show_online_status",
            "notify_email_contact", "notify_email_message", "notify_email_announcement", "notify_browser");

    static Map<String, Object> profile(Row u) {
        String role = u.str("role");
        Map<String, Object> student = null;
        Map<String, Object> lecturer = null;
        if ("student".equals(role)) {
            student = Json.obj("course", u.str("course"), "university", u.str("university"),
                    "year_of_study", u.get("year_of_study"), "contact_phone", u.str("contact_phone"));
        } else if ("lecturer".equals(role)) {
            lecturer = Json.obj();
            for (String key : LECTURER_KEYS) {
                lecturer.put(key, u.str(key));
            }
        }
        return Json.obj("id", u.id(), "name", u.str("name"), "username", u.str("username"), "email", u.str("email"),
                "role", role, "bio", u.str("bio"), "location", u.str("location"), "timezone", u.str("timezone"),
                "locale", u.str("locale"), "date_of_birth", u.str("date_of_birth"), "avatar_url", u.str("avatar_url"),
                "initials", initials(u.str("name")),
                "display_id", role.substring(0, 3).toUpperCase(Locale.ROOT) + "-" + String.format("%04d", u.id()),
                "email_verified", u.bool("email_verified"), "is_verified", u.bool("is_verified"),
                "student", student, "lecturer", lecturer);
    }

    static String initials(String name) {
        String[] parts = name == null ? new String[0] : name.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return "?";
        }
        String last = parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : "";
        return (parts[0].substring(0, 1) + last).toUpperCase(Locale.ROOT);
    }

    static Row preferences(Store s, long userId) {
        Row p = s.table("preferences").first(x -> x.num("user_id") == userId);
        if (p == null) {
            p = s.table("preferences").insert(Row.of("user_id", userId, "profile_visibility", "university",
                    "show_email", false, "show_phone", true, "show_online_status", true, "notify_email_contact", false,
                    "notify_email_message", true, "notify_email_announcement", true, "notify_browser", false));
        }
        return p;
    }

    static Map<String, Object> preferencesOut(Row p) {
        Map<String, Object> out = Json.obj("profile_visibility", p.str("profile_visibility"));
        PREFERENCE_FLAGS.forEach(flag -> out.put(flag, p.bool(flag)));
        return out;
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/profile", req -> profile(req.user));
        r.on("PUT", "/profile", req -> {
            Row me = req.user;
            if (req.has("name") && (req.text("name") == null || req.text("name").isBlank())) {
                throw Http.invalid("name", "The name field is required.");
            }
            String email = req.text("email");
            if (email != null) {
                if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw Http.invalid("email", "The email must be a valid email address.");
                }
                if (s.table("users").first(u -> u.id() != me.id() && u.str("email").equalsIgnoreCase(email.trim())) != null) {
                    throw Http.invalid("email", "The email has already been taken.");
                }
            }
            String username = req.text("username");
            if (username != null && s.table("users").first(u -> u.id() != me.id()
                    && username.trim().equalsIgnoreCase(u.str("username"))) != null) {
                throw Http.invalid("username", "The username has already been taken.");
            }
            String dob = req.text("date_of_birth");
            if (dob != null && !dob.isBlank() && !dob.trim().matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw Http.invalid("date_of_birth", "The date of birth must be a date (YYYY-MM-DD).");
            }
            if (req.has("year_of_study") && req.text("year_of_study") != null) {
                Long year = req.longOf("year_of_study");
                if (year == null || year < 1 || year > 7) {
                    throw Http.invalid("year_of_study", "The year of study must be between 1 and 7.");
                }
                me.set("year_of_study", year.intValue());
            }
            for (String key : TEXT_KEYS) {
                // Absent keys stay as they were; "" clears a value.
                if (req.has(key)) {
                    String value = req.text(key);
                    me.set(key, value == null || value.isBlank() ? null : value.trim());
                }
            }
            return profile(me);
        });
        r.on("PUT", "/profile/password", req -> {
            Row me = req.user;
            String current = req.text("current_password");
            String password = req.text("password");
            if (current == null || !current.equals(me.str("password"))) {
                throw Http.invalid("current_password", "The current password is incorrect.");
            }
            if (password == null || password.length() < 8) {
                throw Http.invalid("password", "The new password must be at least 8 characters.");
            }
            if (!password.equals(req.text("password_confirmation"))) {
                throw Http.invalid("password", "The new password confirmation does not match.");
            }
            me.set("password", password);
            return Json.done("Password updated.");
        });
        r.on("GET", "/profile/preferences", req -> preferencesOut(preferences(s, req.userId())));
        r.on("PUT", "/profile/preferences", req -> {
            Row p = preferences(s, req.userId());
            String visibility = req.text("profile_visibility");
            if (visibility != null) {
                if (!List.of("public", "university", "private").contains(visibility)) {
                    throw Http.invalid("profile_visibility", "The profile visibility must be public, university or private.");
                }
                p.set("profile_visibility", visibility);
            }
            for (String flag : PREFERENCE_FLAGS) {
                Boolean value = req.boolOf(flag);
                if (value != null) {
                    p.set(flag, value);
                }
            }
            return preferencesOut(p);
        });
        r.on("POST", "/profile/avatar", req -> {
            Http.Upload avatar = req.upload("avatar");
            if (avatar == null || avatar.bytes().length == 0) {
                throw Http.invalid("avatar", "The avatar field is required.");
            }
            String name = avatar.filename().toLowerCase(Locale.ROOT);
            boolean image = name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                    || (avatar.contentType() != null && avatar.contentType().startsWith("image/"));
            if (!image) {
                throw Http.invalid("avatar", "The avatar must be a png or jpg image.");
            }
            if (avatar.bytes().length > 5L * 1024 * 1024) {
                throw Http.invalid("avatar", "The avatar may not be larger than 5 MB.");
            }
            return profile(req.user.set("avatar_url", s.saveFile(avatar)));
        });
        r.on("DELETE", "/profile/avatar", req -> profile(req.user.set("avatar_url", null)));
    }
}
