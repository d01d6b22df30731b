package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's course groups and their memberships: browsing, joining, creating,
 * the group page and its settings, members, invitations, group topics, announcements and
 * participation scores. Memberships live in "members", invitations in "invitations"; each group
 * has one group conversation ("conversations" type "group") whose members follow the group's.
 */
final class GroupsApi implements StubServer.Module {

    static final Set<String> VISIBILITIES = Set.of("public", "private", "invite_only");
    static final Set<String> POLICIES = Set.of("open", "enrollment_key", "invite_only", "request");
    static final Set<String> PERIODS = Set.of("weekly", "biweekly", "monthly");
    static final String[] WEIGHTS = {"post_weight", "reply_weight", "quiz_weight", "view_weight",
            "upvote_weight", "share_weight", "export_weight"};
    static final double[] DEFAULT_WEIGHTS = {5, 2, 10, 0.5, 1, 2, 1};

    static Map<String, Object> groupItem(Store s, Row g, long viewerId) {
        Row m = s.membership(g.id(), viewerId);
        return Json.obj("id", g.id(), "name", g.str("name"), "description", g.str("description"),
                "role_in_group", m == null ? null : ("active".equals(m.str("status")) ? m.str("role") : m.str("status")),
                "group_type", g.str("group_type"), "participants_count", s.activeMembers(g.id()).size(),
                "owner_name", s.userName(g.lng("owner_id")), "image_url", g.str("image_url"),
                "archived", g.bool("archived"), "updated_at", g.time("updated_at"), "created_at", g.time("created_at"));
    }

    static Map<String, Object> browseItem(Store s, Row g, long viewerId) {
        Map<String, Object> item = groupItem(s, g, viewerId);
        item.put("join_policy", g.str("join_policy"));
        item.put("visibility", g.str("visibility"));
        return item;
    }

    static Map<String, Object> detail(Store s, Row g, long viewerId) {
        Map<String, Object> item = browseItem(s, g, viewerId);
        Row m = s.membership(g.id(), viewerId);
        boolean active = m != null && "active".equals(m.str("status"));
        boolean manager = s.isManager(g.id(), viewerId);
        Row invitation = pendingInvitation(s, g.id(), viewerId);
        item.put("role_in_group", active ? m.str("role") : null);
        item.put("enrollment_key", manager ? g.str("enrollment_key") : null);
        item.put("group_image_url", g.str("image_url"));
        item.put("archived_at", g.get("archived_at"));
        item.put("is_member", active);
        item.put("is_owner", g.num("owner_id") == viewerId);
        item.put("can_manage", manager);
        item.put("has_pending_request", m != null && "pending".equals(m.str("status")));
        item.put("my_invitation_id", invitation == null ? null : invitation.id());
        item.put("conversation_id", g.lng("conversation_id"));
        item.put("participation_criteria", g.get("participation_criteria"));
        return item;
    }

    static Row group(Store s, Http.Req req) {
        return s.table("groups").require(req.id("id"), "Group");
    }

    static Row requireManager(Store s, Http.Req req) {
        Row g = group(s, req);
        if (!s.isManager(g.id(), req.userId())) {
            throw Http.forbidden("Only the group's owner or admins may do this.");
        }
        return g;
    }

    static Row requireMember(Store s, Http.Req req) {
        Row g = group(s, req);
        if (!s.isActiveMember(g.id(), req.userId()) && !s.isManager(g.id(), req.userId())) {
            throw Http.forbidden("Only members of this group can see this.");
        }
        return g;
    }

    static Row pendingInvitation(Store s, long groupId, long userId) {
        return s.table("invitations").first(i -> i.num("group_id") == groupId && i.num("user_id") == userId
                && "pending".equals(i.str("status")));
    }

    static String newKey() {
        return String.format("%08X", java.util.concurrent.ThreadLocalRandom.current().nextInt() & 0x7fffffff);
    }

    // ---- group conversation kept in step with the members ----

