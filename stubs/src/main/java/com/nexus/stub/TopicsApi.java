package com.nexus.stub;

import com.nexus.stub.Store.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's topics: the feed, group discussions, topic creation and replies. */
final class TopicsApi implements StubServer.Module {

    static String categoryName(Store s, Row topic) {
        Long id = topic.lng("category_id");
        Row c = id == null ? null : s.table("categories").get(id);
        return c == null ? null : c.str("name");
    }

    static List<Row> postsOf(Store s, long topicId) {
        return s.table("posts").where(p -> p.num("topic_id") == topicId);
    }

    static String preview(String body) {
        String text = body == null ? "" : body.replaceAll("\\s+", " ").trim();
        return text.length() > 160 ? text.substring(0, 157) + "..." : text;
    }

    @SuppressWarnings("unchecked")
    static Collection<Long> upvoters(Row topic) {
        return (Collection<Long>) topic.get("upvoters");
    }

    /** A topic as the feed and group lists show it. */
    static Map<String, Object> feedTopic(Store s, Row t, long viewerId) {
        List<Row> posts = postsOf(s, t.id());
        Row author = s.user(t.num("user_id"));
        return Json.obj("id", t.id(), "group_id", t.lng("group_id"), "title", t.str("title"), "body", t.str("body"),
                "author_name", s.userName(t.num("user_id")), "author_role", author == null ? null : author.str("role"),
                "status", t.str("status"), "updated_at", t.time("updated_at"), "created_at", t.time("created_at"),
                "preview", preview(t.str("body")), "category", categoryName(s, t), "category_id", t.lng("category_id"),
                "tags", t.get("tags"), "posts_count", posts.size(), "reply_count", Math.max(0, posts.size() - 1),
                "upvotes_count", upvoters(t).size(), "views_count", t.num("views_count"),
                "exports_count", t.num("exports_count"), "shares_count", t.num("shares_count"),
                "upvoted", upvoters(t).contains(viewerId), "author_avatar_url", s.avatarOf(t.num("user_id")),
                "cover_image_url", t.str("cover_image_url"), "is_locked", t.bool("is_locked"),
                "is_pinned", t.bool("is_pinned"), "counts_for_participation", t.bool("counts_for_participation"));
    }

    /** Whether the viewer may see a topic: general topics, or topics of groups they belong to. */
    static boolean visible(Store s, Row t, long viewerId) {
        if (t.bool("is_hidden") && t.num("user_id") != viewerId) {
            return false;
        }
        Long groupId = t.lng("group_id");
        return groupId == null || s.isActiveMember(groupId, viewerId) || s.isManager(groupId, viewerId);
    }

    static Row createTopic(Store s, Http.Req req, Long groupId) {
        String title = req.required("title", "title");
        String content = req.text("content") != null ? req.text("content") : req.text("body");
        String tagText = req.text("tags");
        List<String> tags = new ArrayList<>();
        if (tagText != null) {
            Arrays.stream(tagText.split(",")).map(String::trim).filter(x -> !x.isEmpty())
                    .map(x -> x.toLowerCase().replaceAll("[^a-z0-9]+", "-")).forEach(tags::add);
        }
        String status = req.text("status") == null ? "published" : req.text("status");
        var now = s.now();
        Row topic = s.table("topics").insert(Row.of("group_id", groupId, "user_id", req.userId(), "title", title,
                "body", content == null ? "" : content, "category_id", req.longOf("category_id"), "tags", tags,
                "status", status, "is_locked", false, "is_hidden", false, "is_pinned", false, "is_featured", false,
                "counts_for_participation", groupId != null, "cover_image_url", null,
                "links", new ArrayList<>(), "references", new ArrayList<>(), "upvoters", new LinkedHashSet<Long>(),
                "views_count", 0L, "shares_count", 0L, "exports_count", 0L, "created_at", now, "updated_at", now));
        s.table("posts").insert(Row.of("topic_id", topic.id(), "user_id", req.userId(), "parent_id", null,
                "body", topic.str("body"), "is_opening", true, "created_at", now, "updated_at", now));
        return topic;
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.on("GET", "/feed", req -> {
            String tab = req.q("tab", "for_you");
            Long categoryId = req.q("category_id") == null ? null : Long.valueOf(req.q("category_id"));
            String tag = req.q("tag");
            long me = req.userId();
            List<Row> topics = s.table("topics").where(t -> visible(s, t, me)
                    && (categoryId == null || categoryId.equals(t.lng("category_id")))
                    && (tag == null || ((List<?>) t.get("tags")).contains(tag))
                    && switch (tab) {
                        case "archived" -> "archived".equals(t.str("status"));
                        case "saved" -> upvoters(t).contains(me) && !"draft".equals(t.str("status"));
                        default -> "published".equals(t.str("status"));
                    });
            Comparator<Row> order = Comparator.comparing(t -> t.time("updated_at"));
            topics.sort(order.reversed());
            List<Object> items = new ArrayList<>();
            topics.forEach(t -> items.add(feedTopic(s, t, me)));
            return Json.page(items, req.qInt("page", 1), 15);
        });
        r.on("POST", "/topics", req -> Http.Res.json(201, Json.data(feedTopic(s, createTopic(s, req, null), req.userId()))));
    }
}
