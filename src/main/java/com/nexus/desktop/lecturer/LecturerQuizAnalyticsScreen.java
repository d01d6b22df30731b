/*
 * Shows a lecturer the analytics for one quiz. The constructor checks the role, builds the toolbar
 * and calls load(). load() fetches an AnalyticsDto from LecturerQuizBuilderService on a background
 * thread. Back on the JavaFX thread, it either hands the data to render() or puts an error view in
 * the center. render() builds stat tiles, optional callout cards and one row per question, all
 * inside a scroll pane. The Refresh button runs the same load() again.
 */
package com.nexus.desktop.lecturer;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.LecturerQuizBuilderService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.util.Map;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Analytics dashboard for a quiz.
 *
 * <p>Shows class stat tiles, the most-missed / most-correct callouts,
 * and a per-question accuracy list.</p>
 */
public final class LecturerQuizAnalyticsScreen extends BorderPane {

    private final Label statusLabel = new Label();
    /**
     * The field is final, so it must be assigned before the early return in the access-denied
     * branch, or the constructor would not compile.
     */
    private final long quizId;

    public LecturerQuizAnalyticsScreen(long quizId, String quizTitle) {
        this.quizId = quizId;
        // A non-lecturer sees only the denied view: no toolbar is built and no load is started.
        if (!RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("lecturer")); return;
        }

        Button back = new Button("Back");
        NavigationController.get().wireBack(back);
        Label title = new Label("Analytics — " + quizTitle);
        title.getStyleClass().add("nexus-screen-title");
        // The growing spacer pushes the status label and the Refresh button to the right edge of
        // the toolbar.
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        Button refresh = new Button("Refresh");
        refresh.setOnAction(e -> load());
        HBox toolbar = new HBox(10, back, title, spacer, statusLabel, refresh);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");
        setTop(toolbar);

