package com.nexus.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.stub.Store.Row;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's topics: the feed (tabs, categories, tags), group discussions, topic
 * creation and editing, upvotes, sharing, PDF export (rendered with Apache PDFBox), replies,
 * reports ("flags", listed later by the admin moderation centre) and topic search.
 */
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
            List<Object> items = new ArrayList<>();
            feed(s, req.q("tab", "for_you"), parseLong(req.q("category_id")), req.q("tag", null), req.userId())
                    .forEach(t -> items.add(feedTopic(s, t, req.userId())));
            return Json.page(items, req.qInt("page", 1), 15);
        });
        topicRoutes(r, s);
    }

    /** The report reasons the client offers. */
    static final List<String> REASONS = List.of("spam", "offensive_language", "harassment", "academic_misconduct",
            "misinformation", "other");

    @SuppressWarnings("unchecked")
    static List<String> tagsOf(Row topic) {
        Object tags = topic.get("tags");
        return tags instanceof List<?> list ? (List<String>) list : List.of();
    }

    /** Comma text to tag slugs, as topic creation makes them. */
    static List<String> tagSlugs(String text) {
        List<String> tags = new ArrayList<>();
        if (text != null) {
            Arrays.stream(text.split(",")).map(String::trim).filter(x -> !x.isEmpty())
                    .map(x -> x.toLowerCase().replaceAll("[^a-z0-9]+", "-")).distinct().forEach(tags::add);
        }
        return tags;
    }

    /** A tag's id, registered the first time the tag is seen. */
    static long tagId(Store s, String slug) {
        Row tag = s.table("tags").first(t -> slug.equals(t.str("slug")));
        return (tag != null ? tag : s.table("tags").insert(Row.of("name", slug, "slug", slug))).id();
    }

    /** Whether the viewer may open a topic: visible to them, and a draft only to its author. */
    static boolean readable(Store s, Row t, long viewerId) {
        return visible(s, t, viewerId) && (!"draft".equals(t.str("status")) || t.num("user_id") == viewerId);
    }

    static Row topicFor(Store s, Http.Req req) {
        Row t = s.table("topics").get(req.id("id"));
        if (t == null || !readable(s, t, req.userId())) {
            throw Http.notFound("Topic");
        }
        return t;
    }

    static Row ownTopic(Store s, Http.Req req, String action) {
        Row t = topicFor(s, req);
        if (t.num("user_id") != req.userId()) {
            throw Http.forbidden("Only the author can " + action + " this topic.");
        }
        return t;
    }

    static Row ownPost(Store s, Http.Req req) {
        Row p = s.table("posts").get(req.id("id"));
        Row t = p == null ? null : s.table("topics").get(p.num("topic_id"));
        if (t == null || !readable(s, t, req.userId())) {
            throw Http.notFound("Reply");
        }
        if (p.num("user_id") != req.userId()) {
            throw Http.forbidden("You can only change your own replies.");
        }
        return p;
    }

    /** The topic's web page, the base of every share URL. */
    static String topicUrl(Store s, Row t) {
        return s.webUrl + "/topics/" + t.id();
    }

    /** A topic as its own page shows it: the feed shape plus links, references and its web URL. */
    static Map<String, Object> detail(Store s, Row t, long viewerId) {
        Map<String, Object> item = feedTopic(s, t, viewerId);
        item.put("links", t.get("links"));
        item.put("references", t.get("references"));
        item.put("url", topicUrl(s, t));
        return item;
    }

    static Map<String, Object> reply(Store s, Row p) {
        return Json.obj("id", p.id(), "topic_id", p.num("topic_id"), "parent_id", p.lng("parent_id"), "body", p.str("body"),
                "author_name", s.userName(p.num("user_id")), "author_avatar_url", s.avatarOf(p.num("user_id")),
                "is_opening", p.bool("is_opening"), "created_at", p.time("created_at"), "updated_at", p.time("updated_at"));
    }

    /** The opening post first, then the replies in the order they were written. */
    static List<Row> thread(Store s, long topicId) {
        List<Row> posts = postsOf(s, topicId);
        posts.removeIf(p -> p.bool("is_hidden"));
        posts.sort(Comparator.comparing((Row p) -> !p.bool("is_opening")).thenComparing(p -> p.time("created_at")));
        return posts;
    }

    /** links[i][title|url] parts (or a JSON "links" array); rows without a URL are skipped. */
    static List<Map<String, Object>> links(Http.Req req) {
        TreeMap<Integer, String[]> rows = new TreeMap<>();
        if (req.isMultipart()) {
            Pattern part = Pattern.compile("links\\[(\\d+)]\\[(title|url)]");
            req.fields().forEach((key, value) -> {
                Matcher m = part.matcher(key);
                if (m.matches()) {
                    rows.computeIfAbsent(Integer.valueOf(m.group(1)), i -> new String[2])["url".equals(m.group(2)) ? 1 : 0] = value;
                }
            });
        } else if (req.json().path("links").isArray()) {
            for (JsonNode link : req.json().get("links")) {
                rows.put(rows.size(), new String[]{link.path("title").asText(null), link.path("url").asText(null)});
            }
        }
        List<Map<String, Object>> links = new ArrayList<>();
        rows.forEach((i, row) -> {
            if (row[1] == null || row[1].isBlank()) {
                return;
            }
            String url = row[1].trim();
            if (!url.matches("(?i)https?://\\S+")) {
                throw Http.invalid("links." + i + ".url", "Each link must be a full http(s) address.");
            }
            links.add(Json.obj("title", row[0] == null || row[0].isBlank() ? url : row[0].trim(), "url", url));
        });
        return links;
    }

    static Long parseLong(String text) {
        try {
            return text == null || text.isBlank() ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String enc(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    /**
     * Feed tabs: {@code active} = published topics (and the viewer's own drafts); {@code for_you} =
     * others' published topics in the viewer's groups or sharing a tag with topics they wrote,
     * replied to or upvoted (all others' published topics when that finds none); {@code saved} =
     * topics the viewer upvoted; {@code archived} = archived topics.
     */
    static List<Row> feed(Store s, String tab, Long categoryId, String tag, long me) {
        List<Row> base = s.table("topics").where(t -> visible(s, t, me)
                && (categoryId == null || categoryId.equals(t.lng("category_id")))
                && (tag == null || tagsOf(t).contains(tag)));
        List<Row> topics = switch (tab) {
            case "archived" -> base.stream().filter(t -> "archived".equals(t.str("status"))).toList();
            case "saved" -> base.stream().filter(t -> upvoters(t).contains(me) && !"draft".equals(t.str("status"))).toList();
            case "for_you" -> {
                List<Row> others = base.stream().filter(t -> "published".equals(t.str("status")) && t.num("user_id") != me).toList();
                Set<String> engaged = new HashSet<>();
                Set<Long> repliedTo = new HashSet<>();
                s.table("posts").where(p -> p.num("user_id") == me).forEach(p -> repliedTo.add(p.num("topic_id")));
                s.table("topics").where(t -> t.num("user_id") == me || upvoters(t).contains(me) || repliedTo.contains(t.id()))
                        .forEach(t -> engaged.addAll(tagsOf(t)));
                List<Long> groups = s.groupIdsOf(me);
                List<Row> picked = others.stream().filter(t -> groups.contains(t.lng("group_id"))
                        || tagsOf(t).stream().anyMatch(engaged::contains)).toList();
                yield picked.isEmpty() ? others : picked;
            }
            default -> base.stream().filter(t -> "published".equals(t.str("status"))
                    || ("draft".equals(t.str("status")) && t.num("user_id") == me)).toList();
        };
        List<Row> sorted = new ArrayList<>(topics);
        sorted.sort(Comparator.comparing((Row t) -> t.time("updated_at")).reversed());
        return sorted;
    }

    private static void topicRoutes(Http.Router r, Store s) {
        r.on("GET", "/categories", req -> {
            List<Object> items = new ArrayList<>();
            for (Row c : s.table("categories").all()) {
                long count = s.table("topics").where(t -> t.num("category_id") == c.id()
                        && "published".equals(t.str("status")) && visible(s, t, req.userId())).size();
                items.add(Json.obj("id", c.id(), "name", c.str("name"), "slug", c.str("slug"),
                        "description", c.str("description"), "topics_count", count));
            }
            return Json.data(items);
        });
        r.on("GET", "/tags", req -> {
            Map<String, Long> counts = new LinkedHashMap<>();
            s.table("topics").where(t -> "published".equals(t.str("status")) && visible(s, t, req.userId()))
                    .forEach(t -> tagsOf(t).forEach(tag -> counts.merge(tag, 1L, Long::sum)));
            List<Map.Entry<String, Long>> sorted = new ArrayList<>(counts.entrySet());
            sorted.sort(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
            List<Object> items = new ArrayList<>();
            sorted.forEach(e -> items.add(Json.obj("id", tagId(s, e.getKey()), "name", e.getKey(), "slug", e.getKey(),
                    "topics_count", e.getValue())));
            return Json.data(items);
        });
        r.on("POST", "/topics", req -> {
            req.required("title", "title");
            String content = req.text("content") != null ? req.text("content") : req.text("body");
            if (content == null || content.isBlank()) {
                throw Http.invalid("content", "The content field is required.");
            }
            String status = req.text("status") == null ? "published" : req.text("status");
            if (!List.of("published", "draft").contains(status)) {
                throw Http.invalid("status", "The status must be published or draft.");
            }
            Long categoryId = req.longOf("category_id");
            if (categoryId != null && s.table("categories").get(categoryId) == null) {
                throw Http.invalid("category_id", "The selected category does not exist.");
            }
            Http.Upload cover = req.upload("cover_image");
            if (cover != null && !cover.contentType().startsWith("image/")
                    && !cover.filename().toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)")) {
                throw Http.invalid("cover_image", "The cover image must be an image file.");
            }
            List<Map<String, Object>> links = links(req);
            Row topic = createTopic(s, req, null);
            topic.set("links", new ArrayList<>(links));
            if (cover != null) {
                topic.set("cover_image_url", s.saveFile(cover));
            }
            return Http.Res.json(201, Json.data(detail(s, topic, req.userId())));
        });
        r.on("GET", "/topics/{id}", req -> {
            Row t = topicFor(s, req);
            t.set("views_count", t.num("views_count") + 1);
            return Json.data(detail(s, t, req.userId()));
        });
        r.on("PUT", "/topics/{id}", req -> {
            Row t = ownTopic(s, req, "edit");
            String title = req.required("title", "title");
            String content = req.text("content") != null ? req.text("content") : req.text("body");
            if (content == null || content.isBlank()) {
                throw Http.invalid("content", "The content field is required.");
            }
            String status = req.text("status") == null ? t.str("status") : req.text("status");
            if (!List.of("published", "draft", "archived").contains(status)) {
                throw Http.invalid("status", "The status must be published, draft or archived.");
            }
            Long categoryId = req.longOf("category_id");
            if (categoryId != null && s.table("categories").get(categoryId) == null) {
                throw Http.invalid("category_id", "The selected category does not exist.");
            }
            t.set("title", title).set("body", content).set("status", status).set("updated_at", s.now());
            if (categoryId != null) {
                t.set("category_id", categoryId);
            }
            if (req.has("tags")) {
                t.set("tags", tagSlugs(req.text("tags")));
            }
            // The opening post keeps its time: the client takes the earliest post as the opening one.
            postsOf(s, t.id()).stream().filter(p -> p.bool("is_opening")).forEach(p -> p.set("body", content));
            return Json.obj("status", "success", "message", "Topic updated.", "data", detail(s, t, req.userId()));
        });
        r.on("POST", "/topics/{id}/archive", req -> {
            Row t = ownTopic(s, req, "archive");
            if ("archived".equals(t.str("status"))) {
                throw Http.invalid("status", "The topic is already archived.");
            }
            t.set("status", "archived").set("updated_at", s.now());
            return Json.obj("status", "success", "message", "Topic archived.", "data", detail(s, t, req.userId()));
        });
        r.on("PATCH", "/topics/{id}/unarchive", req -> {
            Row t = ownTopic(s, req, "restore");
            if (!"archived".equals(t.str("status"))) {
                throw Http.invalid("status", "The topic is not archived.");
            }
            t.set("status", "published").set("updated_at", s.now());
            return Json.obj("status", "success", "message", "Topic restored.", "data", detail(s, t, req.userId()));
        });
        r.on("PATCH", "/topics/{id}/participation", req -> {
            Row t = topicFor(s, req);
            Long groupId = t.lng("group_id");
            if (groupId == null) {
                throw Http.invalid("group_id", "This topic does not belong to a course group.");
            }
            if (!s.isManager(groupId, req.userId())) {
                throw Http.forbidden("Only the group's lecturers can change what counts for participation.");
            }
            boolean counts = !t.bool("counts_for_participation");
            t.set("counts_for_participation", counts);
            return Json.obj("counts_for_participation", counts,
                    "message", counts ? "The topic counts for participation." : "The topic no longer counts for participation.");
        });
        r.on("POST", "/topics/{id}/upvote", req -> {
            Row t = topicFor(s, req);
            Collection<Long> upvoters = upvoters(t);
            boolean upvoted = !upvoters.remove(req.userId()) && upvoters.add(req.userId());
            return Json.obj("upvoted", upvoted, "count", upvoters.size());
        });
        r.on("GET", "/topics/{id}/export-pdf", req -> {
            Row t = topicFor(s, req);
            byte[] pdf = pdf(s, t);
            t.set("exports_count", t.num("exports_count") + 1);
            return Http.Res.file("application/pdf", pdf, "topic-" + t.id() + ".pdf");
        });
        r.on("GET", "/topics/{id}/share/{platform}", req -> {
            Row t = topicFor(s, req);
            String link = topicUrl(s, t);
            String platform = req.params.get("platform");
            String url = switch (platform) {
                case "whatsapp" -> "https://wa.me/?text=" + enc(t.str("title") + " " + link);
                case "twitter" -> "https://twitter.com/intent/tweet?text=" + enc(t.str("title")) + "&url=" + enc(link);
                case "facebook" -> "https://www.facebook.com/sharer/sharer.php?u=" + enc(link);
                default -> throw Http.invalid("platform", "Sharing to " + platform + " is not supported.");
            };
            t.set("shares_count", t.num("shares_count") + 1);
            return Json.obj("url", url, "status", "success", "platform", platform, "shares_count", t.num("shares_count"));
        });
        r.on("POST", "/topics/{id}/share/copy-link", req -> {
            Row t = topicFor(s, req);
            t.set("shares_count", t.num("shares_count") + 1);
            return Json.obj("url", topicUrl(s, t), "status", "success", "platform", "copy-link",
                    "shares_count", t.num("shares_count"));
        });
        r.on("GET", "/topics/{id}/replies", req -> {
            List<Object> items = new ArrayList<>();
            thread(s, topicFor(s, req).id()).forEach(p -> items.add(reply(s, p)));
            return Json.data(items);
        });
        r.on("POST", "/topics/{id}/replies", req -> {
            Row t = topicFor(s, req);
            if (t.bool("is_locked") || "archived".equals(t.str("status"))) {
                throw Http.forbidden("This topic is " + (t.bool("is_locked") ? "locked" : "archived") + " and read-only.");
            }
            String body = req.required("body", "body");
            if (body.length() < 3) {
                throw Http.invalid("body", "A reply must be at least 3 characters.");
            }
            Long parentId = req.longOf("parent_id");
            Row parent = parentId == null ? null : s.table("posts").get(parentId);
            if (parentId != null && (parent == null || parent.num("topic_id") != t.id())) {
                throw Http.invalid("parent_id", "The reply you answer is not in this topic.");
            }
            Instant now = s.now();
            Row post = s.table("posts").insert(Row.of("topic_id", t.id(), "user_id", req.userId(),
                    "parent_id", parent == null || parent.bool("is_opening") ? null : parentId, "body", body,
                    "is_opening", false, "created_at", now, "updated_at", now));
            t.set("updated_at", now);
            if (t.num("user_id") != req.userId()) {
                s.notify(t.num("user_id"), "reply", "New reply on your topic",
                        s.userName(req.userId()) + " replied to \"" + t.str("title") + "\"", Row.of("topic_id", t.id()));
            }
            return Http.Res.json(201, Json.data(reply(s, post)));
        });
        r.on("PUT", "/posts/{id}", req -> {
            Row p = ownPost(s, req);
            String body = req.required("body", "body");
            if (body.length() < 3) {
                throw Http.invalid("body", "A reply must be at least 3 characters.");
            }
            p.set("body", body);
            if (p.bool("is_opening")) {
                s.table("topics").get(p.num("topic_id")).set("body", body);
            } else {
                p.set("updated_at", s.now());
            }
            return Json.obj("status", "success", "message", "Reply updated.", "data", reply(s, p));
        });
        r.on("DELETE", "/posts/{id}", req -> {
            Row p = ownPost(s, req);
            if (p.bool("is_opening")) {
                throw Http.invalid("id", "The opening post can't be deleted; archive the topic instead.");
            }
            // Answers to the deleted reply move up to its parent, so the thread stays whole.
            s.table("posts").where(c -> Long.valueOf(p.id()).equals(c.lng("parent_id")))
                    .forEach(c -> c.set("parent_id", p.lng("parent_id")));
            s.table("posts").remove(p.id());
            return Json.done("Reply deleted.");
        });
        r.on("POST", "/flags", req -> {
            String type = req.text("content_type");
            if (!"topic".equals(type) && !"post".equals(type)) {
                throw Http.invalid("content_type", "Only topics and replies can be reported.");
            }
            Long targetId = req.longOf("content_id");
            Row target = targetId == null ? null : s.table("topic".equals(type) ? "topics" : "posts").get(targetId);
            Row topic = target == null ? null : "topic".equals(type) ? target : s.table("topics").get(target.num("topic_id"));
            if (topic == null || !readable(s, topic, req.userId())) {
                throw Http.notFound("topic".equals(type) ? "Topic" : "Reply");
            }
            String reason = req.text("reason_category");
            if (!REASONS.contains(reason)) {
                throw Http.invalid("reason_category", "Pick one of the listed reasons.");
            }
            if (s.table("flags").first(f -> f.num("reporter_id") == req.userId() && type.equals(f.str("target_type"))
                    && f.num("target_id") == targetId && "pending".equals(f.str("status"))) != null) {
                throw Http.invalid("content_id", "You have already reported this; a moderator will look at it.");
            }
            Row flag = s.table("flags").insert(Row.of("reporter_id", req.userId(), "target_type", type, "target_id", targetId,
                    "reason", reason, "details", req.text("reason_text"), "status", "pending", "created_at", s.now()));
            return Http.Res.json(201, Json.obj("message", "Report submitted.", "data", Json.obj("id", flag.id(),
                    "target_type", type, "target_id", targetId, "reason", reason, "status", "pending",
                    "created_at", flag.time("created_at"))));
        });
        r.on("GET", "/search", req -> {
            List<String> terms = Arrays.stream(req.q("q", "").toLowerCase().split("\\s+")).filter(x -> !x.isBlank()).toList();
            List<Row> hits = s.table("topics").where(t -> !terms.isEmpty() && readable(s, t, req.userId())
                    && terms.stream().allMatch(term -> (t.str("title") + " " + t.str("body") + " " + String.join(" ", tagsOf(t))
                    + " " + categoryName(s, t)).toLowerCase().contains(term)));
            hits.sort(Comparator.comparing((Row t) -> t.time("updated_at")).reversed());
            List<Object> items = new ArrayList<>();
            for (Row t : hits) {
                Row group = t.lng("group_id") == null ? null : s.table("groups").get(t.lng("group_id"));
                items.add(Json.obj("id", t.id(), "type", "topic", "title", t.str("title"), "status", t.str("status"),
                        "group_id", t.lng("group_id"), "group_name", group == null ? null : group.str("name"),
                        "author_name", s.userName(t.num("user_id")), "preview", preview(t.str("body")),
                        "updated_at", t.time("updated_at")));
            }
            return Json.data(items);
        });
        // The web page share links point to: general topics are public, group topics need the app.
        r.root("GET", "/topics/{id}", false, req -> {
            Row t = s.table("topics").get(req.id("id"));
            if (t == null || !"published".equals(t.str("status")) && !"archived".equals(t.str("status")) || t.bool("is_hidden")) {
                throw Http.notFound("Topic");
            }
            String text = t.lng("group_id") == null ? t.str("body") : "This discussion belongs to a course group. Open it in Nexus Desktop.";
            return Http.Res.html("<!doctype html><title>" + html(t.str("title")) + "</title><h1>" + html(t.str("title"))
                    + "</h1><p>by " + html(s.userName(t.num("user_id"))) + "</p><p>" + html(text) + "</p>");
        });
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The topic and its replies as a PDF document. */
    static byte[] pdf(Store s, Row t) throws IOException {
        try (PdfText out = new PdfText()) {
            DateTimeFormatter date = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm 'UTC'").withZone(ZoneOffset.UTC);
            out.line(t.str("title"), out.bold, 18, 0);
            String category = categoryName(s, t);
            out.line("Started by " + s.userName(t.num("user_id")) + " on " + date.format(t.time("created_at"))
                    + (category == null ? "" : " in " + category)
                    + (tagsOf(t).isEmpty() ? "" : "   #" + String.join(" #", tagsOf(t))), out.regular, 9, 0);
            out.gap(8);
            List<Row> posts = thread(s, t.id());
            Map<Long, Integer> depth = new LinkedHashMap<>();
            for (Row p : posts) {
                if (p.bool("is_opening")) {
                    out.line(p.str("body"), out.regular, 11, 0);
                    continue;
                }
                int d = p.lng("parent_id") == null ? 0 : depth.getOrDefault(p.lng("parent_id"), 0) + 1;
                depth.put(p.id(), d);
            }
            for (Object link : (List<?>) t.getOrDefault("links", List.of())) {
                Map<?, ?> l = (Map<?, ?>) link;
                out.line("Link: " + l.get("title") + " - " + l.get("url"), out.regular, 9, 0);
            }
            out.gap(10);
            out.line(depth.size() + (depth.size() == 1 ? " reply" : " replies"), out.bold, 13, 0);
            for (Row p : posts) {
                if (p.bool("is_opening")) {
                    continue;
                }
                float indent = Math.min(depth.get(p.id()), 4) * 18f;
                out.gap(6);
                out.line(s.userName(p.num("user_id")) + " - " + date.format(p.time("created_at")), out.bold, 10, indent);
                out.line(p.str("body"), out.regular, 10, indent);
            }
            return out.bytes();
        }
    }

    /** Writes wrapped lines of text down A4 pages, starting a new page when one is full. */
    static final class PdfText implements AutoCloseable {
        private static final float MARGIN = 50;
        final PDDocument doc = new PDDocument();
        final PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        private PDPageContentStream stream;
        private float y;

        void gap(float height) {
            y -= height;
        }

        void line(String text, PDType1Font font, float size, float indent) throws IOException {
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN - indent;
            for (String paragraph : (text == null ? "" : text).split("\\r?\\n")) {
                for (String row : wrap(printable(font, paragraph), font, size, width)) {
                    if (stream == null || y - size * 1.4f < MARGIN) {
                        newPage();
                    }
                    y -= size * 1.4f;
                    stream.beginText();
                    stream.setFont(font, size);
                    stream.newLineAtOffset(MARGIN + indent, y);
                    stream.showText(row);
                    stream.endText();
                }
            }
        }

        private void newPage() throws IOException {
            if (stream != null) {
                stream.close();
            }
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            stream = new PDPageContentStream(doc, page);
            y = PDRectangle.A4.getHeight() - MARGIN;
        }

        /** Characters the standard font cannot encode become '?'. */
        private static String printable(PDType1Font font, String text) {
            StringBuilder out = new StringBuilder();
            for (char c : text.replace('\t', ' ').toCharArray()) {
                try {
                    font.encode(String.valueOf(c));
                    out.append(c);
                } catch (IllegalArgumentException | IOException e) {
                    out.append('?');
                }
            }
            return out.toString();
        }

        private static List<String> wrap(String text, PDType1Font font, float size, float width) throws IOException {
            List<String> rows = new ArrayList<>();
            StringBuilder row = new StringBuilder();
            for (String word : text.split(" ")) {
                String next = row.length() == 0 ? word : row + " " + word;
                if (font.getStringWidth(next) / 1000 * size <= width) {
                    row.setLength(0);
                    row.append(next);
                    continue;
                }
                if (row.length() > 0) {
                    rows.add(row.toString());
                }
                row.setLength(0);
                // A word wider than the line is cut where it no longer fits.
                for (char c : word.toCharArray()) {
                    if (font.getStringWidth(row.toString() + c) / 1000 * size > width) {
                        rows.add(row.toString());
                        row.setLength(0);
                    }
                    row.append(c);
                }
            }
            rows.add(row.toString());
            return rows;
        }

        byte[] bytes() throws IOException {
            if (stream == null) {
                newPage();
            }
            stream.close();
            stream = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
            doc.close();
        }
    }

    /** Adds a locked topic with links and an archived one, so the read-only states can be seen. */
    @Override
    public void seed(Store s) {
        Instant now = s.now();
        Row locked = seedTopic(s, 2L, 1L, "Forum guidelines",
                "Be kind, stay on topic and cite your sources. This thread is locked: ask questions in a new topic.",
                List.of("guidelines", "community"), now.minus(Duration.ofDays(20)));
        locked.set("is_locked", true).set("links", new ArrayList<>(List.of(
                Json.obj("title", "Academic integrity policy", "url", "https://example.org/academic-integrity"))));
        seedTopic(s, 3L, 2L, "Study plan for the midterm",
                "My week-by-week plan for the midterm. The exam is over, so I archived this.",
                List.of("study", "exams"), now.minus(Duration.ofDays(14))).set("status", "archived");
    }

    private static Row seedTopic(Store s, long userId, long categoryId, String title, String body, List<String> tags, Instant at) {
        Row topic = s.table("topics").insert(Row.of("group_id", null, "user_id", userId, "title", title, "body", body,
                "category_id", categoryId, "tags", new ArrayList<>(tags), "status", "published",
                "is_locked", false, "is_hidden", false, "is_pinned", false, "is_featured", false,
                "counts_for_participation", false, "cover_image_url", null,
                "links", new ArrayList<>(), "references", new ArrayList<>(), "upvoters", new LinkedHashSet<Long>(),
                "views_count", 4L, "shares_count", 0L, "exports_count", 0L, "created_at", at, "updated_at", at));
        s.table("posts").insert(Row.of("topic_id", topic.id(), "user_id", userId, "parent_id", null, "body", body,
                "is_opening", true, "created_at", at, "updated_at", at));
        return topic;
    }
}
