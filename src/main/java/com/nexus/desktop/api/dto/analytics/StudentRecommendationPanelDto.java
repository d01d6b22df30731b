/*
 * Immutable panel of recommendation lists: a continue-learning list, five lists sharing one wide
 * card record, and a recent-activity list. The card record has fields for many kinds of target, so
 * a given card may fill only some of them and leave the rest null.
 */
package com.nexus.desktop.api.dto.analytics;

import java.util.List;

public record StudentRecommendationPanelDto(
        List<ContinueLearningItemDto> continueLearning,
        List<RecommendationCardDto> topics,
        List<RecommendationCardDto> discussions,
        List<RecommendationCardDto> quizzes,
        List<RecommendationCardDto> resources,
        List<RecommendationCardDto> courseGroups,
        List<RecentActivityItemDto> recentActivity
) {
    /**
     * Every component is a reference type, so any of them may be null; isLink is a boxed Boolean,
     * not a primitive.
     */
    public record RecommendationCardDto(
            Long id,
            String recommendationType,
            String targetType,
            Long targetId,
            String reason,
            String status,
            String title,
            String courseGroup,
            String category,
            List<String> tags,
            Integer repliesCount,
            Integer views,
            String lastActivityAt,
            String url,
            String deadline,
            Integer durationMinutes,
            Integer totalMarks,
            String type,
            String size,
            Boolean isLink,
            Integer membersCount,
            Integer topicsCount,
            String message
    ) {
    }

    public record ContinueLearningItemDto(
            String type,
            String title,
            String courseGroup,
            String url,
            Long id,
            String recommendationType,
            String targetType,
            Long targetId,
            String reason,
            String status
    ) {
    }

    /**
     * Same three-string shape as TimelineEventDto in StudentAnalyticsEnvelope, but a separate
     * type.
     */
    public record RecentActivityItemDto(String type, String label, String at) {
    }
}
