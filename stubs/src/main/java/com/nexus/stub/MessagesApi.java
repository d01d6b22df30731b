package com.nexus.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's messaging: conversations (direct, group, support), their members,
 * messages and their read state, group-chat management and the realtime events messaging sends.
 *
 * <p>Read state is kept per user on each message: {@code delivered_to} and {@code read_by} map a
 * recipient's id to the time the message reached them (their inbox list was fetched) and the time
 * they read it (they fetched the thread). A message's {@code delivered_at}/{@code read_at} as its
 * sender sees them are the first such times of any recipient. Members listed in a message's
 * {@code excluded_user_ids} never see it. A course group's chat ({@code group_id} set) follows the
 * group's members ({@link #syncGroupChat}); its members are not changed from the chat. Platform
 * admins see and answer every support conversation (answering makes them a member with role
 * {@code support}).
 */
final class MessagesApi implements StubServer.Module {

    static final int PER_PAGE = 20;

    // ---- state helpers (also for other modules) ----

    static Row memberRow(Store s, long conversationId, long userId) {
        return s.table("conversation_members").first(m -> m.num("conversation_id") == conversationId
                && m.num("user_id") == userId);
    }

    static List<Row> membersOf(Store s, long conversationId) {
        return s.table("conversation_members").where(m -> m.num("conversation_id") == conversationId);
    }

    static boolean isPlatformAdmin(Store s, long userId) {
        Row user = s.user(userId);
        return user != null && "admin".equals(user.str("role"));
    }

    /** Members read and post; platform admins also read and answer support conversations. */
    static boolean canRead(Store s, long userId, long conversationId) {
        Row c = s.table("conversations").get(conversationId);
        return c != null && (memberRow(s, conversationId, userId) != null
                || "support".equals(c.str("type")) && isPlatformAdmin(s, userId));
    }

    /** The realtime channel of a conversation. */
    static String channelOf(Row c) {
        return ("group".equals(c.str("type")) ? "presence-group." : "private-conversation.") + c.id();
    }

    @SuppressWarnings("unchecked")
    static Map<Long, Instant> marks(Row m, String key) {
        return (Map<Long, Instant>) m.computeIfAbsent(key, k -> new LinkedHashMap<Long, Instant>());
    }

    @SuppressWarnings("unchecked")
    static List<Long> excludedOf(Row m) {
        Object v = m.get("excluded_user_ids");
        return v == null ? List.of() : (List<Long>) v;
    }

    static boolean visibleTo(Row m, long userId) {
        return m.num("user_id") == userId || !excludedOf(m).contains(userId);
    }

    /** The conversation's messages the user may see, oldest first. */
    static List<Row> messagesFor(Store s, long conversationId, long userId) {
        return s.table("messages").where(m -> m.num("conversation_id") == conversationId && visibleTo(m, userId));
    }

    static Instant firstOf(Map<Long, Instant> marks) {
        return marks.values().stream().min(Comparator.naturalOrder()).orElse(null);
    }

    static boolean unreadBy(Row m, long userId) {
        return m.num("user_id") != userId && !m.bool("deleted") && !"system".equals(m.str("type"))
                && !excludedOf(m).contains(userId) && !marks(m, "read_by").containsKey(userId);
    }

    static int unreadIn(Store s, long conversationId, long userId) {
        return s.table("messages").where(m -> m.num("conversation_id") == conversationId && unreadBy(m, userId)).size();
    }

    /** Messages in the user's conversations that others sent and the user has not read. */
    static int unreadFor(Store s, long userId) {
        int count = 0;
        for (Row cm : s.table("conversation_members").where(m -> m.num("user_id") == userId)) {
            count += unreadIn(s, cm.num("conversation_id"), userId);
        }
        return count;
    }

    /** Adds a member (or updates their role) without telling anyone; returns the member row. */
    static Row addMember(Store s, long conversationId, long userId, String role) {
        Row cm = memberRow(s, conversationId, userId);
        if (cm == null) {
            cm = s.table("conversation_members").insert(Row.of("conversation_id", conversationId, "user_id", userId,
                    "role", role, "muted", false, "muted_at", null, "joined_at", s.now()));
        }
        return cm.set("role", role);
    }

