/*
 * Builds a lecturer-only analytics dashboard that fetches a summary for the selected course group
 * and day range, then rebuilds every card, chart and table from that one response. The constructor
 * checks the role, wires the filters and starts the first load. Each change of filter, refresh or
 * retry goes through loadFromServer, which runs the request on a worker thread. Its result passes
 * through handleResponse, which stores latestEnvelope and calls renderDashboard to clear
 * contentBox and refill it. Export follows a separate path: it fetches an export payload and then
 * writes a CSV file the user picks.
 */
package com.nexus.desktop.lecturer;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.analytics.LecturerAnalyticsEnvelope;
import com.nexus.desktop.api.dto.analytics.LecturerAnalyticsExportDto;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.models.LecturerAnalyticsDashboardModel;
import com.nexus.desktop.services.AnalyticsApiService;
import com.nexus.desktop.services.CourseGroupCacheService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.DesktopFeatures;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AnalyticsVisuals;
import com.nexus.desktop.ui.components.BadgeLabel;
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
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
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

public final class LecturerAnalyticsSummaryScreen extends BorderPane {
    /**
     * Its items are the cached groups this lecturer owns. A null value stands for "all course
     * groups" and sends a null group id to the server.
     */
    private final ComboBox<CachedCourseGroup> groupSelector = new ComboBox<>();
    private final ComboBox<Integer> daysSelector = new ComboBox<>();
    private final Button exportButton = new Button("Export Report");
    private final Button presentationButton = new Button("Presentation Mode");
    private final OfflineStatusBadge offlineBadge = new OfflineStatusBadge();
    private final LastSyncedLabel lastSyncedLabel = new LastSyncedLabel();
    private final Label statusLabel = new Label("Loading...");
    private final Button refreshButton = new Button("Refresh");
    private final Button backButton = new Button("Back");
    private final VBox contentBox = new VBox(18);
    private final ScrollPane scrollPane = new ScrollPane(contentBox);
    /**
     * Becomes true only after the first successful response. Until then each load swaps the centre
     * for a LoadingView; after it, reloads keep the existing dashboard visible while the new data
     * arrives.
     */
    private boolean loadedOnce;
    /**
     * Holds the last successful envelope, or null after a failed load. renderDashboard derives its
     * model from this field rather than from its argument, so the field must be assigned before
     * that call.
     */
    private LecturerAnalyticsEnvelope latestEnvelope;
    /**
     * Counter that identifies the newest request. Each load captures the incremented value, and a
     * completion handler whose value no longer matches discards its result so an older response
     * cannot overwrite a newer one.
     */
    private long loadSeq;
    /**
     * The stage that already has the full-screen listener attached, kept so the listener is added
     * only once per window.
     */
    private Stage presentationStage;

    public LecturerAnalyticsSummaryScreen() {
        // Without the lecturer role the screen shows only the access-denied view and returns
        // early. No control is wired and no request is sent in that case.
        if (!RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("lecturer"));
            return;
        }

        getStyleClass().add("lecturer-dashboard-shell");
        setTop(buildHeader());
        setCenter(scrollPane);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.getStyleClass().add("nexus-dashboard-scroll");

        contentBox.setPadding(new Insets(16));
        contentBox.getStyleClass().add("lecturer-dashboard-content");

        groupSelector.setPromptText("All Course Groups");
        // Renders a null group as "All Course Groups" so the prompt and the no-filter choice read
        // the same. fromString returns null because the text is never turned back into a group.
        groupSelector.setConverter(new StringConverter<>() {
            @Override public String toString(CachedCourseGroup group) {
                return group == null ? "All Course Groups" : group.name();
            }
            @Override public CachedCourseGroup fromString(String string) {
                return null;
            }
        });
        // Only entries that are both course groups and owned by the current user are offered. The
        // list is read once from the cache here and is not refreshed while the screen is open.
        groupSelector.getItems().setAll(CourseGroupCacheService.get().getCachedCourseGroups().stream()
            .filter(CachedCourseGroup::isCourseGroup)
            .filter(CachedCourseGroup::isOwner)
            .toList());
        groupSelector.setOnAction(e -> loadFromServer());

        // The day ranges on offer are 7, 30 and 90, with 30 preselected. The converter and
        // loadFromServer both treat a null value as 30.
        daysSelector.getItems().addAll(7, 30, 90);
        daysSelector.setValue(30);
        daysSelector.setConverter(new StringConverter<>() {
            @Override public String toString(Integer d) {
                return d == null ? "30 days" : d + " days";
            }
            @Override public Integer fromString(String s) {
                return null;
            }
        });
        daysSelector.setOnAction(e -> loadFromServer());

        exportButton.getStyleClass().add("nexus-btn-secondary");
        exportButton.setOnAction(e -> exportCsv());

        presentationButton.getStyleClass().add("nexus-btn-secondary");
        presentationButton.setOnAction(e -> togglePresentationMode());

