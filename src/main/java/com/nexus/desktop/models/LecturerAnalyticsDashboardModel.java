/*
 * Turns a lecturer analytics response envelope into values a dashboard can show directly. It
 * builds six labelled metric cards with formatted strings, one quiz bar per course group, five
 * engagement pie slices, a rounded participation trend, the first top student, at-risk rows and
 * insight cards. The discussion, heatmap, progress, announcement, days, group id and group list
 * sections pass through unchanged. A null envelope yields empty lists and nulls instead of
 * failing, and on both paths the semester label falls back to "All semesters".
 */
package com.nexus.desktop.models;

import com.nexus.desktop.api.dto.analytics.LecturerAnalyticsEnvelope;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public record LecturerAnalyticsDashboardModel(
    List<MetricCard> metrics,
    List<ChartSeries> quizSeries,
    List<PieSlice> studentDistribution,
    List<TrendPoint> participationTrend,
    LecturerAnalyticsEnvelope.TrendDto rawTrend,
    FeaturedStudent featuredStudent,
    List<AtRiskStudentRow> atRiskStudents,
    List<InsightCard> insights,
    String selectedSemester,
    LecturerAnalyticsEnvelope.DiscussionDto discussion,
    LecturerAnalyticsEnvelope.HeatmapDto heatmap,
    LecturerAnalyticsEnvelope.ProgressOverviewDto progressOverview,
    LecturerAnalyticsEnvelope.AnnouncementEffectivenessDto announcementEffectiveness,
    Integer days,
    Long groupId,
    List<LecturerAnalyticsEnvelope.GroupOptionDto> myGroups) {

    /**
     * A non-null envelope must carry non-null data() and summary(), because both are dereferenced
     * before any null check.
     */
    public static LecturerAnalyticsDashboardModel fromEnvelope(LecturerAnalyticsEnvelope envelope, String selectedSemester) {
        if (envelope == null) {
            return new LecturerAnalyticsDashboardModel(List.of(), List.of(), List.of(), List.of(), null, null, List.of(), List.of(), selectedSemester == null ? "All semesters" : selectedSemester, null, null, null, null, null, null, List.of());
        }

        LecturerAnalyticsEnvelope.LecturerAnalyticsData data = envelope.data();
        List<MetricCard> metrics = new ArrayList<>();
        metrics.add(new MetricCard("Course Groups", formatValue(data.summary().courseGroups())));
        metrics.add(new MetricCard("Total Students", formatValue(data.summary().totalStudents())));
        // Quiz average gets one decimal and a percent sign, so 78.25 becomes "78.3%".
        // Participation uses the same rounding without the sign. Locale.US keeps the decimal point
        // a period on any machine.
        metrics.add(new MetricCard("Quiz Average", formatPercent(data.summary().quizAverage())));
        metrics.add(new MetricCard("Participation Average", formatDouble(data.summary().participationAverage())));
        metrics.add(new MetricCard("Discussion Engagement", formatValue(data.summary().discussionEngagement())));
        metrics.add(new MetricCard("Notices Sent", formatValue(data.summary().noticesSent())));

        List<ChartSeries> quizSeries = new ArrayList<>();
        if (data.courseGroupPerformance() != null && !data.courseGroupPerformance().isEmpty()) {
            for (LecturerAnalyticsEnvelope.CourseGroupPerformanceDto course : data.courseGroupPerformance()) {
                // A group with no quiz average is plotted as 0.0, so its bar still appears.
                quizSeries.add(new ChartSeries(course.groupName(), course.quizAverage() == null ? 0.0 : course.quizAverage()));
            }
        }

        List<PieSlice> studentDistribution = new ArrayList<>();
        Map<String, Integer> engagement = data.engagement();
        // Slices are built only for a non-empty map and always in this fixed order. Missing keys
        // count as 0, so a map holding only "active" gives five slices, four of them zero. Keys
        // other than these five are ignored.
        if (engagement != null && !engagement.isEmpty()) {
            studentDistribution.add(new PieSlice("Highly Active", engagement.getOrDefault("highly_active", 0)));
            studentDistribution.add(new PieSlice("Active", engagement.getOrDefault("active", 0)));
            studentDistribution.add(new PieSlice("Moderate", engagement.getOrDefault("moderate", 0)));
            studentDistribution.add(new PieSlice("Low", engagement.getOrDefault("low", 0)));
            studentDistribution.add(new PieSlice("Inactive", engagement.getOrDefault("inactive", 0)));
        }

        List<TrendPoint> participationTrend = new ArrayList<>();
        LecturerAnalyticsEnvelope.TrendDto trend = data.trend();
        // Only the "participation_score" series is charted; the whole trend is kept separately as
        // rawTrend.
        if (trend != null && trend.labels() != null && trend.series() != null && trend.series().get("participation_score") != null) {
            List<String> labels = trend.labels();
            List<Double> series = trend.series().get("participation_score");
            // Labels and values are paired by index up to the shorter list, so 7 labels with 5
            // values give 5 points.
            for (int i = 0; i < labels.size() && i < series.size(); i++) {
                Double v = series.get(i);
                // A null value becomes 0, and others round half up to an int, so 72.5 gives 73 and
                // 72.4 gives 72.
                participationTrend.add(new TrendPoint(shortDate(labels.get(i)), v == null ? 0 : (int) Math.round(v)));
            }
        }

        FeaturedStudent featuredStudent = null;
        if (data.topStudents() != null && !data.topStudents().isEmpty()) {
            // Only the first entry is featured; the list's order decides who that is, and section
            // and semester are left blank.
            LecturerAnalyticsEnvelope.StudentRowDto student = data.topStudents().get(0);
            featuredStudent = new FeaturedStudent(student.studentName(), student.groupName(), "", "", student.score());
        }

        List<AtRiskStudentRow> atRiskStudents = new ArrayList<>();
        if (data.atRiskStudents() != null) {
            for (LecturerAnalyticsEnvelope.AtRiskStudentDto student : data.atRiskStudents()) {
                // Status shows only the first reason, or "Needs attention" when there are none,
                // and every row gets the action "View".
                atRiskStudents.add(new AtRiskStudentRow(
                    student.studentName(),
                    student.groupName(),
                    student.riskLevel(),
                    student.reasons() != null && !student.reasons().isEmpty() ? student.reasons().get(0) : "Needs attention",
                    "View"
                ));
            }
        }

        List<InsightCard> insights = new ArrayList<>();
        if (data.quickInsights() != null && !data.quickInsights().isEmpty()) {
            for (String insight : data.quickInsights()) {
                // Every insight gets the same bell icon, "Insight" title and "info" tone; only the
                // text differs.
                insights.add(new InsightCard("bell", "Insight", insight, "info"));
            }
        }

        return new LecturerAnalyticsDashboardModel(
            metrics,
            quizSeries,
            studentDistribution,
            participationTrend,
            trend,
            featuredStudent,
            atRiskStudents,
            insights,
            selectedSemester == null ? "All semesters" : selectedSemester,
            data.discussion(),
            data.heatmap(),
            data.progressOverview(),
            data.announcementEffectiveness(),
            data.days(),
            data.groupId(),
            data.myGroups()
        );
    }

    /**
     * Any parse failure, including a null or non-ISO label, returns the input unchanged. The
     * pattern takes no locale, so month abbreviations follow the default locale.
     */
    private static String shortDate(String isoDate) {
        try {
            LocalDate date = LocalDate.parse(isoDate);
            return date.format(DateTimeFormatter.ofPattern("MMM d"));
        } catch (Exception e) {
            return isoDate;
        }
    }

    /**
     * A null becomes "-", and anything else uses its plain string form with no grouping, so 1200
     * stays "1200".
     */
    private static String formatValue(Number value) {
        return value == null ? "-" : String.valueOf(value);
    }

    private static String formatDouble(Double value) {
        return value == null ? "-" : String.format(Locale.US, "%.1f", value);
    }

    private static String formatPercent(Double value) {
        return value == null ? "-" : String.format(Locale.US, "%.1f%%", value);
    }

    public record MetricCard(String label, String value) {}

    public record ChartSeries(String label, Double value) {}

    /**
     * Slice values are raw student counts, not percentages.
     */
    public record PieSlice(String label, int value) {}

    public record TrendPoint(String label, int value) {}

    /**
     * averageScore is the student's score as received and may be null.
     */
    public record FeaturedStudent(String name, String course, String section, String semester, Double averageScore) {}

    public record AtRiskStudentRow(String studentName, String course, String riskLevel, String status, String action) {}

    public record InsightCard(String icon, String title, String description, String tone) {}
}