    static Row conversationOf(Store s, Row g) {
        Long id = g.lng("conversation_id");
        if (id == null || s.table("conversations").get(id) == null) {
            Row c = s.table("conversations").insert(Row.of("type", "group", "name", g.str("name"), "group_id", g.id(),
                    "created_by", g.num("owner_id"), "pinned_message_id", null,
                    "created_at", s.now(), "updated_at", s.now()));
            g.set("conversation_id", c.id());
            for (Row m : s.activeMembers(g.id())) {
                addToChat(s, g, m.num("user_id"));
            }
            return c;
        }
        return s.table("conversations").get(id);
    }

    static void addToChat(Store s, Row g, long userId) {
        long cid = conversationOf(s, g).id();
        if (s.table("conversation_members").first(x -> x.num("conversation_id") == cid && x.num("user_id") == userId) == null) {
            s.table("conversation_members").insert(Row.of("conversation_id", cid, "user_id", userId,
                    "role", g.num("owner_id") == userId ? "admin" : "member", "muted", false, "joined_at", s.now()));
        }
    }

    static void removeFromChat(Store s, Row g, long userId) {
        Long cid = g.lng("conversation_id");
        if (cid != null) {
            s.table("conversation_members").removeIf(x -> x.num("conversation_id") == cid && x.num("user_id") == userId);
        }
    }

    static void activate(Store s, Row g, long userId) {
        Row m = s.membership(g.id(), userId);
        if (m == null) {
            m = s.table("members").insert(Row.of("group_id", g.id(), "user_id", userId, "role", "member",
                    "status", "active", "warnings", 0L, "joined_at", s.now()));
        }
        m.set("status", "active").set("joined_at", s.now());
        addToChat(s, g, userId);
        Row invitation = pendingInvitation(s, g.id(), userId);
        if (invitation != null) {
            invitation.set("status", "accepted");
        }
    }

    // ---- participation ----

    static double weight(Row g, int i) {
        Object criteria = g.get("participation_criteria");
        Object v = criteria instanceof Map<?, ?> c ? c.get(WEIGHTS[i]) : null;
        return v instanceof Number n ? n.doubleValue() : DEFAULT_WEIGHTS[i];
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A member's scores from their topics, replies, quiz results, views, upvotes and shares. */
    static Map<String, Object> participation(Store s, Row g, long userId) {
        List<Row> topics = s.table("topics").where(t -> Long.valueOf(g.id()).equals(t.lng("group_id"))
                && "published".equals(t.str("status")));
        List<Long> topicIds = topics.stream().map(Row::id).toList();
        List<Row> own = topics.stream().filter(t -> t.num("user_id") == userId).toList();
        long replies = s.table("posts").where(p -> topicIds.contains(p.num("topic_id")) && !p.bool("is_opening")
                && p.num("user_id") == userId).size();
        double quiz = 0;
        for (Row a : s.table("attempts").where(a -> a.num("user_id") == userId && a.get("submitted_at") != null)) {
            Row q = s.table("quizzes").get(a.num("quiz_id"));
            Object score = a.get("score");
            Object max = a.get("max_score");
            if (q != null && q.num("group_id") == g.id() && score instanceof Number sc && max instanceof Number mx
                    && mx.doubleValue() > 0) {
                quiz += sc.doubleValue() / mx.doubleValue();
            }
        }
        double posts = own.size() * weight(g, 0);
        double replyScore = replies * weight(g, 1);
        double quizScore = quiz * weight(g, 2);
        double other = own.stream().mapToDouble(t -> t.num("views_count") * weight(g, 3)
                + TopicsApi.upvoters(t).size() * weight(g, 4) + t.num("shares_count") * weight(g, 5)
                + t.num("exports_count") * weight(g, 6)).sum();
        double score = posts + replyScore + quizScore + other;
        Object criteria = g.get("participation_criteria");
        Object max = criteria instanceof Map<?, ?> c ? c.get("max_score") : null;
        if (max instanceof Number m) {
            score = Math.min(score, m.doubleValue());
        }
        return Json.obj("user_id", userId, "user_name", s.userName(userId), "group_id", g.id(),
                "score", round(score), "posts_score", round(posts), "replies_score", round(replyScore),
                "quiz_score", round(quizScore), "computed_at", s.now());
    }

    @Override
    public void seed(Store s) {
        for (Row g : s.table("groups").all()) {
            if ("key".equals(g.str("join_policy"))) {
                g.set("join_policy", "enrollment_key");
            }
            if (!"course".equals(g.str("group_type"))) {
                g.set("group_type", "discussion");
            }
            g.putIfAbsent("archived_at", null);
            conversationOf(s, g);
        }
        Store.Table announcements = s.table("group_announcements");
        announcements.insert(Row.of("group_id", 1L, "user_id", 2L, "title", "Welcome to SE101",
                "message", "Read the course outline in Resources before week 1.", "created_at", s.now().minus(Seed.days(9))));
        announcements.insert(Row.of("group_id", 1L, "user_id", 2L, "title", "Quiz next week",
                "message", "The OOP Principles quiz opens in two days.", "created_at", s.now().minus(Seed.days(1))));
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/course-groups", req -> {
            List<Object> items = new ArrayList<>();
            for (long id : s.groupIdsOf(req.userId())) {
                items.add(groupItem(s, s.table("groups").get(id), req.userId()));
            }
            return Json.data(items);
        });

