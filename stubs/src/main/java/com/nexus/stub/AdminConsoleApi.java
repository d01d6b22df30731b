/*
 * Serves the admin console modules from in-memory Store tables: a GET on /admin/operations/{key}
 * picks a builder that reads the tables and returns a title, web path, stats and items whose
 * actions name POST routes registered in this same class. Every route is registered through admin,
 * which calls AdminApi.requireAdmin before its handler runs. Each POST handler checks the record's
 * current state, changes the row and ends in done, which writes an audit_log row; topic moderation
 * verbs and report decisions also write moderation_logs, which logs merges with reviewed
 * ai_reviews rows. The settings handlers read the id-1 rows that seed inserts, so seed has to run
 * before those routes are used.
 */
package com.nexus.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.stub.Store.Row;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's admin web-console modules ({@code GET /admin/operations/{key}} for
 * twenty keys), the actions their records offer, and the announcement, taxonomy, moderation
 * policy and recommendation settings endpoints; every route refuses other roles with 403.
 *
 * <p>Stand-ins, stated here: the job queue is the table "jobs" (status waiting|processing|
 * retrying|failed|completed; "run" completes a job, "retry" puts a failed one back to waiting);
 * moderation decisions taken here are written to "moderation_logs"; every admin action served here
 * is written to "audit_log". Blacklisted keywords, action wording, the moderation policy, the
 * recommendation configuration, the retention period and desktop releases are small tables of
 * their own. Tags are the topics' tag lists plus tags added here (table "tags").
 */
final class AdminConsoleApi implements StubServer.Module {

    private static final String OPS = "/admin/operations";
    private static final Map<String, String> ACTION_TYPES = labels("approve", "Approved", "hide", "Hidden",
            "unhide", "Unhidden", "delete", "Deleted", "warn", "Warned", "suspend", "Suspended", "lock", "Locked",
            "unlock", "Unlocked", "archive", "Archived", "restore", "Restored", "dismiss", "Report dismissed");
    private static final Map<String, String> SOURCES = labels("manual", "Admin action", "ai", "AI moderation",
            "report", "User report");
    private static final Map<String, String> REC_STATUSES = labels("active", "Active", "clicked", "Clicked",
            "dismissed", "Dismissed", "expired", "Expired");
    private static final Map<String, String> ALGORITHMS = labels("quiz_reminder", "Quiz reminder (rule)",
            "group_suggestion", "Group suggestion (rule)", "active_discussion", "Active discussion (rule)");