        setCenter(new LoadingView("Loading analytics..."));
        load();
    }

    private void load() {
        // Each call, including one from Refresh, replaces any dashboard already rendered with the
        // loading view until the new response arrives.
        setCenter(new LoadingView("Loading analytics..."));
        statusLabel.setText("Loading...");
        Task<ApiResponse<LecturerQuizBuilderService.AnalyticsDto>> task =
                new Task<>() {
                    // This runs on the worker thread, so the blocking service call stays off the
                    // JavaFX application thread.
                    @Override protected ApiResponse<LecturerQuizBuilderService.AnalyticsDto> call() {
                        return LecturerQuizBuilderService.get().analytics(quizId);
                    }
                };
        // JavaFX runs this handler on the application thread, so it may replace nodes directly. A
        // success flag with a null body is treated the same as a failure.
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.AnalyticsDto> r = task.getValue();
            if (r.isSuccess() && r.getBody() != null) {
                statusLabel.setText("Loaded");
                render(r.getBody());
            } else {
                setCenter(new EmptyStateView("!", "Could not load analytics",
                        r.isNetworkError() ? "Offline - analytics require a connection." : "Something went wrong."));
                statusLabel.setText("");
            }
        });
        // This runs when call() throws instead of returning a response, and shows the generic
        // error view.
        task.setOnFailed(e -> {
            setCenter(new EmptyStateView("!", "Could not load analytics", "Something went wrong."));
            statusLabel.setText("");
        });
        new Thread(task, "load-quiz-analytics").start();
    }

    private void render(LecturerQuizBuilderService.AnalyticsDto data) {
        VBox box = new VBox(18);
        box.setPadding(new Insets(16));

        // ---- Class stats tiles ----
        Map<String, Object> stats = data.classStats();
        // Percentage keys are shown with pct() and count keys with str(), so a key missing from
        // the map appears as "-".
        FlowPane tiles = new FlowPane(12, 12,
                statTile("Average", pct(stats.get("average"))),
                statTile("Highest", pct(stats.get("highest"))),
                statTile("Lowest", pct(stats.get("lowest"))),
                statTile("Median", pct(stats.get("median"))),
                statTile("Completed", str(stats.get("completed"))),
                statTile("Missing", str(stats.get("missing"))),
                statTile("In Progress", str(stats.get("in_progress"))),
                statTile("Completion Rate", pct(stats.get("completion_rate"))),
                statTile("Auto-submitted", str(stats.get("auto_submitted"))));
        box.getChildren().add(tiles);

        // ---- Most-missed / most-correct callouts ----
        if (data.mostMissed() != null || data.mostCorrect() != null) {
            HBox callouts = new HBox(16);
            if (data.mostMissed() != null) {
                callouts.getChildren().add(calloutCard("Most Missed Question", data.mostMissed()));
            }
            if (data.mostCorrect() != null) {
                callouts.getChildren().add(calloutCard("Most Correct Question", data.mostCorrect()));
            }
            box.getChildren().add(callouts);
        }

        // ---- Per-question breakdown ----
        if (data.questionStats() != null && !data.questionStats().isEmpty()) {
            Label qTitle = new Label("Per-Question Breakdown");
            qTitle.getStyleClass().add("nexus-message-title");
            box.getChildren().add(qTitle);
            for (LecturerQuizBuilderService.QuestionStatDto q : data.questionStats()) {
                box.getChildren().add(questionStatRow(q));
            }
        }

        setCenter(new DashboardScrollPane(box));
    }

    /**
     * Builds one tile with the value in large text above its caption, at a fixed preferred width
     * so the FlowPane wraps tiles evenly.
     */
    private VBox statTile(String label, String value) {
        Label v = new Label(value); v.getStyleClass().add("nexus-hero-title");
        Label l = new Label(label); l.getStyleClass().add("nexus-summary-row");
        VBox tile = new VBox(4, v, l);
        tile.getStyleClass().add("nexus-stat-card");
        tile.setPadding(new Insets(14));
        tile.setPrefWidth(150);
        return tile;
    }

    private VBox calloutCard(String title, LecturerQuizBuilderService.MissedCorrectDto item) {
        Label t = new Label(title);
        t.getStyleClass().add("nexus-message-title");
        Label q = new Label(item.questionText());
        q.setWrapText(true);
        // The value is formatted to one decimal, and %% prints a literal percent sign: 66.666
        // becomes "66.7% correct".
        Label pctLabel = new Label(String.format("%.1f%% correct", item.correctPct()));
        pctLabel.getStyleClass().add("nexus-summary-row");
        VBox card = new VBox(6, t, q, pctLabel);
        card.getStyleClass().add("nexus-message-card");
        card.setPadding(new Insets(12));
        // Letting each card grow makes one or two cards share the full width of the callout row.
        HBox.setHgrow(card, Priority.ALWAYS);
        return card;
    }

    private HBox questionStatRow(LecturerQuizBuilderService.QuestionStatDto q) {
        Label text = new Label(q.questionText());
        text.setWrapText(true);
        text.setMaxWidth(300);

        // With values 50, 25, 25 and 4 attempts, this produces "Correct 50.0% · Incorrect 25.0% ·
        // Skipped 25.0% · 4 attempt(s)".
        Label stats = new Label(String.format(
                "Correct %.1f%% · Incorrect %.1f%% · Skipped %.1f%% · %d attempt(s)",
                q.correctPct(), q.incorrectPct(), q.skippedPct(), q.attemptCount()));
        stats.getStyleClass().add("nexus-summary-row");

        // Difficulty badge
        Label difficulty = new Label(q.difficulty());
        // A switch on a null String throws NullPointerException, so null is mapped to "" first.
        // Null and any unlisted difficulty both get the neutral badge.
        difficulty.getStyleClass().add(switch (q.difficulty() == null ? "" : q.difficulty()) {
            case "Easy" -> "nexus-badge-success";
            case "Medium" -> "nexus-badge-warning";
            case "Hard" -> "nexus-badge-danger";
            default -> "nexus-badge-neutral";
        });

        VBox textBox = new VBox(2, text, stats);
        HBox.setHgrow(textBox, Priority.ALWAYS);
        HBox row = new HBox(12, textBox, difficulty);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("nexus-message-card");
        row.setPadding(new Insets(10));
        return row;
    }

    /**
     * A null value becomes "-". Any other value must be a Number, otherwise the cast throws
     * ClassCastException. Integer 80 becomes "80.0%" and 72.46 becomes "72.5%".
     */
    private static String pct(Object v) {
        if (v == null) return "-";
        return String.format("%.1f%%", ((Number) v).doubleValue());
    }
    /**
     * A null value becomes "-"; anything else goes through String.valueOf, so 12 becomes "12".
     */
    private static String str(Object v) { return v == null ? "-" : String.valueOf(v); }
}