        // ---- browse, sidebar, create, join ----
        r.on("GET", "/groups/browsable", req -> {
            long me = req.userId();
            List<Row> visible = s.table("groups").where(g -> s.membership(g.id(), me) != null
                    || pendingInvitation(s, g.id(), me) != null
                    || (!g.bool("archived") && !"private".equals(g.str("visibility"))));
            List<Object> items = new ArrayList<>();
            visible.forEach(g -> items.add(browseItem(s, g, me)));
            List<Object> featured = new ArrayList<>();
            visible.stream().filter(g -> !g.bool("archived") && "public".equals(g.str("visibility")))
                    .sorted(Comparator.comparingInt((Row g) -> s.activeMembers(g.id()).size()).reversed())
                    .limit(3).forEach(g -> featured.add(browseItem(s, g, me)));
            return Json.obj("data", items, "featured", featured);
        });
        r.on("GET", "/groups/sidebar-stats", req -> {
            List<Row> groups = s.table("groups").where(g -> !g.bool("archived"));
            long courses = groups.stream().filter(g -> "course".equals(g.str("group_type"))).count();
            List<Object> recent = new ArrayList<>();
            groups.stream().sorted(Comparator.comparing((Row g) -> g.time("created_at")).reversed()).limit(5)
                    .forEach(g -> recent.add(Json.obj("id", g.id(), "name", g.str("name"),
                            "group_type", g.str("group_type"), "participants_count", s.activeMembers(g.id()).size(),
                            "created_at", g.time("created_at"))));
            return Json.obj("total_groups", groups.size(), "discussion_count", groups.size() - courses,
                    "course_count", courses, "my_groups_count", s.groupIdsOf(req.userId()).size(),
                    "recently_created", recent);
        });
        r.on("POST", "/groups", req -> {
            String type = req.text("group_type") == null ? "course" : req.text("group_type");
            if ("course".equals(type) && !Set.of("lecturer", "admin").contains(req.user.str("role"))) {
                throw Http.forbidden("Only lecturers can create course groups.");
            }
            if (Boolean.FALSE.equals(req.user.get("is_verified"))) {
                throw Http.forbidden("Only verified lecturers can create course groups.");
            }
            String name = req.required("name", "name");
            String visibility = req.text("visibility") == null ? "public" : req.text("visibility");
            String policy = req.text("join_policy") == null ? "enrollment_key" : req.text("join_policy");
            if (!VISIBILITIES.contains(visibility)) {
                throw Http.invalid("visibility", "The selected visibility is invalid.");
            }
            if (!POLICIES.contains(policy)) {
                throw Http.invalid("join_policy", "The selected join policy is invalid.");
            }
            var now = s.now();
            Row g = s.table("groups").insert(Row.of("name", name, "description", req.text("description"),
                    "group_type", type, "owner_id", req.userId(), "enrollment_key", newKey(), "join_policy", policy,
                    "visibility", visibility, "image_url", null, "archived", false, "archived_at", null,
                    "conversation_id", null, "created_at", now, "updated_at", now));
            s.table("members").insert(Row.of("group_id", g.id(), "user_id", req.userId(), "role", "owner",
                    "status", "active", "warnings", 0L, "joined_at", now));
            conversationOf(s, g);
            return Http.Res.json(201, Json.obj("id", g.id(), "name", name, "enrollment_key", g.str("enrollment_key"),
                    "message", "Course group \"" + name + "\" created."));
        });
        r.on("POST", "/groups/{id}/join", req -> {
            Row g = group(s, req);
            long me = req.userId();
            Row m = s.membership(g.id(), me);
            if (m != null) {
                throw Http.invalid("group", "active".equals(m.str("status"))
                        ? "You are already a member of this group." : "Your request to join is already pending.");
            }
            if (g.bool("archived")) {
                throw Http.invalid("group", "This group is archived.");
            }
            String policy = g.str("join_policy");
            if (pendingInvitation(s, g.id(), me) == null) {
                if ("enrollment_key".equals(policy)) {
                    String key = req.text("enrollment_key");
                    if (key == null || key.isBlank()) {
                        throw Http.invalid("enrollment_key", "The enrollment key is required.");
                    }
                    if (!key.trim().equals(g.str("enrollment_key"))) {
                        throw Http.invalid("enrollment_key", "The enrollment key is incorrect.");
                    }
                } else if ("invite_only".equals(policy)) {
                    throw Http.invalid("group", "This group is invite-only.");
                } else if ("request".equals(policy)) {
                    s.table("members").insert(Row.of("group_id", g.id(), "user_id", me, "role", "member",
                            "status", "pending", "warnings", 0L, "joined_at", s.now()));
                    s.notify(g.num("owner_id"), "group", "New join request",
                            s.userName(me) + " asked to join " + g.str("name") + ".", Row.of("group_id", g.id()));
                    return Json.done("Your request to join has been sent to the lecturer.");
                }
            }
            activate(s, g, me);
            return Json.done("You joined " + g.str("name") + ".");
        });

