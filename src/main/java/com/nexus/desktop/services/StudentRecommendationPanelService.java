package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.api.dto.analytics.StudentRecommendationPanelDto;
import com.nexus.desktop.models.PendingActionType;

import java.util.Map;

/**
 * Student recommendation panel. Click and dismiss feedback is not sent
 * directly; it is stored as {@link PendingActionType#SAVED_RECOMMENDATION}
 * offline drafts.
 */
public final class StudentRecommendationPanelService {

    private static final StudentRecommendationPanelService INSTANCE = new StudentRecommendationPanelService();

    public static StudentRecommendationPanelService get() { return INSTANCE; }

    public ApiResponse<StudentRecommendationPanelDto> getPanel() {
        // Looks up ApiClient.get() on every call instead of keeping a reference.
        return ApiClient.get().getAuthenticatedQuiet(
                "/recommendations/student-panel",
                StudentRecommendationPanelDto.class);
    }

    /** Queues a click feedback entry as an offline draft. */
    public void recordClick(Long recommendationId) { queueFeedback(recommendationId, "click"); }

    /** Queues a dismiss feedback entry as an offline draft. */
    public void recordDismiss(Long recommendationId) { queueFeedback(recommendationId, "dismiss"); }

    /**
     * Every failure, including serialization or cache errors, is swallowed, so callers get no
     * signal that the draft was lost.
     */
    private void queueFeedback(Long recommendationId, String action) {
        // A null id is dropped silently and nothing is queued.
        if (recommendationId == null) return;
        try {
            // The null check above is required because Map.of rejects null values. The payload
            // looks like {"recommendationId":42,"action":"click"}.
            String payload = JsonMapper.get().writeValueAsString(
                    Map.of("recommendationId", recommendationId, "action", action));
            CacheService.get().saveOfflineDraft(PendingActionType.SAVED_RECOMMENDATION, payload);
        } catch (Exception ignored) {
            // Best-effort; failures are ignored so the UI is never interrupted.
        }
    }
}
