package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.net.URLConnection;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's notifications (list, badge poll, read state, deletion), platform
 * announcements and group resources.
 */
final class NotificationsApi implements StubServer.Module {

    static List<Row> notificationsOf(Store s, long userId) {
        List<Row> list = s.table("notifications").where(n -> n.num("user_id") == userId);
        list.sort(Comparator.comparing((Row n) -> n.time("created_at")).reversed());
        return list;
    }

    static Map<String, Object> notification(Row n) {
        Map<String, Object> item = Json.obj("id", n.id(), "type", n.str("type"), "title", n.str("title"),
                "body", n.str("body"), "read", n.bool("read"), "created_at", n.time("created_at"));
        for (String key : List.of("topic_id", "group_id", "quiz_id", "conversation_id", "url")) {
            if (n.containsKey(key)) {
                item.put(key, n.get(key));
            }
        }
        return item;
    }

    static Map<String, Object> resource(Store s, Row res, long viewerId) {
        Collection<?> bookmarks = (Collection<?>) res.get("bookmarked_by");
        return Json.obj("id", res.id(), "group_id", res.num("group_id"), "title", res.str("title"),
                "description", res.str("description"), "file_type", res.str("file_type"), "mime_type", res.str("mime_type"),
                "url", res.str("url"), "preview_url", res.str("preview_url"), "size", res.num("size"),
                "uploaded_by", s.userName(res.lng("user_id")), "bookmarked", bookmarks.contains(viewerId),
                "created_at", res.time("created_at"), "updated_at", res.time("updated_at"));
    }

    static final Map<String, String> ROLE_TITLES =
            Map.of("admin", "Administrator", "lecturer", "Lecturer", "student", "Student");

    /** Audience "all" reaches everyone, "lecturers" lecturers, "specific" its recipient_ids. */
    static boolean visibleTo(Row a, Row user) {
        String audience = a.str("audience");
        if (audience == null || "all".equals(audience) || a.num("user_id") == user.id()) {
            return true;
        }
        if ("lecturers".equals(audience)) {
            return "lecturer".equals(user.str("role"));
        }
        return a.get("recipient_ids") instanceof Collection<?> ids
                && ids.stream().anyMatch(id -> id instanceof Number n && n.longValue() == user.id());
    }

    static final List<String> CATEGORIES = List.of("notes", "slides", "marks", "assignment", "other");

    /** The group of the path, when the caller manages it; 403 otherwise. */
    private static long manageable(Store s, Http.Req req) {
        long groupId = req.id("id");
        s.table("groups").require(groupId, "Group");
        if (!s.isManager(groupId, req.userId())) {
            throw Http.forbidden("Only the group's lecturers can add resources.");
        }
        return groupId;
    }

    private static Row addResource(Store s, long groupId, long userId, String title, String description, String type,
                                   String fileType, String mime, String url, String previewUrl, long size) {
        Instant now = s.now();
        return s.table("resources").insert(Row.of("group_id", groupId, "user_id", userId, "title", title,
                "description", description == null ? "" : description.trim(), "type", type, "file_type", fileType,
                "mime_type", mime, "url", url, "preview_url", previewUrl, "size", size,
                "bookmarked_by", new LinkedHashSet<Long>(), "created_at", now, "updated_at", now));
    }

