/*
 * Export payload that reuses StudentAnalyticsEnvelope's summary, progress, quiz, learning and
 * insight records under a student name, so edits to those records reshape this export.
 */
package com.nexus.desktop.api.dto.analytics;

import java.util.List;

public record StudentAnalyticsExportDto(Data data) {
    public record Data(
            String studentName,
            StudentAnalyticsEnvelope.SummaryDto summary,
            List<StudentAnalyticsEnvelope.CourseProgressDto> courseProgress,
            StudentAnalyticsEnvelope.QuizPerformanceDto quizPerformance,
            StudentAnalyticsEnvelope.LearningSummaryDto learningSummary,
            StudentAnalyticsEnvelope.InsightsDto insights
    ) {
    }
}
