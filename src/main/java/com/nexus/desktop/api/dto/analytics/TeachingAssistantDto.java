/*
 * Immutable teaching-assistant reply: six lists of suggestion records, a primitive hasAny flag and
 * a generation timestamp string. All six item records share an id, category and reason, refer to a
 * student, topic, quiz or course group through small ref records, and most carry a nested actions
 * record of strings. The hasAny flag is stored as given and is not computed from the lists here.
 */
package com.nexus.desktop.api.dto.analytics;

import java.util.List;

public record TeachingAssistantDto(
        List<StudentAttentionDto> studentsRequiringAttention,
        List<DiscussionOpportunityDto> discussionOpportunities,
        List<QuizInsightDto> quizInsights,
        List<ResourceSuggestionDto> resourceSuggestions,
        List<CourseHealthDto> courseHealth,
        List<TeachingTipDto> teachingRecommendations,
        boolean hasAny,
        String generatedAt
) {

    public record StudentAttentionDto(
            long id,
            String category,
            StudentRefDto student,
            CourseGroupRefDto courseGroup,
            Double participationScore,
            Double quizAverage,
            String riskLevel,
            String reason,
            StudentAttentionActionsDto actions
    ) {
    }

    public record StudentRefDto(long id, String name) {
    }

    /**
     * CourseGroupRefDto uses a boxed Long id that may be null, while StudentRefDto's id is a
     * primitive long.
     */
    public record CourseGroupRefDto(Long id, String name) {
    }

    /**
     * messageStudentPayload carries the recipient id as a primitive long next to the action
     * strings.
     */
    public record StudentAttentionActionsDto(
            String viewStudent,
            String viewAnalytics,
            String messageStudent,
            MessageStudentPayloadDto messageStudentPayload
    ) {
    }

    public record MessageStudentPayloadDto(long recipientId) {
    }

    public record DiscussionOpportunityDto(
            long id,
            String category,
            TopicRefDto topic,
            Integer replies,
            String lastActivity,
            String reason,
            DiscussionActionsDto actions
    ) {
    }

    /**
     * This TopicRefDto has only id and title, unlike the reply-counting TopicRefDto in
     * LecturerAnalyticsEnvelope.
     */
    public record TopicRefDto(long id, String title) {
    }

    public record DiscussionActionsDto(
            String openDiscussion,
            String reply
    ) {
    }

    public record QuizInsightDto(
            long id,
            String category,
            QuizRefDto quiz,
            Double averageScore,
            Double completionRate,
            Integer attempts,
            String reason,
            QuizInsightActionsDto actions
    ) {
    }

    /**
     * QuizRefDto is shared by QuizInsightDto and ResourceSuggestionDto, so changing it affects
     * both.
     */
    public record QuizRefDto(long id, String title) {
    }

    public record QuizInsightActionsDto(
            String viewResults,
            String editQuiz,
            String viewAnalytics
    ) {
    }

    /**
     * Unlike its sibling records, this one carries no actions record.
     */
    public record ResourceSuggestionDto(
            long id,
            String category,
            String suggestedTopic,
            String suggestedResourceType,
            QuizRefDto relatedQuiz,
            String reason
    ) {
    }

    public record CourseHealthDto(
            long id,
            String category,
            CourseGroupRefDto courseGroup,
            String healthStatus,
            String trend,
            String reason,
            CourseHealthActionsDto actions
    ) {
    }

    public record CourseHealthActionsDto(String openCourse) {
    }

    public record TeachingTipDto(
            long id,
            String category,
            String text,
            String reason,
            TeachingTipActionsDto actions
    ) {
    }

    public record TeachingTipActionsDto(String viewAnalytics) {
    }
}