        refreshButton.setOnAction(e -> loadFromServer());
        NavigationController.get().wireBack(backButton);
        // The first load starts straight from the constructor, so the screen fetches data as soon
        // as it is created, before it is attached to a scene.
        loadFromServer();
    }

    private Node buildHeader() {
        Label title = new Label("Lecturer Reports");
        title.getStyleClass().add("nexus-screen-title");
        Label subtitle = new Label("Engagement, quiz performance, and learner risk at a glance.");
        subtitle.getStyleClass().add("nexus-hero-subtitle");
        // statusLabel sits next to the title so that load and export progress appears beside the
        // heading.
        HBox titleRow = new HBox(10, title, statusLabel);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        HBox filterBar = new HBox(12, groupSelector, daysSelector, presentationButton,
            exportButton, refreshButton, offlineBadge, lastSyncedLabel);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        filterBar.getStyleClass().add("dashboard-filter-bar");
        // The spacer takes up all free width, which keeps the back button pinned to the left edge
        // of the header bar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox headerBar = new HBox(12, backButton, spacer);
        headerBar.setAlignment(Pos.CENTER_LEFT);
        headerBar.setPadding(new Insets(12, 16, 4, 16));

        VBox header = new VBox(8, headerBar, titleRow, subtitle, filterBar);
        header.setPadding(new Insets(12, 16, 8, 16));
        return header;
    }

    /**
     * Disables refresh until the newest request completes, then reads the filters on the FX thread
     * before starting the worker. Group id and day count are captured into final locals so the
     * background task never touches controls.
     */
    private void loadFromServer() {
        statusLabel.setText("Loading...");
        refreshButton.setDisable(true);
        if (!loadedOnce) setCenter(new LoadingView("Loading analytics..."));

        CachedCourseGroup selected = groupSelector.getValue();
        Long groupId = selected == null ? null : selected.serverId();
        final int selectedDays = daysSelector.getValue() == null ? 30 : daysSelector.getValue();

        // Example: changing the group and then the days quickly starts requests 1 and 2. If
        // request 1 returns last, its seq of 1 differs from loadSeq of 2 and it is dropped. The
        // refresh button is re-enabled only by request 2.
        final long seq = ++loadSeq;
        Task<ApiResponse<LecturerAnalyticsEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<LecturerAnalyticsEnvelope> call() {
                return AnalyticsApiService.get().getLecturerSummary(groupId, selectedDays);
            }
        };
        // The handler is wrapped in runLater, so the stale check and all UI updates run on the FX
        // thread.
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            if (seq != loadSeq) return;
            refreshButton.setDisable(false);
            handleResponse(task.getValue());
        }));
        task.setOnFailed(e -> Platform.runLater(() -> {
            if (seq != loadSeq) return;
            refreshButton.setDisable(false);
            // A thrown exception is shown as offline and replaces the whole centre with the retry
            // view. A failed ApiResponse instead follows the handleResponse path.
            offlineBadge.update(false);
            showError("Failed to contact the server.");
        }));
        Thread thread = new Thread(task, "load-lecturer-analytics");
        thread.start();
    }

    private void handleResponse(ApiResponse<LecturerAnalyticsEnvelope> response) {
        // A failed or empty response still calls renderDashboard with null, so every card falls
        // back to its empty-state message. The badge is marked offline only when the failure was a
        // network error.
        if (!response.isSuccess() || response.getBody() == null) {
            offlineBadge.update(!response.isNetworkError());
            latestEnvelope = null;
            renderDashboard(null);
            statusLabel.setText(response.isNetworkError() ? "Offline - could not load analytics." : "Could not load analytics.");
            return;
        }
        // Success sets loadedOnce, marks the badge online and stamps the sync time with the local
        // clock before rendering.
        loadedOnce = true;
        offlineBadge.update(true);
        lastSyncedLabel.update(Instant.now());
        latestEnvelope = response.getBody();
        renderDashboard(latestEnvelope.data());
        statusLabel.setText("Loaded");
    }

    /**
     * Rebuilds all sections in a fixed top-to-bottom order. The cards read mostly from data, while
     * the live panel, trend chart and heatmap read from a model built from latestEnvelope. Every
     * builder accepts null input and shows its empty state.
     */
    private void renderDashboard(LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        LecturerAnalyticsDashboardModel model = LecturerAnalyticsDashboardModel.fromEnvelope(latestEnvelope, null);
        contentBox.getChildren().clear();
        contentBox.getChildren().add(buildLiveCommandCenter(model, data));
        contentBox.getChildren().add(buildKpiCards(data));
        contentBox.getChildren().add(twoColumnRow(
            buildCoursePerformanceTrendCard(model),
            buildEngagementDistributionCard(data)));
        contentBox.getChildren().add(buildTopStudentsTable(data));
        contentBox.getChildren().add(buildQuizPerformanceTable(data));
        contentBox.getChildren().add(buildAtRiskTable(data));
        contentBox.getChildren().add(buildCourseGroupPerformanceTable(data));
        contentBox.getChildren().add(twoColumnRow(
            buildDiscussionAnalyticsCard(data == null ? null : data.discussion()),
            buildHeatmapPanel(model)));
        contentBox.getChildren().add(twoColumnRow(
            buildQuickInsightsCard(data == null ? null : data.quickInsights()),
            buildProgressOverviewCard(data == null ? null : data.progressOverview())));
        contentBox.getChildren().add(buildAnnouncementEffectivenessCard(data == null ? null : data.announcementEffectiveness()));
        // Puts the scroll pane back as the centre, replacing any LoadingView or ErrorStateView set
        // by an earlier load.
        setCenter(scrollPane);
    }

    /**
     * Lays two cards side by side, splitting the width 60/40 by percentage. Both cells may grow
     * horizontally.
     */
    private Node twoColumnRow(Node left, Node right) {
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
     * Builds the six live-signal cards. Each example list keeps at most four server rows,
     * formatted as short one-line strings. Every null list or parent object turns into an empty
     * list, so missing sections show a placeholder line instead of failing.
     */
    private Node buildLiveCommandCenter(LecturerAnalyticsDashboardModel model, LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        List<String> groupExamples = safeList(data == null ? null : data.courseGroupPerformance()).stream()
                .limit(4)
                .map(group -> group.groupName() + " - " + group.members() + " students, " + group.activityScore() + " activity")
                .toList();
        List<String> studentExamples = safeList(data == null ? null : data.topStudents()).stream()
                .limit(4)
                .map(student -> student.studentName() + " - " + String.format(Locale.US, "%.1f", student.score()) + "/100 in "
                        + nullToDefault(student.groupName(), "Course group"))
                .toList();
        List<String> quizExamples = safeList(data != null && data.quizPerformance() != null ? data.quizPerformance().quizzes() : null).stream()
                .limit(4)
                .map(quiz -> quiz.quizTitle() + " - " + quiz.attempts() + " attempts, avg " + formatPercent(quiz.averageScore()))
                .toList();
        List<String> riskExamples = safeList(data == null ? null : data.atRiskStudents()).stream()
                .limit(4)
                .map(student -> student.studentName() + " - " + nullToDefault(student.riskLevel(), "risk") + " in " + nullToDefault(student.groupName(), "Course group"))
                .toList();
        List<String> discussionExamples = safeList(data != null && data.discussion() != null ? data.discussion().trendingTopics() : null).stream()
                .limit(4)
                .map(topic -> topic.title() + " - " + (topic.recentRepliesCount() == null ? 0 : topic.recentRepliesCount()) + " recent replies")
                .toList();
        // When there are no top students, the participation card falls back to the model's student
        // distribution slices, for example "Active - 12 students", so the card still has example
        // rows.
        List<String> participationExamples = studentExamples.isEmpty()
                ? safeList(model.studentDistribution()).stream().limit(4).map(slice -> slice.label() + " - " + slice.value() + " students").toList()
                : studentExamples;
        // Headline values are looked up by metric label in the model and default to "0" when the
        // label is absent. The "latest" lines round the last point of a trend series; for example,
        // a discussion_activity series ending in 6.6 shows "7 latest".
        String days = model.days() == null ? "current range" : "last " + model.days() + " days";
        List<LiveSignal> cards = List.of(
                new LiveSignal("Course Groups", findMetricValue(model.metrics(), "Course Groups"), "Active teaching spaces", groupExamples.size() + " exact records", groupExamples),
                new LiveSignal("Students", findMetricValue(model.metrics(), "Total Students"), "Across selected groups", Math.round(latestSeriesValue(data == null ? null : data.trend(), "new_students")) + " latest", studentExamples),
                new LiveSignal("Quiz Average", findMetricValue(model.metrics(), "Quiz Average"), "Current class performance", quizExamples.size() + " exact records", quizExamples),
                new LiveSignal("Participation", findMetricValue(model.metrics(), "Participation Average") + "/100", "Average score", participationExamples.size() + " exact records", participationExamples),
                new LiveSignal("Discussions", findMetricValue(model.metrics(), "Discussion Engagement"), "Posts and replies", Math.round(latestSeriesValue(data == null ? null : data.trend(), "discussion_activity")) + " latest", discussionExamples),
                new LiveSignal("At Risk", String.valueOf(safeList(data == null ? null : data.atRiskStudents()).size()), "Students needing support", riskExamples.size() + " exact records", riskExamples)
        );

        VBox section = new VBox(12);
        section.getStyleClass().addAll("dashboard-card", "nexus-visual-card");
        section.setPadding(new Insets(16));
        HBox head = new HBox(10);
        head.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("Lecturer Live Analytics");
        title.getStyleClass().add("nexus-dashboard-section");
        // The timestamp is when this panel was rendered on this machine in the local zone, not a
        // time sent by the server.
        Label fresh = new Label("Real lecturer data | " + days + " | Updated " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMM d, HH:mm:ss")));
        fresh.getStyleClass().add("nexus-inline-muted");
        head.getChildren().addAll(title, fresh);
        FlowPane grid = new FlowPane(10, 10);
        // The wrap width follows the screen width minus 80 pixels, so the 210-pixel cards reflow
        // into more or fewer columns as the window is resized.
        grid.prefWrapLengthProperty().bind(widthProperty().subtract(80));
        cards.forEach(card -> grid.getChildren().add(liveSignalCard(card)));
        section.getChildren().addAll(head, grid);
        return section;
    }

    /**
     * Renders one signal as a fixed-width card: label, headline value, context, latest line and up
     * to four wrapped example rows. An empty examples list becomes a single "No exact records"
     * line.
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
     * The day count shown in descriptions comes from the response, not from the selector, and
     * defaults to 30 when data or its days field is null. With null data every count card shows
     * "0" and both averages show an em dash.
     */
    private Node buildKpiCards(LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        LecturerAnalyticsEnvelope.SummaryDto summary = data == null ? null : data.summary();
        int days = data != null && data.days() != null ? data.days() : 30;
        Node courseGroups = kpiCard("book", "purple", "Course Groups",
            summary == null ? "0" : String.valueOf(summary.courseGroups()),
            "Active groups", "View all groups \u2192", "/groups");
        Node totalStudents = kpiCard("users", "blue", "Total Students",
            summary == null ? "0" : String.valueOf(summary.totalStudents()),
            "Across all groups", null, null);
        Double quizAverage = summary == null ? null : summary.quizAverage();
        // The average is appended as the Double's own text, for example 72.5 becomes "72.5%". No
        // rounding is applied here, unlike the tables, which use formatPercent.
        Node quizAverageCard = kpiCardWithChange("chart", "green", "Average Quiz Score",
            quizAverage == null ? "\u2014" : quizAverage + "%",
            quizAverage == null ? "No quiz data yet" : null,
            summary == null ? null : summary.quizAverageChange(), days,
            "View quiz analytics \u2192", "/quizzes");
        Double participationAverage = summary == null ? null : summary.participationAverage();
        Node participationCard = kpiCardWithChange("trophy", "amber", "Avg Participation Score",
            participationAverage == null ? "\u2014" : participationAverage + "/100",
            participationAverage == null ? "No scores computed yet" : null,
            summary == null ? null : summary.participationAverageChange(), days,
            null, null);
        Node discussionEngagement = kpiCard("message", "pink", "Discussion Engagem.",
            summary == null ? "0" : String.valueOf(summary.discussionEngagement()),
            "Posts & replies", null, null);
        Node noticesSent = kpiCard("bell", "slate", "Notices Sent",
            summary == null ? "0" : String.valueOf(summary.noticesSent()),
            "In last " + days + " days", null, null);

        FlowPane row = new FlowPane(14, 14);
        row.prefWrapLengthProperty().bind(widthProperty().subtract(64));
        row.getChildren().addAll(courseGroups, totalStudents, quizAverageCard, participationCard, discussionEngagement, noticesSent);
        return row;
    }

    /**
     * Builds a fixed-size metric card with an icon chip, label and value. A description and a link
     * are added only when they are non-null, and clicking the link opens linkPath through
     * DesktopFeatures.
     */
    private Node kpiCard(String icon, String tone, String label, String value, String description,
                         String linkText, String linkPath) {
        VBox card = new VBox(6);
        card.getStyleClass().addAll("dashboard-card", "dashboard-metric-card");
        card.setPadding(new Insets(14));
        card.setPrefWidth(190);
        card.setMinHeight(112);

        Node iconNode = iconChip(icon, tone);
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("dashboard-metric-label");
        HBox header = new HBox(8, iconNode, labelNode);
        header.setAlignment(Pos.CENTER_LEFT);

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("dashboard-metric-value");
        card.getChildren().addAll(header, valueLabel);

        if (description != null) {
            Label descLabel = new Label(description);
            descLabel.getStyleClass().add("nexus-inline-muted");
            descLabel.setWrapText(true);
            card.getChildren().add(descLabel);
        }
        if (linkText != null) {
            Hyperlink link = new Hyperlink(linkText);
            link.setOnAction(e -> DesktopFeatures.openWebPath(linkPath));
            card.getChildren().add(link);
        }
        return card;
    }

    /**
     * Reuses kpiCard with no description or link, then adds either a change line or the fallback
     * text, followed by the link, so the link always comes last. The cast relies on kpiCard
     * returning a VBox.
     */
    private Node kpiCardWithChange(String icon, String tone, String label, String value, String fallbackDescription,
                                   Double change, int days, String linkText, String linkPath) {
        VBox card = (VBox) kpiCard(icon, tone, label, value, null, null, null);
        // A change line is shown only when a value exists and there is no fallback text. Example:
        // change -3.5 over 30 days gives "↓ 3.5% from last 30 days" styled as trend-down. A change
        // of 0 gets no arrow and the neutral style.
        if (change != null && fallbackDescription == null) {
            Label changeLabel = new Label((change > 0 ? "\u2191 " : change < 0 ? "\u2193 " : "")
                    + Math.abs(change) + "% from last " + days + " days");
            changeLabel.getStyleClass().add(change > 0 ? "nexus-trend-up"
                    : change < 0 ? "nexus-trend-down" : "nexus-trend-neutral");
            card.getChildren().add(changeLabel);
        } else if (fallbackDescription != null) {
            Label descLabel = new Label(fallbackDescription);
            descLabel.getStyleClass().add("nexus-inline-muted");
            card.getChildren().add(descLabel);
        }
        if (linkText != null) {
            Hyperlink link = new Hyperlink(linkText);
            link.setOnAction(e -> DesktopFeatures.openWebPath(linkPath));
            card.getChildren().add(link);
        }
        return card;
    }

    /**
     * Wraps the icon in a 30×30 rounded square. The first tone colour is the background, and the
     * second is passed to Icons.node for the glyph.
     */
    private static Node iconChip(String icon, String tone) {
        String[] colors = toneColors(tone);
        StackPane chip = new StackPane(Icons.node(icon, 14, colors[1], 2));
        chip.setMinSize(30, 30);
        chip.setPrefSize(30, 30);
        chip.setMaxSize(30, 30);
        chip.setStyle("-fx-background-color: " + colors[0] + "; -fx-background-radius: 9;");
        return chip;
    }

    /**
     * Maps a tone name to a pair of background and foreground hex colours. Any tone not listed,
     * such as "slate", gets the grey default pair.
     */
    private static String[] toneColors(String tone) {
        return switch (tone) {
            case "purple" -> new String[]{"#F5F3FF", "#7C3AED"};
            case "blue" -> new String[]{"#EFF6FF", "#2563EB"};
            case "green" -> new String[]{"#ECFDF5", "#16A34A"};
            case "amber" -> new String[]{"#FFFBEB", "#D97706"};
            case "pink" -> new String[]{"#FDF2F8", "#DB2777"};
            default -> new String[]{"#F8FAFC", "#475569"};
        };
    }

    private Node buildCoursePerformanceTrendCard(LecturerAnalyticsDashboardModel model) {
        LecturerAnalyticsEnvelope.TrendDto trend = model.rawTrend();
        // A missing trend, or one with no labels, yields a text-only card. This keeps the chart
        // helper from being called without x-axis categories.
        if (trend == null || trend.labels() == null || trend.labels().isEmpty()) {
            return AnalyticsVisuals.chartCard("Course Performance Overview",
                "Participation, quiz average, discussion activity, and new students.",
                new Label("No trend data available yet."));
        }
        // Maps the four server series keys to their legend names. The final argument 260 is passed
        // to the chart helper along with the labels and series.
        LineChart<String, Number> chart = AnalyticsVisuals.lineChart(trend.labels(), trend.series(), Map.of(
                "participation_score", "Participation Score",
                "quiz_average", "Quiz Average",
                "discussion_activity", "Discussion Activity",
                "new_students", "New Students"), 260);
        return AnalyticsVisuals.chartCard("Course Performance Overview",
            "Participation, quiz average, discussion activity, and new students.", chart);
    }

    private Node buildEngagementDistributionCard(LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Student Engagement Distribution");
        title.getStyleClass().add("dashboard-card-title");
        card.getChildren().add(title);

        // Each tier's count is read from the engagement map by key, and any key that is absent
        // counts as 0. A null or empty map shows the empty message instead of a chart.
        Map<String, Integer> engagement = data == null ? null : data.engagement();
        if (engagement == null || engagement.isEmpty()) {
            card.getChildren().add(emptyCard("Participation data will appear once scoring has been calculated."));
            return card;
        }
        List<EngagementTier> tiers = List.of(
            new EngagementTier("highly_active", "Highly Active (80-100)", "#16a34a"),
            new EngagementTier("active", "Active (50-79)", "#3b82f6"),
            new EngagementTier("moderate", "Moderate (20-49)", "#f59e0b"),
            new EngagementTier("low", "Low (1-19)", "#94a3b8"),
            new EngagementTier("inactive", "Inactive (0)", "#ef4444"));
        // The total is clamped to at least 1 so the percentage division below cannot divide by
        // zero when every count is 0; all tiers then show 0%.
        int total = Math.max(1, engagement.values().stream().mapToInt(Integer::intValue).sum());

        PieChart chart = new PieChart();
        chart.setLegendVisible(false);
        chart.setLabelsVisible(false);
        chart.setAnimated(false);
        chart.setPrefSize(170, 170);
        chart.setMaxSize(170, 170);
        // Slices are added in tier order. The colour loop below depends on that order, since it
        // matches slice i to tier i.
        for (EngagementTier tier : tiers) {
            chart.getData().add(new PieChart.Data(tier.label(),
                engagement.getOrDefault(tier.key(), 0)));
        }
        // Slice colours are applied in a later FX pulse. Any slice whose node is still null is
        // skipped and keeps the chart's default colour.
        Platform.runLater(() -> {
            for (int i = 0; i < chart.getData().size() && i < tiers.size(); i++) {
                Node node = chart.getData().get(i).getNode();
                if (node != null) node.setStyle("-fx-pie-color: " + tiers.get(i).color() + ";");
            }
        });
        StackPane chartWrap = new StackPane(chart);
        chartWrap.setAlignment(Pos.CENTER);

        VBox legend = new VBox(8);
        for (EngagementTier tier : tiers) {
            int count = engagement.getOrDefault(tier.key(), 0);
            // Example: counts 3, 5, 2, 0, 0 give a total of 10, so "Active" shows "5 (50%)". With
            // 1 of 3 the share is 33.3, which rounds to 33, so the shown percentages need not sum
            // to exactly 100.
            int pct = (int) Math.round((count * 100.0) / total);
            Region dot = new Region();
            dot.setPrefSize(8, 8);
            dot.setMinSize(8, 8);
            dot.setMaxSize(8, 8);
            dot.setStyle("-fx-background-radius: 5; -fx-background-color: " + tier.color() + ";");
            Label label = new Label(tier.label());
            label.getStyleClass().add("nexus-inline-muted");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Label value = new Label(count + " (" + pct + "%)");
            value.getStyleClass().add("dashboard-feature-value");
            HBox row = new HBox(7, dot, label, spacer, value);
            row.setAlignment(Pos.CENTER_LEFT);
            legend.getChildren().add(row);
        }
        card.getChildren().addAll(chartWrap, legend);
        return card;
    }

    private Node buildTopStudentsTable(LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-table-card");
        card.setPadding(new Insets(14));

        Label title = new Label("Top Students by Participation");
        title.getStyleClass().add("dashboard-card-title");
        Hyperlink leaderboard = new Hyperlink("View overall leaderboard");
        leaderboard.setOnAction(e -> DesktopFeatures.openWebPath("/participation-leaderboard"));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox head = new HBox(10, title, spacer, leaderboard);
        head.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().add(head);

        // Rows appear in the order the server sends them. An empty or null list shows the empty
        // message and no table.
        List<LecturerAnalyticsEnvelope.StudentRowDto> rows = safeList(data == null ? null : data.topStudents());
        if (rows.isEmpty()) {
            card.getChildren().add(emptyCard("Top students will appear once participation scores are computed."));
            return card;
        }
        TableView<LecturerAnalyticsEnvelope.StudentRowDto> table = new TableView<>();
        table.getStyleClass().add("nexus-table");
        table.setItems(FXCollections.observableArrayList(rows));
        // Height grows by 34 pixels per row over a 60-pixel base and is capped at 320. For
        // example, 5 rows give 230, while 8 rows would give 332 and are held at 320, so the table
        // scrolls.
        table.setPrefHeight(Math.min(320, 60 + rows.size() * 34));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<LecturerAnalyticsEnvelope.StudentRowDto, String> rankCol = new TableColumn<>("Rank");
        // The rank column has no value factory, so its cells receive null items. indexCell numbers
        // them from the row position instead, which means the rank follows the current display
        // order.
        rankCol.setCellFactory(col -> indexCell());

        TableColumn<LecturerAnalyticsEnvelope.StudentRowDto, String> nameCol = new TableColumn<>("Student");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().studentName()));

        TableColumn<LecturerAnalyticsEnvelope.StudentRowDto, String> groupCol = new TableColumn<>("Course Group");
        groupCol.setCellValueFactory(c -> new SimpleStringProperty(nullToDefault(c.getValue().groupName(), "\u2014")));

        TableColumn<LecturerAnalyticsEnvelope.StudentRowDto, String> scoreCol = new TableColumn<>("Participation");
        // The score is formatted with one decimal under Locale.US, so the decimal point is always
        // a dot whatever the system locale.
        scoreCol.setCellValueFactory(c -> new SimpleStringProperty(String.format(Locale.US, "%.1f", c.getValue().score())));

        TableColumn<LecturerAnalyticsEnvelope.StudentRowDto, String> quizCol = new TableColumn<>("Quiz Avg");
        quizCol.setCellValueFactory(c -> new SimpleStringProperty(formatPercent(c.getValue().quizAverage())));

        TableColumn<LecturerAnalyticsEnvelope.StudentRowDto, String> lastActiveCol = new TableColumn<>("Last Active");
        lastActiveCol.setCellValueFactory(c -> new SimpleStringProperty(formatLastActive(c.getValue().lastActive())));

        table.getColumns().setAll(rankCol, nameCol, groupCol, scoreCol, quizCol, lastActiveCol);
        card.getChildren().add(table);
        return card;
    }

    private Node buildQuizPerformanceTable(LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-table-card");
        card.setPadding(new Insets(14));
        Label title = new Label("Quiz Performance");
        title.getStyleClass().add("dashboard-card-title");
        card.getChildren().add(title);

        // Rows are used only when the quiz section reports hasData. Otherwise the card shows the
        // "create a quiz" message, even if a quiz list is present.
        boolean hasData = data != null && data.quizPerformance() != null
                && data.quizPerformance().hasData();
        List<LecturerAnalyticsEnvelope.QuizRowDto> rows = hasData
                ? safeList(data.quizPerformance().quizzes()) : List.of();
        if (rows.isEmpty()) {
            card.getChildren().add(emptyCard("Create a quiz to see performance metrics here."));
            return card;
        }
        TableView<LecturerAnalyticsEnvelope.QuizRowDto> table = new TableView<>();
        table.getStyleClass().add("nexus-table");
        table.setItems(FXCollections.observableArrayList(rows));
        table.setPrefHeight(Math.min(320, 60 + rows.size() * 34));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, String> quizCol = new TableColumn<>("Quiz");
        quizCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().quizTitle()));

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, String> groupCol = new TableColumn<>("Course Group");
        groupCol.setCellValueFactory(c -> new SimpleStringProperty(nullToDefault(c.getValue().groupName(), "\u2014")));

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, String> avgCol = new TableColumn<>("Avg Score");
        avgCol.setCellValueFactory(c -> new SimpleStringProperty(formatPercent(c.getValue().averageScore())));

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, String> attemptsCol = new TableColumn<>("Attempts");
        attemptsCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().attempts())));

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, String> completionCol = new TableColumn<>("Completion");
        completionCol.setCellValueFactory(c -> new SimpleStringProperty(formatPercent(c.getValue().completionRate())));

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, String> passCol = new TableColumn<>("Pass Rate");
        passCol.setCellValueFactory(c -> new SimpleStringProperty(formatPercent(c.getValue().passRate())));

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, String> statusCol = new TableColumn<>("Status");
        // The cell shows the prettified status. The badge tone is then chosen by quizStatusTone,
        // which lowercases its input, so "Active" still matches "active" and gets the success
        // tone.
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(prettyQuizStatus(c.getValue().status())));
        statusCol.setCellFactory(col -> BadgeLabel.cell(LecturerAnalyticsSummaryScreen::quizStatusTone));

        TableColumn<LecturerAnalyticsEnvelope.QuizRowDto, LecturerAnalyticsEnvelope.QuizRowDto> actionCol =
                new TableColumn<>("");
        // The whole row object is the cell value, so the cell can build a link from the quiz id.
        // Empty or recycled cells clear their graphic so no old link is left behind.
        actionCol.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        actionCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(LecturerAnalyticsEnvelope.QuizRowDto quiz, boolean empty) {
                super.updateItem(quiz, empty);
                if (empty || quiz == null) {
                    setGraphic(null);
                    return;
                }
                Hyperlink link = new Hyperlink("View Results");
                link.setOnAction(e -> DesktopFeatures.openWebPath("/quizzes/" + quiz.quizId() + "/results"));
                setGraphic(link);
            }
        });

        table.getColumns().setAll(quizCol, groupCol, avgCol, attemptsCol, completionCol,
                passCol, statusCol, actionCol);
        card.getChildren().add(table);
        return card;
    }

    private Node buildAtRiskTable(LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-table-card");
        card.setPadding(new Insets(14));
        Label title = new Label("At-Risk Students");
        title.getStyleClass().add("dashboard-card-title");
        // The subtitle states that listing a student here is informational only. Nothing on this
        // screen acts on the list beyond the link that opens the student.
        Label subtitle = new Label("Students who may need support \u2014 no automatic action is taken.");
        subtitle.getStyleClass().add("nexus-inline-muted");
        card.getChildren().addAll(title, subtitle);

        List<LecturerAnalyticsEnvelope.AtRiskStudentDto> rows =
                safeList(data == null ? null : data.atRiskStudents());
        if (rows.isEmpty()) {
            card.getChildren().add(emptyCard("Everyone in your course groups is currently on track."));
            return card;
        }
        TableView<LecturerAnalyticsEnvelope.AtRiskStudentDto> table = new TableView<>();
        table.getStyleClass().add("nexus-table");
        table.setItems(FXCollections.observableArrayList(rows));
        table.setPrefHeight(Math.min(320, 60 + rows.size() * 34));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<LecturerAnalyticsEnvelope.AtRiskStudentDto, String> nameCol = new TableColumn<>("Student");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().studentName()));

        TableColumn<LecturerAnalyticsEnvelope.AtRiskStudentDto, String> groupCol = new TableColumn<>("Course Group");
        groupCol.setCellValueFactory(c -> new SimpleStringProperty(nullToDefault(c.getValue().groupName(), "\u2014")));

        TableColumn<LecturerAnalyticsEnvelope.AtRiskStudentDto, String> participationCol = new TableColumn<>("Participation");
        participationCol.setCellValueFactory(c ->
            new SimpleStringProperty(c.getValue().participationScore() == null
                ? "\u2014" : String.valueOf(c.getValue().participationScore())));

        TableColumn<LecturerAnalyticsEnvelope.AtRiskStudentDto, String> quizCol = new TableColumn<>("Quiz Avg");
        quizCol.setCellValueFactory(c -> new SimpleStringProperty(formatPercent(c.getValue().quizAverage())));

        TableColumn<LecturerAnalyticsEnvelope.AtRiskStudentDto, String> lastActiveCol = new TableColumn<>("Last Active");
        lastActiveCol.setCellValueFactory(c -> new SimpleStringProperty(formatLastActive(c.getValue().lastActive())));

        TableColumn<LecturerAnalyticsEnvelope.AtRiskStudentDto, String> riskCol = new TableColumn<>("Risk");
        // The risk level is shown with its first letter capitalised. riskTone lowercases it again,
        // so "High" maps to danger, "Medium" to warning, and any other level to neutral.
        riskCol.setCellValueFactory(c -> new SimpleStringProperty(capitalize(c.getValue().riskLevel())));
        riskCol.setCellFactory(col -> BadgeLabel.cell(LecturerAnalyticsSummaryScreen::riskTone));

        TableColumn<LecturerAnalyticsEnvelope.AtRiskStudentDto, LecturerAnalyticsEnvelope.AtRiskStudentDto> actionCol =
                new TableColumn<>("");
        actionCol.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        actionCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(LecturerAnalyticsEnvelope.AtRiskStudentDto student, boolean empty) {
                super.updateItem(student, empty);
                if (empty || student == null) {
                    setGraphic(null);
                    return;
                }
                Hyperlink link = new Hyperlink("View Student");
                // Opens the student's web page by id. Like the other action columns, each update
                // builds a fresh link bound to that row.
                link.setOnAction(e -> DesktopFeatures.openWebPath("/users/" + student.studentId()));
                setGraphic(link);
            }
        });

        table.getColumns().setAll(nameCol, groupCol, participationCol, quizCol,
                lastActiveCol, riskCol, actionCol);
        card.getChildren().add(table);
        return card;
    }

    private Node buildCourseGroupPerformanceTable(LecturerAnalyticsEnvelope.LecturerAnalyticsData data) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-table-card");
        card.setPadding(new Insets(14));
        Label title = new Label("Course Group Performance");
        title.getStyleClass().add("dashboard-card-title");
        card.getChildren().add(title);

        // One row per course group. A null or empty list shows the "create a course group"
        // message.
        List<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto> rows =
                safeList(data == null ? null : data.courseGroupPerformance());
        if (rows.isEmpty()) {
            card.getChildren().add(emptyCard("Create a course group to see performance metrics here."));
            return card;
        }
        TableView<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto> table = new TableView<>();
        table.getStyleClass().add("nexus-table");
        table.setItems(FXCollections.observableArrayList(rows));
        table.setPrefHeight(Math.min(320, 60 + rows.size() * 34));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, String> nameCol = new TableColumn<>("Course Group");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().groupName()));

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, String> membersCol = new TableColumn<>("Students");
        membersCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().members())));

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, String> participationCol =
                new TableColumn<>("Participation Avg");
        // A null participation average is shown as an em dash rather than "null". Counts are
        // printed as they are, and the quiz average uses the shared one-decimal percent format.
        participationCol.setCellValueFactory(c ->
            new SimpleStringProperty(c.getValue().participationAvg() == null
                ? "\u2014" : String.valueOf(c.getValue().participationAvg())));

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, String> discussionsCol = new TableColumn<>("Discussions");
        discussionsCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().discussionCount())));

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, String> quizzesCol = new TableColumn<>("Quizzes");
        quizzesCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().quizCount())));

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, String> quizAvgCol = new TableColumn<>("Avg Quiz Score");
        quizAvgCol.setCellValueFactory(c -> new SimpleStringProperty(formatPercent(c.getValue().quizAverage())));

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, String> activityCol = new TableColumn<>("Activity Score");
        activityCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().activityScore())));

        TableColumn<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto, LecturerAnalyticsEnvelope.CourseGroupPerformanceDto> actionCol =
                new TableColumn<>("");
        actionCol.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        actionCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(LecturerAnalyticsEnvelope.CourseGroupPerformanceDto group, boolean empty) {
                super.updateItem(group, empty);
                if (empty || group == null) {
                    setGraphic(null);
                    return;
                }
                Hyperlink link = new Hyperlink("Open \u2192");
                // The link opens the group's web page using the row's group id.
                link.setOnAction(e -> DesktopFeatures.openWebPath("/groups/" + group.groupId()));
                setGraphic(link);
            }
        });

        table.getColumns().setAll(nameCol, membersCol, participationCol, discussionsCol,
                quizzesCol, quizAvgCol, activityCol, actionCol);
        card.getChildren().add(table);
        return card;
    }

    /**
     * Shows three headline numbers, three text facts and an optional trending list. The card falls
     * back to its empty message when the DTO is null or reports no data.
     */
    private Node buildDiscussionAnalyticsCard(LecturerAnalyticsEnvelope.DiscussionDto discussion) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Discussion Analytics");
        title.getStyleClass().add("dashboard-card-title");
        card.getChildren().add(title);

        if (discussion == null || !discussion.hasData()) {
            card.getChildren().add(emptyCard("Discussion metrics will appear once your course groups have topics."));
            return card;
        }

        GridPane stats = new GridPane();
        stats.setHgap(12);
        // Three equal percentage columns keep the topic, reply and average stats aligned whatever
        // their text widths.
        for (int i = 0; i < 3; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(33.33);
            stats.getColumnConstraints().add(col);
        }
        stats.add(statColumn(String.valueOf(discussion.topicsCreated()), "Topics"), 0, 0);
        stats.add(statColumn(String.valueOf(discussion.repliesPosted()), "Replies"), 1, 0);
        stats.add(statColumn(discussion.averageRepliesPerTopic() == null
            ? "\u2014" : String.valueOf(discussion.averageRepliesPerTopic()), "Avg Replies/Topic"), 2, 0);
        card.getChildren().add(stats);

        VBox textLines = new VBox(4);
        textLines.getStyleClass().add("nexus-inline-muted");
        textLines.getChildren().addAll(
            new Label("Most active discussion: "
                + (discussion.mostActiveDiscussion() == null ? "\u2014" : discussion.mostActiveDiscussion().title())),
            new Label("Most active day: " + nullToDefault(discussion.mostActiveWeekday(), "\u2014")),
            new Label("Growth vs previous period: "
                + (discussion.discussionGrowthPercent() == null ? "\u2014" : discussion.discussionGrowthPercent() + "%")));
        textLines.getChildren().forEach(node -> node.getStyleClass().add("nexus-inline-muted"));
        card.getChildren().add(textLines);

        // The trending section, title included, is added only when at least one topic exists. A
        // null reply count is shown as 0.
        List<?> trending = safeList(discussion.trendingTopics());
        if (!trending.isEmpty()) {
            Label trendingTitle = new Label("Trending this week");
            trendingTitle.getStyleClass().add("dashboard-feature-label");
            VBox trendingList = new VBox(3);
            for (LecturerAnalyticsEnvelope.TopicRefDto topic : safeList(discussion.trendingTopics())) {
                Label line = new Label(topic.title() + "  ("
                    + (topic.recentRepliesCount() == null ? 0 : topic.recentRepliesCount()) + " replies)");
                line.getStyleClass().add("nexus-inline-muted");
                line.setWrapText(true);
                trendingList.getChildren().add(line);
            }
            card.getChildren().addAll(trendingTitle, trendingList);
        }
        return card;
    }

    /**
     * Builds a centred value over a muted caption. The inline 18px size overrides the larger
     * metric style so three or four of these fit in one row.
     */
    private Node statColumn(String value, String label) {
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("dashboard-metric-value");
        valueLabel.setStyle("-fx-font-size: 18px;");
        Label labelLabel = new Label(label);
        labelLabel.getStyleClass().add("nexus-inline-muted");
        VBox box = new VBox(2, valueLabel, labelLabel);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    private Node buildHeatmapPanel(LecturerAnalyticsDashboardModel model) {
        LecturerAnalyticsEnvelope.HeatmapDto heatmap = model.heatmap();
        // With no heatmap or no cells, the helper is still called with an empty list and a max of
        // 0, so the panel and its title keep their place in the layout.
        if (heatmap == null || heatmap.cells() == null) {
            return AnalyticsVisuals.heatmap("Activity Heatmap", List.of(), 0);
        }
        // Converts each server cell into the helper's cell type, keeping label, value and weekday.
        // The server's max is passed on unchanged for scaling.
        List<AnalyticsVisuals.HeatmapCell> cells = heatmap.cells().stream()
            .map(c -> new AnalyticsVisuals.HeatmapCell(c.label(), c.value(), c.weekday()))
            .toList();
        return AnalyticsVisuals.heatmap("Activity Heatmap", cells, heatmap.max());
    }

    private Node buildQuickInsightsCard(List<String> insights) {
        VBox card = new VBox(6);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Quick Insights");
        title.getStyleClass().add("dashboard-card-title");
        card.getChildren().add(title);

        // Each insight becomes its own bullet row, with a purple dot and text that wraps and takes
        // the remaining width.
        List<String> rows = safeList(insights);
        if (rows.isEmpty()) {
            card.getChildren().add(emptyCard("No insights available yet."));
            return card;
        }
        for (String insight : rows) {
            Region dot = new Region();
            dot.setPrefSize(7, 7);
            dot.setMinSize(7, 7);
            dot.setMaxSize(7, 7);
            dot.setStyle("-fx-background-radius: 4; -fx-background-color: #7c3aed;");
            Label label = new Label(insight);
            label.setWrapText(true);
            label.getStyleClass().add("nexus-recommendation-title");
            HBox.setHgrow(label, Priority.ALWAYS);
            HBox row = new HBox(9, dot, label);
            row.setAlignment(Pos.TOP_LEFT);
            row.setPadding(new Insets(6, 0, 6, 0));
            card.getChildren().add(row);
        }
        return card;
    }

    private Node buildProgressOverviewCard(LecturerAnalyticsEnvelope.ProgressOverviewDto overview) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Student Progress Overview");
        title.getStyleClass().add("dashboard-card-title");
        card.getChildren().add(title);

        // Lays out six stats in two rows of three. Nullable averages show an em dash, and the quiz
        // and completion figures get a percent sign only when present.
        if (overview == null || !overview.hasData()) {
            card.getChildren().add(emptyCard("Progress overview will appear once your course groups have members."));
            return card;
        }
        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(12);
        for (int i = 0; i < 3; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(33.33);
            grid.getColumnConstraints().add(col);
        }
        grid.add(statColumn(String.valueOf(overview.studentsAboveAverage()), "Above Average"), 0, 0);
        grid.add(statColumn(String.valueOf(overview.studentsBelowAverage()), "Below Average"), 1, 0);
        grid.add(statColumn(overview.averageParticipation() == null
            ? "\u2014" : String.valueOf(overview.averageParticipation()), "Avg Participation"), 2, 0);
        grid.add(statColumn(overview.averageQuizScore() == null
            ? "\u2014" : overview.averageQuizScore() + "%", "Avg Quiz Score"), 0, 1);
        grid.add(statColumn(overview.completionRate() == null
            ? "\u2014" : overview.completionRate() + "%", "Quiz Completion"), 1, 1);
        grid.add(statColumn(String.valueOf(overview.studentsNeedingAttention()), "Needing Attention"), 2, 1);
        card.getChildren().add(grid);
        return card;
    }

    private Node buildAnnouncementEffectivenessCard(LecturerAnalyticsEnvelope.AnnouncementEffectivenessDto eff) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dashboard-card", "dashboard-feature-card");
        card.setPadding(new Insets(16));
        Label title = new Label("Quiz Notification Effectiveness");
        title.getStyleClass().add("dashboard-card-title");
        Label subtitle = new Label("Based on the availability notifications students receive when your quizzes open.");
        subtitle.getStyleClass().add("nexus-inline-muted");
        card.getChildren().addAll(title, subtitle);

        // The card keeps its title and subtitle in both cases; only the stats grid is replaced by
        // the empty message when there is no data.
        if (eff == null || !eff.hasData()) {
            card.getChildren().add(emptyCard("Publish a scheduled or active quiz to start tracking notification reach."));
            return card;
        }
        GridPane grid = new GridPane();
        grid.setHgap(14);
        // Four 25% columns hold notices, recipients, read rate and delivery rate on a single row.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setPercentWidth(25);
            grid.getColumnConstraints().add(col);
        }
        grid.add(statColumn(String.valueOf(eff.noticesSent()), "Notices Sent"), 0, 0);
        grid.add(statColumn(String.valueOf(eff.recipients()), "Recipients"), 1, 0);
        grid.add(statColumn(String.valueOf(eff.readRate() == null ? "\u2014" : eff.readRate()) + "%", "Read Rate"), 2, 0);
        grid.add(statColumn(String.valueOf(eff.deliveredRate() == null ? "\u2014" : eff.deliveredRate()) + "%", "Delivered"), 3, 0);
        card.getChildren().add(grid);
        return card;
    }

    /**
     * Shared placeholder used by every section that has nothing to show, so empty states look the
     * same across cards.
     */
    private Node emptyCard(String message) {
        Label empty = new Label(message);
        empty.getStyleClass().add("nexus-inline-muted");
        VBox card = new VBox(empty);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));
        return card;
    }

    /**
     * Ignores the item and shows getIndex() plus one for each non-empty row, so the first row
     * reads 1. Empty filler rows get null text.
     */
    private static <T> TableCell<T, String> indexCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : String.valueOf(getIndex() + 1));
            }
        };
    }

    /**
     * Null or blank becomes "Draft", and the five known states map to fixed labels whatever their
     * case. Any other value just gets its first letter uppercased, for example "pending_review"
     * becomes "Pending_review".
     */
    private static String prettyQuizStatus(String status) {
        if (status == null || status.isBlank()) return "Draft";
        return switch (status.toLowerCase(Locale.ROOT)) {
            case "draft" -> "Draft";
            case "scheduled" -> "Scheduled";
            case "active" -> "Active";
            case "closed" -> "Closed";
            case "archived" -> "Archived";
            default -> Character.toUpperCase(status.charAt(0)) + status.substring(1);
        };
    }

    /**
     * Lowercases before matching, so it accepts both raw statuses and prettified labels. Draft and
     * unknown states share the neutral tone.
     */
    private static String quizStatusTone(String status) {
        if (status == null) return "neutral";
        return switch (status.toLowerCase(Locale.ROOT)) {
            case "active" -> "success";
            case "scheduled" -> "info";
            case "closed" -> "warning";
            case "archived" -> "danger";
            default -> "neutral";
        };
    }

    private static String riskTone(String riskLevel) {
        if (riskLevel == null) return "neutral";
        return switch (riskLevel.toLowerCase(Locale.ROOT)) {
            case "high" -> "danger";
            case "medium" -> "warning";
            default -> "neutral";
        };
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or blank becomes an em
     * dash.
     */
    private static String capitalize(String value) {
        if (value == null || value.isBlank()) return "\u2014";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Parses an ISO-8601 instant and shows it as month, day and time in the machine's default
     * zone. Null or blank gives "Never", and any text that fails to parse is shown unchanged.
     */
    private static String formatLastActive(String isoInstant) {
        if (isoInstant == null || isoInstant.isBlank()) return "Never";
        try {
            return DateTimeFormatter.ofPattern("MMM d, HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(isoInstant));
        } catch (Exception e) {
            return isoInstant;
        }
    }

    /**
     * Reads the same filters as loadFromServer and fetches a separate export payload on a worker
     * thread. This request uses no sequence guard, so every export that succeeds opens its own
     * save dialog.
     */
    private void exportCsv() {
        CachedCourseGroup selected = groupSelector.getValue();
        Long groupId = selected == null ? null : selected.serverId();
        final int selectedDays = daysSelector.getValue() == null ? 30 : daysSelector.getValue();
        statusLabel.setText("Preparing export...");

        Task<ApiResponse<LecturerAnalyticsExportDto>> task = new Task<>() {
            @Override protected ApiResponse<LecturerAnalyticsExportDto> call() {
                return AnalyticsApiService.get().getLecturerExportData(groupId, selectedDays);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerAnalyticsExportDto> response = task.getValue();
            // A failed or empty response ends here with a status message; the save dialog opens
            // only when a body is present.
            if (!response.isSuccess() || response.getBody() == null) {
                statusLabel.setText(response.isNetworkError()
                    ? "Offline - export requires a connection." : "Could not export.");
                return;
            }
            Platform.runLater(() -> saveCsv(response.getBody().data()));
        });
        task.setOnFailed(e -> statusLabel.setText("Could not export."));
        new Thread(task, "export-lecturer-analytics").start();
    }

    /**
     * Opens a save dialog owned by the screen's window when there is one. Cancelling returns
     * without writing. Otherwise it builds the whole report in memory, section by section, and
     * writes it in one pass.
     */
    private void saveCsv(LecturerAnalyticsExportDto.Data data) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save lecturer analytics report");
        chooser.setInitialFileName("lecturer-analytics.csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) return;

        StringBuilder csv = new StringBuilder();
        csv.append(csvLine("Lecturer Analytics Report"));
        csv.append(csvLine("Lecturer", data.lecturerName()));
        // A call with no columns yields just the line ending, which adds the blank line between
        // report sections.
        csv.append(csvLine());
        csv.append(csvLine("Summary"));
        csv.append(csvLine("Course Groups", String.valueOf(data.summary().courseGroups())));
        csv.append(csvLine("Total Students", String.valueOf(data.summary().totalStudents())));
        csv.append(csvLine("Quiz Average", data.summary().quizAverage() != null ? data.summary().quizAverage() + "%" : "-"));
        csv.append(csvLine("Participation Average", data.summary().participationAverage() != null ? String.valueOf(data.summary().participationAverage()) : "-"));
        csv.append(csvLine());
        csv.append(csvLine("Course Group Performance"));
        csv.append(csvLine("Group", "Members", "Participation Avg", "Quiz Average", "Completion Rate"));
        // Each null list in the export becomes an empty loop, so the section still gets its title
        // and header line but no rows.
        for (LecturerAnalyticsEnvelope.CourseGroupPerformanceDto row : data.courseGroupPerformance() == null ? List.<LecturerAnalyticsEnvelope.CourseGroupPerformanceDto>of() : data.courseGroupPerformance()) {
            csv.append(csvLine(row.groupName(), String.valueOf(row.members()),
                row.participationAvg() != null ? String.valueOf(row.participationAvg()) : "-",
                row.quizAverage() != null ? row.quizAverage() + "%" : "-",
                row.completionRate() != null ? row.completionRate() + "%" : "-"));
        }
        csv.append(csvLine());
        csv.append(csvLine("Top Students"));
        csv.append(csvLine("Student", "Group", "Score", "Quiz Average"));
        for (LecturerAnalyticsEnvelope.StudentRowDto row : data.topStudents() == null ? List.<LecturerAnalyticsEnvelope.StudentRowDto>of() : data.topStudents()) {
            csv.append(csvLine(row.studentName(), row.groupName(), String.valueOf(row.score()),
                row.quizAverage() != null ? row.quizAverage() + "%" : "-"));
        }
        csv.append(csvLine());
        csv.append(csvLine("At-Risk Students"));
        csv.append(csvLine("Student", "Group", "Risk Level"));
        for (LecturerAnalyticsEnvelope.AtRiskStudentDto row : data.atRiskStudents() == null ? List.<LecturerAnalyticsEnvelope.AtRiskStudentDto>of() : data.atRiskStudents()) {
            csv.append(csvLine(row.studentName(), row.groupName(), row.riskLevel()));
        }
        csv.append(csvLine());
        csv.append(csvLine("Quick Insights"));
        for (String insight : data.quickInsights() == null ? List.<String>of() : data.quickInsights()) {
            csv.append(csvLine(insight));
        }

        // The file is written as UTF-8 and replaces any existing file at that path. An IOException
        // is reported in the status label rather than thrown.
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            writer.print(csv);
            statusLabel.setText("Exported to " + file.getName());
        } catch (IOException ex) {
            statusLabel.setText("Could not write the CSV file: " + ex.getMessage());
        }
    }

    /**
     * Joins fields with commas and ends the line with CRLF. A field holding a comma, quote or
     * newline is wrapped in quotes with its inner quotes doubled; for example, a "hi", b becomes
     * "a ""hi"", b". A null field is written as empty.
     */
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
     * Replaces the whole centre with an error view whose retry action runs loadFromServer again.
     */
    private void showError(String message) {
        statusLabel.setText("Error");
        setCenter(new ErrorStateView(message, this::loadFromServer));
    }

    /**
     * Toggles full screen on the window that hosts the screen, and does nothing before the screen
     * is in a scene. The button label is set right away to match the new state.
     */
    private void togglePresentationMode() {
        if (getScene() == null || getScene().getWindow() == null) return;
        Stage stage = (Stage) getScene().getWindow();
        boolean next = !stage.isFullScreen();
        stage.setFullScreen(next);
        presentationButton.setText(next ? "Exit Presentation" : "Presentation Mode");
        // The listener keeps the label in step when full screen ends another way. It is attached
        // only when the stage changes, so repeated toggles do not pile up listeners.
        if (presentationStage != stage) {
            presentationStage = stage;
            stage.fullScreenProperty().addListener((obs, wasFull, isFull) ->
                presentationButton.setText(isFull ? "Exit Presentation" : "Presentation Mode"));
        }
    }

    private static <T> List<T> safeList(List<T> value) {
        return value == null ? List.of() : value;
    }

    /**
     * Treats blank strings as missing, so both null and "  " return the fallback.
     */
    private static String nullToDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Returns the last point of the named series, or 0 when the trend, series map, key or list is
     * missing or empty. Example: [3.0, 5.0] gives 5.0, while a list ending in null gives 0.
     */
    private static double latestSeriesValue(LecturerAnalyticsEnvelope.TrendDto trend, String key) {
        if (trend == null || trend.series() == null || trend.series().get(key) == null || trend.series().get(key).isEmpty()) return 0;
        Double value = trend.series().get(key).get(trend.series().get(key).size() - 1);
        return value == null ? 0 : value;
    }

    /**
     * Returns the value of the first metric whose label matches exactly, or "0" when none matches.
     * The metrics list itself must not be null.
     */
    private static String findMetricValue(List<LecturerAnalyticsDashboardModel.MetricCard> metrics, String label) {
        return metrics.stream()
                .filter(metric -> label.equals(metric.label()))
                .map(LecturerAnalyticsDashboardModel.MetricCard::value)
                .findFirst()
                .orElse("0");
    }

    /**
     * One decimal under Locale.US with a percent sign, so 72.456 becomes "72.5%"; null becomes an
     * em dash.
     */
    private static String formatPercent(Double value) {
        return value == null ? "\u2014" : String.format(Locale.US, "%.1f%%", value);
    }

    /**
     * Data for one live card: headline label and value, a context line, a "latest" line and the
     * example rows, of which at most four are shown.
     */
    private record LiveSignal(String label, String value, String context, String latest, List<String> examples) {
    }

}