    private static Map<String, String> labels(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    // ---- response pieces ----

    private static Map<String, Object> module(String title, String webPath, List<?> stats, List<?> items) {
        return Json.data(Json.obj("title", title, "webPath", webPath, "stats", stats, "items", items));
    }

    private static Map<String, Object> stat(String label, Object value, String tone) {
        return Json.obj("label", label, "value", value, "tone", tone);
    }

    private static Map<String, Object> item(long id, String title, String subtitle, String meta, String status,
                                            String tone, List<?> actions) {
        return Json.obj("id", id, "title", title, "subtitle", subtitle, "meta", meta, "status", status,
                "tone", tone, "actions", actions);
    }

    /** An action; extra pairs add per-key fields such as current_value. */
    private static Map<String, Object> action(String key, String label, String tone, String apiPath, Object... extra) {
        Map<String, Object> a = Json.obj("key", key, "label", label, "tone", tone, "api_path", apiPath);
        a.putAll(Json.obj(extra));
        return a;
    }

    private static String ago(Store s, Instant t) {
        if (t == null) {
            return "never";
        }
        long minutes = Duration.between(t, s.now()).toMinutes();
        return minutes < 1 ? "just now" : minutes < 60 ? minutes + " min ago"
                : minutes < 1440 ? minutes / 60 + " h ago" : minutes / 1440 + " d ago";
    }

    private static boolean since(Row row, String key, Instant from) {
        Instant t = row.time(key);
        return t != null && !t.isBefore(from);
    }

    private static Instant today(Store s) {
        return s.now().truncatedTo(ChronoUnit.DAYS);
    }

    private static String enc(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static <T> List<T> newest(List<T> rows, java.util.function.Function<T, Instant> at, int limit) {
        List<T> copy = new ArrayList<>(rows);
        copy.sort(Comparator.comparing(at, Comparator.nullsLast(Comparator.reverseOrder())));
        return copy.subList(0, Math.min(limit, copy.size()));
    }

    // ---- records of what admins do ----

    private static void audit(Store s, Http.Req req, String action, String targetType, Object targetId, String details) {
        s.table("audit_log").insert(Row.of("user_id", req.userId(), "action", action, "target_type", targetType,
                "target_id", targetId, "details", details, "created_at", s.now()));
    }

    /** Writes the audit row and answers the action with its message. */
    private static Map<String, Object> done(Store s, Http.Req req, String action, String type, Object id, String message) {
        audit(s, req, action, type, id, message);
        return Json.done(message);
    }

    private static void modLog(Store s, Long moderatorId, String actionType, String source, String targetType,
                               long targetId, String targetTitle, String reason) {
        s.table("moderation_logs").insert(Row.of("moderator_id", moderatorId, "action_type", actionType,
                "source", source, "target_type", targetType, "target_id", targetId, "target_title", targetTitle,
                "reason", reason, "created_at", s.now()));
    }

    private static Row setting(Store s, String table) {
        return s.table(table).get(1);
    }

    /** An authenticated route for administrators only. */
    private static void admin(Http.Router r, String method, String path, Http.Handler h) {
        r.on(method, path, req -> {
            AdminApi.requireAdmin(req);
            return h.handle(req);
        });
    }

    // ---- seed ----

    @Override
    public void seed(Store s) {
        Instant now = s.now();
        Store.Table jobs = s.table("jobs");
        if (jobs.all().isEmpty()) {
            jobs.insert(Row.of("name", "SendWeeklyDigest", "queue", "mail", "status", "waiting", "attempts", 0L,
                    "error", null, "created_at", now.minus(Duration.ofMinutes(20)), "failed_at", null));
            jobs.insert(Row.of("name", "GenerateRecommendations", "queue", "recommendations", "status", "failed",
                    "attempts", 3L, "error", "Timed out after 60 seconds.", "created_at", now.minus(Duration.ofHours(6)),
                    "failed_at", now.minus(Duration.ofHours(5))));
        }
        jobs.insert(Row.of("name", "ProcessTopicCover", "queue", "media", "status", "processing", "attempts", 1L,
                "error", null, "created_at", now.minus(Duration.ofMinutes(2)), "failed_at", null));
        jobs.insert(Row.of("name", "SendAnnouncementEmails", "queue", "mail", "status", "failed", "attempts", 3L,
                "error", "SMTP connection refused.", "created_at", now.minus(Seed.days(1)),
                "failed_at", now.minus(Duration.ofHours(20))));

        if (s.table("flags").all().isEmpty()) {
            s.table("flags").insert(Row.of("reporter_id", 4L, "target_type", "topic", "target_id", 4L, "reason", "spam",
                    "details", "Links to a paid exam-answers site.", "status", "pending", "created_at", now.minus(Duration.ofHours(2))));
        }

        Store.Table keywords = s.table("blacklisted_keywords");
        for (String k : List.of("essay mill", "buy followers", "exam answers for sale")) {
            keywords.insert(Row.of("keyword", k, "created_at", now.minus(Seed.days(40))));
        }

        Store.Table settings = s.table("action_settings");
        actionSetting(settings, "approve", "Approve", "Publish the content as it is.", null);
        actionSetting(settings, "hide", "Hide", "Hide the content from everyone but staff.", null);
        actionSetting(settings, "delete", "Delete", "Remove the content for good.", null);
        actionSetting(settings, "warn", "Warn author", "Send the author a formal warning.", null);
        actionSetting(settings, "suspend", "Suspend author", "Block the author from signing in.", 7L);

        s.table("moderation_policy").insert(Row.of("id", 1L, "ai_confidence_threshold", 0.7,
                "ai_auto_reject_threshold", 0.98, "auto_publish_timeout_minutes", 60L, "max_retry_attempts", 3L,
                "retry_delay_seconds", 60L, "ai_fallback_policy", "unreviewed", "exempt_roles", new ArrayList<>(List.of("administrator")),
                "queue_enabled", true, "moderation_enabled", true));
        s.table("recommendation_config").insert(Row.of("id", 1L, "recommendation_cache_ttl_seconds", 3600L,
                "default_recommendation_limit", 10L, "cold_start_confidence_threshold", 0.5,
                "recommendation_expiration_days", 14L, "rule_weight_percent", 100L, "gorse_weight_percent", 0L,
                "gorse_fallback_behavior", "rule_based_only", "max_recommendations_displayed", 10L));
        s.table("retention").insert(Row.of("id", 1L, "days", 90L));

        Store.Table releases = s.table("desktop_releases");
        releases.insert(Row.of("version", "0.9.2", "channel", "stable", "status", "superseded",
                "notes", "Offline cache and tray icon.", "published_at", now.minus(Seed.days(60))));
        releases.insert(Row.of("version", "1.0.0", "channel", "stable", "status", "published",
                "notes", "First general release for Windows.", "published_at", now.minus(Seed.days(14))));
        releases.insert(Row.of("version", "1.1.0", "channel", "beta", "status", "draft",
                "notes", "Realtime messaging and admin console.", "published_at", null));

        modLog(s, null, "hide", "ai", "topic", 3, "Week 1 reading discussion", "Low confidence; hidden for review.");
        s.table("moderation_logs").all().get(0).set("created_at", now.minus(Seed.days(3)));
        modLog(s, 1L, "unhide", "manual", "topic", 3, "Week 1 reading discussion", "Reviewed: on topic.");
        s.table("moderation_logs").all().get(1).set("created_at", now.minus(Seed.days(3).minusHours(2)));
        s.table("audit_log").insert(Row.of("user_id", 1L, "action", "moderation_policy.update", "target_type",
                "settings", "target_id", 1L, "details", "Exempted administrators from AI moderation.",
                "created_at", now.minus(Seed.days(20))));
    }

    private static void actionSetting(Store.Table t, String key, String label, String description, Long days) {
        t.insert(Row.of("action_key", key, "label", label, "description", description,
                "confirm_title", label + " this content?", "confirm_body", "This is applied at once.",
                "confirm_button", label, "success_message", label + " done.", "duration_days", days, "enabled", true));
    }

    // ---- routes ----

    @Override
    public void routes(Http.Router r, Store s) {
        admin(r, "GET", OPS + "/{key}", req -> switch (req.params.get("key")) {
            case "notifications" -> notifications(s);
            case "topics" -> topics(s);
            case "groups" -> groups(s);
            case "quizzes" -> quizzes(s);
            case "notices" -> notices(s);
            case "taxonomy" -> taxonomy(s);
            case "archive" -> archive(s);
            case "action-settings" -> actionSettings(s);
            case "pending-jobs" -> jobs(s, false);
            case "failed-jobs" -> jobs(s, true);
            case "moderation-overview" -> moderationOverview(s);
            case "moderation-logs" -> moderationLogs(s, req);
            case "moderation-policy" -> moderationPolicy(s);
            case "recommendations" -> recommendations(s, req);
            case "audit" -> auditLog(s);
            case "reports" -> reports(s);
            case "participation-leaderboard" -> leaderboard(s);
            case "desktop-release" -> desktopRelease(s);
            case "support" -> support(s);
            case "lecturers" -> lecturers(s);
            default -> throw Http.notFound("Admin module");
        });
        notificationRoutes(r, s);
        contentRoutes(r, s);
        taxonomyRoutes(r, s);
        noticeRoutes(r, s);
        settingsRoutes(r, s);
        queueAndModerationRoutes(r, s);
    }

    // ---- notifications ----

    private static Map<String, Object> notifications(Store s) {
        List<Row> all = s.table("notifications").all();
        List<Object> items = new ArrayList<>();
        for (Row n : newest(all, x -> x.time("created_at"), 25)) {
            boolean read = n.bool("read");
            List<Object> actions = new ArrayList<>();
            if (!read) {
                actions.add(action("mark_read", "Mark Read", "neutral", OPS + "/notifications/" + n.id() + "/read"));
            }
            actions.add(action("delete", "Delete", "danger", OPS + "/notifications/" + n.id() + "/delete"));
            items.add(item(n.id(), n.str("title"), "To " + s.userName(n.lng("user_id")) + " - " + n.str("body"),
                    n.str("type") + " - " + ago(s, n.time("created_at")), read ? "read" : "unread", read ? "slate" : "info", actions));
        }
        long unread = all.stream().filter(n -> !n.bool("read")).count();
        return module("Notifications", "/notifications", List.of(
                stat("Sent", all.size(), "info"), stat("Unread", unread, unread > 0 ? "warning" : "success"),
                stat("Sent today", all.stream().filter(n -> since(n, "created_at", today(s))).count(), "info"),
                stat("Announcements", all.stream().filter(n -> "announcement".equals(n.str("type"))).count(), "info")), items);
    }

    private static void notificationRoutes(Http.Router r, Store s) {
        admin(r, "POST", OPS + "/notifications/{id}/read", req -> {
            Row n = s.table("notifications").require(req.id("id"), "Notification");
            n.set("read", true);
            return done(s, req, "notification.mark_read", "notification", n.id(), "Notification \"" + n.str("title") + "\" marked read.");
        });
        admin(r, "POST", OPS + "/notifications/{id}/delete", req -> {
            Row n = s.table("notifications").require(req.id("id"), "Notification");
            s.table("notifications").remove(n.id());
            return done(s, req, "notification.delete", "notification", n.id(), "Notification \"" + n.str("title") + "\" deleted.");
        });
    }

    // ---- topics, groups, quizzes, archive ----

    private static String topicStatus(Row t) {
        return "archived".equals(t.str("status")) ? "archived" : t.bool("is_hidden") ? "hidden"
                : t.bool("is_locked") ? "locked" : t.bool("is_pinned") ? "pinned" : t.bool("is_featured") ? "featured"
                : t.str("status");
    }

    private static Map<String, Object> topics(Store s) {
        List<Row> all = s.table("topics").all();
        List<Object> items = new ArrayList<>();
        for (Row t : newest(all, x -> x.time("updated_at"), 30)) {
            String base = OPS + "/topics/" + t.id() + "/";
            boolean archived = "archived".equals(t.str("status"));
            List<Object> actions = new ArrayList<>();
            actions.add(t.bool("is_pinned") ? action("unpin", "Unpin", "neutral", base + "unpin") : action("pin", "Pin", "neutral", base + "pin"));
            actions.add(t.bool("is_featured") ? action("unfeature", "Unfeature", "neutral", base + "unfeature")
                    : action("feature", "Feature", "neutral", base + "feature"));
            actions.add(t.bool("is_locked") ? action("unlock", "Unlock", "neutral", base + "unlock") : action("lock", "Lock", "warning", base + "lock"));
            actions.add(t.bool("is_hidden") ? action("unhide", "Unhide", "neutral", base + "unhide") : action("hide", "Hide", "warning", base + "hide"));
            actions.add(archived ? action("restore", "Restore", "success", base + "restore") : action("archive", "Archive", "danger", base + "archive"));
            Row category = t.lng("category_id") == null ? null : s.table("categories").get(t.num("category_id"));
            Row group = t.lng("group_id") == null ? null : s.table("groups").get(t.num("group_id"));
            long replies = s.table("posts").where(p -> p.num("topic_id") == t.id() && !p.bool("is_opening")).size();
            String status = topicStatus(t);
            items.add(item(t.id(), t.str("title"), "by " + s.userName(t.lng("user_id"))
                            + (category == null ? "" : " in " + category.str("name")) + (group == null ? "" : " - " + group.str("name")),
                    replies + " replies - " + ago(s, t.time("updated_at")), status,
                    "archived".equals(status) || "hidden".equals(status) ? "danger" : "locked".equals(status) ? "warning" : "success", actions));
        }
        return module("Topic Management", "/admin/topics", List.of(
                stat("Topics", all.size(), "info"),
                stat("Hidden", all.stream().filter(t -> t.bool("is_hidden")).count(), "warning"),
                stat("Locked", all.stream().filter(t -> t.bool("is_locked")).count(), "warning"),
                stat("Archived", all.stream().filter(t -> "archived".equals(t.str("status"))).count(), "danger")), items);
    }

    private static Map<String, Object> groups(Store s) {
        List<Row> all = s.table("groups").all();
        List<Object> items = new ArrayList<>();
        for (Row g : all) {
            String base = OPS + "/groups/" + g.id();
            boolean archived = g.bool("archived");
            items.add(item(g.id(), g.str("name"), g.str("group_type") + " group owned by " + s.userName(g.lng("owner_id")),
                    s.activeMembers(g.id()).size() + " members - " + g.str("join_policy") + " join",
                    archived ? "archived" : "active", archived ? "slate" : "success", List.of(
                            action("members", "Manage Members", "neutral", base + "/members"),
                            archived ? action("restore", "Restore", "success", base + "/restore")
                                    : action("archive", "Archive", "warning", base + "/archive"))));
        }
        return module("Course Groups", "/admin/groups", List.of(
                stat("Groups", all.size(), "info"),
                stat("Active members", s.table("members").where(m -> "active".equals(m.str("status"))).size(), "success"),
                stat("Archived", all.stream().filter(g -> g.bool("archived")).count(), "warning")), items);
    }

    private static Map<String, Object> quizzes(Store s) {
        List<Row> all = s.table("quizzes").all();
        List<Object> items = new ArrayList<>();
        for (Row q : all) {
            String base = OPS + "/quizzes/" + q.id() + "/";
            String status = q.str("status");
            List<Object> actions = new ArrayList<>();
            if ("draft".equals(status)) {
                actions.add(action("publish", "Publish", "neutral", base + "publish"));
            } else if ("published".equals(status)) {
                actions.add(action("close", "Close", "warning", base + "close"));
            }
            actions.add("archived".equals(status) ? action("restore", "Restore", "success", base + "restore")
                    : action("archive", "Archive", "danger", base + "archive"));
            Row group = s.table("groups").get(q.num("group_id"));
            long attempts = s.table("attempts").where(a -> a.num("quiz_id") == q.id()).size();
            items.add(item(q.id(), q.str("title"), (group == null ? "No group" : group.str("name")) + " - by " + s.userName(q.lng("user_id")),
                    attempts + " attempts - " + q.get("duration_minutes") + " min", status,
                    "published".equals(status) ? "success" : "archived".equals(status) ? "slate" : "warning", actions));
        }
        return module("Quiz Oversight", "/admin/quizzes", List.of(
                stat("Quizzes", all.size(), "info"),
                stat("Published", all.stream().filter(q -> "published".equals(q.str("status"))).count(), "success"),
                stat("Drafts", all.stream().filter(q -> "draft".equals(q.str("status"))).count(), "warning"),
                stat("Attempts", s.table("attempts").all().size(), "info")), items);
    }

    private static Map<String, Object> archive(Store s) {
        List<Object> items = new ArrayList<>();
        Row retention = setting(s, "retention");
        items.add(item(0, "Retention period", "Archived records are kept this many days before purging.",
                retention.num("days") + " days", "setting", "info",
                List.of(action("edit", "Edit Retention", "neutral", OPS + "/archive/retention", "current_value", String.valueOf(retention.num("days"))))));
        List<Row> topics = s.table("topics").where(t -> "archived".equals(t.str("status")));
        List<Row> groups = s.table("groups").where(g -> g.bool("archived"));
        List<Row> quizzes = s.table("quizzes").where(q -> "archived".equals(q.str("status")));
        for (Row t : topics) {
            items.add(item(t.id(), t.str("title"), "Topic by " + s.userName(t.lng("user_id")), "archived " + ago(s, t.time("updated_at")),
                    "archived", "amber", List.of(action("restore", "Restore", "success", OPS + "/archive/topic/" + t.id() + "/restore"))));
        }
        for (Row g : groups) {
            items.add(item(g.id(), g.str("name"), "Group owned by " + s.userName(g.lng("owner_id")), "archived " + ago(s, g.time("updated_at")),
                    "archived", "amber", List.of(action("restore", "Restore", "success", OPS + "/archive/group/" + g.id() + "/restore"))));
        }
        for (Row q : quizzes) {
            items.add(item(q.id(), q.str("title"), "Quiz by " + s.userName(q.lng("user_id")), "archived " + ago(s, q.time("updated_at")),
                    "archived", "amber", List.of(action("restore", "Restore", "success", OPS + "/archive/quiz/" + q.id() + "/restore"))));
        }
        return module("Archive & Recovery", "/admin/recovery", List.of(
                stat("Archived topics", topics.size(), "warning"), stat("Archived groups", groups.size(), "warning"),
                stat("Archived quizzes", quizzes.size(), "warning"), stat("Retention (days)", retention.num("days"), "info")), items);
    }

    private static Map<String, Object> topicVerb(Store s, Http.Req req, Row t, String verb) {
        String flag = switch (verb) {
            case "lock", "unlock" -> "is_locked";
            case "hide", "unhide" -> "is_hidden";
            case "pin", "unpin" -> "is_pinned";
            case "feature", "unfeature" -> "is_featured";
            case "archive", "restore" -> null;
            default -> throw Http.notFound("Action");
        };
        if (flag == null) {
            if ("archive".equals(verb) == "archived".equals(t.str("status"))) {
                throw Http.invalid("action", "\"" + t.str("title") + "\" is already " + ("archive".equals(verb) ? "archived." : "restored."));
            }
            t.set("status", "archive".equals(verb) ? "archived" : "published");
        } else {
            t.set(flag, !verb.startsWith("un"));
        }
        t.set("updated_at", s.now());
        if (List.of("lock", "unlock", "hide", "unhide", "archive", "restore").contains(verb)) {
            modLog(s, req.userId(), verb, "manual", "topic", t.id(), t.str("title"), "Topic " + verb + " from the admin console.");
        }
        return done(s, req, "topic." + verb, "topic", t.id(), "\"" + t.str("title") + "\": " + verb + " applied.");
    }

    private static Map<String, Object> groupVerb(Store s, Http.Req req, Row g, String verb) {
        if (!"archive".equals(verb) && !"restore".equals(verb)) {
            throw Http.notFound("Action");
        }
        g.set("archived", "archive".equals(verb)).set("updated_at", s.now());
        return done(s, req, "group." + verb, "group", g.id(), g.str("name") + ("archive".equals(verb) ? " archived." : " restored."));
    }

    private static Map<String, Object> quizVerb(Store s, Http.Req req, Row q, String verb) {
        String status = q.str("status");
        String next = switch (verb) {
            case "publish" -> "draft".equals(status) ? "published" : null;
            case "close" -> "published".equals(status) ? "closed" : null;
            case "archive" -> "archived".equals(status) ? null : "archived";
            case "restore" -> "archived".equals(status) ? (q.str("status_before_archive") == null ? "draft" : q.str("status_before_archive")) : null;
            default -> throw Http.notFound("Action");
        };
        if (next == null) {
            throw Http.invalid("action", "\"" + q.str("title") + "\" is " + status + "; it cannot be " + verb + "d.");
        }
        if ("archive".equals(verb)) {
            q.set("status_before_archive", status);
        }
        q.set("status", next).set("updated_at", s.now());
        return done(s, req, "quiz." + verb, "quiz", q.id(), "\"" + q.str("title") + "\" is now " + next + ".");
    }

    private static void contentRoutes(Http.Router r, Store s) {
        admin(r, "POST", OPS + "/topics/{id}/{verb}", req ->
                topicVerb(s, req, s.table("topics").require(req.id("id"), "Topic"), req.params.get("verb")));
        admin(r, "POST", OPS + "/groups/{id}/{verb}", req ->
                groupVerb(s, req, s.table("groups").require(req.id("id"), "Group"), req.params.get("verb")));
        admin(r, "POST", OPS + "/quizzes/{id}/{verb}", req ->
                quizVerb(s, req, s.table("quizzes").require(req.id("id"), "Quiz"), req.params.get("verb")));
        admin(r, "POST", OPS + "/archive/{type}/{id}/restore", req -> switch (req.params.get("type")) {
            case "topic" -> topicVerb(s, req, s.table("topics").require(req.id("id"), "Topic"), "restore");
            case "group" -> groupVerb(s, req, s.table("groups").require(req.id("id"), "Group"), "restore");
            case "quiz" -> quizVerb(s, req, s.table("quizzes").require(req.id("id"), "Quiz"), "restore");
            default -> throw Http.notFound("Record type");
        });
        admin(r, "POST", OPS + "/archive/retention", req -> {
            String value = req.text("value") == null ? "" : req.text("value").trim();
            long days;
            try {
                days = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw Http.invalid("value", "The retention period must be a whole number of days.");
            }
            if (days < 7 || days > 3650) {
                throw Http.invalid("value", "The retention period must be between 7 and 3650 days.");
            }
            setting(s, "retention").set("days", days);
            return done(s, req, "retention.update", "settings", 1L, "Archived records are now kept " + days + " days.");
        });
        admin(r, "GET", OPS + "/groups/{id}/members", req -> {
            Row g = s.table("groups").require(req.id("id"), "Group");
            List<Object> members = new ArrayList<>();
            for (Row m : s.activeMembers(g.id())) {
                Row u = s.user(m.num("user_id"));
                if (u != null) {
                    members.add(Json.obj("id", u.id(), "name", u.str("name"), "email", u.str("email"),
                            "role", m.str("role"), "is_owner", "owner".equals(m.str("role"))));
                }
            }
            return Json.data(members);
        });
        admin(r, "POST", OPS + "/groups/{id}/members/{userId}/remove", req -> {
            Row g = s.table("groups").require(req.id("id"), "Group");
            Row m = s.membership(g.id(), req.id("userId"));
            if (m == null || !"active".equals(m.str("status"))) {
                throw Http.notFound("Member");
            }
            if ("owner".equals(m.str("role"))) {
                throw Http.invalid("member", "The owner of " + g.str("name") + " cannot be removed.");
            }
            s.table("members").remove(m.id());
            Long conversationId = g.lng("conversation_id");
            if (conversationId != null) {
                s.table("conversation_members").removeIf(cm -> cm.num("conversation_id") == conversationId
                        && cm.num("user_id") == m.num("user_id"));
            }
            s.notify(m.num("user_id"), "system", "Removed from " + g.str("name"), "An administrator removed you from the group.", null);
            return done(s, req, "group.member_remove", "group", g.id(), s.userName(m.num("user_id")) + " removed from " + g.str("name") + ".");
        });
    }

    // ---- taxonomy ----

    /** Tag name to the number of topics carrying it; tags added here with no topic count 0. */
    private static Map<String, Long> tags(Store s) {
        Map<String, Long> tags = new LinkedHashMap<>();
        for (Row t : s.table("topics").all()) {
            for (Object tag : (List<?>) t.getOrDefault("tags", List.of())) {
                tags.merge(String.valueOf(tag), 1L, Long::sum);
            }
        }
        for (Row tag : s.table("tags").all()) {
            tags.putIfAbsent(tag.str("name"), 0L);
        }
        return tags;
    }

    private static boolean tagExists(Store s, String name) {
        return tags(s).keySet().stream().anyMatch(t -> t.equalsIgnoreCase(name));
    }

    private static Map<String, Object> taxonomy(Store s) {
        List<Object> items = new ArrayList<>();
        for (Row c : s.table("categories").all()) {
            long used = s.table("topics").where(t -> Long.valueOf(c.id()).equals(t.lng("category_id"))).size();
            String base = OPS + "/taxonomy/categories/" + c.id();
            items.add(item(c.id(), c.str("name"), c.str("description"), used + " topics - /" + c.str("slug"), "category", "blue", List.of(
                    action("edit_category", "Edit", "neutral", base, "current_name", c.str("name"), "current_description", c.str("description")),
                    action("delete", "Delete", "danger", base + "/delete"))));
        }
        long index = 0;
        Map<String, Long> tags = tags(s);
        for (Map.Entry<String, Long> tag : tags.entrySet()) {
            String base = OPS + "/taxonomy/tags/" + enc(tag.getKey());
            items.add(item(++index, "#" + tag.getKey(), "Tag", tag.getValue() + " topics", "tag", "purple", List.of(
                    action("edit", "Rename", "neutral", base, "current_value", tag.getKey()),
                    action("delete", "Delete", "danger", base + "/delete"))));
        }
        List<Row> keywords = s.table("blacklisted_keywords").all();
        for (Row k : keywords) {
            String base = OPS + "/taxonomy/keywords/" + k.id();
            items.add(item(k.id(), k.str("keyword"), "Blacklisted keyword", "added " + ago(s, k.time("created_at")), "blacklisted", "red", List.of(
                    action("edit", "Edit", "neutral", base, "current_value", k.str("keyword")),
                    action("delete", "Remove", "danger", base + "/delete"))));
        }
        return module("Categories, Tags & Keywords", "/admin/keywords", List.of(
                stat("Categories", s.table("categories").all().size(), "info"), stat("Tags", tags.size(), "info"),
                stat("Blacklisted keywords", keywords.size(), "danger")), items);
    }

    private static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static void taxonomyRoutes(Http.Router r, Store s) {
        admin(r, "POST", OPS + "/taxonomy/categories", req -> {
            String name = req.required("name", "name");
            if (s.table("categories").first(c -> c.str("name").equalsIgnoreCase(name)) != null) {
                throw Http.invalid("name", "The category \"" + name + "\" already exists.");
            }
            Row c = s.table("categories").insert(Row.of("name", name, "slug", slug(name), "description", req.text("description")));
            return done(s, req, "category.create", "category", c.id(), "Category \"" + name + "\" added.");
        });
        admin(r, "POST", OPS + "/taxonomy/categories/{id}", req -> {
            Row c = s.table("categories").require(req.id("id"), "Category");
            String name = req.required("name", "name");
            if (s.table("categories").first(o -> o.id() != c.id() && o.str("name").equalsIgnoreCase(name)) != null) {
                throw Http.invalid("name", "The category \"" + name + "\" already exists.");
            }
            c.set("name", name).set("slug", slug(name)).set("description", req.text("description"));
            return done(s, req, "category.update", "category", c.id(), "Category \"" + name + "\" updated.");
        });
        admin(r, "POST", OPS + "/taxonomy/categories/{id}/delete", req -> {
            Row c = s.table("categories").require(req.id("id"), "Category");
            long used = s.table("topics").where(t -> Long.valueOf(c.id()).equals(t.lng("category_id"))).size();
            if (used > 0) {
                throw Http.invalid("category", "\"" + c.str("name") + "\" is used by " + used + " topic(s); move them first.");
            }
            s.table("categories").remove(c.id());
            return done(s, req, "category.delete", "category", c.id(), "Category \"" + c.str("name") + "\" deleted.");
        });
        admin(r, "POST", OPS + "/taxonomy/tags", req -> {
            String name = req.required("name", "name");
            if (tagExists(s, name)) {
                throw Http.invalid("name", "The tag \"" + name + "\" already exists.");
            }
            s.table("tags").insert(Row.of("name", name, "created_at", s.now()));
            return done(s, req, "tag.create", "tag", name, "Tag \"" + name + "\" added.");
        });
        admin(r, "POST", OPS + "/taxonomy/tags/{name}", req -> {
            String old = req.params.get("name");
            if (!tags(s).containsKey(old)) {
                throw Http.notFound("Tag");
            }
            String name = req.required("value", "tag name");
            if (!name.equalsIgnoreCase(old) && tagExists(s, name)) {
                throw Http.invalid("value", "The tag \"" + name + "\" already exists.");
            }
            renameTag(s, old, name);
            return done(s, req, "tag.rename", "tag", old, "Tag \"" + old + "\" renamed to \"" + name + "\".");
        });
        admin(r, "POST", OPS + "/taxonomy/tags/{name}/delete", req -> {
            String name = req.params.get("name");
            if (!tags(s).containsKey(name)) {
                throw Http.notFound("Tag");
            }
            renameTag(s, name, null);
            return done(s, req, "tag.delete", "tag", name, "Tag \"" + name + "\" removed from every topic.");
        });
        admin(r, "POST", OPS + "/taxonomy/keywords", req -> {
            String keyword = req.required("keyword", "keyword").toLowerCase(Locale.ROOT);
            if (s.table("blacklisted_keywords").first(k -> k.str("keyword").equals(keyword)) != null) {
                throw Http.invalid("keyword", "\"" + keyword + "\" is already blacklisted.");
            }
            Row k = s.table("blacklisted_keywords").insert(Row.of("keyword", keyword, "created_at", s.now()));
            return done(s, req, "keyword.create", "keyword", k.id(), "\"" + keyword + "\" is now blacklisted.");
        });
        admin(r, "POST", OPS + "/taxonomy/keywords/{id}", req -> {
            Row k = s.table("blacklisted_keywords").require(req.id("id"), "Keyword");
            String keyword = req.required("value", "keyword").toLowerCase(Locale.ROOT);
            if (s.table("blacklisted_keywords").first(o -> o.id() != k.id() && o.str("keyword").equals(keyword)) != null) {
                throw Http.invalid("value", "\"" + keyword + "\" is already blacklisted.");
            }
            k.set("keyword", keyword);
            return done(s, req, "keyword.update", "keyword", k.id(), "Keyword updated to \"" + keyword + "\".");
        });
        admin(r, "POST", OPS + "/taxonomy/keywords/{id}/delete", req -> {
            Row k = s.table("blacklisted_keywords").require(req.id("id"), "Keyword");
            s.table("blacklisted_keywords").remove(k.id());
            return done(s, req, "keyword.delete", "keyword", k.id(), "\"" + k.str("keyword") + "\" is no longer blacklisted.");
        });
    }

    /** Renames a tag on every topic and in the added tags; a null name removes it. */
    private static void renameTag(Store s, String old, String name) {
        for (Row t : s.table("topics").all()) {
            List<?> tags = (List<?>) t.getOrDefault("tags", List.of());
            if (tags.contains(old)) {
                Set<String> next = new LinkedHashSet<>();
                tags.forEach(x -> next.add(old.equals(x) ? name : String.valueOf(x)));
                next.remove(null);
                t.set("tags", new ArrayList<>(next));
            }
        }
        s.table("tags").removeIf(x -> old.equals(x.str("name")));
        if (name != null && !tagExists(s, name)) {
            s.table("tags").insert(Row.of("name", name, "created_at", s.now()));
        }
    }

    // ---- notices ----

    private static Map<String, Object> notices(Store s) {
        List<Object> items = new ArrayList<>();
        List<Row> announcements = s.table("announcements").all();
        List<Row> targeted = s.table("notices").where(n -> !"all".equals(n.str("recipient_type")));
        for (Row a : newest(announcements, x -> x.time("created_at"), 20)) {
            items.add(item(a.id(), a.str("title"), a.str("content"), "to everyone - by " + s.userName(a.lng("user_id"))
                    + " - " + ago(s, a.time("created_at")), "announcement", "purple",
                    List.of(action("delete", "Delete", "danger", OPS + "/notices/" + a.id() + "/delete"))));
        }
        for (Row n : newest(targeted, x -> x.time("created_at"), 20)) {
            items.add(item(n.id(), n.str("title"), n.str("message"), "to " + n.num("recipient_count") + " "
                    + n.str("recipient_type") + " recipient(s) - " + ago(s, n.time("created_at")), n.str("recipient_type"), "info", List.of()));
        }
        return module("Announcements", "/admin/notices/create", List.of(
                stat("Announcements", announcements.size(), "info"),
                stat("Targeted notices", targeted.size(), "info"),
                stat("Delivered notifications", s.table("notifications").where(n -> "announcement".equals(n.str("type"))).size(), "success")), items);
    }

    private static void noticeRoutes(Http.Router r, Store s) {
        admin(r, "GET", OPS + "/notices/recipients/search", req -> {
            String q = req.q("q", "").trim().toLowerCase(Locale.ROOT);
            List<Object> users = new ArrayList<>();
            for (Row u : s.table("users").where(u -> u.id() != req.userId() && "active".equals(u.str("status"))
                    && (u.str("name") + " " + u.str("email")).toLowerCase(Locale.ROOT).contains(q))) {
                if (users.size() < 20) {
                    users.add(Json.obj("id", u.id(), "name", u.str("name"), "email", u.str("email")));
                }
            }
            return Json.data(users);
        });
        admin(r, "POST", OPS + "/notices", req -> {
            String title = req.required("title", "title");
            String message = req.required("message", "message");
            String type = req.required("recipient_type", "recipient type");
            List<Row> recipients = switch (type) {
                case "all" -> s.table("users").where(u -> u.id() != req.userId() && "active".equals(u.str("status")));
                case "lecturers" -> s.table("users").where(u -> "lecturer".equals(u.str("role")) && u.bool("is_verified")
                        && "active".equals(u.str("status")));
                case "specific" -> {
                    List<Row> chosen = new ArrayList<>();
                    for (JsonNode id : req.json().path("recipient_ids")) {
                        Row u = s.user(id.asLong());
                        if (u == null) {
                            throw Http.invalid("recipient_ids", "Recipient #" + id.asLong() + " does not exist.");
                        }
                        chosen.add(u);
                    }
                    if (chosen.isEmpty()) {
                        throw Http.invalid("recipient_ids", "Choose at least one recipient.");
                    }
                    yield chosen;
                }
                default -> throw Http.invalid("recipient_type", "The recipient type must be all, lecturers or specific.");
            };
            if (recipients.isEmpty()) {
                throw Http.invalid("recipient_type", "No one matches this audience.");
            }
            Row notice = s.table("notices").insert(Row.of("user_id", req.userId(), "title", title, "message", message,
                    "recipient_type", type, "recipient_count", (long) recipients.size(), "created_at", s.now()));
            Long announcementId = null;
            if ("all".equals(type)) {
                announcementId = s.table("announcements").insert(Row.of("user_id", req.userId(), "title", title,
                        "content", message, "audience", "all", "created_at", s.now())).id();
            }
            for (Row u : recipients) {
                s.notify(u.id(), "announcement", title, message, Row.of("announcement_id", announcementId, "notice_id", notice.id()));
            }
            return done(s, req, "notice.send", "notice", notice.id(),
                    "Announcement sent to " + recipients.size() + " recipient(s).");
        });
        admin(r, "POST", OPS + "/notices/{id}/delete", req -> {
            Row a = s.table("announcements").require(req.id("id"), "Announcement");
            s.table("announcements").remove(a.id());
            return done(s, req, "announcement.delete", "announcement", a.id(), "Announcement \"" + a.str("title") + "\" deleted.");
        });
    }

    // ---- action settings, moderation policy, recommendations ----

    private static Map<String, Object> actionSettings(Store s) {
        List<Object> items = new ArrayList<>();
        List<Row> all = s.table("action_settings").all();
        for (Row a : all) {
            items.add(item(a.id(), a.str("label"), a.str("description"), "Confirm: " + a.str("confirm_title")
                            + " - Success: " + a.str("success_message") + (a.get("duration_days") == null ? "" : " - " + a.get("duration_days") + " days"),
                    a.bool("enabled") ? "enabled" : "disabled", a.bool("enabled") ? "success" : "slate", List.of(
                            action("edit_action_setting", "Edit Wording", "neutral", OPS + "/action-settings/" + a.id(),
                                    "current_label", a.str("label"), "current_description", a.str("description"),
                                    "current_confirm_title", a.str("confirm_title"), "current_confirm_body", a.str("confirm_body"),
                                    "current_confirm_button", a.str("confirm_button"), "current_success_message", a.str("success_message"),
                                    "current_duration_days", a.get("duration_days"), "current_enabled", a.bool("enabled")))));
        }
        return module("Action Settings", "/admin/settings/actions", List.of(
                stat("Actions", all.size(), "info"),
                stat("Enabled", all.stream().filter(a -> a.bool("enabled")).count(), "success"),
                stat("Disabled", all.stream().filter(a -> !a.bool("enabled")).count(), "warning")), items);
    }

    private static Map<String, Object> moderationPolicy(Store s) {
        Row p = setting(s, "moderation_policy");
        String path = "/admin/moderation/config";
        List<Object> items = List.of(
                item(1, "AI analysis", "Confidence " + p.get("ai_confidence_threshold") + ", auto-reject " + p.get("ai_auto_reject_threshold"),
                        "Fallback: " + p.str("ai_fallback_policy") + " - " + p.get("max_retry_attempts") + " retries",
                        p.bool("moderation_enabled") ? "enabled" : "disabled", p.bool("moderation_enabled") ? "success" : "danger",
                        List.of(action("edit_policy", "Edit Policy", "neutral", null))),
                item(2, "Publication rules", "Auto-publish after " + p.get("auto_publish_timeout_minutes") + " min",
                        "Exempt roles: " + (((List<?>) p.get("exempt_roles")).isEmpty() ? "none" : String.join(", ", strings(p.get("exempt_roles")))),
                        "active", "info", List.of(action("edit_policy", "Edit Policy", "neutral", null))),
                item(3, "Queue processing", "Retry delay " + p.get("retry_delay_seconds") + " s", "Blacklisted keywords: "
                                + s.table("blacklisted_keywords").all().size(), p.bool("queue_enabled") ? "queued" : "synchronous",
                        "info", List.of(action("edit_policy", "Edit Policy", "neutral", null))));
        return module("Moderation Policy", path, List.of(
                stat("Confidence threshold", p.get("ai_confidence_threshold"), "info"),
                stat("Auto-reject threshold", p.get("ai_auto_reject_threshold"), "warning"),
                stat("AI moderation", p.bool("moderation_enabled") ? "On" : "Off", p.bool("moderation_enabled") ? "success" : "danger"),
                stat("Fallback", p.str("ai_fallback_policy"), "info")), items);
    }

    private static List<String> strings(Object list) {
        List<String> out = new ArrayList<>();
        ((List<?>) list).forEach(x -> out.add(String.valueOf(x)));
        return out;
    }

    private static double number(Http.Req req, String key, double min, double max) {
        JsonNode v = req.json().get(key);
        double d;
        try {
            d = v == null || v.isNull() ? Double.NaN : v.isNumber() ? v.asDouble() : Double.parseDouble(v.asText().trim());
        } catch (NumberFormatException e) {
            d = Double.NaN;
        }
        if (Double.isNaN(d) || d < min || d > max) {
            String range = min == Math.rint(min) && max == Math.rint(max) ? (long) min + " and " + (long) max : min + " and " + max;
            throw Http.invalid(key, "The " + key.replace('_', ' ') + " must be between " + range + ".");
        }
        return d;
    }

    private static long whole(Http.Req req, String key, long min, long max) {
        double d = number(req, key, min, max);
        if (d != Math.rint(d)) {
            throw Http.invalid(key, "The " + key.replace('_', ' ') + " must be a whole number.");
        }
        return (long) d;
    }

    private static String oneOf(Http.Req req, String key, List<String> allowed) {
        String v = req.text(key);
        if (v == null || !allowed.contains(v)) {
            throw Http.invalid(key, "The " + key.replace('_', ' ') + " must be one of " + String.join(", ", allowed) + ".");
        }
        return v;
    }

    private static Map<String, Object> recommendations(Store s, Http.Req req) {
        for (Row u : s.table("users").where(u -> "student".equals(u.str("role")) && "active".equals(u.str("status")))) {
            AnalyticsApi.refresh(s, u);
        }
        Instant now = s.now();
        long expiry = setting(s, "recommendation_config").num("recommendation_expiration_days");
        String algorithm = req.q("algorithm");
        String status = req.q("status");
        List<Row> all = s.table("recommendations").all();
        List<Row> shown = all.stream().filter(x -> (algorithm == null || algorithm.equals(x.str("recommendation_type")))
                && (status == null || status.equals(x.str("status")))).toList();
        List<Object> items = new ArrayList<>();
        for (Row x : newest(shown, y -> y.time("created_at"), 40)) {
            String base = OPS + "/recommendations/" + x.id() + "/";
            boolean active = "active".equals(x.str("status"));
            boolean stale = active && x.time("created_at").isBefore(now.minus(Seed.days(expiry)));
            items.add(item(x.id(), targetTitle(s, x.str("target_type"), x.num("target_id")),
                    "For " + s.userName(x.lng("user_id")) + " - " + x.str("reason"),
                    ALGORITHMS.getOrDefault(x.str("recommendation_type"), x.str("recommendation_type")) + " - score "
                            + x.get("score") + " - " + ago(s, x.time("created_at")) + (stale ? " - past expiry" : ""),
                    x.str("status"), active ? (stale ? "warning" : "success") : "slate",
                    active ? List.of(action("expire", "Expire", "warning", base + "expire"))
                            : "expired".equals(x.str("status")) ? List.of(action("reactivate", "Reactivate", "neutral", base + "reactivate")) : List.of()));
        }
        long clicked = all.stream().filter(x -> "clicked".equals(x.str("status"))).count();
        long dismissed = all.stream().filter(x -> "dismissed".equals(x.str("status"))).count();
        return module("Recommendation Ops", "/admin/recommendations/operations-center", List.of(
                stat("Recommendations", all.size(), "info"),
                stat("Active", all.stream().filter(x -> "active".equals(x.str("status"))).count(), "success"),
                stat("Clicked", clicked, "success"), stat("Dismissed", dismissed, "warning"),
                stat("Click-through", all.isEmpty() ? "0%" : Math.round(clicked * 100.0 / all.size()) + "%", "info")), items);
    }

    private static String targetTitle(Store s, String type, long id) {
        String table = switch (type == null ? "" : type) {
            case "group" -> "groups";
            case "quiz" -> "quizzes";
            case "topic" -> "topics";
            default -> null;
        };
        Row target = table == null ? null : s.table(table).get(id);
        return target == null ? type + " #" + id : target.str(target.containsKey("title") ? "title" : "name");
    }

    private static void settingsRoutes(Http.Router r, Store s) {
        admin(r, "POST", OPS + "/action-settings/{id}", req -> {
            Row a = s.table("action_settings").require(req.id("id"), "Action setting");
            String label = req.required("label", "label");
            Long days = req.has("duration_days") ? whole(req, "duration_days", 1, 365) : null;
            a.set("label", label).set("description", req.text("description")).set("confirm_title", req.text("confirm_title"))
                    .set("confirm_body", req.text("confirm_body")).set("confirm_button", req.text("confirm_button"))
                    .set("success_message", req.text("success_message")).set("duration_days", days)
                    .set("enabled", !req.has("enabled") || Boolean.TRUE.equals(req.boolOf("enabled")));
            return done(s, req, "action_setting.update", "action_setting", a.id(), "Wording for \"" + a.str("action_key") + "\" saved.");
        });
        admin(r, "GET", OPS + "/moderation-policy/full", req -> {
            Row p = new Row();
            p.putAll(setting(s, "moderation_policy"));
            p.remove("id");
            return Json.data(p);
        });
        admin(r, "POST", OPS + "/moderation-policy/full", req -> {
            double confidence = number(req, "ai_confidence_threshold", 0.1, 1.0);
            double reject = number(req, "ai_auto_reject_threshold", 0.1, 1.0);
            long timeout = whole(req, "auto_publish_timeout_minutes", 5, 10080);
            long retries = whole(req, "max_retry_attempts", 0, 10);
            long delay = whole(req, "retry_delay_seconds", 10, 3600);
            String fallback = oneOf(req, "ai_fallback_policy", List.of("unreviewed", "approve", "block"));
            List<String> roles = new ArrayList<>();
            for (JsonNode role : req.json().path("exempt_roles")) {
                if (!List.of("student", "lecturer", "administrator").contains(role.asText())) {
                    throw Http.invalid("exempt_roles", "Unknown role \"" + role.asText() + "\".");
                }
                roles.add(role.asText());
            }
            setting(s, "moderation_policy").set("ai_confidence_threshold", confidence).set("ai_auto_reject_threshold", reject)
                    .set("auto_publish_timeout_minutes", timeout).set("max_retry_attempts", retries).set("retry_delay_seconds", delay)
                    .set("ai_fallback_policy", fallback).set("exempt_roles", roles)
                    .set("queue_enabled", !Boolean.FALSE.equals(req.boolOf("queue_enabled")))
                    .set("moderation_enabled", !Boolean.FALSE.equals(req.boolOf("moderation_enabled")));
            return done(s, req, "moderation_policy.update", "settings", 1L, "Moderation policy saved.");
        });
        admin(r, "GET", OPS + "/moderation-logs/filter-options", req -> Json.data(Json.obj("action_types", ACTION_TYPES, "sources", SOURCES)));
        admin(r, "GET", OPS + "/recommendations/filter-options", req -> Json.data(Json.obj("algorithms", ALGORITHMS, "statuses", REC_STATUSES)));
        admin(r, "GET", OPS + "/recommendations/config", req -> {
            Row c = new Row();
            c.putAll(setting(s, "recommendation_config"));
            c.remove("id");
            return Json.data(c);
        });
        admin(r, "POST", OPS + "/recommendations/config", req -> {
            Row c = setting(s, "recommendation_config");
            Map<String, Object> next = Json.obj(
                    "recommendation_cache_ttl_seconds", whole(req, "recommendation_cache_ttl_seconds", 60, 86400),
                    "default_recommendation_limit", whole(req, "default_recommendation_limit", 1, 100),
                    "cold_start_confidence_threshold", number(req, "cold_start_confidence_threshold", 0, 1),
                    "recommendation_expiration_days", whole(req, "recommendation_expiration_days", 1, 90),
                    "rule_weight_percent", whole(req, "rule_weight_percent", 0, 100),
                    "gorse_weight_percent", whole(req, "gorse_weight_percent", 0, 100),
                    "gorse_fallback_behavior", oneOf(req, "gorse_fallback_behavior", List.of("rule_based_only", "hybrid_degraded", "no_recommendations")),
                    "max_recommendations_displayed", whole(req, "max_recommendations_displayed", 1, 100));
            c.putAll(next);
            return done(s, req, "recommendation_config.update", "settings", 1L, "Recommendation configuration saved.");
        });
        admin(r, "POST", OPS + "/recommendations/{id}/{verb}", req -> {
            Row x = s.table("recommendations").require(req.id("id"), "Recommendation");
            String verb = req.params.get("verb");
            String from = "expire".equals(verb) ? "active" : "reactivate".equals(verb) ? "expired" : null;
            if (from == null) {
                throw Http.notFound("Action");
            }
            if (!from.equals(x.str("status"))) {
                throw Http.invalid("status", "This recommendation is " + x.str("status") + ".");
            }
            x.set("status", "expire".equals(verb) ? "expired" : "active");
            if ("reactivate".equals(verb)) {
                x.set("created_at", s.now());
            }
            return done(s, req, "recommendation." + verb, "recommendation", x.id(), "Recommendation #" + x.id() + " is now " + x.str("status") + ".");
        });
        admin(r, "POST", OPS + "/desktop-release/{id}/publish", req -> {
            Row release = s.table("desktop_releases").require(req.id("id"), "Release");
            if (!"draft".equals(release.str("status"))) {
                throw Http.invalid("status", "Version " + release.str("version") + " is already " + release.str("status") + ".");
            }
            s.table("desktop_releases").where(x -> "published".equals(x.str("status"))).forEach(x -> x.set("status", "superseded"));
            release.set("status", "published").set("published_at", s.now());
            return done(s, req, "desktop_release.publish", "desktop_release", release.id(), "Version " + release.str("version") + " published.");
        });
    }

    // ---- jobs, overview, logs ----

    private static Map<String, Object> jobs(Store s, boolean failed) {
        List<Row> all = s.table("jobs").all();
        List<Row> shown = all.stream().filter(j -> failed ? "failed".equals(j.str("status"))
                : List.of("waiting", "processing", "retrying").contains(j.str("status"))).toList();
        List<Object> items = new ArrayList<>();
        for (Row j : newest(shown, x -> x.time("created_at"), 50)) {
            String base = OPS + "/jobs/" + j.id() + "/";
            List<Object> actions = failed
                    ? List.of(action("retry", "Retry", "neutral", base + "retry"), action("delete", "Delete", "danger", base + "delete"))
                    : List.of(action("run", "Run Now", "neutral", base + "run"), action("delete", "Cancel", "danger", base + "delete"));
            items.add(item(j.id(), j.str("name"), "Queue " + j.str("queue") + " - " + j.num("attempts") + " attempt(s)",
                    failed ? j.str("error") + " - failed " + ago(s, j.time("failed_at")) : "queued " + ago(s, j.time("created_at")),
                    j.str("status"), failed ? "danger" : "processing".equals(j.str("status")) ? "info" : "warning", actions));
        }
        long failedDay = all.stream().filter(j -> "failed".equals(j.str("status")) && since(j, "failed_at", s.now().minus(Seed.days(1)))).count();
        List<Object> stats = List.of(
                stat("Waiting", all.stream().filter(j -> "waiting".equals(j.str("status"))).count(), "warning"),
                stat("Processing", all.stream().filter(j -> "processing".equals(j.str("status"))).count(), "info"),
                stat("Failed", all.stream().filter(j -> "failed".equals(j.str("status"))).count(), "danger"),
                stat("Failed in 24h", failedDay, failedDay > 0 ? "danger" : "success"));
        return failed ? module("Failed Jobs", "/admin/queue/failed", stats, items)
                : module("Pending Jobs", "/admin/queue/pending", stats, items);
    }

    private static Map<String, Object> moderationOverview(Store s) {
        Instant today = today(s);
        List<Row> flags = s.table("flags").all();
        List<Row> reviews = s.table("ai_reviews").all();
        List<Row> logs = logs(s);
        long pendingFlags = flags.stream().filter(f -> "pending".equals(f.str("status"))).count();
        long pendingReviews = reviews.stream().filter(x -> "pending".equals(x.str("status"))).count();
        List<Object> items = new ArrayList<>();
        for (Row f : newest(flags, x -> x.time("created_at"), 20)) {
            String base = OPS + "/reports/" + f.id() + "/";
            boolean pending = "pending".equals(f.str("status"));
            items.add(item(f.id(), f.str("reason") + ": " + targetTitle(s, f.str("target_type"), targetTopic(s, f)),
                    "Reported by " + s.userName(f.lng("reporter_id")) + (f.str("details") == null ? "" : " - " + f.str("details")),
                    f.str("target_type") + " #" + f.num("target_id") + " - " + ago(s, f.time("created_at")), f.str("status"),
                    pending ? "warning" : "slate", pending ? List.of(action("dismiss", "Dismiss", "neutral", base + "dismiss"),
                            action("hide", "Hide Content", "warning", base + "hide")) : List.of()));
        }
        Map<String, Object> body = module("Moderation Overview", "/admin/moderation/overview", List.of(
                stat("Pending reports", pendingFlags, pendingFlags > 0 ? "warning" : "success"),
                stat("Reports today", flags.stream().filter(f -> since(f, "created_at", today)).count(), "info"),
                stat("AI queue", pendingReviews, pendingReviews > 0 ? "warning" : "success"),
                stat("Decisions logged", logs.size(), "info")), items);
        ((Map<String, Object>) body.get("data")).put("pipeline", Json.obj(
                "postsToday", s.table("posts").where(p -> since(p, "created_at", today)).size(),
                "analysesToday", reviews.stream().filter(x -> since(x, "created_at", today)).count(),
                "hasAi", setting(s, "moderation_policy").bool("moderation_enabled"),
                "totalDecisions", logs.size(),
                "pendingCount", pendingFlags + pendingReviews,
                "logsToday", logs.stream().filter(l -> since(l, "created_at", today)).count()));
        return body;
    }

    /** The topic a report points at (a post's topic for replies). */
    private static long targetTopic(Store s, Row f) {
        if ("post".equals(f.str("target_type"))) {
            Row p = s.table("posts").get(f.num("target_id"));
            return p == null ? 0 : p.num("topic_id");
        }
        return f.num("target_id");
    }

    private static Map<String, Object> moderationLogs(Store s, Http.Req req) {
        String search = req.q("search", "").toLowerCase(Locale.ROOT);
        String type = req.q("action_type");
        String source = req.q("source");
        List<Row> all = logs(s);
        List<Row> shown = all.stream().filter(l -> (type == null || type.equals(l.str("action_type")))
                && (source == null || source.equals(l.str("source")))
                && (l.str("reason") + " " + l.str("target_title")).toLowerCase(Locale.ROOT).contains(search)).toList();
        List<Object> items = new ArrayList<>();
        for (Row l : newest(shown, x -> x.time("created_at"), 50)) {
            items.add(item(l.id(), ACTION_TYPES.getOrDefault(l.str("action_type"), l.str("action_type")) + ": " + l.str("target_title"),
                    l.str("reason"), SOURCES.get(l.str("source")) + (l.lng("moderator_id") == null ? "" : " by " + s.userName(l.lng("moderator_id")))
                            + " - " + l.str("target_type") + " #" + l.num("target_id") + " - " + ago(s, l.time("created_at")),
                    l.str("action_type"), "ai".equals(l.str("source")) ? "purple" : "report".equals(l.str("source")) ? "amber" : "blue", List.of()));
        }
        return module("Moderation Logs", "/admin/moderation/logs", List.of(
                stat("Matching entries", shown.size(), "info"), stat("All entries", all.size(), "info"),
                stat("Today", all.stream().filter(l -> since(l, "created_at", today(s))).count(), "info"),
                stat("AI decisions", all.stream().filter(l -> "ai".equals(l.str("source"))).count(), "warning")), items);
    }

    /** The decisions logged here plus the reviewed items of the AI review queue. */
    private static List<Row> logs(Store s) {
        List<Row> all = s.table("moderation_logs").all();
        Map<String, String> verbs = Map.of("approved", "approve", "hidden", "hide", "deleted", "delete",
                "warned", "warn", "suspended", "suspend");
        for (Row x : s.table("ai_reviews").where(x -> verbs.containsKey(x.str("status")))) {
            all.add(Row.of("id", 100_000 + x.id(), "moderator_id", x.lng("reviewed_by"), "action_type", verbs.get(x.str("status")),
                    "source", "ai", "target_type", x.str("content_type"), "target_id", x.num("content_id"),
                    "target_title", targetTitle(s, "topic", "topic".equals(x.str("content_type")) ? x.num("content_id")
                            : s.table("posts").get(x.num("post_id")) == null ? 0 : s.table("posts").get(x.num("post_id")).num("topic_id")),
                    "reason", x.str("reason") == null ? x.str("decision_reason") : x.str("reason"), "created_at", x.time("reviewed_at")));
        }
        return all;
    }

    private static void queueAndModerationRoutes(Http.Router r, Store s) {
        admin(r, "POST", OPS + "/jobs/{id}/{verb}", req -> {
            Row j = s.table("jobs").require(req.id("id"), "Job");
            String verb = req.params.get("verb");
            switch (verb) {
                case "retry" -> {
                    if (!"failed".equals(j.str("status"))) {
                        throw Http.invalid("job", j.str("name") + " has not failed.");
                    }
                    j.set("status", "waiting").set("error", null).set("failed_at", null);
                }
                case "run" -> {
                    if ("failed".equals(j.str("status")) || "completed".equals(j.str("status"))) {
                        throw Http.invalid("job", j.str("name") + " is not pending.");
                    }
                    j.set("status", "completed").set("attempts", j.num("attempts") + 1);
                }
                case "delete" -> s.table("jobs").remove(j.id());
                default -> throw Http.notFound("Action");
            }
            String message = j.str("name") + switch (verb) {
                case "retry" -> " queued for another attempt.";
                case "run" -> " ran and completed.";
                default -> " removed from the queue.";
            };
            return done(s, req, "job." + verb, "job", j.id(), message);
        });
        admin(r, "POST", OPS + "/reports/{id}/{verb}", req -> {
            Row f = s.table("flags").require(req.id("id"), "Report");
            String verb = req.params.get("verb");
            if (!"dismiss".equals(verb) && !"hide".equals(verb)) {
                throw Http.notFound("Action");
            }
            if (!"pending".equals(f.str("status"))) {
                throw Http.invalid("report", "This report was already " + f.str("status") + ".");
            }
            String title = targetTitle(s, "topic", targetTopic(s, f));
            if ("hide".equals(verb)) {
                Row target = "post".equals(f.str("target_type")) ? s.table("posts").get(f.num("target_id")) : s.table("topics").get(f.num("target_id"));
                if (target != null) {
                    target.set("is_hidden", true);
                }
            }
            f.set("status", "dismiss".equals(verb) ? "dismissed" : "actioned");
            modLog(s, req.userId(), verb, "report", f.str("target_type"), f.num("target_id"), title, "Report (" + f.str("reason") + ") " + f.str("status") + ".");
            return done(s, req, "report." + verb, "report", f.id(), "Report #" + f.id() + " " + f.str("status") + ".");
        });
    }

    // ---- audit, reports, leaderboard, desktop, support, lecturers ----

    private static Map<String, Object> auditLog(Store s) {
        List<Row> all = s.table("audit_log").all();
        List<Object> items = new ArrayList<>();
        for (Row a : newest(all, x -> x.time("created_at"), 50)) {
            items.add(item(a.id(), a.str("action"), a.str("details"), "by " + s.userName(a.lng("user_id")) + " - "
                    + a.str("target_type") + " " + a.get("target_id") + " - " + ago(s, a.time("created_at")), a.str("target_type"), "slate", List.of()));
        }
        return module("Audit & Logs", "/admin/audit", List.of(
                stat("Entries", all.size(), "info"),
                stat("Today", all.stream().filter(a -> since(a, "created_at", today(s))).count(), "info"),
                stat("Admins acting", all.stream().map(a -> a.get("user_id")).distinct().count(), "info"),
                stat("Moderation logs", logs(s).size(), "info")), items);
    }

    private static Map<String, Object> reports(Store s) {
        Instant month = s.now().minus(Seed.days(30));
        long events = s.table("topics").where(t -> since(t, "created_at", month)).size()
                + s.table("posts").where(p -> since(p, "created_at", month)).size()
                + s.table("attempts").where(a -> since(a, "started_at", month)).size();
        long pending = s.table("flags").where(f -> "pending".equals(f.str("status"))).size();
        List<Object> items = List.of(
                report(1, "Analytics export", "Activity of the last 30 days as CSV", events + " events", "/admin/analytics/export"),
                report(2, "Moderation report", "Every moderation decision", logs(s).size() + " log entries", "/admin/moderation/logs/export"),
                report(3, "Recommendation report", "Recommendations with their outcome", s.table("recommendations").all().size() + " recommendations", "/admin/recommendations/export"),
                report(4, "User activity report", "Accounts, roles and status", s.table("users").all().size() + " users", "/admin/users/export"),
                report(5, "System report", "Health of the platform's services", s.table("jobs").where(j -> "failed".equals(j.str("status"))).size() + " failed jobs", "/admin/system-health"));
        return module("Reports & Exports", "/admin/analytics", List.of(
                stat("Events (30 days)", events, "info"), stat("Pending reports", pending, pending > 0 ? "warning" : "success"),
                stat("Exports available", items.size(), "info")), items);
    }

    private static Map<String, Object> report(long id, String title, String subtitle, String meta, String webPath) {
        return item(id, title, subtitle, meta, "ready", "green", List.of(
                Json.obj("key", "open_web", "label", "Open Export", "tone", "neutral", "web_path", webPath)));
    }

    /** Average participation (0–100) of each active student across their course groups. */
    private static Map<String, Object> leaderboard(Store s) {
        Instant month = s.now().minus(Seed.days(30));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row u : s.table("users").where(u -> "student".equals(u.str("role")) && "active".equals(u.str("status")))) {
            List<Double> scores = new ArrayList<>();
            for (Row m : s.table("members").where(m -> m.num("user_id") == u.id() && "active".equals(m.str("status")))) {
                Row g = s.table("groups").get(m.num("group_id"));
                if (g != null && "course".equals(g.str("group_type"))) {
                    scores.add(m.get("participation_score") instanceof Number n ? n.doubleValue() : score(s, g.id(), u.id(), month));
                }
            }
            double avg = scores.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            rows.add(Json.obj("id", u.id(), "name", u.str("name"), "role", u.str("role"), "score", Math.round(avg * 10) / 10.0));
        }
        rows.sort(Comparator.comparing((Map<String, Object> x) -> (Double) x.get("score")).reversed());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("rank", i + 1);
        }
        double avg = rows.stream().mapToDouble(x -> (Double) x.get("score")).average().orElse(0);
        return module("Overall Participation Leaderboard", "/participation-leaderboard", List.of(
                stat("Students ranked", rows.size(), "info"), stat("Average score", Math.round(avg * 10) / 10.0, "info"),
                stat("Top score", rows.isEmpty() ? 0 : rows.get(0).get("score"), "success")), rows);
    }

