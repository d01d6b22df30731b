/*
 * Sends notification changes to the server and fetches the periodic poll payload. The mutations
 * (mark one, all or a conversation's notifications read; delete one or all) use quiet calls and
 * return a minimal ActionResult, while poll uses the non-quiet getAuthenticated. PollDto offers
 * shortcutsOrEmpty so badge counts can be read without a null check.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.util.List;

/**
 * Server-side notification actions plus the lightweight
 * {@code notifications/poll} payload.
 */
public final class NotificationApiService {

    private static final NotificationApiService INSTANCE =
            new NotificationApiService(ApiClient.get());

    private final ApiClient api;

    public NotificationApiService(ApiClient api) {
        this.api = api;
    }

    public static NotificationApiService get() {
        return INSTANCE;
    }

    // ── Mutations ────────────────────────────────────────────────────────

    public ApiResponse<ActionResult> markRead(long notificationId) {
        // Body is null; the id in the path selects the notification.
        return api.postAuthenticatedQuiet("/notifications/" + notificationId + "/read", null, ActionResult.class);
    }

    public ApiResponse<ActionResult> markAllRead() {
        return api.postAuthenticatedQuiet("/notifications/mark-all-read", null, ActionResult.class);
    }

    public ApiResponse<ActionResult> markReadForConversation(long conversationId) {
        // Marks by conversation id rather than notification id.
        return api.postAuthenticatedQuiet(
                "/notifications/mark-read-for-conversation/" + conversationId, null, ActionResult.class);
    }

    public ApiResponse<ActionResult> delete(long notificationId) {
        return api.deleteAuthenticatedQuiet("/notifications/" + notificationId, ActionResult.class);
    }

    public ApiResponse<ActionResult> deleteAll() {
        // Uses the fixed segment all, distinct from the numeric id path used by delete.
        return api.deleteAuthenticatedQuiet("/notifications/all", ActionResult.class);
    }

    // ── Polling ──────────────────────────────────────────────────────────

    /**
     * {@code GET /notifications/poll} — counts, active quiz popups and shortcut counts. Not quiet:
     * the shells' regular poll is what hands a revoked session to the session-expired handler.
     */
    public ApiResponse<PollEnvelope> poll() {
        return api.getAuthenticated("/notifications/poll", PollEnvelope.class);
    }

    // ── Response DTOs ────────────────────────────────────────────────────

    public record ActionResult(String status, String message) { }

    public record PollEnvelope(PollDto data) { }

    /**
     * quizPopups and shortcuts are object types, so either may be null when the payload omits
     * them.
     */
    public record PollDto(
            int count,
            int messages,
            List<QuizPopupDto> quizPopups,
            ShortcutsDto shortcuts) {

        /** Returns the shortcuts, or all-zero counts when they are absent. */
        public ShortcutsDto shortcutsOrEmpty() {
            // Returns the shared EMPTY constant rather than a new record each time.
            return shortcuts != null ? shortcuts : ShortcutsDto.EMPTY;
        }
    }

    /** Quick-navigation badge counts. */
    public record ShortcutsDto(
            int messages,
            int groups,
            int quizzes,
            int resources,
            int assistant,
            int support) {

        /**
         * One shared immutable instance, so every absent shortcuts block yields the same all-zero
         * object.
         */
        public static final ShortcutsDto EMPTY = new ShortcutsDto(0, 0, 0, 0, 0, 0);
    }

    /**
     * quizId and groupId are nullable, while mandatory is a primitive and always has a value.
     */
    public record QuizPopupDto(
            long id, String title, String group, Long quizId, Long groupId,
            String url, boolean mandatory) { }
}
