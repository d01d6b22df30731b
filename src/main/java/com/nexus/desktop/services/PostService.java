/*
 * Keeps a local cache of feed posts in step with the server and lets the user post, edit, delete,
 * like and comment even when requests fail. Every public method except getCachedGroups runs its
 * work through CompletableFuture.supplyAsync without an executor, so it runs on the common
 * fork-join pool. Edits, deletes, likes and comments change the cache before the request is sent.
 * If the request fails, the method records the request in the cache's pending queue through
 * queue(). refreshPosts first replays that queue with syncQueuedActions, then reloads course
 * groups and the active feed. The private mappers turn JSON responses into CachedPost and
 * CachedCourseGroup records, filling defaults for absent fields.
 */
package com.nexus.desktop.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.models.CachedPost;
import com.nexus.desktop.models.PendingFeedAction;
import com.nexus.desktop.models.UserSession;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class PostService {
    /**
     * Shared instance built over the ApiService and CacheService singletons; the public
     * constructor lets callers wire other instances.
     */
    private static final PostService INSTANCE = new PostService(ApiService.get(), CacheService.get());

    private final ApiService api;
    private final CacheService cache;

    public PostService(ApiService api, CacheService cache) {
        this.api = api;
        this.cache = cache;
    }

    public static PostService get() {
        return INSTANCE;
    }

    public CompletableFuture<List<CachedPost>> getCachedPosts() {
        // Reads at most 500 cached posts; refreshPosts uses the same cap when it falls back to the
        // cache.
        return CompletableFuture.supplyAsync(() -> cache.getCachedPosts(500));
    }

    public CompletableFuture<FeedRefreshResult> refreshPosts() {
        // Pending actions are replayed before the feed is read, so the fetched feed already
        // reflects them. A failed groups request is ignored. A failed feed request returns the
        // cached posts with the offline flag taken from networkError, and the cache is left
        // untouched.
        return CompletableFuture.supplyAsync(() -> {
            syncQueuedActions();

            var groupsResponse = api.get("/course-groups");
            if (groupsResponse.success()) {
                CourseGroupCacheService.get().replaceAll(mapGroups(groupsResponse.body()));
            }

            var feedResponse = api.get("/feed?tab=active");
            if (!feedResponse.success()) {
                return new FeedRefreshResult(cache.getCachedPosts(500), feedResponse.networkError(), feedResponse.message());
            }

            List<CachedPost> posts = mapFeedItems(feedResponse.body());
            // reversed() applies to the whole comparator, so posts with a null updatedAt come
            // first and dated posts follow newest first; for times t1 < t2 and one null, the order
            // is null, t2, t1.
            posts.sort(Comparator.comparing(CachedPost::updatedAt, Comparator.nullsLast(Comparator.naturalOrder())).reversed());
            // Only reached after a successful feed response, so the cached list is swapped out
            // only for real server data.
            cache.replaceCachedPosts(posts);
            return new FeedRefreshResult(posts, false, "Latest feed loaded");
        });
    }

    public CompletableFuture<ActionResult> createPost(long groupId, String title, String body) {
        // Same as the image variant with no image attached.
        return createPost(groupId, title, body, null);
    }

    public CompletableFuture<ActionResult> createGeneralPost(String title, String body) {
        // Unlike course-group posts, a general post is not queued when offline; a network error
        // returns a failure telling the user to pick a course group instead.
        return CompletableFuture.supplyAsync(() -> {
            // The text goes under the key "content" here but under "body" for group posts. Map.of
            // rejects null values, so a null title or body makes the future complete
            // exceptionally.
            Map<String, Object> payload = Map.of("title", title, "content", body);
            var response = api.post("/topics", payload);
            if (response.success()) {
                CachedPost post = mapCreatedGeneralPost(response.body());
                cache.saveCachedPost(post);
                return ActionResult.done("Post Created", false);
            }
            if (response.networkError()) {
                return ActionResult.failed("You're offline - general posts need a connection. Pick a course group instead to post offline.");
            }
            return ActionResult.failed(response.message());
        });
    }

    /**
     * Builds the cached copy of a new general post from the response's "data" object, with group
     * id 0, the group name "General", zero counts and mine set to true. When the body is null or
     * has no "data" field, it falls back to a local placeholder from offlinePost.
     */
    private CachedPost mapCreatedGeneralPost(com.fasterxml.jackson.databind.JsonNode body) {
        var data = body == null ? null : body.path("data");
        var now = Instant.now();
        if (data != null && !data.isMissingNode()) {
            return new CachedPost(
                    data.path("id").asLong(),
                    0L,
                    "General",
                    data.path("title").asText("New post"),
                    data.path("body").asText(""),
                    data.path("author_name").asText(UserSession.get().getName()),
                    data.path("author_avatar_url").asText(null),
                    data.path("image_url").asText(null),
                    0,
                    0,
                    false,
                    true,
                    data.toString(),
                    parseInstant(data.path("updated_at").asText(null)),
                    now
            );
        }
        return offlinePost(0L, "New post", "", null);
    }

    /**
     * Sends the image as its local path string inside the JSON payload. On success, the server's
     * copy is cached. On a network error, a placeholder is cached and the same payload is queued.
     * Any other failure caches nothing and returns the server's message.
     */
    public CompletableFuture<ActionResult> createPost(long groupId, String title, String body, Path imageFile) {
        return CompletableFuture.supplyAsync(() -> {
            // Map.of throws NullPointerException on null values, so title and body must be
            // non-null.
            Map<String, Object> payload = imageFile == null
                    ? Map.of("title", title, "body", body)
                    : Map.of("title", title, "body", body, "image_path", imageFile.toString());
            var response = api.post("/course-groups/" + groupId + "/topics", payload);
            if (response.success()) {
                CachedPost post = mapCreatedPost(groupId, response.body());
                cache.saveCachedPost(post);
                return ActionResult.done("Post Created", false);
            }
            if (response.networkError()) {
                cache.saveCachedPost(offlinePost(groupId, title, body, imageFile));
                queue("POST", "/course-groups/" + groupId + "/topics", payload);
                return ActionResult.done("Post queued for sync", true);
            }
            return ActionResult.failed(response.message());
        });
    }

    public CompletableFuture<ActionResult> editPost(CachedPost post, String title, String body) {
        return CompletableFuture.supplyAsync(() -> {
            // copy stamps both timestamps with the current time, so the edited post counts as
            // recently updated.
            CachedPost updated = copy(post, title, body, post.likesCount(), post.commentsCount(), post.likedByMe());
            cache.saveCachedPost(updated);
            Map<String, Object> payload = Map.of("title", title, "body", body);
            var response = api.put("/desktop/posts/" + post.serverId(), payload);
            // Any non-success, whether a network error or a server rejection, queues the PUT and
            // reports success; the offline flag is true only for a network error.
            if (!response.success()) {
                queue("PUT", "/desktop/posts/" + post.serverId(), payload);
                return ActionResult.done("Edit saved offline", response.networkError());
            }
            return ActionResult.done("Post updated", false);
        });
    }

    public CompletableFuture<ActionResult> deletePost(CachedPost post) {
        return CompletableFuture.supplyAsync(() -> {
            // The post is removed from the cache before the request, so it disappears locally
            // whatever the server answers.
            cache.deleteCachedPost(post.serverId());
            var response = api.delete("/desktop/posts/" + post.serverId());
            if (!response.success()) {
                // A DELETE carries no body, so a null payload is stored.
                queue("DELETE", "/desktop/posts/" + post.serverId(), null);
                return ActionResult.done("Delete saved offline", response.networkError());
            }
            return ActionResult.done("Post deleted", false);
        });
    }

    public CompletableFuture<ActionResult> likePost(CachedPost post) {
        return CompletableFuture.supplyAsync(() -> {
            // Toggles the like state and clamps the count at zero. For example, likesCount 0 with
            // likedByMe true gives liked false and max(0, -1) = 0.
            boolean liked = !post.likedByMe();
            int likes = Math.max(0, post.likesCount() + (liked ? 1 : -1));
            cache.saveCachedPost(copy(post, post.title(), post.body(), likes, post.commentsCount(), liked));
            // The payload carries the new state rather than a toggle command.
            Map<String, Object> payload = Map.of("liked", liked);
            var response = api.post("/desktop/posts/" + post.serverId() + "/like", payload);
            if (!response.success()) {
                queue("POST", "/desktop/posts/" + post.serverId() + "/like", payload);
            }
            // Reports done even when the request failed and was queued; the offline flag mirrors
            // networkError.
            return ActionResult.done(liked ? "Post liked" : "Like removed", response.networkError());
        });
    }

    public CompletableFuture<ActionResult> createComment(CachedPost post, String comment) {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, Object> payload = Map.of("body", comment);
            // The comment count in the cache is incremented before the request. The comment text
            // itself is not cached, only the count.
            CachedPost updated = copy(post, post.title(), post.body(), post.likesCount(), post.commentsCount() + 1, post.likedByMe());
            cache.saveCachedPost(updated);
            var response = api.post("/topics/" + post.serverId() + "/replies", payload);
            if (!response.success()) {
                queue("POST", "/topics/" + post.serverId() + "/replies", payload);
                return ActionResult.done("Comment saved offline", response.networkError());
            }
            return ActionResult.done("Comment added", false);
        });
    }

    public CompletableFuture<ActionResult> deleteComment(long commentId) {
        // Does not touch the cache; only the server request is made, or queued on failure.
        return CompletableFuture.supplyAsync(() -> {
            var response = api.delete("/desktop/comments/" + commentId);
            if (!response.success()) {
                queue("DELETE", "/desktop/comments/" + commentId, null);
                return ActionResult.done("Comment delete saved offline", response.networkError());
            }
            return ActionResult.done("Comment deleted", false);
        });
    }

    /**
     * Synchronous, unlike the other public methods, so it runs on the caller's thread.
     */
    public List<CachedCourseGroup> getCachedGroups() {
        return cache.getCachedCourseGroups();
    }

    /**
     * Replays queued actions in the order the cache returns them. A success removes the action. A
     * network error stops the whole replay, leaving this and later actions for the next refresh.
     * Any other failure leaves the action queued and moves on, so it is retried on every refresh.
     */
    private void syncQueuedActions() {
        for (PendingFeedAction action : cache.getPendingFeedActions()) {
            // The method strings must match those written by queue(). An unrecognised method
            // yields a failure result, so that action is neither sent nor removed.
            var response = switch (action.method()) {
                case "POST" -> api.post(action.path(), readPayload(action.payloadJson()));
                case "PUT" -> api.put(action.path(), readPayload(action.payloadJson()));
                case "PATCH" -> api.patch(action.path(), readPayload(action.payloadJson()));
                case "DELETE" -> api.delete(action.path());
                default -> ApiService.ApiResult.failure(0, "Unsupported queued method");
            };
            if (response.success()) {
                cache.removePendingFeedAction(action.id());
            } else if (response.networkError()) {
                return;
            }
        }
    }

    /**
     * Returns an empty list when the body is null or its "data" field is not an array. Each
     * element becomes a CachedPost. mine is set by a case-insensitive match of author_name against
     * the session user's name, and is false when that name is null.
     */
    private List<CachedPost> mapFeedItems(com.fasterxml.jackson.databind.JsonNode body) {
        List<CachedPost> posts = new ArrayList<>();
        var data = body == null ? null : body.path("data");
        if (data == null || !data.isArray()) {
            return posts;
        }
        Instant now = Instant.now();
        String currentName = UserSession.get().getName();
        for (var node : data) {
            String author = node.path("author_name").asText("Nexus member");
            var groupIdNode = node.path("group_id");
            // A group_id that is JSON null or absent becomes 0; for example, {"group_id":null}
            // maps to group 0. An absent group_name maps to "General".
            long groupId = groupIdNode.isNull() || groupIdNode.isMissingNode() ? 0L : groupIdNode.asLong(0);
            String groupName = node.path("group_name").asText(null);
            posts.add(new CachedPost(
                    node.path("id").asLong(),
                    groupId,
                    groupName == null ? "General" : groupName,
                    node.path("title").asText("Untitled"),
                    blankToPlaceholder(node.path("body").asText(null)),
                    author,
                    node.path("author_avatar_url").asText(null),
                    node.path("image_url").asText(null),
                    node.path("likes_count").asInt(0),
                    node.path("comments_count").asInt(0),
                    node.path("liked_by_me").asBoolean(false),
                    currentName != null && currentName.equalsIgnoreCase(author),
                    node.toString(),
                    parseInstant(node.path("updated_at").asText(null)),
                    now
            ));
        }
        return posts;
    }

    /**
     * For example, null, "" and "   " all become the placeholder text; any other body is kept as
     * is.
     */
    private static String blankToPlaceholder(String body) {
        return body == null || body.isBlank() ? "Open this topic to read and reply." : body;
    }

    /**
     * Same envelope rules as mapFeedItems. Absent fields default to the name "Course group", an
     * empty description and the role "member".
     */
    private List<CachedCourseGroup> mapGroups(com.fasterxml.jackson.databind.JsonNode body) {
        List<CachedCourseGroup> groups = new ArrayList<>();
        var data = body == null ? null : body.path("data");
        if (data == null || !data.isArray()) {
            return groups;
        }
        Instant now = Instant.now();
        for (var node : data) {
            groups.add(new CachedCourseGroup(
                    node.path("id").asLong(),
                    node.path("name").asText("Course group"),
                    node.path("description").asText(""),
                    node.path("role_in_group").asText("member"),
                    node.toString(),
                    parseInstant(node.path("updated_at").asText(null)),
                    now
            ));
        }
        return groups;
    }

    /**
     * Maps a single group's topic list, stamping every post with the given group's id and name
     * instead of reading them from each node.
     */
    private List<CachedPost> mapTopics(CachedCourseGroup group, com.fasterxml.jackson.databind.JsonNode body) {
        List<CachedPost> posts = new ArrayList<>();
        var data = body == null ? null : body.path("data");
        if (data == null || !data.isArray()) {
            return posts;
        }
        Instant now = Instant.now();
        String currentName = UserSession.get().getName();
        for (var node : data) {
            String author = node.path("author_name").asText("Nexus member");
            posts.add(new CachedPost(
                    node.path("id").asLong(),
                    group.serverId(),
                    group.name(),
                    node.path("title").asText("Untitled"),
                    node.path("body").asText("Open this topic to read and reply."),
                    author,
                    node.path("author_avatar_url").asText(null),
                    node.path("image_url").asText(null),
                    node.path("likes_count").asInt(0),
                    node.path("comments_count").asInt(0),
                    node.path("liked_by_me").asBoolean(false),
                    currentName != null && currentName.equalsIgnoreCase(author),
                    node.toString(),
                    parseInstant(node.path("updated_at").asText(null)),
                    now
            ));
        }
        return posts;
    }

    /**
     * Uses the response's group_id when present, otherwise the groupId argument. The group name is
     * the fixed label "Course group", and counts start at zero.
     */
    private CachedPost mapCreatedPost(long groupId, com.fasterxml.jackson.databind.JsonNode body) {
        var data = body == null ? null : body.path("data");
        if (data == null || data.isMissingNode()) {
            return offlinePost(groupId, "New post", "", null);
        }
        Instant now = Instant.now();
        return new CachedPost(
                data.path("id").asLong(),
                data.path("group_id").asLong(groupId),
                "Course group",
                data.path("title").asText("New post"),
                data.path("body").asText(""),
                data.path("author_name").asText(UserSession.get().getName()),
                data.path("author_avatar_url").asText(null),
                data.path("image_url").asText(null),
                0,
                0,
                false,
                true,
                data.toString(),
                parseInstant(data.path("updated_at").asText(null)),
                now
        );
    }

    /**
     * The id is the negated epoch milliseconds, so a post made at millisecond 5000 gets id -5000.
     * This keeps it apart from non-negative ids, though two posts made in the same millisecond
     * share an id. The image is kept as a file URI, and rawJson is null.
     */
    private CachedPost offlinePost(long groupId, String title, String body, Path imageFile) {
        Instant now = Instant.now();
        return new CachedPost(-now.toEpochMilli(), groupId, "Offline", title, body, UserSession.get().getName(), null,
                imageFile == null ? null : imageFile.toUri().toString(), 0, 0, false, true, null, now, now);
    }

    /**
     * Keeps the id, group, author, image, mine flag and rawJson, and replaces only the text,
     * counts and like flag. Both timestamps come from separate Instant.now() calls.
     */
    private CachedPost copy(CachedPost post, String title, String body, int likes, int comments, boolean liked) {
        return new CachedPost(post.serverId(), post.groupId(), post.groupName(), title, body, post.authorName(),
                post.authorAvatarUrl(), post.imageUrl(), likes, comments, liked, post.mine(), post.rawJson(),
                Instant.now(), Instant.now());
    }

    private void queue(String method, String path, Object payload) {
        // A null payload is stored as null rather than "null" or "{}".
        cache.queueFeedAction(method, path, payload == null ? null : toJson(payload));
    }

    /**
     * Returns an empty map for a null, blank or unparseable stored payload, so a corrupt entry is
     * still sent, with an empty body, instead of stopping the replay.
     */
    private Object readPayload(String json) {
        if (json == null || json.isBlank()) {
            return Map.of();
        }
        try {
            return JsonMapper.get().readValue(json, HashMap.class);
        } catch (JsonProcessingException exception) {
            return Map.of();
        }
    }

    private String toJson(Object payload) {
        try {
            // A payload that cannot be serialised is stored as "{}".
            return JsonMapper.get().writeValueAsString(payload);
        } catch (JsonProcessingException exception) {
            return "{}";
        }
    }

    /**
     * Returns null for null, blank, the literal text "null", or any string Instant.parse rejects,
     * so a bad timestamp never throws out of a mapper.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank() || "null".equals(value)) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * offline is true only when the feed request failed with a network error.
     */
    public record FeedRefreshResult(List<CachedPost> posts, boolean offline, String message) {}

    /**
     * done marks success even for actions that were only queued; failed substitutes "Action
     * failed" for a null message and always sets offline to false.
     */
    public record ActionResult(boolean success, String message, boolean offline) {
        public static ActionResult done(String message, boolean offline) {
            return new ActionResult(true, message, offline);
        }

        public static ActionResult failed(String message) {
            return new ActionResult(false, message == null ? "Action failed" : message, false);
        }
    }
}