    /** Topics (10), replies (5) and quiz attempts (15) in the group since a time, capped at 100. */
    private static double score(Store s, long groupId, long userId, Instant from) {
        List<Long> topicIds = s.table("topics").where(t -> Long.valueOf(groupId).equals(t.lng("group_id"))
                && t.bool("counts_for_participation")).stream().map(Row::id).toList();
        long topics = s.table("topics").where(t -> topicIds.contains(t.id()) && t.num("user_id") == userId && since(t, "created_at", from)).size();
        long replies = s.table("posts").where(p -> topicIds.contains(p.num("topic_id")) && !p.bool("is_opening")
                && p.num("user_id") == userId && since(p, "created_at", from)).size();
        long attempts = s.table("attempts").where(a -> a.num("user_id") == userId && since(a, "started_at", from)
                && s.table("quizzes").get(a.num("quiz_id")) != null && s.table("quizzes").get(a.num("quiz_id")).num("group_id") == groupId).size();
        return Math.min(100, topics * 10 + replies * 5 + attempts * 15);
    }

    private static Map<String, Object> desktopRelease(Store s) {
        List<Row> all = s.table("desktop_releases").all();
        List<Object> items = new ArrayList<>();
        for (Row x : newest(all, y -> y.time("published_at") == null ? Instant.MAX : y.time("published_at"), 20)) {
            String status = x.str("status");
            List<Object> actions = "draft".equals(status)
                    ? List.of(action("publish", "Publish", "warning", OPS + "/desktop-release/" + x.id() + "/publish"))
                    : "published".equals(status) ? List.of(Json.obj("key", "open_web", "label", "Download Page", "tone", "neutral", "web_path", "/desktop/windows"))
                    : List.of();
            items.add(item(x.id(), "Nexus Desktop " + x.str("version"), x.str("notes"), x.str("channel") + " channel - "
                    + (x.time("published_at") == null ? "not published" : "published " + ago(s, x.time("published_at"))), status,
                    "published".equals(status) ? "success" : "draft".equals(status) ? "warning" : "slate", actions));
        }
        Row current = all.stream().filter(x -> "published".equals(x.str("status"))).findFirst().orElse(null);
        return module("Desktop Distribution", "/desktop/windows", List.of(
                stat("Current release", current == null ? "-" : current.str("version"), "success"),
                stat("Announced to clients", System.getProperty("stub.latest_version", "1.0.0"), "info"),
                stat("Drafts", all.stream().filter(x -> "draft".equals(x.str("status"))).count(), "warning")), items);
    }

