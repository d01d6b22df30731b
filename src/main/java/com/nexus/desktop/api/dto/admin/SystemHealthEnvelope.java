/*
 * Nested records mirror one system-health reply: data gathers top-level counts plus sub-records
 * for moderation, queue, security and database, a list of incidents, two lists of service cards
 * and a generation timestamp string. The recommendationEngine and infrastructure lists share one
 * card record.
 */
package com.nexus.desktop.api.dto.admin;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record SystemHealthEnvelope(SystemHealthData data) {
    public record SystemHealthData(
            long totalUsers,
            long activeSessions,
            long messagesTotal,
            long messagesToday,
            ModerationDto moderation,
            QueueDto queue,
            SecurityDto security,
            DatabaseDto database,
            List<IncidentDto> recentIncidents,
            List<RecommendationEngineCardDto> recommendationEngine,
            List<RecommendationEngineCardDto> infrastructure,
            String generatedAt
    ) {
    }

    /**
     * avgAiResponseSeconds is a boxed Double and may be null, unlike the primitive success rate
     * and counts beside it.
     */
    public record ModerationDto(
            long today,
            long total,
            long failed,
            long pendingReviews,
            double successRatePercent,
            Double avgAiResponseSeconds
    ) {
    }

    public record QueueDto(
            long waiting,
            long processing,
            long failed,
            long retrying,
            long failedRecent
    ) {
    }

    /**
     * The explicit JSON name pins this component to the key failed_logins_24h, so renaming the
     * Java component leaves that key unchanged.
     */
    public record SecurityDto(
            @JsonProperty("failed_logins_24h") long failedLogins24h,
            long blockedUsers,
            long adminLoginsToday
    ) {
    }

    public record DatabaseDto(long totalRecords, long pingMs) {
    }

    public record IncidentDto(
            String title,
            String description,
            String occurredAt
    ) {
    }

    /** Operational health card for a service. */
    public record RecommendationEngineCardDto(
            String name,
            String status,
            String detail,
            Long latencyMs
    ) {
    }
}
