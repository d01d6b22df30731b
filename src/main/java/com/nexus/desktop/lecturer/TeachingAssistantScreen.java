/*
 * Shows lecturers a scrollable panel of suggestions from TeachingAssistantService, grouped into up
 * to six titled sections of cards. The constructor checks the lecturer role, builds the toolbar
 * and content area, then starts a load. load runs the fetch on a background daemon thread and
 * switches the content between loading, error, empty and rendered states on the JavaFX thread.
 * Each card's Dismiss button queues feedback as an offline draft through CacheService, syncs on
 * another thread, then reloads. The statusLabel, refreshButton and content fields are shared by
 * the load, render and feedback paths.
 */
package com.nexus.desktop.lecturer;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.api.dto.analytics.TeachingAssistantDto;
import com.nexus.desktop.models.PendingActionType;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.TeachingAssistantService;
import com.nexus.desktop.support.MessagesScreen;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class TeachingAssistantScreen extends BorderPane {

    /**
     * Toolbar status text, set by load, by both task callbacks and by recordFeedback.
     */
    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    /**
     * Holds whichever state is current (loading, error, empty or sections); each state change
     * replaces or clears its children.
     */
    private final VBox content = new VBox(16);

    public TeachingAssistantScreen() {
        // Non-lecturers get only the access-denied view; the early return skips layout and
        // loading, so no fetch is started.
        if (!RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("lecturer"));
            return;
        }
        buildLayout();
        // Refresh passes refresh=true, which load forwards to getPanel; the first load passes
        // false.
        refreshButton.setOnAction(e -> load(true));
        load(false);
    }

    private void buildLayout() {
        Label title = new Label("Teaching Assistant");
        title.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");

        Region spacer = new Region();
        // The growing spacer pushes the status label and Refresh button to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, title, spacer, statusLabel, refreshButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("nexus-subtoolbar");

        content.setPadding(new Insets(4, 14, 14, 14));
        content.getStyleClass().add("nexus-dashboard");

        DashboardScrollPane scroll = new DashboardScrollPane(content);

        setTop(toolbar);
        setCenter(scroll);
        getStyleClass().add("nexus-list-screen");
    }

    /**
     * Refresh stays disabled until the task succeeds or fails; error views retry with the same
     * refresh flag.
     */
    private void load(boolean refresh) {
        statusLabel.setText(refresh ? "Refreshing..." : "Loading...");
        refreshButton.setDisable(true);
        content.getChildren().setAll(new LoadingView("Loading suggestions..."));

        // The fetch runs off the JavaFX thread; Task delivers onSucceeded and onFailed on the
        // JavaFX application thread, so the handlers can update nodes directly.
        Task<ApiResponse<TeachingAssistantDto>> task = new Task<>() {
            @Override
            protected ApiResponse<TeachingAssistantDto> call() {
                return TeachingAssistantService.get().getPanel(refresh);
            }
        };
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            ApiResponse<TeachingAssistantDto> response = task.getValue();
            // A successful response with a null body is treated like a failure; network errors get
            // the offline wording instead of the generic one.
            if (response.isSuccess() && response.getBody() != null) {
                render(response.getBody());
                statusLabel.setText("Updated just now");
            } else {
                statusLabel.setText("Could not load");
                content.getChildren().setAll(new ErrorStateView(
                        response.isNetworkError()
                                ? "You're offline. Connect to load Teaching Assistant suggestions."
                                : "Could not load Teaching Assistant suggestions.",
                        () -> load(refresh)));
            }
        });
        // Reached when call() throws rather than returning an error response.
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            statusLabel.setText("Could not load");
            content.getChildren().setAll(new ErrorStateView(
                    "Could not load Teaching Assistant suggestions.",
                    () -> load(refresh)));
        });
        Thread thread = new Thread(task, "load-teaching-assistant");
        // As a daemon thread, a pending fetch does not keep the JVM running after the other
        // threads end.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows the empty state when hasAny is false; otherwise sections are added in this fixed
     * order, and addSection drops any section whose list is null or empty.
     */
    private void render(TeachingAssistantDto bundle) {
        content.getChildren().clear();
        if (!bundle.hasAny()) {
            content.getChildren().add(new EmptyStateView(
                    "TA",
                    "No suggestions right now",
                    "Nexus will surface at-risk students, quiet discussions, and quiz insights here as your course groups get more activity."));
            return;
        }

        addSection("Students requiring attention", bundle.studentsRequiringAttention(), this::studentCard);
        addSection("Discussion opportunities", bundle.discussionOpportunities(), this::discussionCard);
        addSection("Quiz insights", bundle.quizInsights(), this::quizCard);
        addSection("Resource suggestions", bundle.resourceSuggestions(), this::resourceCard);
        addSection("Course health", bundle.courseHealth(), this::healthCard);
        addSection("Teaching recommendations", bundle.teachingRecommendations(), this::tipCard);
    }

    /**
     * Builds one card per item with cardBuilder and stacks them under a heading; a null or empty
     * list adds nothing at all, not even the heading.
     */
    private <T> void addSection(String title, List<T> items, Function<T, VBox> cardBuilder) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Label heading = new Label(title);
        heading.getStyleClass().add("nexus-hero-title");
        VBox list = new VBox(8);
        items.forEach(item -> list.getChildren().add(cardBuilder.apply(item)));
        VBox section = new VBox(8, heading, list);
        content.getChildren().add(section);
    }

    private VBox studentCard(TeachingAssistantDto.StudentAttentionDto s) {
        // Falls back to "Student" when either the student or its name is missing.
        String name = s.student() != null && s.student().name() != null ? s.student().name() : "Student";
        Label title = cardTitle(name);
        // Example: participation 72.46, quiz average null, risk "high" gives "Participation 72.5 ·
        // Quiz avg n/a · Risk: high"; a null participation score shows as 0 through round.
        Label meta = cardMeta("Participation " + round(s.participationScore()) + " · Quiz avg "
                + (s.quizAverage() == null ? "n/a" : round(s.quizAverage()) + "%")
                + " · Risk: " + s.riskLevel());
        Label reason = cardReason(s.reason());
        Button message = new Button("Message student");
        message.getStyleClass().add("nexus-btn-secondary");
        // Opens a new MessagesScreen; no student is passed to it.
        message.setOnAction(e -> NavigationController.get().navigate(new MessagesScreen()));
        // Student cards are the only ones with a primary action; every other card passes null,
        // leaving just Dismiss.
        HBox footer = actionFooter(s.id(), message);
        return card(title, meta, reason, footer);
    }

    private VBox discussionCard(TeachingAssistantDto.DiscussionOpportunityDto d) {
        String title = d.topic() != null && d.topic().title() != null ? d.topic().title() : "Discussion";
        Label titleLabel = cardTitle(title);
        // A null reply count is shown as 0.
        Label meta = cardMeta((d.replies() == null ? 0 : d.replies()) + " replies");
        Label reason = cardReason(d.reason());
        HBox footer = actionFooter(d.id(), null);
        return card(titleLabel, meta, reason, footer);
    }

    private VBox quizCard(TeachingAssistantDto.QuizInsightDto q) {
        String title = q.quiz() != null && q.quiz().title() != null ? q.quiz().title() : "Quiz";
        Label titleLabel = cardTitle(title);
        // Null average or completion shows "n/a" and null attempts shows 0; e.g. average 64.0,
        // completion 87.25, 3 attempts gives "Avg 64.0% · Completion 87.3% · 3 attempt(s)".
        Label meta = cardMeta("Avg " + (q.averageScore() == null ? "n/a" : round(q.averageScore()) + "%")
                + " · Completion " + (q.completionRate() == null ? "n/a" : round(q.completionRate()) + "%")
                + " · " + (q.attempts() == null ? 0 : q.attempts()) + " attempt(s)");
        Label reason = cardReason(q.reason());
        HBox footer = actionFooter(q.id(), null);
        return card(titleLabel, meta, reason, footer);
    }

    private VBox resourceCard(TeachingAssistantDto.ResourceSuggestionDto r) {
        Label title = cardTitle(r.suggestedTopic() == null ? "Suggested resource" : r.suggestedTopic());
        // A missing resource type leaves the meta line empty rather than hiding it.
        Label meta = cardMeta(r.suggestedResourceType() == null ? "" : r.suggestedResourceType());
        Label reason = cardReason(r.reason());
        HBox footer = actionFooter(r.id(), null);
        return card(title, meta, reason, footer);
    }

    private VBox healthCard(TeachingAssistantDto.CourseHealthDto h) {
        String name = h.courseGroup() != null && h.courseGroup().name() != null
                ? h.courseGroup().name() : "Course group";
        Label title = cardTitle(name);
        Label meta = cardMeta("Status: " + h.healthStatus() + " · Trend: " + h.trend());
        Label reason = cardReason(h.reason());
        HBox footer = actionFooter(h.id(), null);
        return card(title, meta, reason, footer);
    }

    private VBox tipCard(TeachingAssistantDto.TeachingTipDto t) {
        Label title = cardTitle("Teaching tip");
        Label meta = cardMeta(t.text() == null ? "" : t.text());
        Label reason = cardReason(t.reason());
        HBox footer = actionFooter(t.id(), null);
        return card(title, meta, reason, footer);
    }

    private Label cardTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("nexus-recommendation-title");
        label.setWrapText(true);
        return label;
    }

    private Label cardMeta(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("nexus-recommendation-type");
        label.setWrapText(true);
        return label;
    }

    /**
     * A null or blank reason falls back to generic text; the 500 max width makes long reasons
     * wrap.
     */
    private Label cardReason(String reason) {
        Label label = new Label(reason == null || reason.isBlank()
                ? "Recommended from recent course activity." : reason);
        label.getStyleClass().add("nexus-recommendation-reason");
        label.setWrapText(true);
        label.setMaxWidth(500);
        return label;
    }

    /**
     * Dismiss records "dismiss" feedback for this recommendation id; when a primary action is
     * given it sits on the left and the spacer pushes Dismiss right.
     */
    private HBox actionFooter(long recommendationId, Button primaryAction) {
        Button dismiss = new Button("Dismiss");
        dismiss.getStyleClass().add("nexus-btn-secondary");
        dismiss.setOnAction(e -> recordFeedback(recommendationId, "dismiss"));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox footer = primaryAction == null
                ? new HBox(8, spacer, dismiss)
                : new HBox(8, primaryAction, spacer, dismiss);
        footer.setAlignment(Pos.CENTER_LEFT);
        return footer;
    }

    private VBox card(Label title, Label meta, Label reason, HBox footer) {
        VBox card = new VBox(6, title, meta, reason, footer);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("nexus-recommendation-card");
        return card;
    }

    /**
     * Serialises the id and action to JSON, saves it as a SAVED_RECOMMENDATION offline draft, then
     * syncs on a daemon thread and reloads. Exceptions from serialising or saving are shown in the
     * status label; this catch does not cover the sync thread.
     */
    private void recordFeedback(long recommendationId, String action) {
        try {
            String payload = JsonMapper.get().writeValueAsString(Map.of(
                    "recommendationId", recommendationId,
                    "action", action));
            CacheService.get().saveOfflineDraft(PendingActionType.SAVED_RECOMMENDATION, payload);
            statusLabel.setText("Queued " + action + ". Syncing...");
            Thread thread = new Thread(() -> {
                CacheService.get().syncNow();
                // load updates JavaFX nodes, so it is posted back to the application thread.
                Platform.runLater(() -> load(false));
            }, "teaching-assistant-feedback");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception ex) {
            statusLabel.setText("Failed to queue " + action + ": " + ex.getMessage());
        }
    }

    /**
     * Rounds to one decimal: 3.14159 becomes Math.round(31.4159)=31, then 3.1; whole numbers keep
     * ".0", e.g. "80.0". Null gives "0".
     */
    private String round(Double value) {
        if (value == null) {
            return "0";
        }
        return String.valueOf(Math.round(value * 10.0) / 10.0);
    }
}