    @Override
    public void seed(Store s) {
        // The seeded outline is course notes: file_type is the upload category.
        Row outline = s.table("resources").get(2);
        if (outline != null) {
            outline.set("file_type", "notes");
        }
        // Older notices, so the announcements list runs to a second page.
        String[][] older = {
                {"Exam timetable published", "The end-of-term exam timetable is now on the notice board.", "20"},
                {"Library hours extended", "The library stays open until 22:00 during revision weeks.", "35"},
                {"Lecturer office hours", "Lecturers: please post your office hours in each course group.", "50"},
                {"Community guidelines updated", "Please read the updated community guidelines before posting.", "70"},
                {"Welcome to Nexus", "Nexus is the new home for course groups, topics and quizzes.", "120"}};
        for (String[] a : older) {
            s.table("announcements").insert(Row.of("user_id", 1L, "title", a[0], "content", a[1],
                    "audience", a[1].startsWith("Lecturers") ? "lecturers" : "all",
                    "created_at", s.now().minus(Seed.days(Long.parseLong(a[2])))));
        }
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/notifications", req -> {
            List<Object> items = new ArrayList<>();
            notificationsOf(s, req.userId()).forEach(n -> items.add(notification(n)));
            return Json.data(items);
        });
        r.on("POST", "/notifications/{id}/read", req -> {
            Row n = s.table("notifications").require(req.id("id"), "Notification");
            if (n.num("user_id") != req.userId()) {
                throw Http.forbidden("This notification is not yours.");
            }
            n.set("read", true);
            return Json.done("Notification marked as read.");
        });
        r.on("POST", "/notifications/mark-all-read", req -> {
            notificationsOf(s, req.userId()).forEach(n -> n.set("read", true));
            return Json.done("All notifications marked as read.");
        });
        r.on("DELETE", "/notifications/all", req -> {
            long me = req.userId();
            s.table("notifications").removeIf(n -> n.num("user_id") == me);
            return Json.done("All notifications cleared.");
        });
        r.on("DELETE", "/notifications/{id}", req -> {
            Row n = s.table("notifications").require(req.id("id"), "Notification");
            if (n.num("user_id") != req.userId()) {
                throw Http.forbidden("This notification is not yours.");
            }
            s.table("notifications").remove(n.id());
            return Json.done("Notification deleted.");
        });
        r.on("GET", "/notifications/poll", req -> {
            long me = req.userId();
            boolean student = "student".equals(req.user.str("role"));
            List<Row> unread = notificationsOf(s, me).stream().filter(n -> !n.bool("read")).toList();
            List<Object> popups = new ArrayList<>();
            for (Row n : unread) {
                if (student && "quiz".equals(n.str("type"))) {
                    Row group = n.lng("group_id") == null ? null : s.table("groups").get(n.num("group_id"));
                    popups.add(Json.obj("id", n.id(), "title", n.str("title"),
                            "group", group == null ? "" : group.str("name"), "quiz_id", n.lng("quiz_id"),
                            "group_id", n.lng("group_id"), "url", "/quizzes/" + n.lng("quiz_id"),
                            "mandatory", n.bool("mandatory")));
                }
            }
            int messages = MessagesApi.unreadFor(s, me);
            List<Long> groups = s.groupIdsOf(me);
            long quizzes = s.table("quizzes").where(q -> groups.contains(q.num("group_id"))
                    && "published".equals(q.str("status"))
                    && "available".equals(QuizzesApi.bucket(s, q, me))).size();
            long resources = s.table("resources").where(x -> groups.contains(x.num("group_id"))
                    && x.time("created_at").isAfter(s.now().minus(Duration.ofDays(7)))).size();
            long invitations = s.table("invitations").where(i -> i.num("user_id") == me
                    && "pending".equals(i.str("status"))).size();
            long assistant = s.table("recommendations").where(x -> x.num("user_id") == me
                    && !"dismissed".equals(x.str("status"))).size();
            return Json.data(Json.obj("count", unread.size(), "messages", messages, "quiz_popups", popups,
                    "shortcuts", Json.obj("messages", messages, "groups", invitations, "quizzes", quizzes,
                            "resources", resources, "assistant", assistant, "support", 0)));
        });
        r.on("GET", "/announcements", req -> {
            Row me = req.user;
            List<Row> visible = s.table("announcements").where(a -> visibleTo(a, me));
            visible.sort(Comparator.comparing((Row a) -> a.time("created_at")).reversed());
            List<Object> items = new ArrayList<>();
            for (Row a : visible) {
                Row author = s.user(a.num("user_id"));
                items.add(Json.obj("id", a.id(), "title", a.str("title"), "message", a.str("content"),
                        "author_name", author == null ? null : author.str("name"),
                        "author_avatar_url", author == null ? null : author.str("avatar_url"),
                        "author_role", author == null ? null : ROLE_TITLES.get(author.str("role")),
                        "audience", a.str("audience"), "created_at", a.time("created_at")));
            }
            return Json.page(items, req.qInt("page", 1), 5);
        });
        r.on("GET", "/course-groups/{id}/resources", req -> {
            long groupId = req.id("id");
            s.table("groups").require(groupId, "Group");
            List<Object> items = new ArrayList<>();
            s.table("resources").where(x -> x.num("group_id") == groupId)
                    .forEach(x -> items.add(resource(s, x, req.userId())));
            return Json.data(items);
        });
        r.on("POST", "/course-groups/{id}/resources/link", req -> {
            long groupId = manageable(s, req);
            String title = req.required("title", "title");
            String url = req.required("external_url", "link");
            if (!url.matches("(?i)https?://\\S+")) {
                throw Http.invalid("external_url", "The link must be a valid http(s) URL.");
            }
            Row res = addResource(s, groupId, req.userId(), title, req.text("description"), "link", "link", null, url, null, 0);
            return Json.data(resource(s, res, req.userId()));
        });
        r.on("POST", "/course-groups/{id}/resources/file", req -> {
            long groupId = manageable(s, req);
            String title = req.required("title", "title");
            String category = req.text("category");
            if (category == null || !CATEGORIES.contains(category)) {
                throw Http.invalid("category", "The category must be one of " + String.join(", ", CATEGORIES) + ".");
            }
            Http.Upload file = req.upload("file");
            if (file == null || file.bytes().length == 0) {
                throw Http.invalid("file", "The file field is required.");
            }
            if (file.bytes().length > 25L * 1024 * 1024) {
                throw Http.invalid("file", "The file may not be larger than 25 MB.");
            }
            String mime = file.contentType();
            if (mime == null || mime.isBlank() || mime.startsWith("application/octet-stream")) {
                mime = URLConnection.guessContentTypeFromName(file.filename());
            }
            String url = s.saveFile(new Http.Upload(file.field(), file.filename(),
                    mime == null ? file.contentType() : mime, file.bytes()));
            boolean previewable = mime != null && (mime.equals("application/pdf") || mime.startsWith("image/")
                    || mime.startsWith("text/") || mime.startsWith("video/") || mime.startsWith("audio/"));
            Row res = addResource(s, groupId, req.userId(), title, req.text("description"), "file", category, mime,
                    url, previewable ? url : null, file.bytes().length);
            return Json.data(resource(s, res, req.userId()));
        });
        r.on("DELETE", "/resources/{id}", req -> {
            Row res = s.table("resources").require(req.id("id"), "Resource");
            if (!s.isManager(res.num("group_id"), req.userId())) {
                throw Http.forbidden("Only the group's lecturers can remove its resources.");
            }
            s.table("resources").remove(res.id());
            return Json.data(Json.obj("deleted", true));
        });
        r.on("POST", "/resources/{id}/bookmark", req -> {
            Row res = s.table("resources").require(req.id("id"), "Resource");
            @SuppressWarnings("unchecked")
            Collection<Long> bookmarks = (Collection<Long>) res.get("bookmarked_by");
            boolean added = !bookmarks.remove(req.userId()) && bookmarks.add(req.userId());
            return Json.obj("status", "success", "bookmarked", added,
                    "message", added ? "Resource bookmarked." : "Bookmark removed.");
        });
    }
}
