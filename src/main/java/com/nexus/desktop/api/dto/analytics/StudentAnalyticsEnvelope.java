/*
 * Nested records mirror one student-analytics reply, with data as the root linking summary, trend,
 * quiz performance, course progress, timeline, heatmap, upcoming items, insights and a learning
 * summary. Boxed fields such as rank, percentile and the averages may be null and must be checked
 * before unboxing, while primitive counts never are. Some records here are reused by
 * StudentAnalyticsExportDto, and TrendDto, HeatmapDto and HeatmapCellDto are separate types from
 * their namesakes in LecturerAnalyticsEnvelope.
 */
package com.nexus.desktop.api.dto.analytics;

import java.util.List;
import java.util.Map;

public record StudentAnalyticsEnvelope(StudentAnalyticsData data) {
    public record StudentAnalyticsData(
            Integer days,
            SummaryDto summary,
            TrendDto trend,
            QuizPerformanceDto quizPerformance,
            List<CourseProgressDto> courseProgress,
            List<TimelineEventDto> timeline,
            HeatmapDto heatmap,
            UpcomingDto upcoming,
            InsightsDto insights,
            LearningSummaryDto learningSummary,
            String generatedAt
    ) {
    }

    public record TrendDto(List<String> labels, Map<String, List<Double>> series) {
    }

    public record TimelineEventDto(String type, String label, String at) {
    }

    public record HeatmapDto(List<HeatmapCellDto> cells, int max) {
    }

    public record HeatmapCellDto(String label, int value, int weekday) {
    }

    /**
     * Holds two separate lists, quizzes and notices, each with its own record type.
     */
    public record UpcomingDto(List<UpcomingQuizDto> quizzes, List<UpcomingNoticeDto> notices) {
    }

    /**
     * groupId is a boxed Long and may be null, unlike the primitive quiz id.
     */
    public record UpcomingQuizDto(
            long id,
            String title,
            Long groupId,
            String groupName,
            String status,
            String startAt,
            String closeAt
    ) {
    }

    public record UpcomingNoticeDto(long id, String title, String message, String createdAt) {
    }

    public record LearningSummaryDto(
            int courseGroups,
            int topicsCreated,
            int repliesPosted,
            int quizzesAttempted,
            Double participationAvg,
            Double quizAvg
    ) {
    }

    public record SummaryDto(
            Integer overallProgress,
            Double participationScoreAvg,
            Double quizAverage,
            int quizAttemptsCount,
            Integer rank,
            Integer totalRanked,
            Integer percentile,
            int courseGroupCount
    ) {
    }

    /**
     * hasData is a primitive flag; the score and rate figures are boxed Doubles that may be null.
     */
    public record QuizPerformanceDto(
            boolean hasData,
            int attemptsCount,
            Double averageScore,
            Double highestScore,
            Double lowestScore,
            Double completionRate,
            List<RecentQuizDto> recent
    ) {
    }

    /**
     * percentage is a primitive double, so a recent quiz always carries a number.
     */
    public record RecentQuizDto(String quizTitle, double percentage, String submittedAt) {
    }

    public record CourseProgressDto(
            long groupId,
            String groupName,
            Double participationScore,
            Double quizAverage,
            int quizAttempts,
            int topics,
            int replies,
            int discussionActivity
    ) {
    }

    public record InsightsDto(
            List<String> strengths,
            List<String> improvements,
            List<String> recommendations
    ) {
    }
}
