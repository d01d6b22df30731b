/*
 * Serves the admin routes over a shared Store: each handler first calls requireAdmin, then reads
 * or changes rows and answers with JSON built by Json.obj, Json.page or Json.done. The keyword
 * review queue is refilled on demand: scanForReview runs in seed and again at the start of the
 * moderation centre, system health and analytics summary requests, and it adds a post only when no
 * ai_reviews row already names it. Figures are recomputed from the tables on every request, with
 * events gathering a window's timestamped rows, which summary then groups by UTC day, user, group
 * and hour. participation scores course members for both the summary and the recalculate route,
 * and only that route writes the scores back to member rows.
 */
package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's admin endpoints (users, topics, the moderation centre, system
 * health, the analytics summary, recommendation analytics and the participation recalculation);
 * every one refuses other roles with 403.
 *
 * <p>Stand-ins, stated here: the AI review queue is filled by a plain rule — every post (a
 * topic's opening post or a reply) whose text contains one of {@link #KEYWORDS} is queued once as
 * "flagged"; review actions act on that post or its author. The job queue is the table "jobs"
 * (rows with a status waiting|processing|retrying|failed), which the health cards read. Sign-ins
 * are recorded by CoreApi in the table "logins" for the security figures. Figures are computed
 * from state; "today" is the UTC day.
 */
final class AdminApi implements StubServer.Module {

    /** The keywords the stand-in AI review rule looks for (lower case). */
    static final List<String> KEYWORDS = List.of("cheat", "essay mill", "idiot", "buy followers");
    /** Tables counted as the platform's records. */
    private static final List<String> TABLES = List.of("users", "groups", "members", "topics", "posts", "flags",
            "quizzes", "questions", "attempts", "resources", "messages", "conversations", "notifications",
            "recommendations", "announcements", "ai_reviews", "jobs", "logins");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US).withZone(ZoneOffset.UTC);

    static void requireAdmin(Http.Req req) {
        if (!"admin".equals(req.user.str("role"))) {
            throw Http.forbidden("This action is for administrators only.");
        }
    }

    /** Called by CoreApi for every sign-in attempt. */
    static void recordLogin(Store s, Row user, String email, boolean success) {
        s.table("logins").insert(Row.of("user_id", user == null ? null : user.id(), "email", email,
                "success", success, "created_at", s.now()));
    }

    static Instant startOfToday(Store s) {
        return s.now().truncatedTo(ChronoUnit.DAYS);
    }

    private static boolean after(Row row, String key, Instant since) {
        Instant t = row.time(key);
        return t != null && !t.isBefore(since);
    }

    // ---- users ----

    /** The stored role as the admin user list names it. */
    private static String role(Row u) {
        return "admin".equals(u.str("role")) ? "administrator" : u.str("role");
    }

    static Map<String, Object> adminUser(Row u) {
        return Json.obj("id", u.id(), "name", u.str("name"), "email", u.str("email"), "role", role(u),
                "avatar", u.str("avatar_url"), "status", u.str("status") == null ? "active" : u.str("status"),
                "is_verified", u.bool("is_verified"), "email_verified", u.bool("email_verified"),
                "created_at", u.time("created_at"));
    }

    private static Map<String, Object> userDone(Row u, String message) {
        return Json.obj("data", adminUser(u), "message", message, "status", "success");
    }

    private static Row lecturer(Store s, Http.Req req) {
        Row u = s.table("users").require(req.id("id"), "User");
        if (!"lecturer".equals(u.str("role"))) {
            throw Http.invalid("user", u.str("name") + " is not a lecturer.");
        }
        return u;
    }

    // ---- moderation ----

    /** Queues every post that the keyword rule catches and that is not queued yet. */
    static void scanForReview(Store s) {
        Store.Table reviews = s.table("ai_reviews");
        for (Row p : s.table("posts").all()) {
            String body = p.str("body") == null ? "" : p.str("body").toLowerCase(Locale.ROOT);
            String hit = KEYWORDS.stream().filter(body::contains).findFirst().orElse(null);
            if (hit != null && reviews.first(r -> r.num("post_id") == p.id()) == null) {
                boolean opening = p.bool("is_opening");
                reviews.insert(Row.of("post_id", p.id(), "content_type", opening ? "topic" : "post",
                        "content_id", opening ? p.num("topic_id") : p.id(), "decision", "flagged",
                        "decision_reason", "Contains the blocked keyword \"" + hit + "\".", "status", "pending",
                        "created_at", p.time("created_at") == null ? s.now() : p.time("created_at")));
            }
        }
    }

    private static Long authorOf(Store s, String type, long id) {
        Row target = "post".equals(type) ? s.table("posts").get(id) : s.table("topics").get(id);
        return target == null ? null : target.lng("user_id");
    }

    private static Map<String, Object> person(Store s, Long id) {
        Row u = id == null ? null : s.user(id);
        return u == null ? null : Json.obj("id", u.id(), "name", u.str("name"), "username", u.str("username"));
    }

    private static void removeTopic(Store s, long topicId) {
        s.table("topics").remove(topicId);
        s.table("posts").removeIf(p -> p.num("topic_id") == topicId);
    }

    // ---- activity in a window ----

    /** One thing a user did: its kind (topics, replies, messages, quiz_attempts, new_users), when and who. */
    record Event(String kind, Instant at, Long userId, Row row) {
    }

    static List<Event> events(Store s, Instant since) {
        List<Event> out = new ArrayList<>();
        s.table("topics").where(t -> after(t, "created_at", since))
                .forEach(t -> out.add(new Event("topics", t.time("created_at"), t.lng("user_id"), t)));
        s.table("posts").where(p -> !p.bool("is_opening") && after(p, "created_at", since))
                .forEach(p -> out.add(new Event("replies", p.time("created_at"), p.lng("user_id"), p)));
        s.table("messages").where(m -> !m.bool("deleted") && after(m, "created_at", since))
                .forEach(m -> out.add(new Event("messages", m.time("created_at"), m.lng("user_id"), m)));
        s.table("attempts").where(a -> after(a, "started_at", since))
                .forEach(a -> out.add(new Event("quiz_attempts", a.time("started_at"), a.lng("user_id"), a)));
        s.table("users").where(u -> after(u, "created_at", since))
                .forEach(u -> out.add(new Event("new_users", u.time("created_at"), u.id(), u)));
        return out;
    }

    /** 0–100 from a member's topics (10), replies (5) and quiz attempts (15) in a group since a time. */
    static double participationScore(Store s, long groupId, long userId, Instant since) {
        List<Long> topicIds = s.table("topics").where(t -> Long.valueOf(groupId).equals(t.lng("group_id"))
                && t.bool("counts_for_participation")).stream().map(Row::id).toList();
        long topics = s.table("topics").where(t -> topicIds.contains(t.id()) && t.num("user_id") == userId
                && after(t, "created_at", since)).size();
        long replies = s.table("posts").where(p -> topicIds.contains(p.num("topic_id")) && !p.bool("is_opening")
                && p.num("user_id") == userId && after(p, "created_at", since)).size();
        long attempts = s.table("attempts").where(a -> a.num("user_id") == userId && after(a, "started_at", since)
                && s.table("quizzes").get(a.num("quiz_id")) != null
                && s.table("quizzes").get(a.num("quiz_id")).num("group_id") == groupId).size();
        return Math.min(100, topics * 10 + replies * 5 + attempts * 15);
    }

    /** Active non-owner members of course groups, with their scores over the last 30 days. */
    static Map<Row, Double> participation(Store s) {
        Instant since = s.now().minus(Seed.days(30));
        Map<Row, Double> scores = new LinkedHashMap<>();
        for (Row m : s.table("members").where(m -> "active".equals(m.str("status")) && !"owner".equals(m.str("role")))) {
            Row g = s.table("groups").get(m.num("group_id"));
            if (g != null && "course".equals(g.str("group_type"))) {
                scores.put(m, participationScore(s, g.id(), m.num("user_id"), since));
            }
        }
        return scores;
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private static String preview(String text) {
        String t = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        return t.length() > 60 ? t.substring(0, 57) + "..." : t;
    }

    @Override
    public void seed(Store s) {
        Instant now = s.now();
        s.table("users").get(5).set("email_verified", false);
        s.table("users").get(4).set("avatar_url", s.saveFile(new Http.Upload("avatar", "ada.png", "image/png",
                java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))));
        Row spam = s.table("posts").insert(Row.of("topic_id", 1L, "user_id", 6L, "parent_id", null, "is_opening", false,
                "body", "Need top grades fast? Our essay mill writes your coursework overnight. DM me.",
                "created_at", now.minus(Seed.days(2)), "updated_at", now.minus(Seed.days(2))));
        Store.Table flags = s.table("flags");
        flags.insert(Row.of("reporter_id", 3L, "target_type", "post", "target_id", spam.id(), "reason", "spam",
                "details", "Advertising an essay service.", "status", "pending", "created_at", now.minus(Duration.ofHours(3))));
        flags.insert(Row.of("reporter_id", 4L, "target_type", "topic", "target_id", 2L, "reason", "misinformation",
                "details", null, "status", "dismissed", "created_at", now.minus(Seed.days(5))));
        s.table("jobs").insert(Row.of("name", "SendWeeklyDigest", "queue", "mail", "status", "waiting", "attempts", 0L,
                "error", null, "created_at", now.minus(Duration.ofMinutes(20)), "failed_at", null));
        s.table("jobs").insert(Row.of("name", "GenerateRecommendations", "queue", "recommendations", "status", "failed",
                "attempts", 3L, "error", "Timed out after 60 seconds.", "created_at", now.minus(Duration.ofHours(6)),
                "failed_at", now.minus(Duration.ofHours(5))));
        scanForReview(s);
    }

    @Override
    public void routes(Http.Router r, Store s) {
        // ---- users ----
        r.on("GET", "/admin/users", req -> {
            requireAdmin(req);
            String search = req.q("search", "").toLowerCase(Locale.ROOT);
            String status = req.q("status");
            String role = "administrator".equals(req.q("role")) ? "admin" : req.q("role");
            String verification = req.q("verification");
            List<Object> items = new ArrayList<>();
            for (Row u : s.table("users").all()) {
                String hay = (u.str("name") + " " + u.str("email") + " " + u.str("username")).toLowerCase(Locale.ROOT);
                if (hay.contains(search) && (status == null || status.equals(u.str("status")))
                        && (role == null || role.equals(u.str("role")))
                        && (verification == null || u.bool("is_verified") == "verified".equals(verification))) {
                    items.add(adminUser(u));
                }
            }
            return Json.page(items, req.qInt("page", 1), Math.max(1, req.qInt("per_page", 20)));
        });
        r.on("POST", "/admin/users/{id}/status", req -> {
            requireAdmin(req);
            Row u = s.table("users").require(req.id("id"), "User");
            String status = req.required("status", "status");
            if (!List.of("active", "warned", "blacklisted", "suspended").contains(status)) {
                throw Http.invalid("status", "The selected status is invalid.");
            }
            if (u.id() == req.userId()) {
                throw Http.invalid("status", "You cannot change the status of your own account.");
            }
            u.set("status", status);
            if ("blacklisted".equals(status) || "suspended".equals(status)) {
                s.revokeTokens(u.id());
            } else if ("warned".equals(status)) {
                s.notify(u.id(), "system", "Account warning", "An administrator has warned your account.", null);
            }
            return userDone(u, u.str("name") + " is now " + status + ".");
        });
        r.on("POST", "/admin/users/{id}/verify/resend", req -> {
            requireAdmin(req);
            Row u = s.table("users").require(req.id("id"), "User");
            if (u.bool("email_verified")) {
                throw Http.invalid("email", u.str("email") + " is already verified.");
            }
            s.table("mails").insert(Row.of("to", u.str("email"), "subject", "Verify your e-mail address",
                    "created_at", s.now()));
            return userDone(u, "Verification email sent to " + u.str("email") + ".");
        });
        r.on("POST", "/admin/users/{id}/verify/lecturer", req -> {
            requireAdmin(req);
            Row u = lecturer(s, req);
            u.set("is_verified", !u.bool("is_verified"));
            if (u.bool("is_verified")) {
                s.notify(u.id(), "system", "Lecturer account approved", "You can now manage course groups.", null);
            }
            return userDone(u, u.bool("is_verified") ? u.str("name") + " is now a verified lecturer."
                    : "Lecturer verification revoked for " + u.str("name") + ".");
        });
        r.on("POST", "/admin/users/{id}/reject-lecturer", req -> {
            requireAdmin(req);
            Row u = lecturer(s, req);
            u.set("role", "student").set("is_verified", false);
            s.notify(u.id(), "system", "Lecturer application declined", "Your account continues as a student account.", null);
            return userDone(u, u.str("name") + "'s lecturer application was rejected.");
        });
        r.on("DELETE", "/admin/users/{id}/profile-picture", req -> {
            requireAdmin(req);
            Row u = s.table("users").require(req.id("id"), "User");
            boolean had = u.str("avatar_url") != null;
            u.set("avatar_url", null);
            return userDone(u, had ? "Profile picture removed for " + u.str("name") + "."
                    : u.str("name") + " has no profile picture.");
        });
        r.on("DELETE", "/admin/users/{id}", req -> {
            requireAdmin(req);
            Row u = s.table("users").require(req.id("id"), "User");
            if (u.id() == req.userId()) {
                throw Http.invalid("user", "You cannot delete your own account.");
            }
            s.revokeTokens(u.id());
            s.table("members").removeIf(m -> m.num("user_id") == u.id());
            s.table("users").remove(u.id());
            return Json.done("User " + u.str("name") + " deleted.");
        });

        // ---- topics ----
        r.on("GET", "/admin/topics", req -> {
            requireAdmin(req);
            String search = req.q("search", "").toLowerCase(Locale.ROOT);
            String status = req.q("status");
            List<Row> topics = s.table("topics").where(t -> (t.str("title") + " " + s.userName(t.lng("user_id")))
                    .toLowerCase(Locale.ROOT).contains(search) && (status == null || status.equals(t.str("status"))));
            topics.sort(Comparator.comparing((Row t) -> t.time("updated_at")).reversed());
            List<Object> items = new ArrayList<>();
            for (Row t : topics) {
                items.add(Json.obj("id", t.id(), "title", t.str("title"), "author", s.userName(t.lng("user_id")),
                        "status", t.str("status"), "posts_count", TopicsApi.postsOf(s, t.id()).size(),
                        "is_locked", t.bool("is_locked"), "is_hidden", t.bool("is_hidden"),
                        "is_pinned", t.bool("is_pinned"), "is_featured", t.bool("is_featured"),
                        "is_archived", "archived".equals(t.str("status")), "updated_at", t.time("updated_at")));
            }
            return Json.page(items, req.qInt("page", 1), Math.max(1, req.qInt("per_page", 50)));
        });
        r.on("POST", "/admin/topics/{id}/archive", req -> {
            requireAdmin(req);
            Row t = s.table("topics").require(req.id("id"), "Topic");
            t.set("status", "archived");
            return Json.done("\"" + t.str("title") + "\" archived.");
        });
        r.on("POST", "/admin/topics/{id}/restore", req -> {
            requireAdmin(req);
            Row t = s.table("topics").require(req.id("id"), "Topic");
            t.set("status", "published");
            return Json.done("\"" + t.str("title") + "\" restored.");
        });
        r.on("POST", "/admin/topics/{id}/action", req -> {
            requireAdmin(req);
            Row t = s.table("topics").require(req.id("id"), "Topic");
            String action = req.required("action", "action");
            boolean on = !action.startsWith("un");
            String flag = switch (on ? action : action.substring(2)) {
                case "lock" -> "is_locked";
                case "hide" -> "is_hidden";
                case "pin" -> "is_pinned";
                case "feature" -> "is_featured";
                default -> throw Http.invalid("action", "The selected action is invalid.");
            };
            t.set(flag, on);
            return Json.done("\"" + t.str("title") + "\": " + action + " applied.");
        });

        // ---- moderation centre ----
        r.on("GET", "/admin/moderation/center", req -> {
            requireAdmin(req);
            scanForReview(s);
            Instant today = startOfToday(s);
            List<Row> flags = s.table("flags").all();
            flags.sort(Comparator.comparing((Row f) -> f.time("created_at")).reversed());
            List<Object> reports = new ArrayList<>();
            for (Row f : flags) {
                reports.add(Json.obj("id", f.id(), "reporter", person(s, f.lng("reporter_id")),
                        "reported_user", person(s, authorOf(s, f.str("target_type"), f.num("target_id"))),
                        "content_type", f.str("target_type"), "content_id", f.num("target_id"),
                        "reason_category", f.str("reason"), "reason_text", f.str("details"),
                        "status", f.str("status"), "created_at", f.time("created_at")));
            }
            List<Object> queue = new ArrayList<>();
            List<Row> pending = s.table("ai_reviews").where(x -> "pending".equals(x.str("status")));
            for (Row x : pending) {
                queue.add(Json.obj("id", x.id(), "content_type", x.str("content_type"), "content_id", x.num("content_id"),
                        "decision", x.str("decision"), "decision_reason", x.str("decision_reason"),
                        "created_at", x.time("created_at")));
            }
            long actioned = s.table("flags").where(f -> "actioned".equals(f.str("status"))).size()
                    + s.table("ai_reviews").where(x -> !"pending".equals(x.str("status"))).size();
            return Json.data(Json.obj("reports", reports, "ai_queue", queue, "stats", Json.obj(
                    "pending_reports", flags.stream().filter(f -> "pending".equals(f.str("status"))).count(),
                    "reports_today", flags.stream().filter(f -> after(f, "created_at", today)).count(),
                    "ai_pending", pending.size(), "actioned_total", actioned)));
        });
        r.on("POST", "/admin/moderation/review/{id}", req -> {
            requireAdmin(req);
            Row review = s.table("ai_reviews").require(req.id("id"), "Review item");
            String action = req.required("action", "action");
            if (!"pending".equals(review.str("status"))) {
                throw Http.invalid("action", "This item was already reviewed.");
            }
            Row post = s.table("posts").get(review.num("post_id"));
            Long authorId = post == null ? null : post.lng("user_id");
            Row author = authorId == null ? null : s.user(authorId);
            String why = req.text("reason") == null ? "" : " Reason: " + req.text("reason");
            String message;
            switch (action) {
                case "approve" -> message = "Content approved.";
                case "hide" -> {
                    if (post != null && post.bool("is_opening") && s.table("topics").get(post.num("topic_id")) != null) {
                        s.table("topics").get(post.num("topic_id")).set("is_hidden", true);
                    } else if (post != null) {
                        post.set("is_hidden", true);
                    }
                    message = "Content hidden.";
                }
                case "delete" -> {
                    if (post != null && post.bool("is_opening")) {
                        removeTopic(s, post.num("topic_id"));
                    } else if (post != null) {
                        s.table("posts").remove(post.id());
                    }
                    message = "Content deleted.";
                }
                case "warn" -> {
                    if (author != null) {
                        author.set("status", "warned");
                        s.notify(author.id(), "system", "Moderation warning",
                                "An administrator warned you about content you posted." + why, null);
                    }
                    message = author == null ? "The author no longer exists." : author.str("name") + " was warned.";
                }
                case "suspend" -> {
                    if (author != null) {
                        // "warned" is the status the users screen shows as Suspended.
                        author.set("status", "warned");
                        s.revokeTokens(author.id());
                    }
                    message = author == null ? "The author no longer exists." : author.str("name") + " was suspended.";
                }
                default -> throw Http.invalid("action", "The selected action is invalid.");
            }
            review.set("status", Map.of("approve", "approved", "hide", "hidden", "delete", "deleted",
                            "warn", "warned", "suspend", "suspended").get(action))
                    .set("reviewed_by", req.userId()).set("reviewed_at", s.now()).set("reason", req.text("reason"));
            if (!"approve".equals(action)) {
                s.table("flags").where(f -> "pending".equals(f.str("status"))
                                && f.str("target_type").equals(review.str("content_type")) && f.num("target_id") == review.num("content_id"))
                        .forEach(f -> f.set("status", "actioned"));
            }
            return Json.done(message);
        });

        // ---- system health ----
        r.on("GET", "/admin/system-health", req -> {
            requireAdmin(req);
            long started = System.nanoTime();
            scanForReview(s);
            Instant now = s.now();
            Instant today = startOfToday(s);
            long records = 0;
            for (String table : TABLES) {
                records += s.table(table).all().size();
            }
            List<Row> messages = s.table("messages").where(m -> !m.bool("deleted"));
            List<Row> reviews = s.table("ai_reviews").all();
            List<Row> jobs = s.table("jobs").all();
            long failedRecent = jobs.stream().filter(j -> "failed".equals(j.str("status"))
                    && after(j, "failed_at", now.minus(Duration.ofMinutes(30)))).count();
            long failedDay = jobs.stream().filter(j -> "failed".equals(j.str("status"))
                    && after(j, "failed_at", now.minus(Duration.ofDays(1)))).count();
            long waiting = jobs.stream().filter(j -> "waiting".equals(j.str("status"))).count();
            List<Row> recs = s.table("recommendations").all();
            long ping = (System.nanoTime() - started) / 1_000_000;
            long pendingReviews = reviews.stream().filter(x -> "pending".equals(x.str("status"))).count();
            List<Object> incidents = new ArrayList<>();
            for (Row j : jobs) {
                if ("failed".equals(j.str("status"))) {
                    incidents.add(Json.obj("title", "Job failed: " + j.str("name"), "description", j.str("error"),
                            "occurred_at", j.time("failed_at")));
                }
            }
            Map<String, Object> engine = Json.obj("name", "Rule engine", "status", "healthy",
                    "detail", recs.stream().filter(x -> "active".equals(x.str("status"))).count()
                            + " active recommendation(s) from 3 rules", "latency_ms", ping);
            Map<String, Object> store = Json.obj("name", "Recommendation store", "status", "healthy",
                    "detail", recs.size() + " stored, " + recs.stream().filter(x -> "clicked".equals(x.str("status"))).count()
                            + " clicked, " + recs.stream().filter(x -> "dismissed".equals(x.str("status"))).count()
                            + " dismissed", "latency_ms", null);
            return Json.data(Json.obj(
                    "total_users", s.table("users").all().size(),
                    "active_sessions", s.signedInUserIds().size(),
                    "messages_total", messages.size(),
                    "messages_today", messages.stream().filter(m -> after(m, "created_at", today)).count(),
                    "moderation", Json.obj("today", reviews.stream().filter(x -> after(x, "reviewed_at", today)).count(),
                            "total", reviews.size(), "failed", 0,
                            "pending_reviews", pendingReviews, "success_rate_percent", 100.0,
                            "avg_ai_response_seconds", null),
                    "queue", Json.obj("waiting", waiting,
                            "processing", jobs.stream().filter(j -> "processing".equals(j.str("status"))).count(),
                            "failed", failedDay,
                            "retrying", jobs.stream().filter(j -> "retrying".equals(j.str("status"))).count(),
                            "failed_recent", failedRecent),
                    "security", Json.obj(
                            "failed_logins_24h", s.table("logins").where(l -> !l.bool("success")
                                    && after(l, "created_at", now.minus(Duration.ofDays(1)))).size(),
                            "blocked_users", s.table("users").where(u -> "blacklisted".equals(u.str("status"))
                                    || "suspended".equals(u.str("status"))).size(),
                            "admin_logins_today", s.table("logins").where(l -> l.bool("success")
                                    && after(l, "created_at", today) && s.user(l.num("user_id")) != null
                                    && "admin".equals(s.user(l.num("user_id")).str("role"))).size()),
                    "database", Json.obj("total_records", records, "ping_ms", ping),
                    "recent_incidents", incidents,
                    "recommendation_engine", List.of(engine, store),
                    "infrastructure", List.of(
                            Json.obj("name", "HTTP API (stand-in)", "status", "healthy",
                                    "detail", "Serving " + s.webUrl + "/api", "latency_ms", ping),
                            Json.obj("name", "Realtime socket", "status", s.settings.containsKey("ws_port") ? "healthy" : "unknown",
                                    "detail", "Port " + s.settings.getOrDefault("ws_port", "not set"), "latency_ms", null),
                            Json.obj("name", "In-memory store", "status", "healthy",
                                    "detail", records + " records in " + TABLES.size() + " tables", "latency_ms", ping),
                            Json.obj("name", "Job queue", "status", failedRecent > 0 ? "warning" : "healthy",
                                    "detail", waiting + " waiting, " + failedDay + " failed in 24h", "latency_ms", null),
                            Json.obj("name", "AI review queue (keyword rule)", "status", "healthy",
                                    "detail", pendingReviews + " pending; keywords: " + String.join(", ", KEYWORDS),
                                    "latency_ms", null)),
                    "generated_at", now.truncatedTo(ChronoUnit.SECONDS)));
        });

        // ---- analytics summary ----
        r.on("GET", "/admin/analytics/summary", req -> {
            requireAdmin(req);
            scanForReview(s);
            return Json.data(summary(s));
        });

        // ---- recommendation analytics and participation ----
        r.on("GET", "/admin/operations/recommendations/analytics", req -> {
            requireAdmin(req);
            int days = List.of(7, 30, 90).contains(req.qInt("days", 30)) ? req.qInt("days", 30) : 30;
            return Json.data(recommendationAnalytics(s, days));
        });
        r.on("POST", "/admin/operations/participation/recalculate", req -> {
            requireAdmin(req);
            Map<Row, Double> scores = participation(s);
            Set<Long> groups = new HashSet<>();
            scores.forEach((m, score) -> {
                m.set("participation_score", score).set("participation_calculated_at", s.now());
                groups.add(m.num("group_id"));
            });
            double avg = scores.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);
            return Json.done("Participation recalculated for " + scores.size() + " member(s) in " + groups.size()
                    + " course group(s); average score " + round1(avg) + ".");
        });
    }

    /** The analytics snapshot over the last 30 days, every figure computed from state. */
    static Map<String, Object> summary(Store s) {
        Instant now = s.now();
        Instant since = now.minus(Seed.days(30));
        List<Event> events = events(s, since);
        List<String> kinds = List.of("topics", "replies", "messages", "quiz_attempts", "new_users");

        // Daily series, oldest first.
        Instant firstDay = now.truncatedTo(ChronoUnit.DAYS).minus(Seed.days(29));
        List<String> labels = new ArrayList<>();
        Map<String, List<Long>> series = new LinkedHashMap<>();
        series.put("active_users", new ArrayList<>());
        kinds.forEach(k -> series.put(k, new ArrayList<>()));
        for (int d = 0; d < 30; d++) {
            Instant from = firstDay.plus(Seed.days(d));
            Instant to = from.plus(Seed.days(1));
            labels.add(DAY.format(from));
            List<Event> day = events.stream().filter(e -> !e.at().isBefore(from) && e.at().isBefore(to)).toList();
            series.get("active_users").add(day.stream().map(Event::userId).filter(u -> u != null).distinct().count());
            kinds.forEach(k -> series.get(k).add(day.stream().filter(e -> e.kind().equals(k)).count()));
        }

        Map<Long, Long> perUser = new HashMap<>();
        events.stream().filter(e -> e.userId() != null && !"new_users".equals(e.kind()))
                .forEach(e -> perUser.merge(e.userId(), 1L, Long::sum));
        Map<String, Long> counts = new HashMap<>();
        events.forEach(e -> counts.merge(e.kind(), 1L, Long::sum));

        Map<Row, Double> scores = participation(s);
        double participationAvg = scores.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);

        List<Row> attempts = s.table("attempts").where(a -> after(a, "started_at", since));
        List<Row> done = attempts.stream().filter(a -> !"in_progress".equals(a.str("status"))
                && a.get("score") instanceof Number && a.get("max_score") instanceof Number
                && ((Number) a.get("max_score")).doubleValue() > 0).toList();
        double avgScore = done.stream().mapToDouble(a -> ((Number) a.get("score")).doubleValue()
                / ((Number) a.get("max_score")).doubleValue() * 100).average().orElse(0);
        long passed = done.stream().filter(a -> ((Number) a.get("score")).doubleValue()
                / ((Number) a.get("max_score")).doubleValue() >= 0.5).count();
        long completed = attempts.stream().filter(a -> !"in_progress".equals(a.str("status"))).count();

        List<Row> flags = s.table("flags").all();
        long pendingReports = flags.stream().filter(f -> "pending".equals(f.str("status"))).count();
        long resolvedReports = flags.stream().filter(f -> !"pending".equals(f.str("status"))
                && after(f, "created_at", since)).count();
        long aiPending = s.table("ai_reviews").where(x -> "pending".equals(x.str("status"))).size();
        long lecturersWaiting = s.table("users").where(u -> "lecturer".equals(u.str("role")) && !u.bool("is_verified")).size();
        long failedJobs = s.table("jobs").where(j -> "failed".equals(j.str("status"))).size();

        Map<String, Object> attention = new LinkedHashMap<>();
        attention.put("pending_reports", Json.obj("label", "Pending reports", "caption", "User reports awaiting review", "value", pendingReports));
        attention.put("ai_queue", Json.obj("label", "AI review queue", "caption", "Posts caught by the keyword rule", "value", aiPending));
        attention.put("lecturer_approvals", Json.obj("label", "Lecturer approvals", "caption", "Lecturers awaiting verification", "value", lecturersWaiting));
        attention.put("failed_jobs", Json.obj("label", "Failed jobs", "caption", "Queue jobs that gave up", "value", failedJobs));

        Map<String, Object> examples = new LinkedHashMap<>();
        List<Event> newest = new ArrayList<>(events);
        newest.sort(Comparator.comparing(Event::at).reversed());
        examples.put("active_users", perUser.entrySet().stream().sorted(Map.Entry.<Long, Long>comparingByValue().reversed()).limit(4)
                .map(e -> Json.obj("label", s.userName(e.getKey()), "context", e.getValue() + " action(s)")).toList());
        examples.put("topics_created", example(s, newest, "topics", e -> e.row().str("title")));
        examples.put("messages_sent", example(s, newest, "messages", e -> preview(e.row().str("content"))));
        examples.put("replies_posted", example(s, newest, "replies", e -> preview(e.row().str("body"))));
        examples.put("quiz_attempts", example(s, newest, "quiz_attempts", e -> {
            Row q = s.table("quizzes").get(e.row().num("quiz_id"));
            return q == null ? "Quiz" : q.str("title");
        }));
        examples.put("new_users", example(s, newest, "new_users", e -> e.row().str("name") + " (" + e.row().str("role") + ")"));
        examples.put("pending_reports", flags.stream().filter(f -> "pending".equals(f.str("status"))).limit(4)
                .map(f -> Json.obj("label", f.str("reason"), "context", f.str("target_type") + " #" + f.num("target_id")
                        + " reported by " + s.userName(f.lng("reporter_id")))).toList());

        List<Map<String, Object>> groups = new ArrayList<>();
        for (Row g : s.table("groups").all()) {
            List<Long> topicIds = s.table("topics").where(t -> Long.valueOf(g.id()).equals(t.lng("group_id"))).stream().map(Row::id).toList();
            List<Long> quizIds = s.table("quizzes").where(q -> q.num("group_id") == g.id()).stream().map(Row::id).toList();
            groups.add(Json.obj("group", Json.obj("id", g.id(), "name", g.str("name")),
                    "topics", events.stream().filter(e -> "topics".equals(e.kind()) && topicIds.contains(e.row().id())).count(),
                    "replies", events.stream().filter(e -> "replies".equals(e.kind()) && topicIds.contains(e.row().num("topic_id"))).count(),
                    "quiz_attempts", events.stream().filter(e -> "quiz_attempts".equals(e.kind()) && quizIds.contains(e.row().num("quiz_id"))).count(),
                    "members", s.activeMembers(g.id()).size()));
        }

        Map<Instant, List<Event>> byHour = new HashMap<>();
        events.forEach(e -> byHour.computeIfAbsent(e.at().truncatedTo(ChronoUnit.HOURS), h -> new ArrayList<>()).add(e));
        Map<String, Object> peak = Json.obj("has_data", !events.isEmpty(), "total_events", events.size());
        byHour.entrySet().stream().max(Comparator.comparingInt((Map.Entry<Instant, List<Event>> e) -> e.getValue().size())
                .thenComparing(Map.Entry::getKey)).ifPresent(top -> {
            Map<String, Object> breakdown = new LinkedHashMap<>();
            kinds.forEach(k -> breakdown.put(k, top.getValue().stream().filter(e -> e.kind().equals(k)).count()));
            DateTimeFormatter hour = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);
            peak.put("label", hour.format(top.getKey()) + "-" + hour.format(top.getKey().plus(Duration.ofHours(1))) + " UTC");
            peak.put("value", top.getValue().size());
            peak.put("date_label", DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).withZone(ZoneOffset.UTC).format(top.getKey()));
            peak.put("breakdown", breakdown);
        });

        long[] bands = new long[4];
        for (Row u : s.table("users").where(u -> !"admin".equals(u.str("role")) && "active".equals(u.str("status")))) {
            long n = perUser.getOrDefault(u.id(), 0L);
            bands[n >= 8 ? 0 : n >= 3 ? 1 : n >= 1 ? 2 : 3]++;
        }
        List<Map<String, Object>> contributors = perUser.entrySet().stream()
                .sorted(Map.Entry.<Long, Long>comparingByValue().reversed()).limit(5)
                .map(e -> Json.obj("user", Json.obj("id", e.getKey(), "name", s.userName(e.getKey())), "score", e.getValue()))
                .toList();
        List<String> insights = new ArrayList<>();
        groups.stream().max(Comparator.comparingLong(g -> (long) g.get("topics") + (long) g.get("replies") + (long) g.get("quiz_attempts")))
                .ifPresent(g -> insights.add("Most active group: " + ((Map<?, ?>) g.get("group")).get("name")));
        if (pendingReports > 0) {
            insights.add(pendingReports + " report(s) await review.");
        }
        if (!done.isEmpty()) {
            insights.add("Average quiz score " + round1(avgScore) + "%.");
        }

        return Json.obj(
                "days", 30,
                "summary", Json.obj(
                        "active_users", Json.obj("current", perUser.size()),
                        "topics_created", Json.obj("current", counts.getOrDefault("topics", 0L)),
                        "replies_posted", Json.obj("current", counts.getOrDefault("replies", 0L)),
                        "quiz_attempts", Json.obj("current", counts.getOrDefault("quiz_attempts", 0L)),
                        "new_users", Json.obj("current", counts.getOrDefault("new_users", 0L)),
                        "messages_sent", Json.obj("current", counts.getOrDefault("messages", 0L)),
                        "participation_score_avg", Json.obj("current", round1(participationAvg))),
                "trend", Json.obj("labels", labels, "series", series),
                "moderation", Json.obj("pending_reports", pendingReports, "resolved_reports", resolvedReports,
                        "active_moderations", aiPending),
                "quiz_performance", Json.obj("has_data", !done.isEmpty(), "average_score", round1(avgScore),
                        "pass_rate", done.isEmpty() ? 0 : round1(passed * 100.0 / done.size()),
                        "completion_rate", attempts.isEmpty() ? 0 : round1(completed * 100.0 / attempts.size())),
                "attention_signals", attention,
                "live_examples", examples,
                "course_groups", groups,
                "peak_activity", peak,
                "engagement", Json.obj("highly_active", bands[0], "active", bands[1], "moderate", bands[2], "low", bands[3]),
                "top_contributors", contributors,
                "insights", insights,
                "generated_at", now.truncatedTo(ChronoUnit.SECONDS));
    }

    private static List<Map<String, Object>> example(Store s, List<Event> newest, String kind,
                                                     java.util.function.Function<Event, String> label) {
        return newest.stream().filter(e -> e.kind().equals(kind)).limit(4)
                .map(e -> Json.obj("label", label.apply(e), "context", "by " + s.userName(e.userId()))).toList();
    }

    /** Recommendation figures over the last {@code days} days, from the "recommendations" table. */
    static Map<String, Object> recommendationAnalytics(Store s, int days) {
        Instant now = s.now();
        Instant since = now.minus(Seed.days(days));
        List<Row> recs = s.table("recommendations").where(x -> after(x, "created_at", since));
        long clicked = recs.stream().filter(x -> "clicked".equals(x.str("status"))).count();
        long dismissed = recs.stream().filter(x -> "dismissed".equals(x.str("status"))).count();
        long expired = recs.stream().filter(x -> "active".equals(x.str("status"))
                && x.time("created_at").isBefore(now.minus(Seed.days(14)))).count();
        long active = recs.stream().filter(x -> "active".equals(x.str("status"))).count() - expired;
        long studentEvents = events(s, since).stream().filter(e -> !"new_users".equals(e.kind()) && e.userId() != null
                && s.user(e.userId()) != null && "student".equals(s.user(e.userId()).str("role"))).count();

        Map<String, List<Row>> byRule = new LinkedHashMap<>();
        recs.forEach(x -> byRule.computeIfAbsent(x.str("recommendation_type"), k -> new ArrayList<>()).add(x));
        List<Object> categories = new ArrayList<>();
        List<Object> rules = new ArrayList<>();
        byRule.forEach((rule, rows) -> {
            long hits = rows.stream().filter(x -> "clicked".equals(x.str("status"))).count();
            categories.add(Json.obj("label", rule, "volume", rows.size()));
            rules.add(Json.obj("rule", rule, "usage", rows.size(), "success", hits,
                    "click_rate_percent", round1(hits * 100.0 / rows.size()),
                    "avg_score", round1(rows.stream().mapToDouble(x -> x.get("score") instanceof Number n ? n.doubleValue() : 0).average().orElse(0))));
        });

        Map<String, Object> topContent = new LinkedHashMap<>();
        long broken = 0;
        long hidden = 0;
        Map<String, Map<Long, Long>> volumes = new LinkedHashMap<>();
        for (Row x : recs) {
            String type = "group".equals(x.str("target_type")) ? "course_group" : x.str("target_type");
            volumes.computeIfAbsent(type, k -> new LinkedHashMap<>()).merge(x.num("target_id"), 1L, Long::sum);
            Row target = target(s, x);
            if (target == null) {
                broken++;
            } else if (target.bool("is_hidden") || target.bool("archived") || "archived".equals(target.str("status"))) {
                hidden++;
            }
        }
        volumes.forEach((type, counts) -> topContent.put(type, counts.entrySet().stream()
                .sorted(Map.Entry.<Long, Long>comparingByValue().reversed()).limit(5).map(e -> {
                    Row target = target(s, Row.of("target_type", "course_group".equals(type) ? "group" : type, "target_id", e.getKey()));
                    String title = target == null ? null : target.str(target.containsKey("title") ? "title" : "name");
                    return Json.obj("title", title, "target_id", e.getKey(), "volume", e.getValue());
                }).toList()));

        Set<String> seen = new HashSet<>();
        long duplicates = recs.stream().filter(x -> !seen.add(x.num("user_id") + "/" + x.str("target_type") + "/" + x.num("target_id"))).count();
        Set<Long> users = new HashSet<>();
        recs.forEach(x -> users.add(x.num("user_id")));
        long coldUsers = users.stream().filter(u -> s.groupIdsOf(u).isEmpty()).count();
        long coldClicked = users.stream().filter(u -> s.groupIdsOf(u).isEmpty() && recs.stream()
                .anyMatch(x -> x.num("user_id") == u && "clicked".equals(x.str("status")))).count();
        List<Row> jobs = s.table("jobs").where(j -> "recommendations".equals(j.str("queue")));

        return Json.obj(
                "days", days,
                "pipeline", Json.obj("student_activity_events", studentEvents, "engine_candidates", recs.size(),
                        "rule_engine_candidates", recs.size(), "gorse_candidates", 0, "hybrid_ranked", 0,
                        "recommendations_delivered", recs.size(), "feedback_collected", clicked + dismissed),
                "performance", Json.obj("generated", recs.size(), "clicked", clicked, "dismissed", dismissed,
                        "expired", expired, "active", active,
                        "ctr_percent", recs.isEmpty() ? 0 : round1(clicked * 100.0 / recs.size()),
                        "acceptance_rate_percent", clicked + dismissed == 0 ? 0 : round1(clicked * 100.0 / (clicked + dismissed))),
                "engine_usage", Json.obj("hybrid", 0, "rule_based", recs.size(), "gorse", 0, "fallback_estimate", 0),
                "top_categories", categories,
                "top_content", topContent,
                "rule_performance", rules,
                "cold_start", Json.obj("users_using_cold_start", coldUsers, "users_transitioned_to_hybrid", 0,
                        "average_transition_time_hours", null,
                        "cold_start_success_rate_percent", coldUsers == 0 ? 0 : round1(coldClicked * 100.0 / coldUsers),
                        "fallback_frequency_percent", 0),
                "quality", Json.obj("duplicate_recommendations", duplicates, "expired_recommendations", expired,
                        "stale_recommendations", recs.stream().filter(x -> "active".equals(x.str("status"))
                                && x.time("created_at").isBefore(now.minus(Seed.days(7)))).count(),
                        "low_quality_recommendations", recs.stream().filter(x -> x.get("score") instanceof Number n
                                && n.doubleValue() < 0.3).count(),
                        "hidden_recommendations", hidden, "broken_targets", broken),
                "queue", Json.obj("queued", jobs.stream().filter(j -> "waiting".equals(j.str("status"))).count(),
                        "processing", jobs.stream().filter(j -> "processing".equals(j.str("status"))).count(),
                        "retries", jobs.stream().mapToLong(j -> Math.max(0, j.num("attempts") - 1)).sum(),
                        "failed_total", jobs.stream().filter(j -> "failed".equals(j.str("status"))).count(),
                        "failed_last_24h", jobs.stream().filter(j -> "failed".equals(j.str("status"))
                                && after(j, "failed_at", now.minus(Duration.ofDays(1)))).count()));
    }

    private static Row target(Store s, Row x) {
        String table = x.str("target_type") == null ? null : switch (x.str("target_type")) {
            case "group" -> "groups";
            case "quiz" -> "quizzes";
            case "topic" -> "topics";
            case "resource" -> "resources";
            default -> null;
        };
        return table == null ? null : s.table(table).get(x.num("target_id"));
    }
}
