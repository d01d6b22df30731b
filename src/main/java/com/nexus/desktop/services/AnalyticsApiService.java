package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.analytics.AnnouncementDtos;
import com.nexus.desktop.api.dto.analytics.LecturerAnalyticsEnvelope;
import com.nexus.desktop.api.dto.analytics.LecturerAnalyticsExportDto;
import com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope;
import com.nexus.desktop.api.dto.analytics.StudentAnalyticsEnvelope;
import com.nexus.desktop.api.dto.analytics.StudentAnalyticsExportDto;

/**
 * Analytics and leaderboard service calls including lecturer announcements.
 *
 * <p>All calls go through the quiet {@link ApiClient} methods and return an
 * {@link ApiResponse}. No base URL is hardcoded here.</p>
 */
public final class AnalyticsApiService {

    /**
     * This class holds no state, and each call uses ApiClient.get().
     */
    private static final AnalyticsApiService INSTANCE = new AnalyticsApiService();

    public static AnalyticsApiService get() { return INSTANCE; }

    // ── Analytics queries ────────────────────────────────────────────────────

    /**
     * {@code GET /analytics/student-summary} &rarr; the signed-in student's
     * summary over a 30-day window.
     */
    public ApiResponse<StudentAnalyticsEnvelope> getStudentSummary() {
        // The default window is 30 days, the same as in getLecturerSummary(Long).
        return getStudentSummary(30);
    }

    /**
     * {@code GET /analytics/student-summary?days=N} &rarr; the summary
     * scoped to the last {@code days} days. {@code days} is sent verbatim.
     */
    public ApiResponse<StudentAnalyticsEnvelope> getStudentSummary(int days) {
        // days is not range-checked, so 0 or negative values reach the server unchanged.
        return ApiClient.get().getAuthenticatedQuiet(
                "/analytics/student-summary?days=" + days,
                StudentAnalyticsEnvelope.class);
    }

    /**
     * {@code GET /analytics/student-summary/export?days=N} &rarr; the student's
     * summary as a structured payload for export.
     */
    public ApiResponse<StudentAnalyticsExportDto> getStudentExportData(int days) {
        return ApiClient.get().getAuthenticatedQuiet(
                "/analytics/student-summary/export?days=" + days,
                StudentAnalyticsExportDto.class);
    }

    /**
     * {@code GET /analytics/lecturer-summary} &rarr; the lecturer's class
     * summary over a 30-day window. Pass {@code null} for {@code groupId} to
     * omit the {@code group} param.
     */
    public ApiResponse<LecturerAnalyticsEnvelope> getLecturerSummary(Long groupId) {
        return getLecturerSummary(groupId, 30);
    }

    /**
     * {@code GET /analytics/lecturer-summary?days=N&group=N} &rarr; the class
     * analytics panel. Omits the {@code group} param when {@code groupId} is
     * {@code null}. {@code days} is sent verbatim.
     */
    public ApiResponse<LecturerAnalyticsEnvelope> getLecturerSummary(Long groupId, int days) {
        // Example: groupId 7 and days 14 give /analytics/lecturer-summary?days=14&group=7, while a
        // null groupId gives /analytics/lecturer-summary?days=14.
        String path = "/analytics/lecturer-summary?days=" + days;
        if (groupId != null) {
            path += "&group=" + groupId;
        }
        return ApiClient.get().getAuthenticatedQuiet(path, LecturerAnalyticsEnvelope.class);
    }

    /**
     * {@code GET /analytics/lecturer-summary/export?days=N&group=N} &rarr; the
     * class analytics panel as a structured payload for export. Omits
     * {@code group} when {@code groupId} is {@code null}.
     */
    public ApiResponse<LecturerAnalyticsExportDto> getLecturerExportData(Long groupId, int days) {
        // This uses the same query shape as getLecturerSummary(Long, int), under the /export path.
        String path = "/analytics/lecturer-summary/export?days=" + days;
        if (groupId != null) {
            path += "&group=" + groupId;
        }
        return ApiClient.get().getAuthenticatedQuiet(path, LecturerAnalyticsExportDto.class);
    }

    /**
     * {@code GET /course-groups/{id}/participation-leaderboard}.
     *
     * @param groupId the group ID
     */
    public ApiResponse<ParticipationListEnvelope> getParticipationLeaderboard(long groupId) {
        // No days parameter is sent for the leaderboard.
        return ApiClient.get().getAuthenticatedQuiet(
                "/course-groups/" + groupId + "/participation-leaderboard",
                ParticipationListEnvelope.class);
    }

    // ── Announcements ────────────────────────────────────────────────────────

    /**
     * {@code POST /course-groups/{id}/announcements} &rarr; create a new announcement.
     *
     * @param groupId  group to announce in
     * @param title    announcement title
     * @param message  announcement body
     */
    public ApiResponse<AnnouncementDtos.AnnouncementResponseEnvelope> postAnnouncement(
            long groupId, String title, String message) {
        // This hits the same endpoint as AnnouncementsService.post but reads the response into
        // AnnouncementResponseEnvelope.
        AnnouncementDtos.AnnouncementRequestDto body = new AnnouncementDtos.AnnouncementRequestDto(title, message);
        return ApiClient.get().postAuthenticatedQuiet(
                "/course-groups/" + groupId + "/announcements",
                body,
                AnnouncementDtos.AnnouncementResponseEnvelope.class);
    }
}
