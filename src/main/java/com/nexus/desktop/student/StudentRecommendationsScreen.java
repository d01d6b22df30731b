/*
 * Loads a personalised recommendation panel in the background and renders its non-empty sections
 * as cards. When the server cannot be reached, it falls back to the cached recommendations that
 * are not dismissed. load() is the single entry point: the constructor, Refresh, Retry and every
 * dismissal end up calling it. It disables Refresh until the task finishes. Each Open button
 * records a click and then routes either to an in-app screen or to the system browser. Each
 * Dismiss button records the dismissal, runs a cache sync on a daemon thread and then reloads on
 * the FX thread, so the dismissed card disappears only after the sync.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.analytics.StudentRecommendationPanelDto;
import com.nexus.desktop.models.CachedRecommendation;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.StudentRecommendationPanelService;
import com.nexus.desktop.support.GroupDetailScreen;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.EmptyStateView;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * Personalized recommendations panel. Aggregates the
 * StudentRecommendationPanelDto sections and records click/dismiss events
 * through {@link StudentRecommendationPanelService}.
 *
 * Empty sections are simply omitted instead of rendering an "empty" card.
 * When the entire payload is empty we display a single friendly empty state.
 */
public final class StudentRecommendationsScreen extends BorderPane {
    private static final Logger LOG = Logger.getLogger(StudentRecommendationsScreen.class.getName());

    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    private final VBox content = new VBox(16);

    public StudentRecommendationsScreen() {
        // Users who are neither students nor lecturers get only the access-denied view; the
        // layout, the Refresh handler and the first load are all skipped.
        if (!RoleGuard.isStudent() && !RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
            return;
        }
        buildLayout();
        refreshButton.setOnAction(e -> load());
        load();
    }