    /**
     * Makes a course group's chat exist and hold exactly the group's active members (owners and
     * admins of the group are admins of the chat). Returns the conversation.
     */
    static Row syncGroupChat(Store s, long groupId) {
        Row g = s.table("groups").require(groupId, "Group");
        Row c = g.lng("conversation_id") == null ? null : s.table("conversations").get(g.num("conversation_id"));
        if (c == null) {
            Instant at = g.time("created_at") == null ? s.now() : g.time("created_at");
            c = s.table("conversations").insert(Row.of("type", "group", "name", g.str("name"), "description",
                    g.str("description"), "group_id", groupId, "created_by", g.lng("owner_id"),
                    "created_at", at, "updated_at", at));
            g.set("conversation_id", c.id());
        }
        c.set("name", g.str("name"));
        long cid = c.id();
        List<Long> active = new ArrayList<>();
        for (Row m : s.activeMembers(groupId)) {
            active.add(m.num("user_id"));
            boolean manager = "owner".equals(m.str("role")) || "admin".equals(m.str("role"));
            addMember(s, cid, m.num("user_id"), manager ? "admin" : "member");
        }
        s.table("conversation_members").removeIf(m -> m.num("conversation_id") == cid && !active.contains(m.num("user_id")));
        return c;
    }

    // ---- JSON shapes ----

    static Map<String, Object> participant(Store s, long userId, String role) {
        return Json.obj("id", userId, "name", s.userName(userId), "avatar", s.avatarOf(userId), "role", role);
    }

    static Map<String, Object> message(Store s, Row m) {
        Long sender = m.lng("user_id");
        Row cm = memberRow(s, m.num("conversation_id"), sender);
        return Json.obj("id", m.id(), "conversation_id", m.num("conversation_id"),
                "sender", participant(s, sender, cm == null ? null : cm.str("role")),
                "content", m.bool("deleted") ? null : m.str("content"), "is_deleted", m.bool("deleted"),
                "type", m.str("type"), "delivered_at", firstOf(marks(m, "delivered_to")),
                "read_at", firstOf(marks(m, "read_by")), "created_at", m.time("created_at"));
    }

    /** The flat payload of {@code message.sent}. */
    static Map<String, Object> broadcast(Store s, Row m) {
        return Json.obj("id", m.id(), "conversation_id", m.num("conversation_id"), "sender_id", m.num("user_id"),
                "sender_name", s.userName(m.num("user_id")), "sender_avatar", s.avatarOf(m.num("user_id")),
                "content", m.str("content"), "type", m.str("type"), "created_at", m.time("created_at"));
    }

    static Map<String, Object> receipt(Row m) {
        return Json.obj("id", m.id(), "delivered_at", firstOf(marks(m, "delivered_to")),
                "read_at", firstOf(marks(m, "read_by")));
    }

    static Map<String, Object> summary(Store s, Row c, long viewerId) {
        List<Object> people = new ArrayList<>();
        Map<String, Object> self = null;
        for (Row cm : membersOf(s, c.id())) {
            Map<String, Object> p = participant(s, cm.num("user_id"), cm.str("role"));
            if (cm.num("user_id") == viewerId) {
                self = p;
            } else {
                people.add(p);
            }
        }
        if (self != null) {
            people.add(self);
        }
        Row latest = null;
        for (Row m : messagesFor(s, c.id(), viewerId)) {
            if (!m.bool("deleted")) {
                latest = m;
            }
        }
        return Json.obj("id", c.id(), "type", c.str("type"), "name", c.str("name"),
                "description", c.str("description"), "group_id", c.lng("group_id"), "participants", people,
                "latest_message", latest == null ? null : latest.str("content"),
                "latest_message_sender_name", latest == null ? null : s.userName(latest.num("user_id")),
                "latest_message_created_at", latest == null ? null : latest.time("created_at"),
                "unread_count", unreadIn(s, c.id(), viewerId), "updated_at", c.time("updated_at"));
    }

    static Map<String, Object> result(Row c) {
        return Json.data(Json.obj("id", c.id(), "type", c.str("type"), "name", c.str("name")));
    }

    // ---- actions ----