    private static Map<String, Object> support(Store s) {
        List<Row> threads = s.table("conversations").where(c -> "support".equals(c.str("type")));
        List<Object> items = new ArrayList<>();
        long awaiting = 0;
        for (Row c : newest(threads, x -> x.time("updated_at"), 30)) {
            List<Row> messages = s.table("messages").where(m -> m.num("conversation_id") == c.id() && !m.bool("deleted"));
            Row last = messages.isEmpty() ? null : newest(messages, m -> m.time("created_at"), 1).get(0);
            Row sender = last == null ? null : s.user(last.num("user_id"));
            boolean waiting = sender != null && !"admin".equals(sender.str("role"));
            awaiting += waiting ? 1 : 0;
            String requester = s.userName(c.lng("created_by"));
            items.add(item(c.id(), c.str("name") == null || c.str("name").isBlank() ? "Support request from " + requester : c.str("name"),
                    last == null ? requester + " - no messages yet" : s.userName(last.lng("user_id")) + ": " + last.str("content"),
                    messages.size() + " message(s) - " + ago(s, last == null ? c.time("created_at") : last.time("created_at")),
                    waiting ? "awaiting reply" : "answered", waiting ? "warning" : "success", List.of()));
        }
        return module("Support Inbox", "/conversations?filter=support", List.of(
                stat("Threads", threads.size(), "info"), stat("Awaiting reply", awaiting, awaiting > 0 ? "warning" : "success")), items);
    }

    private static Map<String, Object> lecturers(Store s) {
        List<Row> waiting = s.table("users").where(u -> "lecturer".equals(u.str("role")) && !u.bool("is_verified"));
        List<Object> items = new ArrayList<>();
        for (Row u : waiting) {
            items.add(item(u.id(), u.str("name"), u.str("email"), "Applied " + ago(s, u.time("created_at"))
                    + (u.bool("email_verified") ? " - e-mail verified" : " - e-mail not verified"), "pending", "amber", List.of()));
        }
        return module("Lecturer Approvals", "/admin/users", List.of(
                stat("Awaiting approval", waiting.size(), waiting.isEmpty() ? "success" : "warning"),
                stat("Verified lecturers", s.table("users").where(u -> "lecturer".equals(u.str("role")) && u.bool("is_verified")).size(), "info")), items);
    }
}