        // ---- one group ----
        r.on("GET", "/course-groups/{id}", req -> Json.data(detail(s, group(s, req), req.userId())));
        r.on("PUT", "/course-groups/{id}", req -> {
            Row g = requireManager(s, req);
            String name = req.required("name", "name");
            String visibility = req.text("visibility") == null ? g.str("visibility") : req.text("visibility");
            String policy = req.text("join_policy") == null ? g.str("join_policy") : req.text("join_policy");
            if (!VISIBILITIES.contains(visibility)) {
                throw Http.invalid("visibility", "The selected visibility is invalid.");
            }
            if (!POLICIES.contains(policy)) {
                throw Http.invalid("join_policy", "The selected join policy is invalid.");
            }
            g.set("name", name).set("visibility", visibility).set("join_policy", policy).set("updated_at", s.now());
            if (req.has("description")) {
                g.set("description", req.text("description"));
            }
            conversationOf(s, g).set("name", name);
            return Json.done("Group settings saved.");
        });
        r.on("POST", "/course-groups/{id}/image", req -> {
            Row g = requireManager(s, req);
            Http.Upload image = req.upload("group_image");
            if (image == null || image.bytes().length == 0) {
                throw Http.invalid("group_image", "The group image field is required.");
            }
            if (image.contentType() != null && !image.contentType().startsWith("image/")
                    && !image.filename().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|webp)")) {
                throw Http.invalid("group_image", "The group image must be an image.");
            }
            g.set("image_url", s.saveFile(image)).set("updated_at", s.now());
            return Json.obj("status", "success", "message", "Cover image updated.", "group_image_url", g.str("image_url"));
        });
        r.on("DELETE", "/course-groups/{id}", req -> {
            Row g = group(s, req);
            if (g.num("owner_id") != req.userId() && !"admin".equals(req.user.str("role"))) {
                throw Http.forbidden("Only the owner can delete this group.");
            }
            Long cid = g.lng("conversation_id");
            if (cid != null) {
                s.table("conversation_members").removeIf(x -> x.num("conversation_id") == cid);
                s.table("conversations").remove(cid);
            }
            s.table("members").removeIf(m -> m.num("group_id") == g.id());
            s.table("invitations").removeIf(i -> i.num("group_id") == g.id());
            s.table("groups").remove(g.id());
            return Json.done("Group deleted.");
        });
        r.on("POST", "/course-groups/{id}/leave", req -> {
            Row g = group(s, req);
            Row m = s.membership(g.id(), req.userId());
            if (m == null) {
                throw Http.invalid("group", "You are not a member of this group.");
            }
            if ("owner".equals(m.str("role"))) {
                throw Http.invalid("group", "The owner cannot leave; transfer ownership or delete the group.");
            }
            s.table("members").remove(m.id());
            removeFromChat(s, g, req.userId());
            return Json.done("You left " + g.str("name") + ".");
        });

        // ---- members ----
        r.on("GET", "/groups/{id}/members", req -> {
            Row g = requireMember(s, req);
            boolean manager = s.isManager(g.id(), req.userId());
            List<Object> items = new ArrayList<>();
            for (Row m : s.table("members").where(m -> m.num("group_id") == g.id()
                    && (manager || "active".equals(m.str("status"))))) {
                Row u = s.user(m.num("user_id"));
                items.add(Json.obj("id", u.id(), "name", u.str("name"), "email", u.str("email"),
                        "avatar", s.avatarOf(u.id()), "role", m.str("role"), "status", m.str("status"),
                        "warnings", m.num("warnings"), "joined_at", m.time("joined_at"),
                        "is_owner", g.num("owner_id") == u.id()));
            }
            return Json.data(items);
        });
        r.on("POST", "/groups/{id}/members/{userId}/{action}", req -> {
            Row g = requireManager(s, req);
            long userId = req.id("userId");
            Row m = s.membership(g.id(), userId);
            if (m == null) {
                throw Http.notFound("Member");
            }
            String action = req.params.get("action");
            String name = s.userName(userId);
            boolean pending = "pending".equals(m.str("status"));
            if (!pending && g.num("owner_id") == userId) {
                throw Http.invalid("member", "The owner's membership cannot be changed.");
            }
            switch (action) {
                case "approve", "reject" -> {
                    if (!pending) {
                        throw Http.invalid("member", name + " has no pending request.");
                    }
                    if ("approve".equals(action)) {
                        activate(s, g, userId);
                        s.notify(userId, "group", "Request approved", "You are now a member of " + g.str("name") + ".",
                                Row.of("group_id", g.id()));
                        return Json.done(name + " was approved.");
                    }
                    s.table("members").remove(m.id());
                    return Json.done(name + "'s request was rejected.");
                }
                case "remove" -> {
                    s.table("members").remove(m.id());
                    removeFromChat(s, g, userId);
                    return Json.done(name + " was removed from the group.");
                }
                case "promote-admin", "demote-admin", "promote-mod", "demote-mod" -> {
                    if (pending) {
                        throw Http.invalid("member", name + " is not an active member yet.");
                    }
                    String role = switch (action) {
                        case "promote-admin" -> "admin";
                        case "promote-mod" -> "moderator";
                        default -> "member";
                    };
                    m.set("role", role);
                    return Json.done(name + " is now " + ("admin".equals(role) ? "an " : "a ") + role + ".");
                }
                case "warn" -> {
                    String reason = req.text("reason") == null || req.text("reason").isBlank()
                            ? "Violation of group rules." : req.text("reason").trim();
                    m.set("warnings", m.num("warnings") + 1);
                    s.notify(userId, "warning", "Warning in " + g.str("name"), reason, Row.of("group_id", g.id()));
                    return Json.done(name + " was warned.");
                }
                default -> throw Http.notFound("Action");
            }
        });
        r.on("POST", "/groups/{id}/transfer", req -> {
            Row g = group(s, req);
            if (g.num("owner_id") != req.userId() && !"admin".equals(req.user.str("role"))) {
                throw Http.forbidden("Only the owner can transfer ownership.");
            }
            Long newOwner = req.longOf("new_owner_id");
            Row next = newOwner == null ? null : s.membership(g.id(), newOwner);
            if (next == null || !"active".equals(next.str("status"))) {
                throw Http.invalid("new_owner_id", "The new owner must be an active member.");
            }
            Row old = s.membership(g.id(), g.num("owner_id"));
            if (old != null) {
                old.set("role", "admin");
            }
            next.set("role", "owner");
            g.set("owner_id", newOwner).set("updated_at", s.now());
            Long cid = g.lng("conversation_id");
            s.table("conversation_members").where(x -> cid != null && x.num("conversation_id") == cid
                    && x.num("user_id") == newOwner).forEach(x -> x.set("role", "admin"));
            return Json.done(s.userName(newOwner) + " now owns the group; you are an admin.");
        });
        r.on("POST", "/groups/{id}/regen-key", req -> {
            Row g = requireManager(s, req);
            g.set("enrollment_key", newKey()).set("updated_at", s.now());
            return Json.obj("status", "success", "message", "Enrollment key regenerated.",
                    "enrollment_key", g.str("enrollment_key"));
        });
        r.on("POST", "/groups/{id}/archive", req -> {
            Row g = requireManager(s, req);
            g.set("archived", true).set("archived_at", s.now());
            return Json.done("Group archived.");
        });
        r.on("POST", "/groups/{id}/restore", req -> {
            Row g = requireManager(s, req);
            g.set("archived", false).set("archived_at", null);
            return Json.done("Group restored.");
        });

        // ---- invitations ----
        r.on("GET", "/groups/{id}/students/search", req -> {
            Row g = requireManager(s, req);
            String q = req.q("q", "").toLowerCase(Locale.ROOT);
            List<Object> items = new ArrayList<>();
            s.table("users").where(u -> "student".equals(u.str("role")) && "active".equals(u.str("status"))
                            && !s.isActiveMember(g.id(), u.id())
                            && (u.str("name").toLowerCase(Locale.ROOT).contains(q)
                            || u.str("email").toLowerCase(Locale.ROOT).contains(q)))
                    .forEach(u -> items.add(Json.obj("id", u.id(), "name", u.str("name"), "email", u.str("email"))));
            return Json.data(items);
        });
        r.on("POST", "/groups/{id}/invite", req -> {
            Row g = requireManager(s, req);
            List<Long> ids = new ArrayList<>();
            req.json().path("student_ids").forEach(n -> ids.add(n.asLong()));
            if (ids.isEmpty()) {
                throw Http.invalid("student_ids", "Choose at least one student.");
            }
            String message = req.text("message");
            int sent = 0;
            for (long id : ids) {
                Row u = s.user(id);
                if (u == null || !"student".equals(u.str("role"))) {
                    throw Http.invalid("student_ids", "Only students can be invited.");
                }
                if (s.isActiveMember(g.id(), id) || pendingInvitation(s, g.id(), id) != null) {
                    continue;
                }
                s.table("invitations").insert(Row.of("group_id", g.id(), "user_id", id, "invited_by", req.userId(),
                        "message", message, "status", "pending", "created_at", s.now()));
                s.notify(id, "invitation", "Invitation to " + g.str("name"),
                        s.userName(req.userId()) + " invited you to join " + g.str("name") + ".", Row.of("group_id", g.id()));
                sent++;
            }
            return Json.done(sent == 0 ? "Everyone chosen is already a member or invited."
                    : sent + " invitation(s) sent.");
        });
        r.on("GET", "/groups/{id}/invitations", req -> {
            Row g = requireManager(s, req);
            List<Object> items = new ArrayList<>();
            for (Row i : s.table("invitations").where(i -> i.num("group_id") == g.id() && "pending".equals(i.str("status")))) {
                Row u = s.user(i.num("user_id"));
                items.add(Json.obj("id", i.id(), "invitee_id", u.id(), "invitee_name", u.str("name"),
                        "invitee_email", u.str("email"), "message", i.str("message"), "created_at", i.time("created_at"),
                        "expires_at", i.time("created_at").plus(Duration.ofDays(14))));
            }
            return Json.data(items);
        });
        r.on("GET", "/groups/{id}/invitations/mine", req -> {
            Row i = pendingInvitation(s, group(s, req).id(), req.userId());
            return Json.data(i == null ? null : Json.obj("id", i.id(), "message", i.str("message"),
                    "expires_at", i.time("created_at").plus(Duration.ofDays(14))));
        });
        r.on("DELETE", "/groups/{id}/invitations/{invitationId}", req -> {
            Row g = requireManager(s, req);
            Row i = s.table("invitations").require(req.id("invitationId"), "Invitation");
            if (i.num("group_id") != g.id() || !"pending".equals(i.str("status"))) {
                throw Http.invalid("invitation", "This invitation is no longer pending.");
            }
            i.set("status", "cancelled");
            return Json.done("Invitation cancelled.");
        });
        r.on("POST", "/groups/{id}/invitations/{invitationId}/{answer}", req -> {
            Row g = group(s, req);
            Row i = s.table("invitations").require(req.id("invitationId"), "Invitation");
            String answer = req.params.get("answer");
            if (!"accept".equals(answer) && !"decline".equals(answer)) {
                throw Http.notFound("Action");
            }
            if (i.num("group_id") != g.id() || i.num("user_id") != req.userId()) {
                throw Http.forbidden("This invitation is not yours.");
            }
            if (!"pending".equals(i.str("status"))) {
                throw Http.invalid("invitation", "This invitation is no longer pending.");
            }
            if ("decline".equals(answer)) {
                i.set("status", "declined");
                return Json.done("Invitation declined.");
            }
            activate(s, g, req.userId());
            return Json.done("Welcome to " + g.str("name") + "!");
        });

        // ---- content: topics, announcements, participation ----
        r.on("GET", "/course-groups/{id}/topics", req -> {
            long groupId = req.id("id");
            s.table("groups").require(groupId, "Group");
            List<Object> items = new ArrayList<>();
            s.table("topics").where(t -> Long.valueOf(groupId).equals(t.lng("group_id")) && TopicsApi.visible(s, t, req.userId())
                            && !"draft".equals(t.str("status")))
                    .forEach(t -> items.add(TopicsApi.feedTopic(s, t, req.userId())));
            return Json.data(items);
        });
        r.on("POST", "/course-groups/{id}/topics", req -> {
            Row g = requireMember(s, req);
            if ("course".equals(g.str("group_type")) && !s.isManager(g.id(), req.userId())) {
                throw Http.forbidden("Only the group's lecturers can post graded discussion topics.");
            }
            Row topic = TopicsApi.createTopic(s, req, g.id());
            addTopicExtras(s, req, topic);
            return Http.Res.json(201, Json.data(TopicsApi.feedTopic(s, topic, req.userId())));
        });
        r.on("GET", "/course-groups/{id}/announcements", req -> {
            Row g = requireMember(s, req);
            List<Row> rows = s.table("group_announcements").where(a -> a.num("group_id") == g.id());
            rows.sort(Comparator.comparing((Row a) -> a.time("created_at")).reversed());
            List<Object> items = new ArrayList<>();
            for (Row a : rows) {
                Row author = s.user(a.num("user_id"));
                items.add(Json.obj("id", a.id(), "title", a.str("title"), "message", a.str("message"),
                        "author_name", s.userName(a.num("user_id")), "author_avatar_url", s.avatarOf(a.num("user_id")),
                        "author_role", author == null ? null : author.str("role"), "created_at", a.time("created_at")));
            }
            return Json.page(items, req.qInt("page", 1), 20);
        });
        r.on("POST", "/course-groups/{id}/announcements", req -> {
            Row g = requireManager(s, req);
            String title = req.required("title", "title");
            String message = req.required("message", "message");
            Row a = s.table("group_announcements").insert(Row.of("group_id", g.id(), "user_id", req.userId(),
                    "title", title, "message", message, "created_at", s.now()));
            int recipients = 0;
            for (Row m : s.activeMembers(g.id())) {
                if (m.num("user_id") != req.userId()) {
                    s.notify(m.num("user_id"), "announcement", g.str("name") + ": " + title, message,
                            Row.of("group_id", g.id()));
                    recipients++;
                }
            }
            return Http.Res.json(201, Json.data(Json.obj("id", a.id(), "title", title, "message", message,
                    "recipient_count", recipients, "created_at", a.time("created_at"))));
        });
        r.on("PUT", "/course-groups/{id}/participation-criteria", req -> {
            Row g = requireManager(s, req);
            Map<String, Object> criteria = Json.obj();
            for (String key : WEIGHTS) {
                String v = req.text(key);
                double w;
                try {
                    w = v == null ? Double.NaN : Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    w = Double.NaN;
                }
                if (Double.isNaN(w) || w < 0) {
                    throw Http.invalid(key, "The " + key.replace('_', ' ') + " must be a number of at least 0.");
                }
                criteria.put(key, w);
            }
            String period = req.text("scoring_period") == null ? "weekly" : req.text("scoring_period");
            if (!PERIODS.contains(period)) {
                throw Http.invalid("scoring_period", "The scoring period must be weekly, biweekly or monthly.");
            }
            Long max = req.longOf("max_score");
            if (max != null && max <= 0) {
                throw Http.invalid("max_score", "The max score must be at least 1.");
            }
            criteria.put("scoring_period", period);
            criteria.put("max_score", max);
            g.set("participation_criteria", criteria);
            return Json.obj("status", "success", "message", "Participation criteria saved.", "data", criteria);
        });
        r.on("GET", "/course-groups/{id}/my-participation", req -> {
            Row g = requireMember(s, req);
            return Json.data(participation(s, g, req.userId()));
        });
        r.on("GET", "/course-groups/{id}/participation-leaderboard", req -> {
            Row g = requireManager(s, req);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Row m : s.activeMembers(g.id())) {
                if (!"owner".equals(m.str("role"))) {
                    items.add(participation(s, g, m.num("user_id")));
                }
            }
            items.sort(Comparator.comparingDouble((Map<String, Object> x) -> (Double) x.get("score")).reversed());
            return Json.data(items);
        });
    }

    /** Keeps a graded topic's cover image, reference links and reference PDFs (JSON or multipart). */
    @SuppressWarnings("unchecked")
    static void addTopicExtras(Store s, Http.Req req, Row topic) {
        List<Object> links = (List<Object>) topic.get("links");
        List<Object> references = (List<Object>) topic.get("references");
        if (req.isMultipart()) {
            Http.Upload cover = req.upload("cover_image");
            if (cover != null && topic.get("cover_image_url") == null) {
                topic.set("cover_image_url", s.saveFile(cover));
            }
            boolean noLinks = links.isEmpty();
            for (int i = 0; noLinks && req.fields().containsKey("links[" + i + "][url]"); i++) {
                links.add(Json.obj("title", req.fields().get("links[" + i + "][title]"),
                        "url", req.fields().get("links[" + i + "][url]")));
            }
            if (references.isEmpty()) {
                for (Http.Upload ref : req.uploads("references[]")) {
                    references.add(Json.obj("name", ref.filename(), "url", s.saveFile(ref)));
                }
            }
        } else if (links.isEmpty()) {
            req.json().path("links").forEach(l -> links.add(Json.obj("title", l.path("title").asText(),
                    "url", l.path("url").asText())));
        }
    }
}