    /**
     * Marks what the user can see from others as delivered to them (and read, when they opened
     * the thread) and pushes {@code message.receipt-updated} for messages whose state changed.
     */
    static void markSeen(Store s, Row c, long userId, boolean read) {
        List<Object> updates = new ArrayList<>();
        Instant now = s.now();
        for (Row m : messagesFor(s, c.id(), userId)) {
            if (m.num("user_id") == userId || m.bool("deleted")) {
                continue;
            }
            Map<Long, Instant> delivered = marks(m, "delivered_to");
            Map<Long, Instant> readBy = marks(m, "read_by");
            boolean wasDelivered = !delivered.isEmpty();
            boolean wasRead = !readBy.isEmpty();
            delivered.putIfAbsent(userId, now);
            if (read) {
                readBy.putIfAbsent(userId, now);
            }
            if (wasDelivered != !delivered.isEmpty() || wasRead != !readBy.isEmpty()) {
                updates.add(receipt(m));
            }
        }
        if (!updates.isEmpty()) {
            s.events.push(channelOf(c), "message.receipt-updated", Json.obj("updates", updates));
        }
    }

    /** Stores a message and pushes {@code message.sent} to the conversation and the other members. */
    static Row post(Store s, Row c, long senderId, String content, String type, List<Long> excluded) {
        Instant now = s.now();
        Row m = s.table("messages").insert(Row.of("conversation_id", c.id(), "user_id", senderId, "content", content,
                "type", type, "excluded_user_ids", excluded, "deleted", false, "created_at", now,
                "delivered_to", new LinkedHashMap<Long, Instant>(), "read_by", new LinkedHashMap<Long, Instant>()));
        c.set("updated_at", now);
        Map<String, Object> payload = broadcast(s, m);
        // Everyone on the conversation channel would see it, so a message hidden from someone
        // goes only to the members it is for (and reaches open threads by their poll).
        if (excluded.isEmpty()) {
            s.events.push(channelOf(c), "message.sent", payload);
        }
        for (Row cm : membersOf(s, c.id())) {
            long uid = cm.num("user_id");
            if (uid != senderId && !excluded.contains(uid)) {
                s.events.push("private-user." + uid, "message.sent", payload);
            }
        }
        return m;
    }

    static Row readable(Store s, Http.Req req) {
        Row c = s.table("conversations").require(req.id("id"), "Conversation");
        if (!canRead(s, req.userId(), c.id())) {
            throw Http.forbidden("You are not a member of this conversation.");
        }
        return c;
    }

    static Row groupChat(Store s, Http.Req req) {
        Row c = s.table("conversations").get(req.id("id"));
        if (c == null || !"group".equals(c.str("type"))) {
            throw Http.notFound("Group chat");
        }
        if (memberRow(s, c.id(), req.userId()) == null) {
            throw Http.forbidden("You are not a member of this group chat.");
        }
        return c;
    }

    static boolean isChatAdmin(Store s, long conversationId, long userId) {
        Row cm = memberRow(s, conversationId, userId);
        return cm != null && ("admin".equals(cm.str("role")) || "owner".equals(cm.str("role")));
    }

    static void requireChatAdmin(Store s, Row c, long userId) {
        if (!isChatAdmin(s, c.id(), userId)) {
            throw Http.forbidden("Only group admins can do this.");
        }
    }

    static void requireOwnMembers(Row c) {
        if (c.lng("group_id") != null) {
            throw Http.invalid("user_id", "This chat follows its course group's members; change the group instead.");
        }
    }

    static Row target(Store s, Row c, Http.Req req) {
        Row cm = memberRow(s, c.id(), req.id("userId"));
        if (cm == null) {
            throw Http.notFound("Member");
        }
        return cm;
    }

