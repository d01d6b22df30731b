/*
 * Shows a student's personal analytics dashboard and exports the same figures as a CSV report. The
 * constructor builds the toolbar and starts loadFromServer, which calls the analytics service on a
 * background thread. handleResponse then rebuilds every section from one StudentAnalyticsData
 * snapshot using the build* helpers. Concurrent loads share loadRequestId, so only the newest
 * reply is applied. Export runs on its own path: exportCsv fetches export data in the background,
 * then saveCsv asks for a file and writes CSV text made with csvLine.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.analytics.StudentAnalyticsEnvelope;
import com.nexus.desktop.api.dto.analytics.StudentAnalyticsExportDto;
import com.nexus.desktop.services.AnalyticsApiService;
import com.nexus.desktop.support.DetailScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.DesktopFeatures;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AnalyticsVisuals;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.Icons;
import com.nexus.desktop.ui.components.LastSyncedLabel;
import com.nexus.desktop.ui.components.LoadingView;
import com.nexus.desktop.ui.components.OfflineStatusBadge;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Personal analytics for the logged-in student.
 *
 * <p>Layout: a live-signal section, a KPI row, the activity trend, then
 * two-column panel rows - Course Progress + Upcoming, Quiz Performance +
 * Recent Activity, Strengths + Needs Improvement, Heatmap + Recommendations -
 * and finally the learning summary.</p>
 *
 * <p><b>CSV export</b>: fetched off the FX thread, written to a CSV the
 * FileChooser picks.</p>
 */
public final class StudentAnalyticsSummaryScreen extends BorderPane {

    /**
     * Supplies the toolbar, the back and refresh buttons, the status text and the summary box that
     * handleResponse fills. The Void type argument means no typed detail object is attached.
     */
    private final DetailScreenView<Void> view =
            new DetailScreenView<>("My Analytics Summary", false);
    private final OfflineStatusBadge offlineBadge = new OfflineStatusBadge();
    private final LastSyncedLabel lastSyncedLabel = new LastSyncedLabel();
    /**
     * Set only after the first successful load. Once it is true, later reloads keep the old
     * content on screen instead of swapping in a loading placeholder.
     */
    private boolean loadedOnce;
    /**
     * The window in days sent to both the summary and export requests. When it is null, every
     * reader falls back to 30.
     */
    private final ComboBox<Integer> daysSelector = new ComboBox<>();
    private final Button presentationButton = new Button("Presentation Mode");
    /**
     * Incremented by each loadFromServer call. Completion handlers compare their captured value to
     * it and drop replies from requests that have since been superseded.
     */
    private int loadRequestId;
    /**
     * Remembers which Stage already has the full-screen listener, so toggling again on the same
     * window does not stack duplicate listeners.
     */
    private Stage fullScreenListenerStage;

    public StudentAnalyticsSummaryScreen() {
        // A non-student gets only the access-denied view and an early return. No toolbar is wired
        // and no load is started, so the other fields stay unused.
        if (!RoleGuard.isStudent()) {
            setCenter(RoleGuard.accessDeniedView("student"));
            return;
        }
        setCenter(view.getRoot());

        // Time-window selector, presentation toggle and CSV export in the toolbar.
        daysSelector.getItems().addAll(7, 30, 90);
        // The default of 30 matches the null fallback used in loadFromServer and exportCsv.
        daysSelector.setValue(30);
        daysSelector.setConverter(new StringConverter<>() {
            // Null renders as "30 days" to match the fallback value. fromString is never needed
            // because a ComboBox is not editable by default, so only toString is used for display.
            @Override public String toString(Integer d) { return d == null ? "30 days" : d + " days"; }
            @Override public Integer fromString(String s) { return null; }
        });
        // Changing the window triggers an immediate reload. Rapid changes rely on loadRequestId to
        // discard the earlier replies.
        daysSelector.setOnAction(e -> loadFromServer());
        Button exportButton = new Button("Download Report");
        exportButton.getStyleClass().add("nexus-btn-secondary");
        exportButton.setOnAction(e -> exportCsv());
        presentationButton.getStyleClass().add("nexus-btn-secondary");
        presentationButton.setOnAction(e -> togglePresentationMode());
        // The cast requires the view's top node to be an HBox. The new controls are inserted at
        // the refresh button's index, so they appear just before it, in list order.
        HBox toolbar = (HBox) view.getRoot().getTop();
        int refreshIndex = toolbar.getChildren().indexOf(view.getRefreshButton());
        toolbar.getChildren().addAll(refreshIndex,
                List.of(offlineBadge, lastSyncedLabel, daysSelector, presentationButton, exportButton));
        HBox.setMargin(offlineBadge, new Insets(0, 12, 0, 0));

        NavigationController.get().wireBack(view.getBackButton());
        view.getRefreshButton().setOnAction(e -> loadFromServer());

        // The first load starts as soon as the screen is built, before it is necessarily shown.
        loadFromServer();
    }

