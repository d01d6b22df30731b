/*
 * Exposes the local SQLite cache to the desktop screens. It creates one instance over
 * SqliteDataSource.get() and uses the profile and resource repositories, reads and writes cached
 * posts and the queue of pending feed actions with its own SQL, and forwards the other cache reads
 * and the pull operations to their own services and to SyncService. initialize runs the schema
 * migration before starting background sync, so the tables exist before any sync work.
 * clearAllReadCaches empties the server-data tables in one transaction but keeps queued feed
 * actions.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.database.SchemaMigrator;
import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.models.CachedNotification;
import com.nexus.desktop.models.CachedPost;
import com.nexus.desktop.models.CachedQuiz;
import com.nexus.desktop.models.CachedRecommendation;
import com.nexus.desktop.models.CachedResource;
import com.nexus.desktop.models.CachedTopic;
import com.nexus.desktop.models.CachedUserProfile;
import com.nexus.desktop.models.PendingActionType;
import com.nexus.desktop.models.PendingFeedAction;
import com.nexus.desktop.models.SyncStatus;
import com.nexus.desktop.repository.ResourceRepository;
import com.nexus.desktop.repository.UserProfileRepository;
import com.nexus.desktop.sync.SyncService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Local Cache Orchestrator: coordinates schema migration, all SQLite cache stores, startup sync,
 * and read-only server data used across desktop screens (profile, posts, resource library, course groups).
 * Thread-safe for {@link #initialize()}; getters run on the current thread.
 */
public final class CacheService {

    /**
     * Bound to the shared data source. The public constructor allows other instances to be built
     * over a different SqliteDataSource.
     */
    private static final CacheService INSTANCE = new CacheService(SqliteDataSource.get());

    private final SqliteDataSource db;
    private final UserProfileRepository userProfile;
    private final ResourceRepository resources;

    /**
     * Volatile so the flag is visible across threads. Together with the synchronized initialize,
     * it makes repeated calls do nothing.
     */
    private volatile boolean initialized;

    public CacheService(SqliteDataSource db) {
        this.db = db;
        this.userProfile = new UserProfileRepository(db);
        this.resources = new ResourceRepository(db);
    }

    public static CacheService get() {
        return INSTANCE;
    }

