/*
 * Admin-only JavaFX screen that fetches recommendation analytics for a 7, 30 or 90 day window on a
 * background thread and shows them as stat cards, charts and a table. The constructor builds the
 * toolbar and scroll area, then calls load. Load runs a Task, and its handlers, on the FX thread,
 * keep the response's "data" object in currentData and call render. Render rebuilds contentBox
 * from section builders, each reading one sub-object of currentData. A generation counter lets
 * only the newest request change the screen, so a slower, older response never overwrites a newer
 * one.
 */
package com.nexus.desktop.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.services.ApiService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.DesktopFeatures;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;
import com.nexus.desktop.ui.components.StatCardTile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Read-only recommendation pipeline and performance analytics sourced from
 * {@code GET /admin/operations/recommendations/analytics}.
 */
public final class AdminRecommendationAnalyticsScreen extends BorderPane {
    /**
     * Shows load progress and outcome, and also the message when the browser cannot be opened.
     */
    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    /**
     * The selected value is sent as the days query parameter, and any change triggers a reload.
     */
    private final ComboBox<Integer> daysFilter = new ComboBox<>();
    /**
     * Reused across renders: render clears it and refills it rather than building a new container.
     */
    private final VBox contentBox = new VBox(20);
    /**
     * Holds the "data" node of the last successful response and stays null until the first
     * success. Load uses that null check to decide whether to show the full loading view.
     */
    private JsonNode currentData;
    /**
     * Incremented once per load. Each completion handler compares its captured value with this
     * field. If the user picks 7 and then 90 before the first reply, only the handlers for
     * generation 2 act.
     */
    private int loadGeneration;

    public AdminRecommendationAnalyticsScreen() {
        // Non-admins get only the access-denied view: nothing is wired and no request is made.
        if (!RoleGuard.isAdmin()) {
            setCenter(RoleGuard.accessDeniedView("admin"));
            return;
        }

        Label title = new Label("Recommendation Analytics");
        title.getStyleClass().add("nexus-screen-title");

        statusLabel.getStyleClass().add("nexus-toolbar-status");

        Button backButton = new Button("Back");
        NavigationController.get().wireBack(backButton);

        // The default is set before the action handler is attached, so selecting 30 does not fire
        // load. The constructor's own load call makes the single initial request.
        daysFilter.getItems().addAll(7, 30, 90);
        daysFilter.setValue(30);
        daysFilter.setOnAction(e -> load());

        Button webButton = new Button("Open Web Console");
        webButton.getStyleClass().add("nexus-btn-secondary");
        webButton.setOnAction(e -> {
            // The message appears only when openWebPath reports false.
            if (!DesktopFeatures.openWebPath("/admin/recommendations/operations-center")) {
                statusLabel.setText("Could not open browser.");
            }
        });

        refreshButton.setOnAction(e -> load());
        // The growing spacer pushes the status label, filter and buttons to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, backButton, title, spacer, statusLabel, daysFilter, refreshButton, webButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");

        contentBox.setPadding(new Insets(20));
        // Initial host for contentBox. Render later wraps it in a fresh ScrollPane because a
        // loading or error view may have replaced the center.
        ScrollPane scroll = new ScrollPane(contentBox);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("nexus-scroll");

        setTop(toolbar);
        setCenter(scroll);
        getStyleClass().add("nexus-list-screen");
        load();
    }

    private void load() {
        statusLabel.setText("Loading...");
        refreshButton.setDisable(true);
        // The full loading view is shown only before the first success. Later refreshes keep the
        // old content visible while the status label reads Loading.
        if (currentData == null) {
            setCenter(new LoadingView("Loading recommendation analytics..."));
        }
        // The filter is read on the FX thread and captured, so the background call never touches
        // the control.
        int days = daysFilter.getValue();
        int generation = ++loadGeneration;

        Task<ApiService.ApiResult<JsonNode>> task = new Task<>() {
            @Override
            protected ApiService.ApiResult<JsonNode> call() {
                // Runs on the worker thread; for example, days 90 requests ...analytics?days=90.
                return ApiService.get().get("/admin/operations/recommendations/analytics?days=" + days);
            }
        };
        // Both completion handlers run on the JavaFX application thread, so they can update nodes
        // directly. Results of superseded requests are ignored; the latest request's handlers
        // re-enable Refresh, so the button is never left disabled.
        task.setOnSucceeded(event -> {
            if (generation != loadGeneration) {
                return;
            }
            refreshButton.setDisable(false);
            ApiService.ApiResult<JsonNode> result = task.getValue();
            // A non-null body is required. If "data" is absent, path yields a missing node, and
            // every later lookup falls back to its default instead of throwing.
            if (result.success() && result.body() != null) {
                currentData = result.body().path("data");
                render();
            } else {
                // A network error picks the offline wording, and any other failure the generic
                // one. The error view retries through this same load method.
                statusLabel.setText(result.networkError() ? "Offline - requires a connection." : "Could not load analytics.");
                setCenter(new ErrorStateView(
                        result.networkError()
                                ? "This screen requires an internet connection."
                                : "Could not load recommendation analytics.",
                        this::load));
            }
        });
        // Reached only when the request call throws. This path re-enables Refresh and sets the
        // status but leaves the center as it was, which is the loading view if nothing has loaded
        // yet.
        task.setOnFailed(e -> {
            if (generation != loadGeneration) {
                return;
            }
            refreshButton.setDisable(false);
            statusLabel.setText("Could not load analytics.");
        });
        // Each load starts its own named thread for the Task.
        new Thread(task, "admin-recommendation-analytics").start();
    }