    private void loadFromServer() {
        view.setStatus("Loading...");
        // Refresh stays disabled until the current request's handler runs. A superseded request
        // returns early and leaves it disabled, so the newest request re-enables it.
        view.getRefreshButton().setDisable(true);
        if (!loadedOnce) view.showLoading(new LoadingView("Loading analytics..."));
        // The day count is read here on the FX thread and captured, so the background call never
        // touches the ComboBox.
        int selectedDays = daysSelector.getValue() == null ? 30 : daysSelector.getValue();
        // Example: choosing 7 and then 90 quickly starts requests 1 and 2. If request 1 finishes
        // last, its check finds loadRequestId is 2 and returns without touching the UI.
        int requestId = ++loadRequestId;
        Task<ApiResponse<StudentAnalyticsEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<StudentAnalyticsEnvelope> call() {
                return AnalyticsApiService.get().getStudentSummary(selectedDays);
            }
        };
        // Task handlers already run on the FX thread. runLater defers the work to a later pulse,
        // and the request-id check happens there.
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            if (requestId != loadRequestId) return;
            view.getRefreshButton().setDisable(false);
            handleResponse(task.getValue());
        }));
        // Only an exception thrown by the service call reaches here. Error responses come back as
        // values and go through handleResponse.
        task.setOnFailed(e -> Platform.runLater(() -> {
            if (requestId != loadRequestId) return;
            view.getRefreshButton().setDisable(false);
            offlineBadge.update(false);
            showError("Failed to contact the server.");
        }));
        new Thread(task, "load-student-analytics").start();
    }

    /**
     * A success with a body rebuilds the whole summary box from scratch. clearSummary runs first,
     * so repeated loads never stack duplicate sections. The order of the adds below is the
     * on-screen order.
     */
    private void handleResponse(ApiResponse<StudentAnalyticsEnvelope> response) {
        if (response.isSuccess() && response.getBody() != null) {
            // Marks the screen as loaded, shows the online state and stamps the sync time, all
            // before any section is built.
            loadedOnce = true; offlineBadge.update(true); lastSyncedLabel.update(Instant.now());
            StudentAnalyticsEnvelope.StudentAnalyticsData data = response.getBody().data();
            view.showContent();
            view.clearSummary();
            view.getSummaryBox().getChildren().add(buildLiveCommandCenter(data));
            view.getSummaryBox().getChildren().add(buildKpiCards(data));
            view.getSummaryBox().getChildren().add(buildActivityTrendCard(data));
            view.getSummaryBox().getChildren().add(twoColumnRow(
                    buildCourseProgressCard(data), buildUpcomingPanel(data)));
            view.getSummaryBox().getChildren().add(twoColumnRow(
                    buildQuizPerformanceCard(data.quizPerformance()), buildTimelinePanel(data)));
            // insights may be null; each list is guarded separately, so a missing insights block
            // renders three empty panels instead of failing.
            view.getSummaryBox().getChildren().add(twoColumnRow(
                    AnalyticsVisuals.insightPanel("Strengths",
                            safeList(data.insights() == null ? null : data.insights().strengths()), "green"),
                    AnalyticsVisuals.insightPanel("Needs Improvement",
                            safeList(data.insights() == null ? null : data.insights().improvements()), "amber")));
            view.getSummaryBox().getChildren().add(twoColumnRow(
                    buildHeatmapPanel(data),
                    AnalyticsVisuals.insightPanel("Personal Recommendations",
                            safeList(data.insights() == null ? null : data.insights().recommendations()), "purple")));
            view.getSummaryBox().getChildren().add(buildLearningSummaryCard(data));
            view.setStatus("Loaded");
        } else {
            // The badge shows offline only for network errors. A server-side failure still counts
            // as online.
            offlineBadge.update(!response.isNetworkError());
            showError(response.getErrorMessage() != null ? response.getErrorMessage() : "Could not load analytics.");
        }
    }

    /** A 60/40 two-column row. */
    private Node twoColumnRow(Node left, Node right) {
        // Percent widths split the row 60/40 no matter what the children's preferred sizes are.
        // The 14px gap is taken out before the percentages apply.
        GridPane grid = new GridPane();
        grid.setHgap(14);
        ColumnConstraints leftCol = new ColumnConstraints();
        leftCol.setPercentWidth(60);
        ColumnConstraints rightCol = new ColumnConstraints();
        rightCol.setPercentWidth(40);
        grid.getColumnConstraints().addAll(leftCol, rightCol);
        grid.add(left, 0, 0);
        grid.add(right, 1, 0);
        GridPane.setHgrow(left, Priority.ALWAYS);
        GridPane.setHgrow(right, Priority.ALWAYS);
        return grid;
    }

    /**
     * Builds six summary tiles. Each has a headline value, a context line, a "latest" figure and
     * up to four example rows. data.summary() and data.quizPerformance() are dereferenced
     * directly, so the response must include them.
     */
    private Node buildLiveCommandCenter(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        StudentAnalyticsEnvelope.SummaryDto summary = data.summary();
        StudentAnalyticsEnvelope.QuizPerformanceDto quiz = data.quizPerformance();
        StudentAnalyticsEnvelope.LearningSummaryDto learning = data.learningSummary();
        StudentAnalyticsEnvelope.UpcomingDto upcoming = data.upcoming();

        // Each course line reads like "Biology - participation 72.5/100, quiz 80.0%". Null scores
        // print as "-" through formatDouble.
        List<String> courseExamples = safeList(data.courseProgress()).stream()
                .limit(4)
                .map(course -> course.groupName() + " - participation "
                        + formatDouble(course.participationScore()) + "/100, quiz "
                        + formatDouble(course.quizAverage()) + "%")
                .toList();
        List<String> quizExamples = safeList(quiz.recent()).stream()
                .limit(4)
                .map(row -> row.quizTitle() + " - " + Math.round(row.percentage()) + "%")
                .toList();
        List<String> timelineExamples = safeList(data.timeline()).stream()
                .limit(4)
                .map(event -> event.label() + (event.at() == null ? "" : " - " + event.at()))
                .toList();
        // Quizzes come before notices, and the combined stream is cut to four. Example: three
        // quizzes and five notices give three quiz rows and one notice row. The "Upcoming" tile
        // therefore never shows more than 4.
        List<String> upcomingExamples = Stream.concat(
                safeList(upcoming == null ? null : upcoming.quizzes()).stream()
                        .map(row -> row.title() + " - " + (row.groupName() == null ? "Course group" : row.groupName())),
                safeList(upcoming == null ? null : upcoming.notices()).stream()
                        .map(row -> row.title() + " - notice"))
                .limit(4)
                .toList();
        // All four lines are built only when a learning summary exists; otherwise the tile falls
        // back to the "no records" placeholder.
        List<String> learningExamples = learning == null ? List.of() : List.of(
                "Course groups - " + learning.courseGroups(),
                "Topics created - " + learning.topicsCreated(),
                "Replies posted - " + learning.repliesPosted(),
                "Quizzes attempted - " + learning.quizzesAttempted());

        // The "latest" figures come from the last point of the named trend series. Example: topics
        // ending in 2.0 and replies ending in 3.0 give "5 latest" on the Recent Activity tile.
        List<LiveSignal> cards = List.of(
                new LiveSignal("Overall Progress",
                        summary.overallProgress() == null ? "-" : summary.overallProgress() + "%",
                        "Current learning signal",
                        courseExamples.size() + " exact records",
                        courseExamples),
                new LiveSignal("Participation",
                        formatDouble(summary.participationScoreAvg()) + "/100",
                        "Across your course groups",
                        Math.round(latestSeriesValue(data.trend(), "participation_score")) + " latest",
                        courseExamples),
                new LiveSignal("Quiz Attempts",
                        String.valueOf(summary.quizAttemptsCount()),
                        quiz.hasData() ? "Average " + formatDouble(summary.quizAverage()) + "%" : "No average yet",
                        Math.round(latestSeriesValue(data.trend(), "quiz_attempts")) + " latest",
                        quizExamples),
                new LiveSignal("Recent Activity",
                        String.valueOf(safeList(data.timeline()).size()),
                        "Latest personal actions",
                        Math.round(latestSeriesValue(data.trend(), "topics") + latestSeriesValue(data.trend(), "replies")) + " latest",
                        timelineExamples),
                new LiveSignal("Upcoming",
                        String.valueOf(upcomingExamples.size()),
                        "Quizzes and notices",
                        upcomingExamples.size() + " exact records",
                        upcomingExamples),
                new LiveSignal("Learning Summary",
                        learning == null ? "-" : String.valueOf(learning.courseGroups()),
                        "Course groups tracked",
                        learningExamples.size() + " exact records",
                        learningExamples));

        VBox section = new VBox(12);
        section.getStyleClass().addAll("dashboard-card", "nexus-visual-card");
        section.setPadding(new Insets(16));

        HBox head = new HBox(10);
        head.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("Student Live Analytics");
        title.getStyleClass().add("nexus-dashboard-section");
        // Shows local wall-clock time at the moment the section is built, not the time the server
        // produced the data.
        Label fresh = new Label("Real student data | Updated "
                + java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMM d, HH:mm:ss")));
        fresh.getStyleClass().add("nexus-inline-muted");
        head.getChildren().addAll(title, fresh);

        FlowPane grid = new FlowPane(10, 10);
        // Wrapping follows the screen's width minus 80px, so the tiles reflow into more or fewer
        // columns as the window resizes.
        grid.prefWrapLengthProperty().bind(widthProperty().subtract(80));
        cards.forEach(card -> grid.getChildren().add(liveSignalCard(card)));
        section.getChildren().addAll(head, grid);
        return section;
    }

    /**
     * Renders one LiveSignal as a fixed-width tile with an inline gradient and shadow style. The
     * example rows are capped again at four.
     */
    private Node liveSignalCard(LiveSignal signal) {
        VBox card = new VBox(7);
        card.getStyleClass().addAll("dashboard-card", "dashboard-metric-card");
        card.setPadding(new Insets(13));
        card.setPrefWidth(210);
        card.setMinHeight(150);
        card.setStyle("-fx-background-color: linear-gradient(to bottom, #ffffff, #f9fafb); -fx-border-color: #e5e7eb; -fx-border-radius: 8; -fx-background-radius: 8; -fx-effect: dropshadow(gaussian, rgba(17,24,39,.08), 18, .16, 0, 6);");

        Label label = new Label(signal.label());
        label.getStyleClass().add("dashboard-metric-label");
        Label value = new Label(signal.value());
        value.getStyleClass().add("dashboard-metric-value");
        Label context = new Label(signal.context());
        context.getStyleClass().add("nexus-inline-muted");
        Label latest = new Label(signal.latest());
        latest.getStyleClass().add("nexus-inline-muted");

        VBox examples = new VBox(3);
        // An empty example list gets a single placeholder line, so every tile keeps the same
        // five-part structure.
        List<String> rows = signal.examples().isEmpty() ? List.of("No exact records in this range.") : signal.examples();
        rows.stream().limit(4).forEach(row -> {
            Label line = new Label(row);
            line.getStyleClass().add("nexus-inline-muted");
            line.setWrapText(true);
            examples.getChildren().add(line);
        });
        card.getChildren().addAll(label, value, context, latest, examples);
        return card;
    }

    /**
     * Builds five metric cards. Only the rank card carries a link; the others use the six-argument
     * overload with a null link text, so no hyperlink is added.
     */
    private Node buildKpiCards(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        StudentAnalyticsEnvelope.SummaryDto summary = data.summary();
        Integer progress = summary.overallProgress();
        // 70 is the cut-off: 70% reads "Good progress!" and 69% reads "Keep going!". A null value
        // means the server had too little data.
        String progressDesc = progress == null ? "Not enough data yet"
                : progress >= 70 ? "Good progress!" : "Keep going!";
        Node overallProgress = kpiCard("chart", "purple", "Overall Progress",
                progress == null ? "—" : progress + "%", progressDesc, null);
        Node participation = kpiCard("message", "blue", "Participation Score",
                summary.participationScoreAvg() == null ? "—"
                        : formatDouble(summary.participationScoreAvg()) + "/100",
                summary.participationScoreAvg() != null ? "Across your course groups" : "No scores computed yet", null);
        // quizAttemptsCount is concatenated even when the average is null, so the card can read "—
        // " over "0 quizzes attempted".
        Node quizAverage = kpiCard("star", "green", "Quiz Average",
                summary.quizAverage() == null ? "—" : summary.quizAverage() + "%",
                summary.quizAttemptsCount() + " quizzes attempted", null);
        // The percentile and total are shown only when a rank exists. Example: rank 3, percentile
        // 10 and total 30 give "#3" with "Top 10% of 30 students".
        String rankDesc = summary.rank() == null ? "Not yet ranked"
                : "Top " + summary.percentile() + "% of " + summary.totalRanked() + " students";
        // Clickable - links to the participation leaderboard.
        Node courseRank = kpiCard("trophy", "amber", "Course Rank",
                summary.rank() == null ? "—" : "#" + summary.rank(), rankDesc,
                "View overall leaderboard", "/participation-leaderboard");
        Node badges = kpiCard("shield", "slate", "Badges Earned", "0",
                "Achievements coming soon", null);

        FlowPane row = new FlowPane(14, 14);
        row.prefWrapLengthProperty().bind(widthProperty().subtract(64));
        row.getChildren().addAll(overallProgress, participation, quizAverage, courseRank, badges);
        return row;
    }

    /**
     * Overload for cards without a destination. It forwards a null path, so a non-null linkText
     * here would produce a link with no path.
     */
    private Node kpiCard(String icon, String tone, String label, String value, String description, String linkText) {
        return kpiCard(icon, tone, label, value, description, linkText, null);
    }

    /**
     * Assembles the icon-and-label header, the value, the wrapping description and an optional
     * hyperlink. The link is added only when linkText is non-null, and clicking it opens linkPath
     * through DesktopFeatures.
     */
    private Node kpiCard(String icon, String tone, String label, String value, String description,
                         String linkText, String linkPath) {
        VBox card = new VBox(6);
        card.getStyleClass().addAll("dashboard-card", "dashboard-metric-card");
        card.setPadding(new Insets(14));
        card.setPrefWidth(200);
        card.setMinHeight(120);

        Node iconNode = iconChip(icon, tone);
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("dashboard-metric-label");
        HBox header = new HBox(8, iconNode, labelNode);
        header.setAlignment(Pos.CENTER_LEFT);

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("dashboard-metric-value");
        Label descLabel = new Label(description);
        descLabel.getStyleClass().add("nexus-inline-muted");
        descLabel.setWrapText(true);

        card.getChildren().addAll(header, valueLabel, descLabel);
        if (linkText != null) {
            Hyperlink link = new Hyperlink(linkText);
            link.setOnAction(e -> DesktopFeatures.openWebPath(linkPath));
            card.getChildren().add(link);
        }
        return card;
    }

    /** Colored icon chip. */
    private static Node iconChip(String icon, String tone) {
        // colors[0] is the chip background and colors[1] is the colour passed to the icon. Setting
        // min, pref and max to 30 pins the chip at 30x30 in any layout.
        String[] colors = toneColors(tone);
        StackPane chip = new StackPane(Icons.node(icon, 14, colors[1], 2));
        chip.setMinSize(30, 30);
        chip.setPrefSize(30, 30);
        chip.setMaxSize(30, 30);
        chip.setStyle("-fx-background-color: " + colors[0] + "; -fx-background-radius: 9;");
        return chip;
    }

    /**
     * Maps a tone name to a light background and a strong foreground colour. Unknown names,
     * including "slate" used by the badges card, fall to the neutral default pair.
     */
    private static String[] toneColors(String tone) {
        return switch (tone) {
            case "purple" -> new String[] {"#F5F3FF", "#7C3AED"};
            case "blue"   -> new String[] {"#EFF6FF", "#2563EB"};
            case "green"  -> new String[] {"#ECFDF5", "#16A34A"};
            case "amber"  -> new String[] {"#FFFBEB", "#D97706"};
            case "pink"   -> new String[] {"#FDF2F8", "#DB2777"};
            default       -> new String[] {"#F8FAFC", "#475569"};
        };
    }

    private Node buildActivityTrendCard(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        StudentAnalyticsEnvelope.TrendDto trend = data.trend();
        // The chart is drawn only when there are labels. A null trend, null labels or an empty
        // label list all show the same card with a text placeholder.
        if (trend != null && trend.labels() != null && !trend.labels().isEmpty()) {
            // The map turns server series keys into legend names. These keys match the ones
            // latestSeriesValue reads for the live tiles.
            LineChart<String, Number> chart = AnalyticsVisuals.lineChart(trend.labels(), trend.series(),
                    Map.of("topics", "Topics", "replies", "Replies",
                            "quiz_attempts", "Quiz Attempts",
                            "participation_score", "Participation Score"), 260);
            return AnalyticsVisuals.chartCard("My Activity Trend",
                    "Topics, replies, quiz attempts, and participation score over time.", chart);
        }
        return AnalyticsVisuals.chartCard("My Activity Trend",
                "Topics, replies, quiz attempts, and participation score over time.",
                new Label("No trend data available yet."));
    }

    /**
     * Lists each course group with a name-and-percentage row, a progress bar, a stats line and a
     * link to open it. Separators go only between rows, never before the first.
     */
    private Node buildCourseProgressCard(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        VBox card = new VBox(4);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Progress by Course Group");
        title.getStyleClass().add("dashboard-card-title");
        Label subtitle = new Label("Your participation and quiz performance in each group.");
        subtitle.getStyleClass().add("nexus-inline-muted");
        card.getChildren().addAll(title, subtitle);

        List<StudentAnalyticsEnvelope.CourseProgressDto> rows = safeList(data.courseProgress());
        // With no course groups, a prompt card is shown and the loop is skipped.
        if (rows.isEmpty()) {
            card.getChildren().add(emptyCard("Join a course group to start tracking your progress."));
            return card;
        }
        boolean first = true;
        for (StudentAnalyticsEnvelope.CourseProgressDto row : rows) {
            if (!first) {
                Separator divider = new Separator();
                card.getChildren().add(divider);
            }
            first = false;
            // The score is rounded and capped at 100, and a null becomes 0. Example: 87.6 shows
            // "88%" with a bar at 0.88, and 130 is capped to 100%.
            int pct = row.participationScore() == null ? 0
                    : Math.min(100, (int) Math.round(row.participationScore()));
            Label name = new Label(row.groupName());
            name.getStyleClass().add("nexus-recommendation-title");
            Label pctLabel = new Label(pct + "%");
            pctLabel.getStyleClass().add("nexus-inline-muted");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox nameRow = new HBox(8, name, spacer, pctLabel);
            nameRow.setAlignment(Pos.CENTER_LEFT);

            ProgressBar bar = new ProgressBar(pct / 100.0);
            bar.setMaxWidth(Double.MAX_VALUE);
            bar.getStyleClass().add("nexus-progress-bar");

            // The stats line shows the raw participation value; only the label above is rounded.
            // The post count is topics plus replies.
            Label meta = new Label("Participation: "
                    + (row.participationScore() == null ? "—" : formatDouble(row.participationScore()))
                    + "   Quiz avg: " + (row.quizAverage() == null ? "—" : row.quizAverage() + "%")
                    + "   " + (row.topics() + row.replies()) + " discussion posts");
            meta.getStyleClass().add("nexus-inline-muted");
            meta.setWrapText(true);

            // Deep-links to the group's web page.
            Hyperlink open = new Hyperlink("Open Course \u2192");
            // The row's group id is captured by the lambda, so each link opens its own group's
            // page.
            open.setOnAction(e -> DesktopFeatures.openWebPath("/groups/" + row.groupId()));

            VBox rowBox = new VBox(6, nameRow, bar, meta, open);
            rowBox.setPadding(new Insets(10, 0, 10, 0));
            card.getChildren().add(rowBox);
        }
        return card;
    }

    /**
     * Shows upcoming quizzes and notices as wrapping list cards. If both lists are empty or
     * upcoming is null, it shows the "all caught up" card instead.
     */
    private Node buildUpcomingPanel(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        VBox card = new VBox(4);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Upcoming");
        title.getStyleClass().add("dashboard-card-title");
        Label subtitle = new Label("Quizzes and notices.");
        subtitle.getStyleClass().add("nexus-inline-muted");
        card.getChildren().addAll(title, subtitle);

        StudentAnalyticsEnvelope.UpcomingDto upcoming = data.upcoming();
        List<?> quizzes = upcoming == null ? List.of() : safeList(upcoming.quizzes());
        List<?> notices = upcoming == null ? List.of() : safeList(upcoming.notices());
        if (quizzes.isEmpty() && notices.isEmpty()) {
            card.getChildren().add(emptyCard("You're all caught up."));
            return card;
        }
        FlowPane cards = new FlowPane(12, 12);
        cards.prefWrapLengthProperty().bind(widthProperty().subtract(64));
        // Reaching this loop means at least one list was non-empty, so upcoming is non-null here.
        for (StudentAnalyticsEnvelope.UpcomingQuizDto q : safeList(upcoming.quizzes())) {
            // Builds the meta text from the group name and start time. Examples: group "Bio" with
            // a start time gives "Bio · <start>"; no group with a start time gives just "<start>";
            // no start time gives "Bio · Open now", or " · Open now" if the group is also missing.
            String meta = (q.groupName() == null ? "" : q.groupName())
                    + (q.startAt() == null ? " · Open now"
                    : (q.groupName() == null ? "" : " · ") + q.startAt());
            cards.getChildren().add(listCard("file", "Quiz", q.title(), meta, "amber"));
        }
        for (StudentAnalyticsEnvelope.UpcomingNoticeDto n : safeList(upcoming.notices())) {
            // Notices pass an empty meta string, which listCard treats as blank and omits.
            cards.getChildren().add(listCard("bell", "Notice", n.title(), "", "blue"));
        }
        card.getChildren().add(cards);
        return card;
    }

    /**
     * Shows four evenly split stats (average, highest, lowest, attempts) above a bar chart of
     * recent attempts. If quiz.hasData() is false, only the prompt card appears.
     */
    private Node buildQuizPerformanceCard(StudentAnalyticsEnvelope.QuizPerformanceDto quiz) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Quiz Performance");
        title.getStyleClass().add("dashboard-card-title");
        Label subtitle = new Label("Based on quizzes you've attempted.");
        subtitle.getStyleClass().add("nexus-inline-muted");
        card.getChildren().addAll(title, subtitle);

        if (!quiz.hasData()) {
            card.getChildren().add(emptyCard("Attempt a quiz to see your performance here."));
            return card;
        }
        GridPane stats = new GridPane();
        stats.setHgap(12);
        // Four columns at 25% each keep the stat columns equal width no matter how long their text
        // is.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(25);
            stats.getColumnConstraints().add(col);
        }
        stats.add(statColumn(formatDouble(quiz.averageScore()) + "%", "Average"), 0, 0);
        stats.add(statColumn(formatDouble(quiz.highestScore()) + "%", "Highest"), 1, 0);
        stats.add(statColumn(formatDouble(quiz.lowestScore()) + "%", "Lowest"), 2, 0);
        stats.add(statColumn(String.valueOf(quiz.attemptsCount()), "Attempts"), 3, 0);
        card.getChildren().add(stats);
        card.getChildren().add(buildRecentQuizBarChart(quiz.recent()));
        return card;
    }

    private Node statColumn(String value, String label) {
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("dashboard-metric-value");
        // The inline font size overrides the stylesheet's metric-value size to shrink these
        // numbers inside the card.
        valueLabel.setStyle("-fx-font-size: 18px;");
        Label labelLabel = new Label(label);
        labelLabel.getStyleClass().add("nexus-inline-muted");
        VBox box = new VBox(2, valueLabel, labelLabel);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    /**
     * Plots one bar per recent attempt on a fixed 0–100 axis with ticks every 20, so bars from
     * different loads are drawn to the same scale.
     */
    private Node buildRecentQuizBarChart(List<StudentAnalyticsEnvelope.RecentQuizDto> recent) {
        if (safeList(recent).isEmpty()) {
            Label empty = new Label("No recent quiz attempts yet.");
            empty.getStyleClass().add("nexus-inline-muted");
            return empty;
        }
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis(0, 100, 20);
        yAxis.setLabel("Score %");
        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setLegendVisible(false);
        // With animation off, the chart draws its final state at once when the panel is rebuilt.
        chart.setAnimated(false);
        chart.setPrefHeight(240);
        chart.setMinHeight(240);
        chart.getStyleClass().add("dashboard-chart");
        chart.setCategoryGap(12);
        chart.setBarGap(6);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        series.setName("Score %");
        for (StudentAnalyticsEnvelope.RecentQuizDto row : safeList(recent)) {
            // Axis labels are cut to 18 characters; the tooltip keeps the full title. Example: a
            // 25-character title shows its first 15 characters plus "...".
            XYChart.Data<String, Number> bar = new XYChart.Data<>(shorten(row.quizTitle(), 18), row.percentage());
            Tooltip tooltip = new Tooltip(row.quizTitle() + ": " + row.percentage() + "%");
            // The bar node only exists once the chart renders the series.
            bar.nodeProperty().addListener((obs, oldNode, newNode) -> {
                if (newNode != null) Tooltip.install(newNode, tooltip);
            });
            series.getData().add(bar);
        }
        chart.getData().setAll(series);
        return chart;
    }

    /**
     * Lists timeline events newest-first as the server sends them. Each row has a coloured dot, a
     * wrapping label and the raw "at" text.
     */
    private Node buildTimelinePanel(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        VBox card = new VBox(2);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Recent Activity");
        title.getStyleClass().add("dashboard-card-title");
        card.getChildren().add(title);

        if (safeList(data.timeline()).isEmpty()) {
            card.getChildren().add(emptyCard("Your recent activity will show up here."));
            return card;
        }
        boolean first = true;
        // data.timeline() is read directly here because the emptiness check above has already
        // ruled out null.
        for (StudentAnalyticsEnvelope.TimelineEventDto event : data.timeline()) {
            if (!first) {
                Separator divider = new Separator();
                divider.getStyleClass().add("nexus-announcement-divider");
                card.getChildren().add(divider);
            }
            first = false;
            // Tiny colored dot as a fixed-size Region.
            Region dot = new Region();
            // Setting pref, min and max to 7 keeps the dot from being stretched or squeezed by the
            // HBox. A radius of 4 rounds it into a circle.
            dot.setPrefSize(7, 7);
            dot.setMinSize(7, 7);
            dot.setMaxSize(7, 7);
            dot.setStyle("-fx-background-radius: 4; -fx-background-color: " + timelineDotColor(event.type()) + ";");
            Label label = new Label(event.label());
            label.getStyleClass().add("nexus-recommendation-title");
            label.setWrapText(true);
            HBox.setHgrow(label, Priority.ALWAYS);
            Label at = new Label(event.at());
            at.getStyleClass().add("nexus-recommendation-reason");
            HBox row = new HBox(10, dot, label, at);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(9, 0, 9, 0));
            card.getChildren().add(row);
        }
        return card;
    }

    /**
     * Maps an event type to its dot colour. A null or unrecognised type gets the same grey as the
     * default.
     */
    private static String timelineDotColor(String type) {
        if (type == null) return "#94a3b8";
        return switch (type) {
            case "topic_created" -> "#7c3aed";
            case "reply_posted" -> "#2563eb";
            case "quiz_completed" -> "#16a34a";
            case "group_joined" -> "#d97706";
            default -> "#94a3b8";
        };
    }

    private Node buildHeatmapPanel(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        StudentAnalyticsEnvelope.HeatmapDto heatmap = data.heatmap();
        // Converts the server's cells to AnalyticsVisuals cells, keeping label, value and weekday.
        // A missing heatmap or cell list produces the same panel with no cells and a max of 0.
        if (heatmap != null && heatmap.cells() != null) {
            List<AnalyticsVisuals.HeatmapCell> cells = heatmap.cells().stream()
                    .map(c -> new AnalyticsVisuals.HeatmapCell(c.label(), c.value(), c.weekday())).toList();
            return AnalyticsVisuals.heatmap("Engagement Heatmap", cells, heatmap.max());
        }
        return AnalyticsVisuals.heatmap("Engagement Heatmap", List.of(), 0);
    }

    /**
     * Shows a two-column label/value grid of learning totals. When there is no summary, the card
     * shows the title over an empty grid.
     */
    private Node buildLearningSummaryCard(StudentAnalyticsEnvelope.StudentAnalyticsData data) {
        StudentAnalyticsEnvelope.LearningSummaryDto summary = data.learningSummary();
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Learning Summary");
        title.getStyleClass().add("dashboard-card-title");

        GridPane details = new GridPane();
        details.setHgap(12);
        details.setVgap(8);
        if (summary != null) {
            details.addRow(0, createDetailLabel("Course Groups"), createDetailValue(String.valueOf(summary.courseGroups())));
            details.addRow(1, createDetailLabel("Topics Created"), createDetailValue(String.valueOf(summary.topicsCreated())));
            details.addRow(2, createDetailLabel("Replies Posted"), createDetailValue(String.valueOf(summary.repliesPosted())));
            details.addRow(3, createDetailLabel("Quizzes Attempted"), createDetailValue(String.valueOf(summary.quizzesAttempted())));
            details.addRow(4, createDetailLabel("Participation Avg"), createDetailValue(formatDouble(summary.participationAvg())));
            details.addRow(5, createDetailLabel("Quiz Avg"),
                    createDetailValue(summary.quizAvg() == null ? "-" : summary.quizAvg() + "%"));
        }
        card.getChildren().addAll(title, details);
        return card;
    }

    /** A recommendation-style card (icon + title + optional meta). */
    private Node listCard(String iconName, String kicker, String title, String meta, String tone) {
        // Locale.ROOT keeps the uppercase kicker the same under every default locale. For example,
        // a Turkish locale would otherwise change the dotted i.
        Label kickerLabel = new Label(kicker.toUpperCase(Locale.ROOT));
        kickerLabel.getStyleClass().add("nexus-recommendation-type");
        HBox kickerRow = new HBox(6, Icons.node(iconName), kickerLabel);
        kickerRow.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label(title == null ? "Untitled" : title);
        titleLabel.getStyleClass().add("nexus-recommendation-title");
        titleLabel.setWrapText(true);

        VBox copy = new VBox(3, kickerRow, titleLabel);
        // Null or blank meta adds no third line, so cards without metadata stay two lines tall.
        if (meta != null && !meta.isBlank()) {
            Label metaLabel = new Label(meta);
            metaLabel.getStyleClass().add("nexus-recommendation-reason");
            metaLabel.setWrapText(true);
            copy.getChildren().add(metaLabel);
        }
        HBox.setHgrow(copy, Priority.ALWAYS);
        Region accent = new Region();
        // The tone becomes part of a style class name, for example "nexus-action-accent-amber".
        // The stylesheet decides the accent colour.
        accent.getStyleClass().addAll("nexus-action-accent", "nexus-action-accent-" + tone);

        HBox card = new HBox(12, accent, copy);
        card.setAlignment(Pos.CENTER_LEFT);
        card.getStyleClass().add("nexus-recommendation-card");
        card.setPrefWidth(320);
        card.setMinWidth(280);
        return card;
    }

    private Label createDetailLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("dashboard-feature-label");
        return label;
    }

    private Label createDetailValue(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("dashboard-feature-value");
        return label;
    }

    /**
     * A muted message in a padded card. Every section uses it as its empty-state placeholder.
     */
    private Node emptyCard(String message) {
        Label empty = new Label(message);
        empty.getStyleClass().add("nexus-inline-muted");
        VBox card = new VBox(empty);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));
        return card;
    }

    /** Fetches export data off the FX thread, then asks for a save path. */
    private void exportCsv() {
        // The window is read on the FX thread before the task starts, so the export uses the range
        // selected at click time.
        int selectedDays = daysSelector.getValue() == null ? 30 : daysSelector.getValue();
        view.setStatus("Preparing export...");
        Task<ApiResponse<StudentAnalyticsExportDto>> task = new Task<>() {
            @Override protected ApiResponse<StudentAnalyticsExportDto> call() {
                return AnalyticsApiService.get().getStudentExportData(selectedDays);
            }
        };
        // This handler runs on the FX thread. A successful body is passed to saveCsv; otherwise a
        // network failure gets its own message, separate from other errors.
        task.setOnSucceeded(e -> {
            ApiResponse<StudentAnalyticsExportDto> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                Platform.runLater(() -> saveCsv(response.getBody().data()));
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - export requires a connection." : "Could not export.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not export."));
        new Thread(task, "export-student-analytics").start();
    }

    /**
     * The dialog comes before any CSV is built, so cancelling costs nothing and returns without
     * writing. Sections are separated by empty CRLF lines, and each list item is written on its
     * own line.
     */
    private void saveCsv(StudentAnalyticsExportDto.Data data) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save my Nexus analytics");
        chooser.setInitialFileName("my-nexus-analytics.csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        // With no scene the dialog has no owner window; otherwise it is modal to the screen's
        // window.
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;

        StringBuilder csv = new StringBuilder();
        csv.append(csvLine("My Nexus Analytics Report"));
        csv.append(csvLine("Student", data.studentName()));
        csv.append(csvLine());

        csv.append(csvLine("Summary"));
        // data.summary() is dereferenced without a check, so the export response must include a
        // summary block.
        csv.append(csvLine("Overall Progress", data.summary().overallProgress() != null ? data.summary().overallProgress() + "%" : "No data yet"));
        csv.append(csvLine("Participation Score (Avg)", formatDouble(data.summary().participationScoreAvg())));
        csv.append(csvLine("Quiz Average", data.summary().quizAverage() != null ? data.summary().quizAverage() + "%" : "No data yet"));
        csv.append(csvLine());

        csv.append(csvLine("Course Progress"));
        csv.append(csvLine("Course Group", "Participation Score", "Quiz Average", "Topics", "Replies"));
        for (StudentAnalyticsEnvelope.CourseProgressDto row : safeList(data.courseProgress())) {
            // Null participation scores become "-" through formatDouble, and null quiz averages
            // become "-" directly, so each row always has five columns.
            csv.append(csvLine(row.groupName(), formatDouble(row.participationScore()),
                    row.quizAverage() != null ? row.quizAverage() + "%" : "-",
                    String.valueOf(row.topics()), String.valueOf(row.replies())));
        }
        csv.append(csvLine());

        csv.append(csvLine("Learning Summary"));
        if (data.learningSummary() != null) {
            csv.append(csvLine("Topics Created", String.valueOf(data.learningSummary().topicsCreated())));
            csv.append(csvLine("Replies Posted", String.valueOf(data.learningSummary().repliesPosted())));
            csv.append(csvLine("Quizzes Attempted", String.valueOf(data.learningSummary().quizzesAttempted())));
        }
        csv.append(csvLine());

        csv.append(csvLine("Strengths"));
        for (String s : safeList(data.insights() == null ? null : data.insights().strengths())) csv.append(csvLine(s));

        csv.append(csvLine());
        csv.append(csvLine("Recommendations"));
        for (String s : safeList(data.insights() == null ? null : data.insights().recommendations())) csv.append(csvLine(s));

        // The whole report is built in memory before the file is opened, so an empty or cancelled
        // path never leaves a partial file.
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            writer.print(csv);
            // PrintWriter does not throw on write failures, so checkError is the only way to
            // detect them. An IOException here can only come from opening the file.
            if (writer.checkError()) {
                view.setStatus("Could not write the CSV file.");
            } else {
                view.setStatus("Exported to " + file.getName());
            }
        } catch (IOException ex) {
            view.setStatus("Could not write the CSV file: " + ex.getMessage());
        }
    }

    /** One RFC-4180 CSV line (quote fields containing , " or newline). */
    private static String csvLine(String... columns) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) line.append(',');
            String field = columns[i] == null ? "" : columns[i];
            if (field.contains(",") || field.contains("\"") || field.contains("\n")) {
                field = "\"" + field.replace("\"", "\"\"") + "\"";
            }
            line.append(field);
        }
        line.append("\r\n");
        return line.toString();
    }

    /**
     * The error view's retry action calls loadFromServer, which starts a new request and gets a
     * new request id.
     */
    private void showError(String message) {
        view.setStatus("Error");
        view.showError(new ErrorStateView(message, this::loadFromServer));
    }

    /**
     * Flips full screen on the window that hosts this screen and updates the button label. Without
     * a scene or window it does nothing.
     */
    private void togglePresentationMode() {
        if (getScene() == null || getScene().getWindow() == null) return;
        Stage stage = (Stage) getScene().getWindow();
        boolean next = !stage.isFullScreen();
        stage.setFullScreen(next);
        presentationButton.setText(next ? "Exit Presentation" : "Presentation Mode");
        // The listener keeps the label in step when full screen ends outside this button, for
        // example when the user presses Escape. It is attached only once per Stage.
        if (stage != fullScreenListenerStage) {
            fullScreenListenerStage = stage;
            stage.fullScreenProperty().addListener((obs, wasFull, isFull) ->
                    presentationButton.setText(isFull ? "Exit Presentation" : "Presentation Mode"));
        }
    }

    /**
     * Returns the last value of the named trend series. A missing trend, missing key, empty list
     * or null last entry gives 0. Example: [1.0, 4.0, 2.0] gives 2.0.
     */
    private static double latestSeriesValue(StudentAnalyticsEnvelope.TrendDto trend, String key) {
        if (trend == null || trend.series() == null || trend.series().get(key) == null
                || trend.series().get(key).isEmpty()) return 0.0;
        Double value = trend.series().get(key).get(trend.series().get(key).size() - 1);
        return value == null ? 0.0 : value;
    }

    private static String formatDouble(Double value) {
        // String.valueOf keeps the double's default text, so 80 prints as "80.0". Null becomes
        // "-".
        return value == null ? "-" : String.valueOf(value);
    }

    private static <T> List<T> safeList(List<T> value) {
        // Returns the list itself, not a copy, so callers only read it.
        return value == null ? List.of() : value;
    }

    private static String shorten(String value, int max) {
        if (value == null || value.isBlank()) return "Untitled";
        // Blank or null titles become "Untitled". Math.max keeps the cut index from going negative
        // when max is below 3.
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * One live tile's data. examples holds the pre-built text rows, and liveSignalCard shows at
     * most four of them.
     */
    private record LiveSignal(String label, String value, String context, String latest, List<String> examples) {}
}