    /** Runs migrations and starts background sync. */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Runs before sync starts so that the sync writes into tables that already exist.
        SchemaMigrator.migrate(db);
        SyncService.get().startBackgroundSync();
        // Set only after both steps return. If either throws, the next call tries again.
        initialized = true;
    }

    /**
     * Clears all local server-data caches (profile, resources, posts, groups, topics, quizzes, etc.).
     * Called on logout or when the authenticated user changes. Does not remove pending feed actions.
     */
    public synchronized void clearAllReadCaches() {
        // All the deletes commit together, so the cache is never left half cleared by this method.
        db.inTransaction(() -> {
            for (String table : new String[]{
                    "course_groups",
                    "topics",
                    "replies",
                    "resources",
                    "quizzes",
                    "notifications",
                    "recommendations",
                    "cached_posts",
                    "recent_messages",
                    "admin_analytics_summary",
                    "user_profile"
            }) {
                // Table names come only from the fixed list above; pending_feed_actions is not in
                // it, so offline actions survive logout.
                db.update("DELETE FROM " + table);
            }
        });
    }

    public Optional<CachedUserProfile> getCachedUserProfile() {
        return userProfile.find();
    }

    public void cacheUserProfile(CachedUserProfile profile) {
        userProfile.save(profile);
    }

    public List<CachedResource> getCachedResources(long groupId) {
        return resources.findByGroupId(groupId);
    }

    public void replaceResourcesForGroup(long groupId, List<CachedResource> freshResources) {
        resources.replaceForGroup(groupId, freshResources);
    }

    public List<CachedPost> getCachedPosts(int limit) {
        // Rows with no updated_at are ordered by cached_at, newest first.
        return db.query("""
                        SELECT server_id, group_id, group_name, title, body, author_name, author_avatar_url, image_url,
                               likes_count, comments_count, liked_by_me, mine, raw_json, updated_at, cached_at
                        FROM cached_posts
                        ORDER BY COALESCE(updated_at, cached_at) DESC
                        LIMIT ?
                        """,
                row -> new CachedPost(
                        row.getLong("server_id"),
                        row.getLong("group_id"),
                        row.getString("group_name"),
                        row.getString("title"),
                        row.getString("body"),
                        row.getString("author_name"),
                        row.getString("author_avatar_url"),
                        row.getString("image_url"),
                        row.getInt("likes_count"),
                        row.getInt("comments_count"),
                        row.getInt("liked_by_me") == 1,
                        row.getInt("mine") == 1,
                        row.getString("raw_json"),
                        parseInstant(row.getString("updated_at")),
                        parseInstant(row.getString("cached_at"))
                ), Math.max(1, limit));
    }

    public void replaceCachedPosts(List<CachedPost> freshPosts) {
        // The delete and the inserts share one transaction, so readers never see the table empty
        // partway through. An empty list leaves the table empty.
        db.inTransaction(() -> {
            db.update("DELETE FROM cached_posts");
            for (CachedPost post : freshPosts) {
                saveCachedPost(post);
            }
        });
    }

    public void saveCachedPost(CachedPost post) {
        // An upsert keyed on server_id: saving a post that is already cached overwrites every
        // column in place.
        db.update("""
                        INSERT INTO cached_posts (
                            server_id, group_id, group_name, title, body, author_name, author_avatar_url, image_url,
                            likes_count, comments_count, liked_by_me, mine, raw_json, updated_at, cached_at
                        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        ON CONFLICT(server_id) DO UPDATE SET
                            group_id = excluded.group_id,
                            group_name = excluded.group_name,
                            title = excluded.title,
                            body = excluded.body,
                            author_name = excluded.author_name,
                            author_avatar_url = excluded.author_avatar_url,
                            image_url = excluded.image_url,
                            likes_count = excluded.likes_count,
                            comments_count = excluded.comments_count,
                            liked_by_me = excluded.liked_by_me,
                            mine = excluded.mine,
                            raw_json = excluded.raw_json,
                            updated_at = excluded.updated_at,
                            cached_at = excluded.cached_at
                        """,
                post.serverId(),
                post.groupId(),
                post.groupName(),
                post.title(),
                post.body(),
                post.authorName(),
                post.authorAvatarUrl(),
                post.imageUrl(),
                post.likesCount(),
                post.commentsCount(),
                post.likedByMe() ? 1 : 0,
                post.mine() ? 1 : 0,
                post.rawJson(),
                toText(post.updatedAt()),
                toText(post.cachedAt())
        );
    }

    public void deleteCachedPost(long postId) {
        db.update("DELETE FROM cached_posts WHERE server_id = ?", postId);
    }

    public long queueFeedAction(String method, String path, String payloadJson) {
        // Returns the generated row id. created_at is stored as ISO-8601 text so that parseInstant
        // can read it back.
        return db.insertAndGetId("""
                        INSERT INTO pending_feed_actions (method, path, payload_json, created_at)
                        VALUES (?, ?, ?, ?)
                        """,
                method,
                path,
                payloadJson,
                Instant.now().toString()
        );
    }

    public List<PendingFeedAction> getPendingFeedActions() {
        // Ordered by ascending id, so actions come back in the order they were queued.
        return db.query("""
                        SELECT id, method, path, payload_json, created_at
                        FROM pending_feed_actions
                        ORDER BY id ASC
                        """,
                row -> new PendingFeedAction(
                        row.getLong("id"),
                        row.getString("method"),
                        row.getString("path"),
                        row.getString("payload_json"),
                        parseInstant(row.getString("created_at"))
                ));
    }

    /**
     * Deletes by the id returned from queueFeedAction. An unknown id deletes nothing.
     */
    public void removePendingFeedAction(long id) {
        db.update("DELETE FROM pending_feed_actions WHERE id = ?", id);
    }

    public List<CachedCourseGroup> getCachedCourseGroups() {
        // The getters and actions from here to getLastSyncStatus forward to other services, so
        // callers need only CacheService.
        return CourseGroupCacheService.get().getCachedCourseGroups();
    }

    public List<CachedTopic> getCachedTopics(long groupId) {
        return TopicCacheService.get().getCachedTopics(groupId);
    }

    public List<CachedQuiz> getCachedQuizzes(long groupId) {
        return QuizCacheService.get().getCachedQuizzes(groupId);
    }

    public List<CachedNotification> getCachedNotifications() {
        return NotificationCacheService.get().getCachedNotifications();
    }

    public List<CachedRecommendation> getCachedRecommendations() {
        return RecommendationCacheService.get().getCachedRecommendations();
    }

    public long saveOfflineDraft(PendingActionType type, String payloadJson) {
        return PendingActionService.get().saveOfflineDraft(type, payloadJson);
    }

    public SyncStatus syncNow() {
        // Delegates to SyncService and returns its status for this run.
        return SyncService.get().syncNow();
    }

    /**
     * The pull methods return SyncService's boolean unchanged.
     */
    public boolean pullQuizzesForGroup(long groupId) {
        return SyncService.get().pullQuizzesForGroup(groupId);
    }

    public boolean pullResourcesForGroup(long groupId) {
        return SyncService.get().pullResourcesForGroup(groupId);
    }

    public boolean pullTopicsForGroup(long groupId) {
        return SyncService.get().pullTopicsForGroup(groupId);
    }

    public boolean pullCourseGroupsNow() {
        return SyncService.get().pullCourseGroupsNow();
    }

    public boolean pullNotificationsNow() {
        return SyncService.get().pullNotificationsNow();
    }

    public boolean pullRecommendationsNow() {
        return SyncService.get().pullRecommendationsNow();
    }

    public SyncStatus getLastSyncStatus() {
        return SyncService.get().getLastSyncStatus();
    }

    private static Instant parseInstant(String value) {
        // Null, blank or unparseable text all return null, so a bad timestamp in one row does not
        // fail the whole query.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String toText(Instant instant) {
        // Keeps a null Instant as SQL NULL instead of the text "null".
        return instant == null ? null : instant.toString();
    }
}