    private void render() {
        // A node has one parent, so wrapping the same contentBox in a new ScrollPane moves it out
        // of any earlier pane.
        ScrollPane scroll = new ScrollPane(contentBox);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("nexus-scroll");
        setCenter(scroll);
        contentBox.getChildren().clear();
        statusLabel.setText("Loaded");

        // Sections appear in this fixed order, each heading followed by its builder. The day count
        // in the first heading comes from the response and falls back to 30 when absent.
        contentBox.getChildren().addAll(
                sectionLabel("Pipeline (last " + currentData.path("days").asInt(30) + " days)"),
                pipelineCards(),
                sectionLabel("Performance"),
                performanceCards(),
                sectionLabel("Engine Usage"),
                engineUsageChart(),
                sectionLabel("Top Recommendation Categories"),
                topCategoriesChart(),
                sectionLabel("Top Recommended Content"),
                topContentSections(),
                sectionLabel("Rule Performance"),
                rulePerformanceTable(),
                sectionLabel("Cold Start"),
                coldStartCards(),
                sectionLabel("Quality Indicators"),
                qualityCards(),
                sectionLabel("Queue Monitor"),
                queueCards()
        );
    }

    /**
     * Makes one card per field of top_content whose value is a non-empty array, in field order.
     * Other fields are skipped. If none qualify, a single muted placeholder is shown.
     */
    private FlowPane topContentSections() {
        FlowPane pane = new FlowPane(16, 16);
        // Wrap length follows the screen width less a fixed margin, so cards reflow as the window
        // resizes.
        pane.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        JsonNode topContent = currentData.path("top_content");
        Iterator<String> typeNames = topContent.fieldNames();
        boolean any = false;
        while (typeNames.hasNext()) {
            String type = typeNames.next();
            JsonNode rows = topContent.path(type);
            if (!rows.isArray() || rows.isEmpty()) {
                continue;
            }
            any = true;
            pane.getChildren().add(topContentCard(type, rows));
        }
        if (!any) {
            Label empty = new Label("No content recommendations recorded for this period.");
            empty.getStyleClass().add("nexus-inline-muted");
            pane.getChildren().add(empty);
        }
        return pane;
    }

    private VBox topContentCard(String type, JsonNode rows) {
        Label header = new Label(humanizeType(type));
        header.getStyleClass().add("nexus-action-title");
        VBox list = new VBox(6);
        int rank = 1;
        for (JsonNode row : rows) {
            // Without a title the row shows "#" plus target_id; target_id 42 gives "#42".
            String title = row.path("title").asText("#" + row.path("target_id").asText());
            int volume = row.path("volume").asInt(0);
            // Rank follows array order, for example "1. Algebra: 12 recommendation(s)". A missing
            // volume shows 0.
            Label line = new Label(rank + ". " + title + ": " + volume + " recommendation(s)");
            line.setWrapText(true);
            list.getChildren().add(line);
            rank++;
        }
        VBox card = new VBox(8, header, list);
        card.getStyleClass().add("nexus-card");
        card.setPrefWidth(280);
        card.setPadding(new Insets(12));
        return card;
    }

    private String humanizeType(String type) {
        // Known keys map to plural display names, and any other key is shown unchanged.
        return switch (type) {
            case "course_group" -> "Course Groups";
            case "topic" -> "Topics";
            case "quiz" -> "Quizzes";
            case "resource" -> "Resources";
            case "announcement" -> "Announcements";
            case "user" -> "Users";
            default -> type;
        };
    }