    private void buildLayout() {
        statusLabel.getStyleClass().add("nexus-toolbar-status");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, spacer, statusLabel, refreshButton);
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
     * The loading view replaces all content at once, so a repeated load never stacks old cards
     * under new ones.
     */
    private void load() {
        statusLabel.setText("Loading...");
        refreshButton.setDisable(true);
        content.getChildren().setAll(new LoadingView("Loading recommendations..."));
        Task<ApiResponse<StudentRecommendationPanelDto>> task = new Task<>() {
            @Override protected ApiResponse<StudentRecommendationPanelDto> call() {
                return StudentRecommendationPanelService.get().getPanel();
            }
        };
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            ApiResponse<StudentRecommendationPanelDto> response = task.getValue();
            // A success flag with a null body is treated like any other non-network failure and
            // shows the error view with Retry.
            if (response.isSuccess() && response.getBody() != null) {
                render(response.getBody());
                statusLabel.setText("Updated just now");
            } else if (response.isNetworkError()) {
                // Only network errors use the cached data; server-side errors show the error view
                // instead.
                renderOfflineFallback();
            } else {
                statusLabel.setText("Could not load");
                content.getChildren().setAll(
                    new ErrorStateView("Could not load recommendations.", this::retry));
            }
        });
        // An exception thrown inside getPanel() is handled the same way as a network error, and
        // Refresh is re-enabled in both paths.
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            renderOfflineFallback();
        });
        Thread thread = new Thread(task, "load-student-recommendation-panel");
        // Daemon thread, so a request still running does not keep the application alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void retry() { load(); }

    /** Render the cached, non-dismissed recommendations when the panel cannot be loaded. */
    private void renderOfflineFallback() {
        // Case-insensitive match, so "Dismissed" is also hidden. A recommendation with a null
        // status is kept, because equalsIgnoreCase(null) returns false.
        List<CachedRecommendation> cached = CacheService.get().getCachedRecommendations()
                .stream()
                .filter(rec -> !"dismissed".equalsIgnoreCase(rec.status()))
                .toList();

        content.getChildren().clear();
        Label notice = new Label("You're offline — showing the last synced recommendations.");
        notice.getStyleClass().add("nexus-alert-warning");
        notice.setWrapText(true);
        content.getChildren().add(notice);

        if (cached.isEmpty()) {
            content.getChildren().add(new EmptyStateView(
                "FY",
                "No recommendations available offline",
                "Connect to load your personalized \"For You\" panel."));
        } else {
            VBox list = new VBox(8);
            cached.forEach(rec -> list.getChildren().add(offlineCard(rec)));
            content.getChildren().add(list);
        }
        statusLabel.setText("Offline");
    }

    private VBox offlineCard(CachedRecommendation recommendation) {
        // Cached entries have no title, so the formatted recommendation type is used instead, and
        // the meta line is left out.
        Label title = cardTitle(formatLabel(recommendation.recommendationType()));
        Label reason = cardReason(recommendation.reason());

        Button dismiss = new Button("Dismiss");
        dismiss.getStyleClass().add("nexus-btn-secondary");
        dismiss.setOnAction(e -> dismissAndReload(recommendation.serverId()));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox footer = new HBox(8, spacer, dismiss);
        footer.setAlignment(Pos.CENTER_LEFT);
        return card(title, null, reason, footer);
    }

    /**
     * Same dismissal flow as dismissButton, but it takes the primitive id that cached
     * recommendations carry.
     */
    private void dismissAndReload(long recommendationId) {
        StudentRecommendationPanelService.get().recordDismiss(recommendationId);
        statusLabel.setText("Queued dismissal. Syncing...");
        Thread thread = new Thread(() -> {
            com.nexus.desktop.services.CacheService.get().syncNow();
            // The sync blocks this worker thread. The reload is posted back to the FX thread
            // because load() changes the UI.
            javafx.application.Platform.runLater(this::load);
        }, "dismiss-recommendation-offline");
        thread.setDaemon(true);
        thread.start();
    }

    private void render(StudentRecommendationPanelDto panel) {
        content.getChildren().clear();

        // A null section counts as empty. Only when all seven sections are empty does the single
        // empty state replace the section list.
        boolean anySection = !isEmpty(panel.continueLearning())
            || !isEmpty(panel.topics())
            || !isEmpty(panel.discussions())
            || !isEmpty(panel.quizzes())
            || !isEmpty(panel.resources())
            || !isEmpty(panel.courseGroups())
            || !isEmpty(panel.recentActivity());

        if (!anySection) {
            content.getChildren().add(new EmptyStateView(
                "FY",
                "No recommendations yet",
                "Personalized suggestions will appear here as Nexus learns from your course activity."));
            return;
        }

        // Sections are always added in this fixed order, and addSection skips any that are empty,
        // so no empty card appears.
        addSection("Continue learning", panel.continueLearning(), this::continueLearningCard);
        addSection("Topics for you", panel.topics(), this::recommendationCard);
        addSection("Discussions to join", panel.discussions(), this::recommendationCard);
        addSection("Quizzes to try", panel.quizzes(), this::recommendationCard);
        addSection("Resources worth a look", panel.resources(), this::recommendationCard);
        addSection("Course groups", panel.courseGroups(), this::recommendationCard);
        addSection("Recent activity", panel.recentActivity(), this::recentActivityCard);
    }

    private <T> void addSection(String title, List<T> items, java.util.function.Function<T, VBox> cardBuilder) {
        if (isEmpty(items)) return;
        Label heading = new Label(title);
        heading.getStyleClass().add("nexus-hero-title");
        VBox list = new VBox(8);
        items.forEach(item -> list.getChildren().add(cardBuilder.apply(item)));
        content.getChildren().add(new VBox(8, heading, list));
    }

    private boolean isEmpty(List<?> list) { return list == null || list.isEmpty(); }

    private VBox continueLearningCard(StudentRecommendationPanelDto.ContinueLearningItemDto item) {
        // For a resume_quiz item, the server-supplied reason is replaced by a fixed explanation.
        boolean isResumeQuiz = "resume_quiz".equals(item.type());
        Label title = cardTitle(item.title() == null ? "Continue where you left off" : item.title());
        Label meta = cardMeta(item.courseGroup() == null ? "" : item.courseGroup());
        Label reason = cardReason(
                isResumeQuiz
                    ? "You started this quiz but haven't submitted it yet."
                    : item.reason());

        Button open = new Button("Open");
        open.getStyleClass().add("nexus-btn-primary");
        open.setOnAction(e -> {
            StudentRecommendationPanelService.get().recordClick(item.id());
            openUrl(item.url());
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Items without an id get no Dismiss button, because a dismissal needs an id to record.
        HBox footer = item.id() == null
            ? new HBox(8, open, spacer)
            : new HBox(8, open, spacer, dismissButton(item.id()));
        footer.setAlignment(Pos.CENTER_LEFT);
        return card(title, meta, reason, footer);
    }

    private VBox recommendationCard(StudentRecommendationPanelDto.RecommendationCardDto card) {
        // A missing title falls back to the formatted recommendation type, for example "Quiz".
        Label title = cardTitle(card.title() == null
            ? formatLabel(card.recommendationType())
            : card.title());
        Label meta = cardMeta(buildMeta(card));
        Label reason = cardReason(card.reason());

        Button open = new Button("Open");
        open.getStyleClass().add("nexus-btn-primary");
        open.setOnAction(e -> {
            StudentRecommendationPanelService.get().recordClick(card.id());
            openTarget(card);
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Unlike continue-learning items, these cards always get a Dismiss button.
        HBox footer = new HBox(8, open, spacer, dismissButton(card.id()));
        footer.setAlignment(Pos.CENTER_LEFT);
        return card(title, meta, reason, footer);
    }

    /** Label-only, non-interactive row. */
    private VBox recentActivityCard(StudentRecommendationPanelDto.RecentActivityItemDto item) {
        Label title = cardTitle(item.label() == null ? "Recent activity" : item.label());
        Label meta = cardMeta(formatLabel(item.type()));
        return card(title, meta, null, null);
    }

    private String buildMeta(StudentRecommendationPanelDto.RecommendationCardDto card) {
        StringBuilder meta = new StringBuilder();
        // Parts are joined by appendSeparator. For example, course group "CS101" with a quiz due D
        // worth 20 marks gives "CS101 · Due D · 20 marks". Without the course group, the result is
        // "Due D · 20 marks".
        if (card.courseGroup() != null) meta.append(card.courseGroup());
        if ("quiz".equals(card.targetType())) {
            if (card.deadline() != null) appendSeparator(meta).append("Due ").append(card.deadline());
            if (card.totalMarks() != null) appendSeparator(meta).append(card.totalMarks()).append(" marks");
        } else if ("topic".equals(card.targetType())) {
            if (card.repliesCount() != null) appendSeparator(meta).append(card.repliesCount()).append(" replies");
        } else if ("resource".equals(card.targetType())) {
            if (card.type() != null) appendSeparator(meta).append(card.type());
            if (card.size() != null) appendSeparator(meta).append(card.size());
        } else if ("conversation".equals(card.targetType())) {
            if (card.membersCount() != null) appendSeparator(meta).append(card.membersCount()).append(" members");
            if (card.topicsCount() != null) appendSeparator(meta).append(card.topicsCount()).append(" topics");
        }
        return meta.toString();
    }

    private StringBuilder appendSeparator(StringBuilder builder) {
        // The separator is added only after existing text, so the first part never starts with a
        // dot.
        return builder.append(builder.isEmpty() ? "" : " · ");
    }

    private Label cardTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("nexus-recommendation-title");
        label.setWrapText(true);
        return label;
    }

    private Label cardMeta(String text) {
        Label label = new Label(text == null ? "" : text);
        label.getStyleClass().add("nexus-recommendation-type");
        label.setWrapText(true);
        return label;
    }

    private Label cardReason(String reason) {
        // A null or blank reason gets the default sentence. The width cap of 500 makes long
        // reasons wrap instead of stretching the card.
        Label label = new Label(reason == null || reason.isBlank()
            ? "Recommended from recent course activity."
            : reason);
        label.getStyleClass().add("nexus-recommendation-reason");
        label.setWrapText(true);
        label.setMaxWidth(500);
        return label;
    }

    private Button dismissButton(Long recommendationId) {
        Button dismiss = new Button("Dismiss");
        dismiss.getStyleClass().add("nexus-btn-secondary");
        dismiss.setOnAction(e -> {
            StudentRecommendationPanelService.get().recordDismiss(recommendationId);
            statusLabel.setText("Queued dismissal. Syncing...");
            Thread thread = new Thread(() -> {
                com.nexus.desktop.services.CacheService.get().syncNow();
                javafx.application.Platform.runLater(this::load);
            }, "dismiss-recommendation");
            thread.setDaemon(true);
            thread.start();
        });
        return dismiss;
    }

    private VBox card(Label title, Label meta, Label reason, HBox footer) {
        VBox cardBox = new VBox(6);
        cardBox.getChildren().add(title);
        // Null parts are simply omitted. Recent-activity cards pass null for both reason and
        // footer, so they have no buttons.
        if (meta != null) cardBox.getChildren().add(meta);
        if (reason != null) cardBox.getChildren().add(reason);
        if (footer != null) cardBox.getChildren().add(footer);
        cardBox.setPadding(new Insets(12));
        cardBox.getStyleClass().add("nexus-recommendation-card");
        return cardBox;
    }

    /**
     * Routes to an in-app screen when targetType/targetId is provided;
     * otherwise falls back to opening the recommendation URL in the
     * system browser.
     */
    private void openTarget(StudentRecommendationPanelDto.RecommendationCardDto card) {
        // Both type and id must be present for in-app routing. The topic and quiz screens are
        // opened with a null group id, and the group screen receives the current role as text.
        if (card.targetType() != null && card.targetId() != null) {
            switch (card.targetType()) {
                case "topic" -> NavigationController.get()
                    .navigate(new StudentTopicDetailScreen(null, card.targetId()));
                case "quiz" -> NavigationController.get()
                    .navigate(new StudentQuizDetailScreen(null, card.targetId()));
                case "conversation" -> NavigationController.get()
                    .navigate(new GroupDetailScreen(card.targetId(),
                        RoleGuard.isLecturer() ? "lecturer" : "student"));
                // A target type with no screen mapping falls back to the URL, exactly as when the
                // type or id is missing.
                default -> openUrl(card.url());
            }
            return;
        }
        openUrl(card.url());
    }

    private void openUrl(String url) {
        // Null or blank URLs are ignored silently. When the platform cannot browse, nothing
        // happens and nothing is logged.
        if (url == null || url.isBlank()) return;
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Failed to open " + url, e);
        }
    }

    /**
     * Underscores and hyphens become spaces, and each word is capitalised with the rest of it
     * lower-cased. For example, "resume_quiz" becomes "Resume Quiz" and "FOLLOW-UP" becomes
     * "Follow Up". Null or blank input returns an empty string.
     */
    private String formatLabel(String value) {
        if (value == null || value.isBlank()) return "";
        String cleaned = value.replace('_', ' ').replace('-', ' ').trim();
        StringBuilder out = new StringBuilder(cleaned.length());
        boolean upper = true;
        for (char c : cleaned.toCharArray()) {
            if (Character.isWhitespace(c)) {
                out.append(c);
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upper = false;
            }
        }
        return out.toString();
    }
}
