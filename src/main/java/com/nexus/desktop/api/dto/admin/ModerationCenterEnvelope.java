/*
 * Nested records mirror one moderation-center reply: data holds a list of reports, a list of AI
 * queue items and a stats record. Each report names two users through one shared user record.
 */
package com.nexus.desktop.api.dto.admin;

import java.util.List;

public record ModerationCenterEnvelope(ModerationCenterData data) {
    public record ModerationCenterData(
            List<ModerationReportDto> reports,
            List<ModerationAiQueueItemDto> aiQueue,
            ModerationStatsDto stats
    ) {
    }

    public record ModerationReportDto(
            long id,
            ModerationUserDto reporter,
            ModerationUserDto reportedUser,
            String contentType,
            long contentId,
            String reasonCategory,
            String reasonText,
            String status,
            String createdAt
    ) {
    }

    public record ModerationUserDto(long id, String name, String username) {
    }

    /**
     * Shares contentType and contentId with the report record but carries an AI decision and
     * reason instead of reporter and reported user.
     */
    public record ModerationAiQueueItemDto(
            long id,
            String contentType,
            long contentId,
            String decision,
            String decisionReason,
            String createdAt
    ) {
    }

    /**
     * All four counts are primitive longs and so can never be null.
     */
    public record ModerationStatsDto(
            long pendingReports,
            long reportsToday,
            long aiPending,
            long actionedTotal
    ) {
    }
}
