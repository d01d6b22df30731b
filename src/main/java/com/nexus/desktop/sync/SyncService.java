/*
 * Keeps the local cache and the backend in step. Each full run first pushes queued offline actions
 * to their endpoints. It then pulls fresh server data into the cache services and repositories,
 * and records the outcome both in the sync log and as a SyncStatus. Runs come from one daemon
 * scheduler thread every 60 seconds or from syncNow, and the synchronized runSync keeps them from
 * overlapping. Every push and pull step returns a boolean that is tallied into counts rather than
 * thrown, and each step writes its own log entry through logEntity.
 */
package com.nexus.desktop.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.api.dto.UserDto;
import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedAdminAnalyticsSummary;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.models.CachedNotification;
import com.nexus.desktop.models.CachedQuiz;
import com.nexus.desktop.models.CachedRecommendation;
import com.nexus.desktop.models.CachedReply;
import com.nexus.desktop.models.CachedResource;
import com.nexus.desktop.models.CachedTopic;
import com.nexus.desktop.models.CachedUserProfile;
import com.nexus.desktop.models.PendingAction;
import com.nexus.desktop.models.PendingActionType;
import com.nexus.desktop.models.SyncStatus;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.repository.ResourceRepository;
import com.nexus.desktop.repository.SyncLogRepository;
import com.nexus.desktop.repository.UserProfileRepository;
import com.nexus.desktop.services.AdminAnalyticsCacheService;
import com.nexus.desktop.services.CourseGroupCacheService;
import com.nexus.desktop.services.NotificationCacheService;
import com.nexus.desktop.services.PendingActionService;
import com.nexus.desktop.services.QuizCacheService;
import com.nexus.desktop.services.RecommendationCacheService;
import com.nexus.desktop.services.TopicCacheService;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates bidirectional sync with the Nexus backend.
 * Runs on a background single-threaded scheduler; {@link #syncNow()} can also
 * trigger a run manually. When online, each run does:
 *  - Push: sends any outstanding {@link PendingAction}s to their backend endpoints.
 *    Successful ones are marked synced; failures are marked failed with the reason.
 *  - Pull: refreshes the cached user profile, course groups, feed, topics, quizzes,
 *    resources, notifications, recommendations and admin analytics. A failure for
 *    one entity is logged and skipped — never abandons the rest of the sync.
 * Returns/exposes the latest [SyncStatus].
 */
public final class SyncService {

    private static final System.Logger LOG = System.getLogger(SyncService.class.getName());

    /**
     * Built eagerly when the class is first loaded, from the shared instances of the other
     * services; get() always hands out this one object.
     */
    private static final SyncService INSTANCE = new SyncService(
            SqliteDataSource.get(),
            CourseGroupCacheService.get(),
            TopicCacheService.get(),
            QuizCacheService.get(),
            NotificationCacheService.get(),
            RecommendationCacheService.get(),
            PendingActionService.get(),
            AdminAnalyticsCacheService.get()
    );

    private final ApiClient apiClient = ApiClient.get();
    /**
     * The three repositories are created in the constructor over the supplied data source, while
     * the cache services are passed in by the caller.
     */
    private final SyncLogRepository syncLogs;
    private final UserProfileRepository userProfileRepository;
    private final ResourceRepository resourceRepository;
    private final CourseGroupCacheService courseGroups;
    private final TopicCacheService topics;
    private final QuizCacheService quizzes;
    private final NotificationCacheService notifications;
    private final RecommendationCacheService recommendations;
    private final PendingActionService pendingActions;
    private final AdminAnalyticsCacheService adminAnalytics;

    /**
     * A single worker thread means background ticks run one at a time. The thread is a daemon, so
     * a waiting tick does not keep the JVM from exiting.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nexus-sync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Both fields are volatile so callers on other threads, such as readers of getLastSyncStatus,
     * see the newest value without taking the instance lock.
     */
    private volatile boolean backgroundStarted = false;
    private volatile SyncStatus lastStatus = SyncStatus.neverSynced();

    /**
     * Serves as both the initial delay and the gap after each run ends, so the first background
     * sync happens a minute after it is started.
     */
    private static final long BACKGROUND_INTERVAL_SECONDS = 60L;

    public SyncService(SqliteDataSource db,
                       CourseGroupCacheService courseGroups,
                       TopicCacheService topics,
                       QuizCacheService quizzes,
                       NotificationCacheService notifications,
                       RecommendationCacheService recommendations,
                       PendingActionService pendingActions,
                       AdminAnalyticsCacheService adminAnalytics) {
        this.syncLogs = new SyncLogRepository(db);
        this.userProfileRepository = new UserProfileRepository(db);
        this.resourceRepository = new ResourceRepository(db);
        this.courseGroups = courseGroups;
        this.topics = topics;
        this.quizzes = quizzes;
        this.notifications = notifications;
        this.recommendations = recommendations;
        this.pendingActions = pendingActions;
        this.adminAnalytics = adminAnalytics;
    }

    public static SyncService get() {
        return INSTANCE;
    }

    /** Starts recurring background sync. Safe to call multiple times. */
    public synchronized void startBackgroundSync() {
        // The check and the set happen under the method's lock, so two racing callers cannot
        // schedule two recurring tasks.
        if (backgroundStarted) {
            return;
        }
        backgroundStarted = true;
        // A fixed delay is measured from the end of one run, so a slow sync pushes the next one
        // back instead of letting runs pile up.
        scheduler.scheduleWithFixedDelay(
                this::backgroundTick, BACKGROUND_INTERVAL_SECONDS, BACKGROUND_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private void backgroundTick() {
        // Without a logged-in session, no request is made and lastStatus is left as it was.
        // syncNow has no such check.
        if (!UserSession.get().isAuthenticated()) {
            return;
        }
        // Catching here matters because an exception escaping a scheduleWithFixedDelay task
        // cancels every later execution, which would stop background sync for good.
        try {
            runSync();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Background sync tick failed unexpectedly", ex);
        }
    }

    /** Runs a full sync immediately. */
    public SyncStatus syncNow() {
        // Blocks until any run already in progress on the scheduler thread finishes, because
        // runSync holds the instance lock.
        return runSync();
    }

    /** Returns the most recent sync outcome. */
    public SyncStatus getLastSyncStatus() {
        return lastStatus;
    }

    /**
     * Synchronized on this, the same lock startBackgroundSync uses, so manual and background runs
     * are serialized.
     */
    private synchronized SyncStatus runSync() {
        Instant startedAt = Instant.now();
        boolean online = ConnectivityChecker.get().isOnline();

        int pushOk = 0;
        int pushFail = 0;
        int pullOk = 0;
        int pullFail = 0;

        // Push comes before pull, so queued local changes reach the server before the pull
        // replaces cached rows with the server's versions. When offline, both steps are skipped
        // and all counts stay 0.
        if (online) {
            int[] pushResult = pushPendingActions();
            pushOk = pushResult[0];
            pushFail = pushResult[1];

            int[] pullResult = pullServerData();
            pullOk = pullResult[0];
            pullFail = pullResult[1];
        }

        // Being offline counts as unsuccessful even though nothing failed. A single push or pull
        // failure also makes the run unsuccessful.
        boolean successful = online && pushFail == 0 && pullFail == 0;
        // With 2 pushes succeeded, 1 failed and 12 of 12 pulls succeeded, the message reads
        // "Pushed 2/3 pending action(s), pulled 12/12 entit(y/ies)." and the log status is
        // PARTIAL.
        String message = online
                ? "Pushed %d/%d pending action(s), pulled %d/%d entit(y/ies)."
                .formatted(pushOk, pushOk + pushFail, pullOk, pullOk + pullFail)
                : "Offline — showing last cached data.";

        // This summary entry spans the whole run, from startedAt to now. Per-entity entries were
        // already written during push and pull.
        syncLogs.record(
                "full-sync",
                "SYNC",
                online ? (successful ? "SUCCESS" : "PARTIAL") : "SKIPPED",
                message,
                startedAt,
                Instant.now());

        // The pending count is read after the push, so it reflects what remains queued after this
        // run.
        lastStatus = new SyncStatus(Instant.now(), successful, online, message, pendingActions.getPendingCount());
        return lastStatus;
    }

    // ---------- Push -> backend ----------

    /** Returns [succeeded, failed] counts. Failed actions are marked failed with the reason. */
    private int[] pushPendingActions() {
        int succeeded = 0;
        int failed = 0;
        // Each action the service reports as outstanding is attempted once per run, in the order
        // returned, and one failure does not stop the rest.
        List<PendingAction> outstanding = pendingActions.getOutstandingActions();
        for (PendingAction action : outstanding) {
            if (pushOne(action)) {
                succeeded++;
            } else {
                failed++;
            }
        }
        return new int[]{succeeded, failed};
    }

    /**
     * Moves the action to syncing before any work, then leaves it either synced or failed. A
     * non-success response records the described failure. Any runtime exception, such as a corrupt
     * payload from readPayload or a missing numeric field from asLong, records the exception
     * message instead.
     */
    private boolean pushOne(PendingAction action) {
        pendingActions.markSyncing(action.id());
        try {
            Map<String, Object> payload = readPayload(action.payloadJson());
            ApiResponse<Void> response = dispatchPush(action.type(), payload);
            if (response.isSuccess()) {
                pendingActions.markSynced(action.id());
                logEntity(action.type().name(), "PUSH", "SUCCESS", "Pending action #" + action.id());
                return true;
            }
            String failure = describeFailure(response);
            pendingActions.markFailed(action.id(), failure);
            logEntity(action.type().name(), "PUSH", "FAILURE", "Pending action #" + action.id() + ": " + failure);
            return false;
        } catch (RuntimeException ex) {
            pendingActions.markFailed(action.id(), ex.getMessage());
            logEntity(action.type().name(), "PUSH", "FAILURE", "Pending action #" + action.id() + " threw: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Picks the endpoint from the action type and fills path ids from the payload. The payload
     * itself is posted as the body for topics, replies and recommendations, while the read and
     * bookmark posts send no body.
     */
    private ApiResponse<Void> dispatchPush(PendingActionType type, Map<String, Object> payload) {
        return switch (type) {
            case DRAFT_TOPIC -> {
                // A groupId of 0 goes to /topics, while groupId 7, for example, posts to
                // /course-groups/7/topics. A missing or non-numeric groupId throws rather than
                // defaulting to 0.
                long groupId = asLong(payload, "groupId");
                yield groupId == 0
                        ? apiClient.postAuthenticatedQuiet("/topics", payload, Void.class)
                        : apiClient.postAuthenticatedQuiet("/course-groups/%d/topics".formatted(groupId), payload, Void.class);
            }
            case DRAFT_REPLY -> apiClient.postAuthenticatedQuiet(
                    "/topics/%d/replies".formatted(asLong(payload, "topicId")), payload, Void.class);
            // The action value becomes the last path segment: recommendationId 12 with action save
            // posts to /recommendations/12/save.
            case SAVED_RECOMMENDATION -> apiClient.postAuthenticatedQuiet(
                    "/recommendations/%d/%s".formatted(asLong(payload, "recommendationId"),
                            String.valueOf(payload.get("action"))), payload, Void.class);
            case READ_NOTIFICATION -> apiClient.postAuthenticatedQuiet(
                    "/notifications/%d/read".formatted(asLong(payload, "notificationId")), null, Void.class);
            case RESOURCE_BOOKMARK -> apiClient.postAuthenticatedQuiet(
                    "/resources/%d/bookmark".formatted(asLong(payload, "resourceId")), null, Void.class);
            // Offline quiz submissions are not pushed; they are reported as a failure.
            case QUIZ_SUBMISSION -> ApiResponse.httpError(0, "Offline quiz submission is not supported yet.");
        };
    }

    // ---------- Pull <- backend (remote wins) ----------

    /** Returns [succeeded, failed] counts. Individual entity failures never abandon the rest. */
    private int[] pullServerData() {
        // Counts one entity per call. For a non-admin with 2 cached groups, a run tallies 12
        // entities: profile, groups, feed, three per group, notifications, recommendations and the
        // admin summary.
        int succeeded = 0;
        int failed = 0;

        if (pullUserProfile()) succeeded++; else failed++;

        // Course groups are pulled before the loop so the per-group pulls walk the freshly
        // replaced list. If that pull fails or is skipped, the loop uses whatever groups were
        // cached before.
        if (pullCourseGroups()) succeeded++; else failed++;
        if (pullGeneralFeed()) succeeded++; else failed++;
        for (CachedCourseGroup group : courseGroups.getCachedCourseGroups()) {
            if (pullTopics(group.serverId())) succeeded++; else failed++;
            if (pullQuizzes(group.serverId())) succeeded++; else failed++;
            if (pullResources(group.serverId())) succeeded++; else failed++;
        }

        if (pullNotifications()) succeeded++; else failed++;
        if (pullRecommendations()) succeeded++; else failed++;
        if (pullAdminAnalyticsSummary()) succeeded++; else failed++;

        return new int[]{succeeded, failed};
    }

    private boolean pullUserProfile() {
        ApiResponse<UserDto> response = apiClient.getAuthenticatedQuiet("/user", UserDto.class);
        if (!response.isSuccess()) {
            logEntity("user_profile", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        UserDto user = response.getBody();
        // The profile snapshot is stamped with the local time of this pull, not a server time.
        userProfileRepository.save(new CachedUserProfile(user.id(), user.name(), user.email(), user.role(), Instant.now()));
        logEntity("user_profile", "PULL", "SUCCESS", null);
        return true;
    }

    private boolean pullCourseGroups() {
        // Admins skip this pull. Returning true counts the skip as a success in the run's totals.
        if (UserSession.get().getRole() == UserRole.ADMIN) {
            return true;
        }

        ApiResponse<CourseGroupListEnvelope> response = apiClient.getAuthenticatedQuiet("/course-groups", CourseGroupListEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("course_groups", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        // Each DTO is re-serialized to form its raw JSON. The stored text therefore keeps only the
        // fields the record declares, and it is null if serialization fails.
        List<CachedCourseGroup> cached = response.getBody().data().stream()
                .map(dto -> dto.toCached(rawJsonOf(dto)))
                .toList();
        courseGroups.replaceAll(cached);
        logEntity("course_groups", "PULL", "SUCCESS", null);
        return true;
    }

    /**
     * These public entry points run single pulls outside a full run. They take no lock and leave
     * lastStatus unchanged.
     */
    public boolean pullTopicsForGroup(long groupId) {
        return pullTopics(groupId);
    }

    public boolean pullQuizzesForGroup(long groupId) {
        return pullQuizzes(groupId);
    }

    public boolean pullCourseGroupsNow() {
        return pullCourseGroups();
    }

    public boolean pullResourcesForGroup(long groupId) {
        return pullResources(groupId);
    }

    public boolean pullNotificationsNow() {
        return pullNotifications();
    }

    public boolean pullRecommendationsNow() {
        return pullRecommendations();
    }

    /** Fetches all pages of the general feed and replaces the cache atomically. Uses tab=active by default. */
    public boolean pullGeneralFeed() {
        return pullGeneralFeed("active");
    }

    /** Fetches all pages of the general feed for the selected tab and replaces the cache atomically. */
    public boolean pullGeneralFeed(String tab) {
        return pullGeneralFeed(tab, null, null);
    }

    /** Fetches all pages of the general feed for selected tab/category filters. */
    public boolean pullGeneralFeed(String tab, Long categoryId) {
        return pullGeneralFeed(tab, categoryId, null);
    }

    /** Fetches feed filtered by tab, category, and tag slug. All pages replace cache atomically. */
    public boolean pullGeneralFeed(String tab, Long categoryId, String tagSlug) {
        // Pages are gathered in memory and written only after every page succeeds. A failure on
        // any page returns false and leaves the cached feed as it was.
        List<CachedTopic> cachedFeedTopics = new ArrayList<>();
        int page = 1;
        int lastPage;
        // A null category and a null or blank tag leave their parameters out. The tab and the tag
        // are appended to the query exactly as given.
        String categoryQuery = categoryId == null ? "" : "&category_id=" + categoryId;
        String tagQuery = tagSlug == null || tagSlug.isBlank() ? "" : "&tag=" + tagSlug;
        do {
            ApiResponse<FeedListEnvelope> response = apiClient.getAuthenticatedQuiet(
                    "/feed?tab=" + tab + categoryQuery + tagQuery + "&page=" + page, FeedListEnvelope.class);
            if (!response.isSuccess()) {
                logEntity("feed(" + tab + ")", "PULL", "FAILURE", describeFailure(response));
                return false;
            }
            var cachedPage = response.getBody().data().stream()
                    .map(dto -> dto.toCached(rawJsonOf(dto)))
                    .toList();
            cachedFeedTopics.addAll(cachedPage);

            // The lastPage value from meta is clamped to at least 1, and a missing meta means only
            // one page is fetched.
            int resolvedLastPage = 1;
            FeedMeta meta = response.getBody().meta();
            if (meta != null) {
                resolvedLastPage = Math.max(1, meta.lastPage());
            }
            lastPage = resolvedLastPage;
            page++;
        } while (page <= lastPage && page <= 25);
        topics.replaceAllTopics(cachedFeedTopics);
        logEntity("feed(" + tab + ")", "PULL", "SUCCESS", null);
        return true;
    }

    /**
     * Topics, quizzes and resources share one shape. Each makes a single unpaged GET for the
     * group, maps every DTO with its re-serialized JSON, and passes the list to its store with the
     * group id. A failed response is logged with the group in the entity name and leaves the store
     * untouched.
     */
    private boolean pullTopics(long groupId) {
        ApiResponse<TopicListEnvelope> response = apiClient.getAuthenticatedQuiet(
                "/course-groups/%d/topics".formatted(groupId), TopicListEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("topics(group=" + groupId + ")", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        List<CachedTopic> cached = response.getBody().data().stream()
                .map(dto -> dto.toCached(rawJsonOf(dto)))
                .toList();
        topics.replaceTopicsForGroup(groupId, cached);
        logEntity("topics(group=" + groupId + ")", "PULL", "SUCCESS", null);
        return true;
    }

    private boolean pullQuizzes(long groupId) {
        ApiResponse<QuizListEnvelope> response = apiClient.getAuthenticatedQuiet(
                "/course-groups/%d/quizzes".formatted(groupId), QuizListEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("quizzes(group=" + groupId + ")", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        List<CachedQuiz> cached = response.getBody().data().stream()
                .map(dto -> dto.toCached(rawJsonOf(dto)))
                .toList();
        quizzes.replaceForGroup(groupId, cached);
        logEntity("quizzes(group=" + groupId + ")", "PULL", "SUCCESS", null);
        return true;
    }

    private boolean pullResources(long groupId) {
        ApiResponse<ResourceListEnvelope> response = apiClient.getAuthenticatedQuiet(
                "/course-groups/%d/resources".formatted(groupId), ResourceListEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("resources(group=" + groupId + ")", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        List<CachedResource> cached = response.getBody().data().stream()
                .map(dto -> dto.toCached(rawJsonOf(dto)))
                .toList();
        resourceRepository.replaceForGroup(groupId, cached);
        logEntity("resources(group=" + groupId + ")", "PULL", "SUCCESS", null);
        return true;
    }

    private boolean pullNotifications() {
        // Like course groups, notifications and recommendations are skipped for admins, and the
        // skip counts as a success.
        if (UserSession.get().getRole() == UserRole.ADMIN) {
            return true;
        }

        ApiResponse<NotificationListEnvelope> response = apiClient.getAuthenticatedQuiet("/notifications", NotificationListEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("notifications", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        List<CachedNotification> cached = response.getBody().data().stream()
                .map(dto -> dto.toCached(rawJsonOf(dto)))
                .toList();
        notifications.replaceAll(cached);
        logEntity("notifications", "PULL", "SUCCESS", null);
        return true;
    }

    private boolean pullRecommendations() {
        if (UserSession.get().getRole() == UserRole.ADMIN) {
            return true;
        }

        ApiResponse<RecommendationListEnvelope> response = apiClient.getAuthenticatedQuiet("/recommendations", RecommendationListEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("recommendations", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        List<CachedRecommendation> cached = response.getBody().data().stream()
                .map(dto -> dto.toCached(rawJsonOf(dto)))
                .toList();
        recommendations.replaceAll(cached);
        logEntity("recommendations", "PULL", "SUCCESS", null);
        return true;
    }

    private boolean pullAdminAnalyticsSummary() {
        // Inverse gate: only admins fetch the summary. For every other role it is a no-op that
        // counts as a success.
        if (UserSession.get().getRole() != UserRole.ADMIN) {
            return true;
        }

        ApiResponse<AdminAnalyticsSummaryEnvelope> response = apiClient.getAuthenticatedQuiet(
                "/admin/analytics/summary",
                AdminAnalyticsSummaryEnvelope.class
        );
        if (!response.isSuccess()) {
            logEntity("admin_analytics_summary", "PULL", "FAILURE", describeFailure(response));
            return false;
        }

        // The summary is kept as the whole data node's JSON text rather than mapped into fields,
        // with generated_at read out separately. A missing or unparsable generated_at is stored as
        // null.
        var data = response.getBody().data();
        Instant generatedAt = parseInstant(data.path("generated_at").asText(null));
        adminAnalytics.replace(new CachedAdminAnalyticsSummary(
                data.toString(),
                generatedAt,
                Instant.now()
        ));
        logEntity("admin_analytics_summary", "PULL", "SUCCESS", null);
        return true;
    }

    /**
     * Not called by a full run; replies are pulled only when a caller asks for a specific topic.
     */
    public boolean pullRepliesForTopic(long topicId) {
        ApiResponse<ReplyListEnvelope> response = apiClient.getAuthenticatedQuiet(
                "/topics/%d/replies".formatted(topicId), ReplyListEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("replies(topic=" + topicId + ")", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        List<CachedReply> cached = response.getBody().data().stream()
                .map(dto -> dto.toCached(rawJsonOf(dto)))
                .toList();
        topics.replaceRepliesForTopic(topicId, cached);
        logEntity("replies(topic=" + topicId + ")", "PULL", "SUCCESS", null);
        return true;
    }

    public boolean pullTopicDetail(long topicId) {
        ApiResponse<TopicDetailEnvelope> response = apiClient.getAuthenticatedQuiet("/topics/%d".formatted(topicId), TopicDetailEnvelope.class);
        if (!response.isSuccess()) {
            logEntity("topic_detail(" + topicId + ")", "PULL", "FAILURE", describeFailure(response));
            return false;
        }
        // Unlike the list pulls, the detail stores the server's whole data node as raw JSON. It
        // maps the node into FeedTopicDto only to build the cached topic. A shape that fails to
        // map is logged as malformed and returns false without touching the cache.
        JsonNode data = response.getBody().data();
        try {
            FeedTopicDto dto = JsonMapper.get().treeToValue(data, FeedTopicDto.class);
            topics.upsertTopic(dto.toCached(data.toString()));
        } catch (JsonProcessingException ex) {
            logEntity("topic_detail(" + topicId + ")", "PULL", "FAILURE", "Malformed response: " + ex.getMessage());
            return false;
        }
        logEntity("topic_detail(" + topicId + ")", "PULL", "SUCCESS", null);
        return true;
    }

    // ---------- Helpers ----------

    private void logEntity(String entity, String direction, String status, String message) {
        // Start and end are both taken at the moment of logging, so per-entity entries mark a
        // point in time rather than a duration.
        syncLogs.record(entity, direction, status, message, Instant.now(), Instant.now());
    }

    /**
     * Network and authorization checks come first. Otherwise, status 500 with message "boom" gives
     * "HTTP 500: boom", and a null message gives just "HTTP 500".
     */
    private static String describeFailure(ApiResponse<?> response) {
        if (response.isNetworkError()) return "Network unreachable.";
        if (response.isUnauthorized()) return "Not authorized for this endpoint (expired session or insufficient role).";
        return "HTTP " + response.getStatusCode() + (response.getErrorMessage() != null ? ": " + response.getErrorMessage() : "");
    }

    /**
     * Wrapping the checked exception in an IllegalStateException lets pushOne's RuntimeException
     * handler catch it and mark the action failed.
     */
    private static Map<String, Object> readPayload(String payloadJson) {
        try {
            return JsonMapper.get().readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Corrupt pending-action payload: " + ex.getMessage(), ex);
        }
    }

    /**
     * Deserialized JSON numbers arrive as Number subclasses such as Integer or Long, so any of
     * them is accepted. A missing key, a null or a numeric string like "5" throws.
     */
    private static long asLong(Map<String, Object> payload, String key) {
        Object value = payload.get(key);
        if (value instanceof Number number) {
            return number.longValue();
        }
        throw new IllegalStateException("Pending action payload missing numeric '" + key + "'");
    }

    /**
     * Returns null instead of throwing, so one unserializable DTO only loses its raw JSON rather
     * than failing the whole pull.
     */
    private static String rawJsonOf(Object dto) {
        try {
            return JsonMapper.get().writeValueAsString(dto);
        } catch (JsonProcessingException ex) {
            return null;
        }
    }

    // ---------- API response DTOs ----------

    record CourseGroupListEnvelope(List<CourseGroupDto> data) {}

    /**
     * Each toCached copies only the fields its cache model takes and stamps the row with the
     * current instant; the other components, such as groupType or participantsCount here, survive
     * only inside rawJson.
     */
    record CourseGroupDto(long id, String name, String description, String roleInGroup, String groupType, Integer participantsCount, String ownerName, String updatedAt) {
        CachedCourseGroup toCached(String rawJson) {
            return new CachedCourseGroup(
                    id, name, description, roleInGroup, rawJson, parseInstant(updatedAt), Instant.now());
        }
    }

    record TopicListEnvelope(List<TopicDto> data) {}

    /**
     * TopicDto has no body component, so its cached topic stores null there; FeedTopicDto below
     * carries a body.
     */
    record TopicDto(long id, long groupId, String title, String authorName, String authorRole, String status, String updatedAt, String preview, String category, List<String> tags, Integer postsCount, Integer replyCount, Integer upvotesCount, Integer viewsCount, Integer exportsCount, Integer sharesCount, Boolean upvoted, String authorAvatarUrl, String coverImageUrl) {
        CachedTopic toCached(String rawJson) {
            return new CachedTopic(
                    id, groupId, title, null, authorName, status, rawJson, parseInstant(updatedAt), Instant.now());
        }
    }

    record FeedListEnvelope(List<FeedTopicDto> data, FeedMeta meta) {}

    /**
     * Only lastPage drives paging in pullGeneralFeed; currentPage and total are deserialized but
     * not read.
     */
    record FeedMeta(
            int currentPage,
            int lastPage,
            int total
    ) {}

    record TopicDetailEnvelope(JsonNode data) {}

    /**
     * The groupId here may be null, and such feed topics are cached with 0, the same value
     * DRAFT_TOPIC treats as a topic outside any group.
     */
    record FeedTopicDto(long id, Long groupId, String title, String body, String authorName, String authorRole, String status, String updatedAt, String preview, String category, List<String> tags, Integer postsCount, Integer replyCount, Integer upvotesCount, Integer viewsCount, Integer exportsCount, Integer sharesCount, Boolean upvoted, String authorAvatarUrl, String coverImageUrl) {
        CachedTopic toCached(String rawJson) {
            return new CachedTopic(
                    id,
                    groupId == null ? 0L : groupId,
                    title,
                    body,
                    authorName,
                    status,
                    rawJson,
                    parseInstant(updatedAt),
                    Instant.now()
            );
        }
    }

    record ReplyListEnvelope(List<ReplyDto> data) {}

    /**
     * The parentId is not passed to CachedReply, so reply nesting is kept only inside rawJson.
     */
    record ReplyDto(long id, long topicId, Long parentId, String body, String authorName, String authorAvatarUrl, String updatedAt) {
        CachedReply toCached(String rawJson) {
            return new CachedReply(
                    id, topicId, body, authorName, rawJson, parseInstant(updatedAt), Instant.now());
        }
    }

    record QuizListEnvelope(List<QuizDto> data) {}

    /**
     * Only dueAt is parsed into an instant besides updatedAt; startAt, closeAt and the other
     * settings are kept only inside rawJson.
     */
    record QuizDto(long id, long groupId, String title, String description, String instructions, String status, String dueAt, Integer durationMinutes, Integer attemptsAllowed, Boolean shuffleQuestions, String updatedAt, String studentBucket, Integer questionsCount, String startAt, String closeAt) {
        CachedQuiz toCached(String rawJson) {
            return new CachedQuiz(
                    id, groupId, title, status, parseInstant(dueAt), rawJson, parseInstant(updatedAt), Instant.now());
        }
    }

    record ResourceListEnvelope(List<ResourceDto> data) {}

    record ResourceDto(long id, long groupId, String title, String fileType, String mimeType, String url, String previewUrl, String updatedAt) {
        CachedResource toCached(String rawJson) {
            return new CachedResource(
                    id, groupId, title, fileType, url, rawJson, parseInstant(updatedAt), Instant.now());
        }
    }

    record NotificationListEnvelope(List<NotificationDto> data) {}

    /**
     * There is no updatedAt component, so createdAt supplies the notification's timestamp.
     */
    record NotificationDto(long id, String title, String body, boolean read, String createdAt) {
        CachedNotification toCached(String rawJson) {
            return new CachedNotification(
                    id, title, body, read, rawJson, parseInstant(createdAt), Instant.now());
        }
    }

    record RecommendationListEnvelope(List<RecommendationDto> data) {}

    /**
     * Here createdAt comes before rawJson in the constructor call, the reverse of the other
     * mappings.
     */
    record RecommendationDto(long id, String targetType, Long targetId, String recommendationType, String reason, String status, String createdAt) {
        CachedRecommendation toCached(String rawJson) {
            return new CachedRecommendation(
                    id, targetType, targetId, recommendationType, reason, status,
                    parseInstant(createdAt), rawJson, Instant.now());
        }
    }

    record AdminAnalyticsSummaryEnvelope(JsonNode data) {}

    /** Parses an ISO-8601 instant; returns null when the text is missing or malformed. */
    private static Instant parseInstant(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException ex) {
            // Fall back to null instead of failing the whole sync.
            return null;
        }
    }
}
