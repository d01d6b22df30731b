/*
 * Export payload that reuses LecturerAnalyticsEnvelope's summary, quiz, group and student records
 * under a lecturer name, so changing those nested records also changes the shape of this export.
 */
package com.nexus.desktop.api.dto.analytics;

import java.util.List;

public record LecturerAnalyticsExportDto(Data data) {
    public record Data(
            String lecturerName,
            LecturerAnalyticsEnvelope.SummaryDto summary,
            LecturerAnalyticsEnvelope.QuizPerformanceDto quizPerformance,
            List<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto> courseGroupPerformance,
            List<LecturerAnalyticsEnvelope.StudentRowDto> topStudents,
            List<LecturerAnalyticsEnvelope.AtRiskStudentDto> atRiskStudents,
            List<String> quickInsights
    ) {
    }
}
