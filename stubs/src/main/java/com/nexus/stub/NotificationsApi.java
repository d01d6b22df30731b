package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's notifications (list, badge poll, read state), group resources and
 * the user profile.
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
        r.on("GET", "/course-groups/{id}/resources", req -> {
            long groupId = req.id("id");
            s.table("groups").require(groupId, "Group");
            List<Object> items = new ArrayList<>();
            s.table("resources").where(x -> x.num("group_id") == groupId)
                    .forEach(x -> items.add(resource(s, x, req.userId())));
            return Json.data(items);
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
