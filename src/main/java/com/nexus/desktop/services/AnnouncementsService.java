package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.util.List;

/**
 * Announcement calls under {@code /announcements} and
 * {@code /course-groups/{id}/announcements}.
 *
 * <p>All methods return an {@link ApiResponse} from the quiet
 * {@link ApiClient} calls. No base URL is hardcoded.</p>
 */
public final class AnnouncementsService {

    /**
     * Created at class load with ApiClient.get(); the public constructor lets another client be
     * supplied.
     */
    private static final AnnouncementsService INSTANCE =
            new AnnouncementsService(ApiClient.get());

    private final ApiClient api;

    public AnnouncementsService(ApiClient api) {
        this.api = api;
    }

    public static AnnouncementsService get() { return INSTANCE; }

    /**
     * {@code GET /announcements} &mdash; first page of announcements.
     */
    public ApiResponse<AnnouncementEnvelope> list() {
        // Pages start at 1 here.
        return list(1);
    }

    /**
     * {@code GET /announcements?page=N} &mdash; paginated.
     */
    public ApiResponse<AnnouncementEnvelope> list(int page) {
        // page is sent as given, without range checks.
        return api.getAuthenticatedQuiet(
                "/announcements?page=" + page, AnnouncementEnvelope.class);
    }

    /**
     * {@code GET /course-groups/{id}/announcements} &mdash; group announcements.
     */
    public ApiResponse<AnnouncementEnvelope> groupList(long groupId) {
        // No page parameter is sent here. The returned meta shows whether more pages exist.
        return api.getAuthenticatedQuiet(
                "/course-groups/" + groupId + "/announcements", AnnouncementEnvelope.class);
    }

    /**
     * {@code POST /course-groups/{id}/announcements} &mdash; create a group announcement.
     */
    public ApiResponse<PostResult> post(long groupId, String title, String message) {
        // This hits the same endpoint as AnalyticsApiService.postAnnouncement, but the response is
        // read as PostResult, which wraps the fields in data.
        return api.postAuthenticatedQuiet(
                "/course-groups/" + groupId + "/announcements",
                new PostRequest(title, message), PostResult.class);
    }

    // ── DTOs ─────────────────────────────────────────────────────────────────

    /** A single announcement as returned by the list endpoints. */
    public record AnnouncementDto(
            long   id,
            String title,
            String message,
            String authorName,
            String authorAvatarUrl,
            String authorRole,
            String createdAt) {}

    /**
     * meta carries currentPage and lastPage, and more pages exist while currentPage < lastPage.
     */
    public record AnnouncementEnvelope(
            List<AnnouncementDto> data,
            PageMeta meta) {}

    public record PageMeta(
            int currentPage,
            int lastPage,
            int total) {}

    /** Payload sent to the backend when creating a group announcement. */
    private record PostRequest(
            String title,
            String message) {}

    /** Response after creating a group announcement. */
    public record PostResult(PostResultData data) {}

    /** Response data after creating a group announcement. */
    public record PostResultData(
            long   id,
            String title,
            String message,
            /** Number of recipients of the announcement. */
            int    recipientCount,
            String createdAt) {}
}