    @Override
    public void seed(Store s) {
        for (Row g : s.table("groups").all()) {
            syncGroupChat(s, g.id());
        }
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/desktop/conversations", req -> {
            long me = req.userId();
            boolean admin = isPlatformAdmin(s, me);
            List<Row> list = s.table("conversations").where(c -> memberRow(s, c.id(), me) != null
                    || admin && "support".equals(c.str("type")));
            List<Map<String, Object>> items = new ArrayList<>();
            for (Row c : list) {
                markSeen(s, c, me, false);
                items.add(summary(s, c, me));
            }
            items.sort(Comparator.comparing((Map<String, Object> i) -> (Instant) (i.get("latest_message_created_at") != null
                    ? i.get("latest_message_created_at") : i.get("updated_at")), Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
            return Json.page(items, req.qInt("page", 1), 100);
        });
        r.on("GET", "/desktop/users/search", req -> {
            String q = req.q("q", "").trim().toLowerCase(Locale.ROOT);
            List<Object> items = new ArrayList<>();
            s.table("users").where(u -> u.id() != req.userId() && "active".equals(u.str("status"))
                            && (u.str("name").toLowerCase(Locale.ROOT).contains(q) || u.str("email").toLowerCase(Locale.ROOT).contains(q)))
                    .stream().sorted(Comparator.comparing(u -> u.str("name")))
                    .forEach(u -> items.add(Json.obj("id", u.id(), "name", u.str("name"), "email", u.str("email"))));
            return Json.data(items);
        });
        r.on("POST", "/conversations/start", req -> {
            Long other = req.longOf("recipient_id");
            if (other == null || s.user(other) == null) {
                throw Http.invalid("recipient_id", "Choose someone to message.");
            }
            if (other == req.userId()) {
                throw Http.invalid("recipient_id", "You cannot start a conversation with yourself.");
            }
            long me = req.userId();
            Row c = s.table("conversations").first(x -> "direct".equals(x.str("type"))
                    && memberRow(s, x.id(), me) != null && memberRow(s, x.id(), other) != null);
            if (c == null) {
                c = s.table("conversations").insert(Row.of("type", "direct", "name", null, "group_id", null,
                        "created_by", me, "created_at", s.now(), "updated_at", s.now()));
                addMember(s, c.id(), me, "member");
                addMember(s, c.id(), other, "member");
            }
            return result(c);
        });
        r.on("POST", "/desktop/group-chats", req -> {
            String name = req.text("name") == null ? "" : req.text("name").trim();
            if (name.length() < 2) {
                throw Http.invalid("name", "The group name must be at least 2 characters.");
            }
            List<Long> ids = new ArrayList<>();
            for (JsonNode n : req.json().path("participant_ids")) {
                if (s.user(n.asLong()) != null && n.asLong() != req.userId() && !ids.contains(n.asLong())) {
                    ids.add(n.asLong());
                }
            }
            if (ids.isEmpty()) {
                throw Http.invalid("participant_ids", "Add at least one other participant.");
            }
            Row c = s.table("conversations").insert(Row.of("type", "group", "name", name,
                    "description", req.text("description"), "group_id", null, "created_by", req.userId(),
                    "created_at", s.now(), "updated_at", s.now()));
            addMember(s, c.id(), req.userId(), "owner");
            ids.forEach(id -> addMember(s, c.id(), id, "member"));
            post(s, c, req.userId(), req.user.str("name") + " created the group \"" + name + "\".", "system", List.of());
            return Http.Res.json(201, result(c));
        });
        r.on("POST", "/desktop/conversations/support", req -> {
            if (isPlatformAdmin(s, req.userId())) {
                throw Http.forbidden("Admins answer support conversations from the admin console.");
            }
            long me = req.userId();
            Row c = s.table("conversations").first(x -> "support".equals(x.str("type")) && x.num("created_by") == me);
            if (c == null) {
                c = s.table("conversations").insert(Row.of("type", "support", "name", "Support: " + req.user.str("name"),
                        "group_id", null, "created_by", me, "created_at", s.now(), "updated_at", s.now()));
                addMember(s, c.id(), me, "member");
            }
            String content = req.text("content");
            if (content != null && !content.isBlank()) {
                post(s, c, me, content.trim(), "text", List.of());
            }
            return result(c);
        });
        r.on("GET", "/desktop/conversations/{id}", req -> Json.data(summary(s, readable(s, req), req.userId())));
        r.on("GET", "/desktop/conversations/{id}/messages", req -> {
            Row c = readable(s, req);
            long me = req.userId();
            markSeen(s, c, me, true);
            List<Row> all = messagesFor(s, c.id(), me);
            List<Object> receipts = new ArrayList<>();
            all.stream().filter(m -> m.num("user_id") == me && !m.bool("deleted")).forEach(m -> receipts.add(receipt(m)));
            Map<String, Object> body;
            if (req.q("after") != null) {
                long after = req.qInt("after", 0);
                List<Object> items = new ArrayList<>();
                all.stream().filter(m -> m.id() > after).forEach(m -> items.add(message(s, m)));
                body = Json.obj("data", items);
            } else {
                List<Object> items = new ArrayList<>();
                all.stream().sorted(Comparator.comparing(Row::id).reversed()).forEach(m -> items.add(message(s, m)));
                body = Json.page(items, req.qInt("page", 1), PER_PAGE);
            }
            body.put("receipt_updates", receipts);
            return body;
        });
        r.on("POST", "/desktop/conversations/{id}/messages", req -> {
            Row c = readable(s, req);
            long me = req.userId();
            Row cm = memberRow(s, c.id(), me);
            if (cm != null && cm.bool("muted")) {
                throw Http.forbidden("You have been muted in this group.");
            }
            String content = req.required("content", "message");
            if (cm == null) {
                cm = addMember(s, c.id(), me, "support");
            }
            List<Long> excluded = new ArrayList<>();
            for (JsonNode n : req.json().path("excluded_user_ids")) {
                if (n.asLong() != me && memberRow(s, c.id(), n.asLong()) != null && !excluded.contains(n.asLong())) {
                    excluded.add(n.asLong());
                }
            }
            return Http.Res.json(201, message(s, post(s, c, me, content, "text", excluded)));
        });
        r.on("DELETE", "/desktop/messages/{id}", req -> {
            Row m = s.table("messages").require(req.id("id"), "Message");
            Row c = s.table("conversations").require(m.num("conversation_id"), "Conversation");
            if (!canRead(s, req.userId(), c.id()) || !visibleTo(m, req.userId())) {
                throw Http.notFound("Message");
            }
            boolean groupAdmin = "group".equals(c.str("type")) && isChatAdmin(s, c.id(), req.userId());
            if (m.num("user_id") != req.userId() && !groupAdmin) {
                throw Http.forbidden("You can only delete your own messages.");
            }
            m.set("deleted", true);
            s.table("message_pins").removeIf(p -> p.num("message_id") == m.id());
            return Json.done("Message deleted.");
        });

        r.on("GET", "/desktop/group-chats/{id}", req -> {
            Row c = groupChat(s, req);
            List<Row> pins = s.table("message_pins").where(p -> p.num("conversation_id") == c.id());
            pins.sort(Comparator.comparing((Row p) -> p.time("pinned_at")).thenComparing(Row::id).reversed());
            List<Object> pinned = new ArrayList<>();
            for (Row p : pins) {
                Row m = s.table("messages").get(p.num("message_id"));
                pinned.add(Json.obj("message_id", m.id(), "content", m.str("content"),
                        "sender_name", s.userName(m.num("user_id")), "pinned_by", s.userName(p.num("pinned_by")),
                        "pinned_at", p.time("pinned_at")));
            }
            return Json.data(Json.obj("id", c.id(), "name", c.str("name"), "description", c.str("description"),
                    "group_id", c.lng("group_id"), "members_count", membersOf(s, c.id()).size(), "pinned_messages", pinned));
        });
        r.on("GET", "/desktop/group-chats/{id}/members", req -> {
            Row c = groupChat(s, req);
            Instant recent = s.now().minus(Duration.ofMinutes(15));
            List<Object> items = new ArrayList<>();
            for (Row cm : membersOf(s, c.id())) {
                Row u = s.user(cm.num("user_id"));
                items.add(Json.obj("id", u.id(), "name", u.str("name"), "avatar", u.str("avatar_url"),
                        "role", cm.str("role"), "joined_at", cm.time("joined_at"),
                        "muted_at", cm.bool("muted") ? cm.time("muted_at") : null,
                        "is_online", u.time("last_active_at") != null && u.time("last_active_at").isAfter(recent)));
            }
            return Json.data(items);
        });
        r.on("POST", "/desktop/group-chats/{id}/members", req -> {
            Row c = groupChat(s, req);
            requireChatAdmin(s, c, req.userId());
            requireOwnMembers(c);
            Long uid = req.longOf("user_id");
            if (uid == null || s.user(uid) == null) {
                throw Http.invalid("user_id", "Choose someone to add.");
            }
            if (memberRow(s, c.id(), uid) != null) {
                throw Http.invalid("user_id", s.userName(uid) + " is already in this group.");
            }
            addMember(s, c.id(), uid, "member");
            post(s, c, req.userId(), req.user.str("name") + " added " + s.userName(uid) + ".", "system", List.of());
            return Http.Res.json(201, Json.done(s.userName(uid) + " was added."));
        });
        r.on("DELETE", "/desktop/group-chats/{id}/members/{userId}", req -> {
            Row c = groupChat(s, req);
            Row cm = target(s, c, req);
            long me = req.userId();
            boolean leaving = cm.num("user_id") == me;
            if (!leaving) {
                requireChatAdmin(s, c, me);
                if ("owner".equals(cm.str("role"))) {
                    throw Http.forbidden("The group owner cannot be removed.");
                }
            }
            requireOwnMembers(c);
            String text = leaving ? req.user.str("name") + " left the group."
                    : req.user.str("name") + " removed " + s.userName(cm.num("user_id")) + ".";
            s.table("conversation_members").remove(cm.id());
            List<Row> rest = membersOf(s, c.id());
            if ("owner".equals(cm.str("role")) && !rest.isEmpty()) {
                rest.stream().filter(m -> "admin".equals(m.str("role"))).findFirst().orElse(rest.get(0)).set("role", "owner");
            }
            post(s, c, me, text, "system", List.of());
            return Json.done(leaving ? "You left the group." : "Member removed.");
        });
        r.on("POST", "/desktop/group-chats/{id}/members/{userId}/mute", req -> {
            Row c = groupChat(s, req);
            requireChatAdmin(s, c, req.userId());
            Row cm = target(s, c, req);
            if (cm.num("user_id") == req.userId() || "owner".equals(cm.str("role"))) {
                throw Http.forbidden("You cannot mute " + (cm.num("user_id") == req.userId() ? "yourself." : "the group owner."));
            }
            if (!cm.bool("muted")) {
                cm.set("muted", true).set("muted_at", s.now());
            }
            return Json.done(s.userName(cm.num("user_id")) + " is muted.");
        });
        r.on("DELETE", "/desktop/group-chats/{id}/members/{userId}/mute", req -> {
            Row c = groupChat(s, req);
            requireChatAdmin(s, c, req.userId());
            Row cm = target(s, c, req);
            cm.set("muted", false).set("muted_at", null);
            return Json.done(s.userName(cm.num("user_id")) + " can post again.");
        });
        r.on("POST", "/desktop/group-chats/{id}/messages/{messageId}/pin", req -> {
            Row c = groupChat(s, req);
            requireChatAdmin(s, c, req.userId());
            Row m = s.table("messages").get(req.id("messageId"));
            if (m == null || m.num("conversation_id") != c.id() || m.bool("deleted")) {
                throw Http.notFound("Message");
            }
            s.table("message_pins").removeIf(p -> p.num("message_id") == m.id());
            s.table("message_pins").insert(Row.of("conversation_id", c.id(), "message_id", m.id(),
                    "pinned_by", req.userId(), "pinned_at", s.now()));
            return Json.done("Message pinned.");
        });
        r.on("DELETE", "/desktop/group-chats/{id}/messages/{messageId}/pin", req -> {
            Row c = groupChat(s, req);
            requireChatAdmin(s, c, req.userId());
            long mid = req.id("messageId");
            s.table("message_pins").removeIf(p -> p.num("conversation_id") == c.id() && p.num("message_id") == mid);
            return Json.done("Message unpinned.");
        });
        r.on("POST", "/desktop/group-chats/{id}/typing", req -> {
            Row c = groupChat(s, req);
            boolean typing = !Boolean.FALSE.equals(req.boolOf("typing"));
            s.events.push(channelOf(c), "user.typing", Json.obj("conversation_id", c.id(), "user_id", req.userId(),
                    "name", req.user.str("name"), "typing", typing));
            return Json.done(typing ? "Typing." : "Stopped typing.");
        });
    }
}