    private Label sectionLabel(String text) {
        // Locale.ROOT keeps uppercasing independent of the default locale.
        Label label = new Label(text.toUpperCase(java.util.Locale.ROOT));
        label.getStyleClass().add("nexus-dashboard-section");
        return label;
    }

    /**
     * Every value is taken as text with "0" as the fallback, so a missing counter shows 0 and
     * numbers appear exactly as the server sent them.
     */
    private FlowPane pipelineCards() {
        JsonNode p = currentData.path("pipeline");
        FlowPane pane = statCardRow();
        pane.getChildren().addAll(
                statCard("purple", "Student Activity Events", p.path("student_activity_events").asText("0")),
                statCard("blue", "Engine Candidates", p.path("engine_candidates").asText("0")),
                statCard("green", "Rule Engine Candidates", p.path("rule_engine_candidates").asText("0")),
                statCard("amber", "Gorse Candidates", p.path("gorse_candidates").asText("0")),
                statCard("purple", "Hybrid Ranked", p.path("hybrid_ranked").asText("0")),
                statCard("blue", "Delivered", p.path("recommendations_delivered").asText("0")),
                statCard("green", "Feedback Collected", p.path("feedback_collected").asText("0"))
        );
        return pane;
    }

    private FlowPane performanceCards() {
        JsonNode perf = currentData.path("performance");
        FlowPane pane = statCardRow();
        // Rates get "%" appended to the raw text; 12.5 becomes "12.5%", and a missing rate becomes
        // "0%".
        pane.getChildren().addAll(
                statCard("blue", "Generated", perf.path("generated").asText("0")),
                statCard("green", "Clicked", perf.path("clicked").asText("0")),
                statCard("red", "Dismissed", perf.path("dismissed").asText("0")),
                statCard("slate", "Expired", perf.path("expired").asText("0")),
                statCard("purple", "Active", perf.path("active").asText("0")),
                statCard("green", "Click-Through Rate", perf.path("ctr_percent").asText("0") + "%"),
                statCard("blue", "Acceptance Rate", perf.path("acceptance_rate_percent").asText("0") + "%")
        );
        return pane;
    }

    private FlowPane coldStartCards() {
        JsonNode cs = currentData.path("cold_start");
        FlowPane pane = statCardRow();
        // Average transition shows "Not available" only for an explicit JSON null. A field that is
        // missing entirely gives an empty value, because asText on a missing node returns an empty
        // string.
        pane.getChildren().addAll(
                statCard("blue", "Using Cold Start", cs.path("users_using_cold_start").asText("0")),
                statCard("green", "Transitioned to Hybrid", cs.path("users_transitioned_to_hybrid").asText("0")),
                statCard("purple", "Avg Transition (hrs)", cs.path("average_transition_time_hours").isNull() ? "Not available" : cs.path("average_transition_time_hours").asText()),
                statCard("green", "Success Rate", cs.path("cold_start_success_rate_percent").asText("0") + "%"),
                statCard("amber", "Fallback Frequency", cs.path("fallback_frequency_percent").asText("0") + "%")
        );
        return pane;
    }

    private FlowPane qualityCards() {
        JsonNode q = currentData.path("quality");
        FlowPane pane = statCardRow();
        pane.getChildren().addAll(
                statCard("amber", "Duplicates", q.path("duplicate_recommendations").asText("0")),
                statCard("slate", "Expired", q.path("expired_recommendations").asText("0")),
                statCard("amber", "Stale", q.path("stale_recommendations").asText("0")),
                statCard("red", "Low Quality", q.path("low_quality_recommendations").asText("0")),
                statCard("red", "Hidden Targets", q.path("hidden_recommendations").asText("0")),
                statCard("red", "Broken Targets", q.path("broken_targets").asText("0"))
        );
        return pane;
    }

    private FlowPane queueCards() {
        JsonNode qu = currentData.path("queue");
        FlowPane pane = statCardRow();
        pane.getChildren().addAll(
                statCard("blue", "Queued", qu.path("queued").asText("0")),
                statCard("amber", "Processing", qu.path("processing").asText("0")),
                statCard("green", "Retries", qu.path("retries").asText("0")),
                statCard("red", "Failed (Total)", qu.path("failed_total").asText("0")),
                statCard("red", "Failed (24h)", qu.path("failed_last_24h").asText("0"))
        );
        return pane;
    }

    /**
     * Shared by every card section: 12-pixel gaps and the same width-bound wrapping as the
     * top-content pane.
     */
    private FlowPane statCardRow() {
        FlowPane pane = new FlowPane(12, 12);
        pane.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        return pane;
    }

