package com.nexus.desktop.sync;

/**
 * API endpoint paths used by the sync calls, kept together in one place.
 * Paths containing {@code %d}/{@code %s} are format strings.
 */
public final class SyncEndpoints {

    private SyncEndpoints() {
    }

    // ── Auth / users ─────────────────────────────────────────
    public static final String CURRENT_USER = "/user";

    // ── Course groups & topics ───────────────────────────────
    public static final String COURSE_GROUPS = "/course-groups";
    /**
     * Fill with String.format, e.g. 42 gives "/course-groups/42/topics". This is the same path as
     * CREATE_TOPIC.
     */
    public static final String TOPICS_FOR_GROUP = "/course-groups/%d/topics";
    /**
     * This path already carries a query string, so extra parameters must start with "&".
     */
    public static final String GENERAL_FEED = "/feed?tab=active";

    // ── Topic replies ────────────────────────────────────────
    public static final String REPLIES_FOR_TOPIC = "/topics/%d/replies";

    // ── Topic detail / updates ───────────────────────────────
    public static final String TOPIC_DETAIL = "/topics/%d";
    /**
     * Same path as TOPIC_DETAIL. The two differ only in how callers use them.
     */
    public static final String TOPIC_UPDATE = "/topics/%d";
    public static final String TOPIC_ARCHIVE = "/topics/%d/archive";
    public static final String TOPIC_UNARCHIVE = "/topics/%d/unarchive";
    public static final String TOPIC_PARTICIPATION_TOGGLE = "/topics/%d/participation";
    /** Count of replies to a topic since the {@code since} value. */
    public static final String TOPIC_RECENT_REPLIES_COUNT = "/topics/%d/recent-replies-count?since=%d";
    /**
     * Same path as POST_DELETE.
     */
    public static final String POST_UPDATE = "/posts/%d";
    public static final String POST_DELETE = "/posts/%d";

    // ── Flags ────────────────────────────────────────────────
    public static final String FLAG_STORE = "/flags";

    // ── Reference data ───────────────────────────────────────
    public static final String CATEGORIES = "/categories";
    public static final String TAGS = "/tags";

    // ── Resources & quizzes ──────────────────────────────────
    public static final String RESOURCES_FOR_GROUP = "/course-groups/%d/resources";
    public static final String QUIZZES_FOR_GROUP = "/course-groups/%d/quizzes";

    // ── Notifications / recommendations / analytics ──────────
    public static final String NOTIFICATIONS = "/notifications";
    public static final String RECOMMENDATIONS = "/recommendations";
    public static final String ADMIN_ANALYTICS_SUMMARY = "/admin/analytics/summary";

    // ── Writes ───────────────────────────────────────────────
    public static final String CREATE_TOPIC = "/course-groups/%d/topics";
    public static final String CREATE_GENERAL_TOPIC = "/topics";
    public static final String CREATE_REPLY = "/topics/%d/replies";
    public static final String MARK_NOTIFICATION_READ = "/notifications/%d/read";
    public static final String BOOKMARK_RESOURCE = "/resources/%d/bookmark";
    /**
     * Takes a numeric id and then a string path segment, in that order.
     */
    public static final String RECOMMENDATION_ACTION = "/recommendations/%d/%s";
}
