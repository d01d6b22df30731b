/*
 * Nested records mirror one lecturer-analytics reply, with data as the root linking summary,
 * trend, heatmap, quiz, discussion, progress and announcement blocks plus group options, student
 * rows and group rows. Several sections pair a primitive hasData flag with boxed figures that may
 * be null, so each boxed value must be null-checked before unboxing. TrendDto, HeatmapDto and
 * HeatmapCellDto have the same shape as same-named records in StudentAnalyticsEnvelope but are
 * distinct types, and several records here are reused by LecturerAnalyticsExportDto.
 */
package com.nexus.desktop.api.dto.analytics;

import java.util.List;
import java.util.Map;

public record LecturerAnalyticsEnvelope(LecturerAnalyticsData data) {
    /**
     * days and groupId are boxed and may be null; engagement maps string keys to Integer values.
     */
    public record LecturerAnalyticsData(
            Integer days,
            Long groupId,
            List<GroupOptionDto> myGroups,
            SummaryDto summary,
            TrendDto trend,
            Map<String, Integer> engagement,
            List<StudentRowDto> topStudents,
            List<AtRiskStudentDto> atRiskStudents,
            QuizPerformanceDto quizPerformance,
            List<CourseGroupPerformanceDto> courseGroupPerformance,
            DiscussionDto discussion,
            HeatmapDto heatmap,
            List<String> quickInsights,
            ProgressOverviewDto progressOverview,
            AnnouncementEffectivenessDto announcementEffectiveness,
            String generatedAt
    ) {
    }

    public record GroupOptionDto(long id, String name) {
    }

    /**
     * series maps each name to a list of Doubles; nothing in this record ties those list sizes to
     * the labels list.
     */
    public record TrendDto(List<String> labels, Map<String, List<Double>> series) {
    }

    /**
     * max is stored as given and is not derived from the cells list.
     */
    public record HeatmapDto(List<HeatmapCellDto> cells, int max) {
    }

    public record HeatmapCellDto(String label, int value, int weekday) {
    }

    public record DiscussionDto(
            boolean hasData,
            Integer topicsCreated,
            Integer repliesPosted,
            Double averageRepliesPerTopic,
            TopicRefDto mostActiveDiscussion,
            String mostActiveWeekday,
            Double discussionGrowthPercent,
            List<TopicRefDto> trendingTopics
    ) {
    }

    /**
     * This TopicRefDto carries reply counts, unlike the two-field TopicRefDto in
     * TeachingAssistantDto.
     */
    public record TopicRefDto(long id, String title, Integer repliesCount, Integer recentRepliesCount) {
    }

    public record ProgressOverviewDto(
            boolean hasData,
            Integer totalStudents,
            Integer studentsAboveAverage,
            Integer studentsBelowAverage,
            Double averageParticipation,
            Double averageQuizScore,
            Double completionRate,
            Integer studentsNeedingAttention
    ) {
    }

    public record AnnouncementEffectivenessDto(
            boolean hasData,
            Integer noticesSent,
            Integer recipients,
            Double readRate,
            Double deliveredRate
    ) {
    }

    /**
     * Mixes primitive ints, which are never null, with boxed Double averages and changes that may
     * be null.
     */
    public record SummaryDto(
            int courseGroups,
            int totalStudents,
            Double quizAverage,
            Double quizAverageChange,
            Double participationAverage,
            Double participationAverageChange,
            int discussionEngagement,
            int noticesSent
    ) {
    }

    /**
     * score is a primitive double while quizAverage is a boxed Double that may be null.
     */
    public record StudentRowDto(
            long studentId,
            String studentName,
            String groupName,
            double score,
            Double quizAverage,
            String lastActive
    ) {
    }

    public record AtRiskStudentDto(
            long studentId,
            String studentName,
            String groupName,
            Double participationScore,
            Double quizAverage,
            String lastActive,
            String riskLevel,
            List<String> reasons
    ) {
    }

    public record QuizPerformanceDto(boolean hasData, List<QuizRowDto> quizzes) {
    }

    public record QuizRowDto(
            long quizId,
            String quizTitle,
            String groupName,
            Double averageScore,
            int attempts,
            Double completionRate,
            Double passRate,
            String status
    ) {
    }

    public record CourseGroupPerformanceDto(
            long groupId,
            String groupName,
            int members,
            Double participationAvg,
            int discussionCount,
            int quizCount,
            Double quizAverage,
            Double completionRate,
            int activityScore
    ) {
    }
}