    /**
     * Tone and label are passed to the tile unchanged, and the value is set after construction.
     */
    private StatCardTile statCard(String tone, String label, String value) {
        StatCardTile tile = new StatCardTile("", tone, label);
        tile.setValue(value);
        return tile;
    }

    private PieChart engineUsageChart() {
        JsonNode usage = currentData.path("engine_usage");
        PieChart chart = new PieChart();
        chart.setLegendVisible(true);
        chart.setLabelsVisible(true);
        chart.setPrefHeight(280);

        // Each engine becomes a slice only if its count is positive, labelled with the count, for
        // example "Gorse (15)". Zero, negative or missing counts are left out.
        addSliceIfPositive(chart, "Hybrid", usage.path("hybrid").asInt(0));
        addSliceIfPositive(chart, "Rule-Based", usage.path("rule_based").asInt(0));
        addSliceIfPositive(chart, "Gorse", usage.path("gorse").asInt(0));
        addSliceIfPositive(chart, "Fallback (est.)", usage.path("fallback_estimate").asInt(0));

        // With no positive counts, a placeholder slice of weight 1 fills the chart, so it never
        // renders empty.
        if (chart.getData().isEmpty()) {
            chart.getData().add(new PieChart.Data("No data yet", 1));
        }
        return chart;
    }

    private void addSliceIfPositive(PieChart chart, String label, int value) {
        if (value > 0) {
            chart.getData().add(new PieChart.Data(label + " (" + value + ")", value));
        }
    }

    private BarChart<String, Number> topCategoriesChart() {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        BarChart<String, Number> chart = new BarChart<>(xAxis, yAxis);
        chart.setLegendVisible(false);
        chart.setPrefHeight(300);
        yAxis.setLabel("Volume");

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        for (JsonNode row : currentData.path("top_categories")) {
            // The bar label falls back to recommendation_type, then to "Unknown".
            String label = row.path("label").asText(row.path("recommendation_type").asText("Unknown"));
            series.getData().add(new XYChart.Data<>(label, row.path("volume").asInt(0)));
        }
        // With no rows the series is never attached, and the chart shrinks to 80 pixels high
        // instead of showing empty axes.
        if (series.getData().isEmpty()) {
            chart.setPrefHeight(80);
            return chart;
        }
        chart.getData().add(series);
        return chart;
    }

    /**
     * One parsed rule_performance entry, with every missing field defaulted during parsing.
     */
    private record RuleRow(String rule, int usage, int success, double clickRate, double avgScore) {}

    private TableView<RuleRow> rulePerformanceTable() {
        TableView<RuleRow> table = new TableView<>();
        table.setPrefHeight(240);
        table.getStyleClass().add("nexus-table");

        TableColumn<RuleRow, String> ruleCol = new TableColumn<>("Rule");
        // Every column shows a string property. Doubles use Java's default formatting, so a click
        // rate of 40 shows as "40.0%".
        ruleCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().rule()));
        ruleCol.setPrefWidth(260);

        TableColumn<RuleRow, String> usageCol = new TableColumn<>("Usage");
        usageCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(String.valueOf(c.getValue().usage())));
        usageCol.setPrefWidth(100);

        TableColumn<RuleRow, String> successCol = new TableColumn<>("Successes");
        successCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(String.valueOf(c.getValue().success())));
        successCol.setPrefWidth(100);

        TableColumn<RuleRow, String> clickRateCol = new TableColumn<>("Click Rate");
        clickRateCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().clickRate() + "%"));
        clickRateCol.setPrefWidth(100);

        TableColumn<RuleRow, String> avgScoreCol = new TableColumn<>("Avg Score");
        avgScoreCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(String.valueOf(c.getValue().avgScore())));
        avgScoreCol.setPrefWidth(100);

        table.getColumns().addAll(List.of(ruleCol, usageCol, successCol, clickRateCol, avgScoreCol));

        List<RuleRow> rows = new ArrayList<>();
        // Iterating a missing or non-array node yields nothing, which leaves the table empty.
        for (JsonNode row : currentData.path("rule_performance")) {
            rows.add(new RuleRow(
                    row.path("rule").asText("Unknown"),
                    row.path("usage").asInt(0),
                    row.path("success").asInt(0),
                    row.path("click_rate_percent").asDouble(0),
                    row.path("avg_score").asDouble(0)
            ));
        }
        // setAll replaces any items in one step; the table here is new on each render.
        table.getItems().setAll(rows);
        return table;
    }
}
