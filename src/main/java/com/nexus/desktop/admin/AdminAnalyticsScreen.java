/*
 * Shows an admin-only live analytics dashboard in the desktop client, filled from the latest
 * cached analytics JSON. The constructor builds a fixed layout of stat cards, a map with
 * absolutely placed nodes, side rails and decision panels. It renders whatever is cached at once,
 * then starts a background sync. Each sync result reloads the cache, and populate rebuilds every
 * panel from the parsed JSON through the small metric and series helpers near the end. The sync
 * callbacks set currentlyOnline and snapshotState before the reload, and the renderers read them
 * to label the snapshot as live or cached. Presentation mode adds full screen, a step guide, a
 * 30-second auto-refresh and a scene-level key filter that moves a highlight through ten target
 * nodes.
 */
package com.nexus.desktop.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.models.CachedAdminAnalyticsSummary;
import com.nexus.desktop.models.SyncStatus;
import com.nexus.desktop.services.AdminAnalyticsCacheService;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.DesktopFeatures;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.LastSyncedLabel;
import com.nexus.desktop.ui.components.OfflineStatusBadge;
import com.nexus.desktop.ui.components.StatCardTile;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class AdminAnalyticsScreen extends BorderPane {

    /**
     * Shows sync progress and the snapshot time; later writes overwrite earlier ones, so the last
     * caller in a refresh decides the final text.
     */
    private final Label statusLabel = new Label();
    private final OfflineStatusBadge offlineBadge = new OfflineStatusBadge();
    private final LastSyncedLabel lastSyncedLabel = new LastSyncedLabel();
    private final Button refreshButton = new Button("Refresh");
    private final Button backButton = new Button("Back");
    private final Button exportButton = new Button("Export");
    private final Button presentationButton = new Button("Presentation Mode");
    private final Label presentationClock = new Label();
    private final TextField searchField = new TextField();

    private final StatCardTile usersOnlineCard = new StatCardTile("users", "slate", "Users online");
    private final StatCardTile discussionsCard = new StatCardTile("topics", "slate", "Discussions live");
    private final StatCardTile messagesCard = new StatCardTile("messages", "slate", "Messages sent");
    private final StatCardTile repliesCard = new StatCardTile("replies", "slate", "Replies today");
    private final StatCardTile quizAttemptsCard = new StatCardTile("quiz", "slate", "Quiz attempts");
    private final StatCardTile registrationsCard = new StatCardTile("users", "slate", "New registrations");
    private final StatCardTile reportsCard = new StatCardTile("reports", "red", "Pending reports");

    /**
     * Holds the seven stat cards. Its wrap length is bound to the screen width in buildLayout, so
     * cards reflow onto new rows as the window narrows.
     */
    private final FlowPane summaryStrip = new FlowPane(12, 12);

    /**
     * Holds the map card, which populate or renderEmptyState replaces wholesale on every refresh.
     */
    private final VBox mapHost = new VBox(12);
    private final VBox liveFeed = new VBox(8);
    private final VBox healthRail = new VBox(8);
    private final VBox urgentRail = new VBox(8);
    private final VBox topGroupsPanel = new VBox(8);
    private final VBox timelinePanel = new VBox(8);
    private final VBox peakPanel = new VBox(10);
    private final VBox engagementPanel = new VBox(10);
    private final VBox analyticsWorkspacePanel = new VBox(12);
    private final HBox presentationGuide = new HBox(8);
    private final HBox tickerItems = new HBox(12);

    private final VBox root = new VBox(16);

    /**
     * Ticks once a second while the screen is in a scene, whether or not presentation mode is on.
     */
    private final Timeline presentationClockTimer = new Timeline(
            new KeyFrame(Duration.seconds(1), e -> updatePresentationClock()));
    /**
     * Fires every 30 seconds but only runs while presentation mode is on. A disabled refresh
     * button means a sync is already in flight, so that tick is skipped instead of starting a
     * second overlapping sync.
     */
    private final Timeline presentationRefreshTimer = new Timeline(
            new KeyFrame(Duration.seconds(30), e -> {
                if (!refreshButton.isDisabled()) {
                    syncAndRefresh();
                }
            }));
    /**
     * Highlight targets in the order the presentation steps walk them; index i matches guide
     * button i, so the ten entries here must stay aligned with the ten step labels.
     */
    private final List<Node> presentationTargets = new ArrayList<>();
    /**
     * Kept as one field so the exact same handler instance can be removed from a scene it was
     * added to.
     */
    private final EventHandler<KeyEvent> presentationKeyFilter = this::handlePresentationKey;
    /**
     * Drift animations of the current map dots, tracked so they can be stopped before the map is
     * rebuilt.
     */
    private final List<Animation> mapDotAnimations = new ArrayList<>();

    /**
     * True only after a sync reports the platform online; read by the map, the health rail and
     * loadFromCache to choose live or cached wording.
     */
    private boolean currentlyOnline;
    private boolean presentationMode;
    private int presentationStep;
    /**
     * One of "Cached", "Live" or "No Cache"; shown in the status text, the map header and the
     * health rail.
     */
    private String snapshotState = "Cached";

    /**
     * Non-admins get only the access-denied view. No layout, timers, scene listener or sync are
     * set up, so none of the other members are used in that case.
     */
    public AdminAnalyticsScreen() {
        if (!RoleGuard.isAdmin()) {
            setCenter(RoleGuard.accessDeniedView("admin"));
            return;
        }

        buildLayout();
        refreshButton.setOnAction(e -> syncAndRefresh());
        NavigationController.get().wireBack(backButton);

        exportButton.getStyleClass().add("nexus-btn-secondary");
        exportButton.setOnAction(e -> openExportUrl());

        presentationButton.getStyleClass().add("nexus-btn-secondary");
        presentationButton.setOnAction(e -> togglePresentationMode());

        // Moves the key filter with the screen between scenes. By the time this listener runs,
        // getScene() already returns the new scene, so exitPresentationMode cannot reach the old
        // window; full screen is therefore dropped on the old stage explicitly here.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, presentationKeyFilter);
                if (presentationMode) {
                    exitPresentationMode();
                    if (oldScene.getWindow() instanceof Stage stage) {
                        stage.setFullScreen(false);
                    }
                }
            }
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, presentationKeyFilter);
                presentationClockTimer.play();
            } else {
                presentationClockTimer.stop();
            }
        });

        // Cycle count is set before the first play so the clock keeps ticking instead of firing
        // once.
        presentationClockTimer.setCycleCount(Animation.INDEFINITE);
        presentationClockTimer.play();
        presentationRefreshTimer.setCycleCount(Animation.INDEFINITE);

        // Shows the cached snapshot straight away so the screen is not blank while the sync runs;
        // syncAndRefresh then re-renders when it finishes.
        loadFromCache();
        syncAndRefresh();
    }

    private void buildLayout() {
        root.setPadding(new Insets(18));
        root.getStyleClass().add("nexus-dashboard");

        summaryStrip.setAlignment(Pos.CENTER_LEFT);
        // Leaves 72 pixels for padding and scrollbar, so the strip wraps a little before the
        // visible edge.
        summaryStrip.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        summaryStrip.getChildren().addAll(usersOnlineCard, discussionsCard, messagesCard,
                repliesCard, quizAttemptsCard, registrationsCard, reportsCard);

        buildPresentationGuide();

        HBox workspace = new HBox(14);
        VBox main = new VBox(14, mapHost, buildDecisionRow());
        HBox.setHgrow(main, Priority.ALWAYS);
        VBox rightRail = buildRightRail();
        workspace.getChildren().addAll(main, rightRail);

        root.getChildren().addAll(buildCommandBar(), presentationGuide, summaryStrip, workspace, buildTicker(), buildCompleteWorkspace());
        // Order matters: it must match the ten step labels in buildPresentationGuide, because
        // focusPresentationStep uses one index for both lists.
        presentationTargets.addAll(List.of(summaryStrip, usersOnlineCard, discussionsCard,
                messagesCard, quizAttemptsCard, topGroupsPanel, engagementPanel,
                exportButton, healthRail, analyticsWorkspacePanel));

        DashboardScrollPane scroll = new DashboardScrollPane(root);
        setCenter(scroll);
        getStyleClass().add("nexus-list-screen");
    }

    private Node buildCommandBar() {
        VBox copy = new VBox(2);
        Label title = new Label("Live Analytics");
        title.getStyleClass().add("nexus-screen-title");
        Label subtitle = new Label("Real platform snapshot for activity, moderation, groups, quizzes, and engagement.");
        subtitle.getStyleClass().add("nexus-inline-muted");
        copy.getChildren().addAll(title, subtitle);

        searchField.setPromptText("Search users, groups, topics...");
        searchField.setPrefWidth(290);
        searchField.setOnAction(e -> NavigationController.get().navigate(new AdminUsersScreen()));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        statusLabel.getStyleClass().add("nexus-toolbar-status");
        presentationClock.getStyleClass().add("nexus-inline-muted");
        // Fills the clock label once so it is not empty before the timer's first one-second tick.
        updatePresentationClock();

        HBox bar = new HBox(10, backButton, buildBrand(), copy, spacer, searchField,
                offlineBadge, lastSyncedLabel, presentationClock, statusLabel, presentationButton, exportButton, refreshButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12));
        bar.getStyleClass().add("nexus-toolbar");
        return bar;
    }

    private Node buildBrand() {
        // Loads the logo from the classpath next to this package's resources; the same image is
        // loaded again for the map core.
        ImageView logo = new ImageView(new Image(getClass()
                .getResource("/com/nexus/desktop/images/nexus-logo.png").toExternalForm()));
        logo.setFitHeight(34);
        logo.setPreserveRatio(true);
        logo.setSmooth(true);
        return logo;
    }

    private void buildPresentationGuide() {
        // Clearing first means a second call rebuilds the buttons instead of appending a duplicate
        // set.
        presentationGuide.getChildren().clear();
        presentationGuide.setAlignment(Pos.CENTER_LEFT);
        presentationGuide.setPadding(new Insets(10));
        presentationGuide.getStyleClass().add("nexus-toolbar");
        String[] steps = {
                "1 Platform status", "2 Live users", "3 Discussions/replies",
                "4 Messaging", "5 Quiz activity", "6 Group engagement",
                "7 Participation", "8 Reports/export", "9 System health", "10 Drill-down"
        };
        for (int i = 0; i < steps.length; i++) {
            // Copied into a local so the lambda captures a fixed value for each button.
            int index = i;
            Button step = new Button(steps[i]);
            step.getStyleClass().add("nexus-btn-secondary");
            step.setOnAction(e -> focusPresentationStep(index));
            presentationGuide.getChildren().add(step);
        }
        // Hidden and unmanaged, so the guide takes no layout space until enterPresentationMode
        // shows it.
        presentationGuide.setVisible(false);
        presentationGuide.setManaged(false);
    }

    private VBox buildRightRail() {
        VBox feedCard = railCard("Live Activity Feed", liveFeed);
        VBox healthCard = railCard("System Health", healthRail);
        VBox urgentCard = railCard("Urgent Attention", urgentRail);
        VBox rail = new VBox(12, feedCard, healthCard, urgentCard);
        rail.setPrefWidth(318);
        rail.setMinWidth(286);
        return rail;
    }

    private Node buildDecisionRow() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.add(decisionCard("Top Active Groups", topGroupsPanel), 0, 0);
        grid.add(decisionCard("Activity Timeline", timelinePanel), 1, 0);
        grid.add(decisionCard("Peak Window", peakPanel), 2, 0);
        grid.add(decisionCard("Engagement Snapshot", engagementPanel), 3, 0);
        grid.add(decisionCard("Quick Actions", buildQuickActions()), 4, 0);
        // Five equal 20% columns, one per decision card, so the row keeps even widths however wide
        // the main area grows.
        for (int i = 0; i < 5; i++) {
            javafx.scene.layout.ColumnConstraints column = new javafx.scene.layout.ColumnConstraints();
            column.setPercentWidth(20);
            grid.getColumnConstraints().add(column);
        }
        return grid;
    }

    private VBox buildQuickActions() {
        VBox actions = new VBox(8);
        actions.getChildren().addAll(
                actionButton("Send Notice", () -> NavigationController.get().navigate(AdminWebConsoleScreen.notices())),
                actionButton("Generate Report", this::openExportUrl),
                actionButton("Moderation Queue", () -> NavigationController.get().navigate(new AdminModerationCenterScreen())),
                actionButton("Approve Lecturers", () -> NavigationController.get().navigate(AdminWebConsoleScreen.lecturers())),
                actionButton("System Health", () -> NavigationController.get().navigate(new AdminSystemHealthScreen())),
                actionButton("Recommendation Center", () -> NavigationController.get().navigate(new AdminRecommendationAnalyticsScreen()))
        );
        return actions;
    }

    private Button actionButton(String text, Runnable action) {
        Button button = new Button(text);
        button.setMaxWidth(Double.MAX_VALUE);
        button.getStyleClass().add("nexus-btn-secondary");
        button.setOnAction(e -> action.run());
        return button;
    }

    /**
     * Rail cards size to their content; decision cards get a 190-pixel minimum so the row lines
     * up.
     */
    private VBox railCard(String title, Node content) {
        return panelCard(title, content, 0);
    }

    private VBox decisionCard(String title, Node content) {
        return panelCard(title, content, 190);
    }

    /**
     * Shared card shell: a styled heading above the given content, with a minimum height the
     * caller chooses (0, 190, 260 or 320 in this file).
     */
    private VBox panelCard(String title, Node content, double minHeight) {
        Label heading = new Label(title);
        heading.getStyleClass().add("nexus-section-heading");
        VBox card = new VBox(10, heading, content);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(14));
        card.setMinHeight(minHeight);
        return card;
    }

    private Node buildTicker() {
        Label label = new Label("Live");
        label.setStyle("-fx-font-size: 10px; -fx-font-weight: 900; -fx-text-fill: #0f172a; -fx-background-color: #f8fafc; -fx-border-color: #dbe3ea; -fx-border-radius: 999; -fx-background-radius: 999; -fx-padding: 4 10;");
        HBox ticker = new HBox(12, label, tickerItems);
        ticker.setAlignment(Pos.CENTER_LEFT);
        ticker.setPadding(new Insets(9, 12, 9, 12));
        ticker.getStyleClass().add("nexus-toolbar");
        return ticker;
    }

    private Node buildCompleteWorkspace() {
        // Placeholder text that populateCompleteWorkspace or renderEmptyState replaces once cache
        // data is read.
        analyticsWorkspacePanel.getChildren().setAll(mutText("Sync while online to load the complete analytics workspace."));
        return panelCard("Complete Analytics Workspace", analyticsWorkspacePanel, 260);
    }

    /**
     * Reads the cached summary and renders it or the empty state. snapshotState is derived from
     * currentlyOnline, so callers must update currentlyOnline first. With no cache the screen is
     * forced offline: the badge is set to offline and there is no last-synced time.
     */
    private void loadFromCache() {
        Optional<CachedAdminAnalyticsSummary> cached = AdminAnalyticsCacheService.get().getCachedSummary();
        if (cached.isEmpty()) {
            currentlyOnline = false;
            snapshotState = "No Cache";
            offlineBadge.update(false);
            lastSyncedLabel.update(null);
            statusLabel.setText("No analytics cached yet.");
            renderEmptyState();
            return;
        }
        CachedAdminAnalyticsSummary summary = cached.get();
        lastSyncedLabel.update(summary.cachedAt());
        // At construction currentlyOnline is still false, so the first render always says "Cached"
        // until a sync succeeds.
        snapshotState = currentlyOnline ? "Live" : "Cached";
        populate(summary.rawJson());
    }

    /**
     * Parses the cached JSON and refreshes every panel from it. Missing keys come back from path()
     * as missing nodes, and the readers default them to 0, empty text or zero-size arrays, so a
     * partial snapshot renders zeros instead of failing. An unparsable string falls back to the
     * empty state.
     */
    private void populate(String rawJson) {
        JsonNode data;
        try {
            data = JsonMapper.get().readTree(rawJson);
        } catch (IOException e) {
            statusLabel.setText("Cached analytics data is unreadable - try syncing again.");
            renderEmptyState();
            return;
        }

        JsonNode summary = data.path("summary");
        JsonNode trend = data.path("trend");
        JsonNode moderation = data.path("moderation");
        JsonNode quiz = data.path("quiz_performance");
        JsonNode attention = data.path("attention_signals");

        applyLiveCard(usersOnlineCard, summary, "active_users", trend, "active_users", "Seen in this period");
        applyLiveCard(discussionsCard, summary, "topics_created", trend, "topics", "Discussions opened");
        // Messages have no summary entry, so this card passes null keys and shows the sum of the
        // messages trend series instead.
        applyLiveCard(messagesCard, null, null, trend, "messages", "Messages in period");
        applyLiveCard(repliesCard, summary, "replies_posted", trend, "replies", "Replies in period");
        applyLiveCard(quizAttemptsCard, summary, "quiz_attempts", trend, "quiz_attempts", "Assessments submitted");
        applyLiveCard(registrationsCard, summary, "new_users", trend, "new_users", "New accounts");
        JsonNode liveExamples = data.path("live_examples");
        usersOnlineCard.setExamples(exampleLines(liveExamples, "active_users"));
        discussionsCard.setExamples(exampleLines(liveExamples, "topics_created"));
        messagesCard.setExamples(exampleLines(liveExamples, "messages_sent"));
        repliesCard.setExamples(exampleLines(liveExamples, "replies_posted"));
        quizAttemptsCard.setExamples(exampleLines(liveExamples, "quiz_attempts"));
        registrationsCard.setExamples(exampleLines(liveExamples, "new_users"));
        // Pending reports come from the moderation block instead of the summary/trend pair; zero
        // reads as "All clear" with the up style, and any other count as "Needs review" with the
        // warning style.
        reportsCard.setValue(formatWhole(moderation.path("pending_reports").asLong(0)));
        reportsCard.setTrend(moderation.path("pending_reports").asLong(0) == 0 ? "All clear" : "Needs review",
                moderation.path("pending_reports").asLong(0) == 0 ? "up" : "warning");
        reportsCard.setExamples(exampleLines(liveExamples, "pending_reports"));

        // The whole map is rebuilt on each populate, which restarts its dot animations.
        mapHost.getChildren().setAll(buildPlatformMap(data));
        populateLiveFeed(data);
        populateHealthRail(data);
        populateUrgentRail(attention);
        populateTopGroups(data.path("course_groups"));
        populateTimeline(trend);
        populatePeakWindow(data.path("peak_activity"), trend);
        populateEngagement(summary, quiz, moderation, data.path("engagement"));
        populateTicker(data);
        populateCompleteWorkspace(data);
        // Time is formatted as HH:mm:ss on the local clock at render time, not the snapshot's own
        // time (that one goes to lastSyncedLabel).
        statusLabel.setText(snapshotState + " snapshot | Updated " + java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    /**
     * Picks the card's main value from summary[summaryKey].current, or from the total of trend
     * series[trendKey] when summaryKey is null. The trend line always comes from the last series
     * entry. Example: series [3, 0, 5] gives "+5 in latest slice" styled up; if the last entry
     * were 0, the fallback text is shown as neutral.
     */
    private void applyLiveCard(StatCardTile card, JsonNode summary, String summaryKey,
                               JsonNode trend, String trendKey, String fallback) {
        long value = summaryKey == null ? seriesTotal(trend, trendKey)
                : currentMetric(summary, summaryKey);
        long lastSlice = lastSeriesValue(trend, trendKey);
        card.setValue(formatWhole(value));
        String context = lastSlice > 0 ? "+" + formatWhole(lastSlice) + " in latest slice" : fallback;
        card.setTrend(context, lastSlice > 0 ? "up" : "neutral");
    }

    /**
     * Collects at most four example lines from examples[key], formatted "label - context", or just
     * the label when context is blank. Rows with a blank label are skipped and do not count toward
     * the four. A missing key yields an empty list.
     */
    private List<String> exampleLines(JsonNode examples, String key) {
        List<String> lines = new ArrayList<>();
        JsonNode rows = examples.path(key);
        for (JsonNode row : rows) {
            if (lines.size() >= 4) {
                break;
            }
            String label = row.path("label").asText("").trim();
            String context = row.path("context").asText("").trim();
            if (!label.isBlank()) {
                lines.add(context.isBlank() ? label : label + " - " + context);
            }
        }
        return lines;
    }

    /**
     * Builds the map card. The inner Pane does no layout of its own, so every child is placed at
     * fixed pixel coordinates and the design assumes roughly 830 by 380 pixels of space. Dots are
     * added first so the core and metric nodes draw on top of them.
     */
    private Node buildPlatformMap(JsonNode data) {
        VBox card = new VBox(10);
        card.getStyleClass().add("nexus-card");
        card.setPadding(new Insets(16));

        HBox head = new HBox(8);
        head.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("Nexus Live Map");
        title.getStyleClass().add("nexus-section-heading");
        // Header badge uses the same snapshotState as the status text, styled up when online and
        // warning otherwise.
        Label state = new Label(snapshotState.toUpperCase(java.util.Locale.ROOT));
        state.getStyleClass().add(currentlyOnline ? "nexus-trend-up" : "nexus-trend-warning");
        head.getChildren().addAll(title, state);

        Pane map = new Pane();
        map.setPrefHeight(380);
        map.setMinHeight(320);
        map.getStyleClass().add("nexus-visual-card");
        map.setStyle("-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, #ffffff 0%, #fbfaf7 48%, #f3f4f6 100%); -fx-background-radius: 12; -fx-border-color: #e5e7eb; -fx-border-radius: 12; -fx-effect: innershadow(gaussian, rgba(17,24,39,.07), 40, .16, 0, -10);");
        addMapActivityDots(map);

        StackPane core = mapCoreNode();
        place(map, core, 402, 146);

        List<MapNodeSpec> nodes = List.of(
                new MapNodeSpec("Users", formatWhole(currentMetric(data.path("summary"), "active_users")), 120, 52),
                new MapNodeSpec("Discussions", formatWhole(currentMetric(data.path("summary"), "topics_created")), 292, 36),
                new MapNodeSpec("Messages", formatWhole(seriesTotal(data.path("trend"), "messages")), 610, 52),
                new MapNodeSpec("Groups", formatWhole(data.path("course_groups").size()), 720, 190),
                new MapNodeSpec("Assessments", formatWhole(currentMetric(data.path("summary"), "quiz_attempts")), 180, 245),
                new MapNodeSpec("Moderation", formatWhole(data.path("moderation").path("pending_reports").asLong(0)), 540, 262)
        );
        nodes.forEach(spec -> {
            StackPane node = mapNode(spec.title(), spec.value(), "Active now", 118);
            place(map, node, spec.x(), spec.y());
        });

        Label pulse = new Label("System Pulse\n" + (currentlyOnline ? "All analytics refreshed" : "Showing cached snapshot"));
        pulse.setAlignment(Pos.CENTER);
        pulse.getStyleClass().add("nexus-inline-muted");
        place(map, pulse, 390, 280);

        card.getChildren().addAll(head, map);
        return card;
    }

    /**
     * Fixed-size box of about width by 86 pixels, so the hard-coded map positions keep nodes from
     * overlapping.
     */
    private StackPane mapNode(String title, String value, String subtitle, double width) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 22px; -fx-font-weight: 900; -fx-text-fill: #0f172a;");
        Label valueLabel = new Label(value);
        valueLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 800; -fx-text-fill: #0f172a;");
        Label sub = new Label(subtitle);
        sub.getStyleClass().add("nexus-inline-muted");
        VBox copy = new VBox(3, titleLabel, valueLabel, sub);
        copy.setAlignment(Pos.CENTER);
        StackPane box = new StackPane(copy);
        box.setPrefSize(width, 86);
        box.setStyle("-fx-background-color: linear-gradient(to bottom, #ffffff, #f9fafb); -fx-border-color: #e5e7eb; -fx-border-radius: 11; -fx-background-radius: 11; -fx-effect: dropshadow(gaussian, rgba(17,24,39,.11), 26, .18, 0, 7);");
        return box;
    }

    private StackPane mapCoreNode() {
        ImageView logo = new ImageView(new Image(getClass()
                .getResource("/com/nexus/desktop/images/nexus-logo.png").toExternalForm()));
        logo.setFitWidth(78);
        logo.setPreserveRatio(true);
        logo.setSmooth(true);
        Label title = new Label("Nexus Core");
        title.setStyle("-fx-font-size: 12px; -fx-font-weight: 900; -fx-text-fill: #0f172a;");
        Label sub = new Label(currentlyOnline ? "Live Updates" : "Saved Snapshot");
        sub.getStyleClass().add("nexus-inline-muted");
        VBox copy = new VBox(4, logo, title, sub);
        copy.setAlignment(Pos.CENTER);
        StackPane box = new StackPane(copy);
        box.setPrefSize(132, 92);
        box.setStyle("-fx-background-color: linear-gradient(to bottom, #ffffff, #f9fafb); -fx-border-color: #e5e7eb; -fx-border-radius: 14; -fx-background-radius: 14; -fx-effect: dropshadow(gaussian, rgba(17,24,39,.16), 36, .20, 0, 10);");
        return box;
    }

    /**
     * Sets absolute layout coordinates before adding; this only sticks because the parent Pane
     * does not reposition its children.
     */
    private void place(Pane parent, Node child, double x, double y) {
        child.setLayoutX(x);
        child.setLayoutY(y);
        parent.getChildren().add(child);
    }

    /**
     * Adds eight small circles that drift from their centre by the given offset and back, each
     * looping forever after its start delay. The staggered cycle lengths and delays keep them out
     * of step.
     */
    private void addMapActivityDots(Pane map) {
        // Each row: centerX, centerY, driftX, driftY, cycle seconds, start delay seconds
        double[][] dots = {
                {298, 132, 42, -24, 7.4, 0.2},
                {448, 90, -34, 28, 8.2, 1.4},
                {622, 132, 34, 30, 7.8, 2.1},
                {694, 250, -38, -20, 8.8, 3.0},
                {274, 256, 44, 18, 8.4, 1.0},
                {500, 282, -28, -34, 7.2, 2.7},
                {410, 190, 24, 32, 6.8, 3.8},
                {536, 190, -28, 26, 7.1, 4.4}
        };
        // Stops the previous map's animations before the old dots are discarded, so repeated
        // refreshes do not pile up running transitions.
        mapDotAnimations.forEach(Animation::stop);
        mapDotAnimations.clear();
        for (double[] spec : dots) {
            Circle dot = new Circle(spec[0], spec[1], 4.2, Color.rgb(142, 129, 105, 0.86));
            // Mouse-transparent so the dots never block clicks on the map nodes under them.
            dot.setMouseTransparent(true);
            dot.setStyle("-fx-effect: dropshadow(gaussian, rgba(17,24,39,.18), 14, .16, 0, 4);");
            map.getChildren().add(dot);

            TranslateTransition drift = new TranslateTransition(Duration.seconds(spec[4]), dot);
            drift.setFromX(0);
            drift.setFromY(0);
            drift.setToX(spec[2]);
            drift.setToY(spec[3]);
            // Auto-reverse with an indefinite count gives a back-and-forth motion; for example the
            // first dot moves 42 px right and 24 px up over 7.4 s, then returns.
            drift.setAutoReverse(true);
            drift.setCycleCount(Animation.INDEFINITE);
            drift.setDelay(Duration.seconds(spec[5]));
            mapDotAnimations.add(drift);
            drift.play();
        }
    }

    /**
     * Fills the feed with five fixed metric rows read from the snapshot: discussions, replies,
     * messages (summed from the trend), quiz attempts and pending reports.
     */
    private void populateLiveFeed(JsonNode data) {
        liveFeed.getChildren().clear();
        JsonNode trend = data.path("trend");
        addMetricFeed(formatWhole(currentMetric(data.path("summary"), "topics_created")),
                "new discussions", "Topics created in this range");
        addMetricFeed(formatWhole(currentMetric(data.path("summary"), "replies_posted")),
                "new replies", "Replies across active discussions");
        addMetricFeed(formatWhole(seriesTotal(trend, "messages")),
                "new messages", "Messages counted in this snapshot");
        addMetricFeed(formatWhole(currentMetric(data.path("summary"), "quiz_attempts")),
                "quiz attempts", "Submitted assessments");
        addMetricFeed(formatWhole(data.path("moderation").path("pending_reports").asLong(0)),
                "pending reports", "Moderation queue");
        if (liveFeed.getChildren().isEmpty()) {
            liveFeed.getChildren().add(mutText("No activity has been recorded in this snapshot."));
        }
    }

    /**
     * Lays out one feed row: a large right-aligned number at least 46 pixels wide, a title with
     * wrapping context text, and a fixed "Snapshot" stamp.
     */
    private void addMetricFeed(String value, String label, String context) {
        Label number = new Label(value);
        number.setMinWidth(46);
        number.setAlignment(Pos.TOP_RIGHT);
        number.setStyle("-fx-font-size: 22px; -fx-font-weight: 900; -fx-text-fill: #0f172a;");
        Label title = new Label(label);
        title.setStyle("-fx-font-size: 12px; -fx-font-weight: 850; -fx-text-fill: #1e293b;");
        Label sub = new Label(context);
        sub.getStyleClass().add("nexus-inline-muted");
        sub.setWrapText(true);
        VBox copy = new VBox(2, title, sub);
        HBox.setHgrow(copy, Priority.ALWAYS);
        Label stamp = new Label("Snapshot");
        stamp.getStyleClass().add("nexus-inline-muted");
        HBox row = new HBox(12, number, copy, stamp);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setStyle("-fx-padding: 10 0 10 0; -fx-border-color: transparent transparent #f1f5f9 transparent; -fx-border-width: 0 0 1 0;");
        liveFeed.getChildren().add(row);
    }

    private void addFeed(String title, String context, String time) {
        liveFeed.getChildren().add(feedRow(title, context, time));
    }

    /**
     * Builds the dotted row shared by the urgent rail and the timeline: an 8-pixel round marker,
     * bold title with wrapping context, and a trailing stamp.
     */
    private Node feedRow(String title, String context, String time) {
        Label icon = new Label("");
        icon.setMinSize(8, 8);
        icon.setMaxSize(8, 8);
        icon.setStyle("-fx-background-color: #0f172a; -fx-background-radius: 999;");
        Label main = new Label(title);
        main.setStyle("-fx-font-size: 12px; -fx-font-weight: 800; -fx-text-fill: #0f172a;");
        Label sub = new Label(context);
        sub.getStyleClass().add("nexus-inline-muted");
        sub.setWrapText(true);
        VBox copy = new VBox(2, main, sub);
        HBox.setHgrow(copy, Priority.ALWAYS);
        Label stamp = new Label(time);
        stamp.getStyleClass().add("nexus-inline-muted");
        HBox row = new HBox(9, icon, copy, stamp);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    /**
     * Rebuilds six status rows. Only snapshot state, connection, queue and sync vary; the database
     * and recommendation rows are fixed text.
     */
    private void populateHealthRail(JsonNode data) {
        healthRail.getChildren().clear();
        healthRail.getChildren().addAll(
                healthRow("Analytics snapshot", snapshotState),
                healthRow("Live connection", currentlyOnline ? "Online" : "Saved"),
                healthRow("Database", "Reported by latest snapshot"),
                healthRow("Queue", data.path("moderation").path("active_moderations").asLong(0) > 0 ? "Needs review" : "Quiet"),
                healthRow("Recommendation engine", "Open center for live status"),
                healthRow("Desktop sync", currentlyOnline ? "Synced" : "Offline cache")
        );
    }

    /**
     * State text containing "online" or "synced", in any case, gets the up style; everything else
     * is neutral. For example "Online" and "Synced" are up, while "Saved", "Live" and "Offline
     * cache" stay neutral.
     */
    private Node healthRow(String label, String state) {
        Label name = new Label(label);
        name.setStyle("-fx-font-size: 12px; -fx-font-weight: 700;");
        Label value = new Label(state);
        value.getStyleClass().add(state.toLowerCase(java.util.Locale.ROOT).contains("online")
                || state.toLowerCase(java.util.Locale.ROOT).contains("synced")
                ? "nexus-trend-up" : "nexus-trend-neutral");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(8, name, spacer, value);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Lists each attention signal whose value is above zero, in field order. A signal with value 3
     * becomes a row stamped "3 item(s)"; zero or missing values are left out. A non-object node or
     * all-zero values fall back to muted text.
     */
    private void populateUrgentRail(JsonNode attention) {
        urgentRail.getChildren().clear();
        if (!attention.isObject()) {
            urgentRail.getChildren().add(mutText("No attention signal data in this snapshot."));
            return;
        }
        attention.fields().forEachRemaining(entry -> {
            JsonNode signal = entry.getValue();
            if (signal.path("value").asLong(0) > 0) {
                urgentRail.getChildren().add(feedRow(
                        signal.path("label").asText("Attention"),
                        signal.path("caption").asText("Review required"),
                        formatWhole(signal.path("value").asLong()) + " item(s)"));
            }
        });
        if (urgentRail.getChildren().isEmpty()) {
            urgentRail.getChildren().add(mutText("No urgent analytics signals right now."));
        }
    }

    /**
     * Ranks groups by activity, highest first, and shows the top five with ranks starting at 1.
     * List.sort is stable, so tied groups keep their order from the snapshot.
     */
    private void populateTopGroups(JsonNode groups) {
        topGroupsPanel.getChildren().clear();
        List<JsonNode> rows = new ArrayList<>();
        groups.forEach(rows::add);
        rows.sort(Comparator.comparingLong(this::groupActivity).reversed());
        int rank = 1;
        for (JsonNode row : rows.stream().limit(5).toList()) {
            topGroupsPanel.getChildren().add(groupRow(rank++, row));
        }
        if (topGroupsPanel.getChildren().isEmpty()) {
            topGroupsPanel.getChildren().add(mutText("No course groups yet."));
        }
    }

    private Node groupRow(int rank, JsonNode row) {
        Label no = new Label(String.valueOf(rank));
        no.setStyle("-fx-font-weight: 900;");
        Label name = new Label(row.path("group").path("name").asText("Course group"));
        name.setStyle("-fx-font-weight: 700;");
        Label count = new Label(formatWhole(groupActivity(row)));
        count.getStyleClass().add("nexus-trend-neutral");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox line = new HBox(8, no, name, spacer, count);
        line.setAlignment(Pos.CENTER_LEFT);
        return line;
    }

    /**
     * Activity is topics plus replies plus quiz attempts, each defaulting to 0; for example 2, 5
     * and 1 give 8.
     */
    private long groupActivity(JsonNode row) {
        return row.path("topics").asLong(0) + row.path("replies").asLong(0)
                + row.path("quiz_attempts").asLong(0);
    }

    /**
     * Walks the labels from newest to oldest and stops after six rows, so the newest period is
     * listed first. Each row sums five series at the same index. A series shorter than the labels
     * adds 0 for the missing indexes.
     */
    private void populateTimeline(JsonNode trend) {
        timelinePanel.getChildren().clear();
        JsonNode labels = trend.path("labels");
        for (int i = labels.size() - 1; i >= 0 && timelinePanel.getChildren().size() < 6; i--) {
            long total = 0;
            total += seriesAt(trend, "topics", i);
            total += seriesAt(trend, "replies", i);
            total += seriesAt(trend, "messages", i);
            total += seriesAt(trend, "quiz_attempts", i);
            total += seriesAt(trend, "new_users", i);
            timelinePanel.getChildren().add(feedRow(labels.get(i).asText(),
                    formatWhole(total) + " platform events", "period day"));
        }
        if (timelinePanel.getChildren().isEmpty()) {
            timelinePanel.getChildren().add(mutText("No timeline data yet."));
        }
    }

    /**
     * Without has_data the panel shows only a note and the density strip. Otherwise it adds the
     * peak label and count, the range total and a per-type breakdown, all with numeric defaults of
     * 0.
     */
    private void populatePeakWindow(JsonNode peak, JsonNode trend) {
        peakPanel.getChildren().clear();
        if (!peak.path("has_data").asBoolean(false)) {
            peakPanel.getChildren().add(mutText("No platform activity was recorded in this selected range."));
            peakPanel.getChildren().add(miniDensityStrip(trend));
            return;
        }
        peakPanel.getChildren().add(bigNumber(peak.path("label").asText("Peak hour"),
                formatWhole(peak.path("value").asLong(0)) + " events"));
        peakPanel.getChildren().add(mutText("Exact one-hour window on " + peak.path("date_label").asText("selected date")
                + ". " + formatWhole(peak.path("total_events").asLong(0)) + " total event(s) in range."));
        JsonNode breakdown = peak.path("breakdown");
        peakPanel.getChildren().add(metricLine("Discussions", formatWhole(breakdown.path("topics").asLong(0))));
        peakPanel.getChildren().add(metricLine("Replies", formatWhole(breakdown.path("replies").asLong(0))));
        peakPanel.getChildren().add(metricLine("Messages", formatWhole(breakdown.path("messages").asLong(0))));
        peakPanel.getChildren().add(metricLine("Quiz attempts", formatWhole(breakdown.path("quiz_attempts").asLong(0))));
        peakPanel.getChildren().add(metricLine("New users", formatWhole(breakdown.path("new_users").asLong(0))));
        peakPanel.getChildren().add(miniDensityStrip(trend));
    }

    /**
     * Draws one bar per period, summing the same five series as the timeline. max starts at 1 so
     * an all-zero range does not divide by zero. It is taken over every period, so a peak outside
     * the drawn window still sets the scale.
     */
    private Node miniDensityStrip(JsonNode trend) {
        HBox bars = new HBox(3);
        JsonNode labels = trend.path("labels");
        long max = 1;
        List<Long> values = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            long total = seriesAt(trend, "topics", i) + seriesAt(trend, "replies", i)
                    + seriesAt(trend, "messages", i) + seriesAt(trend, "quiz_attempts", i)
                    + seriesAt(trend, "new_users", i);
            values.add(total);
            max = Math.max(max, total);
        }
        // Only the most recent 18 periods are drawn
        for (long value : values.stream().skip(Math.max(0, values.size() - 18)).toList()) {
            Region bar = new Region();
            // Heights run from 14 to 58 pixels: with max 20, a period with 5 events gets 14 + 44 ×
            // 0.25 = 25 pixels.
            bar.setPrefSize(7, 14 + 44 * ((double) value / max));
            bar.setStyle("-fx-background-color: #0f172a; -fx-background-radius: 2; -fx-opacity: "
                    + (value == 0 ? "0.12" : "0.72") + ";");
            bars.getChildren().add(bar);
        }
        bars.setAlignment(Pos.BOTTOM_LEFT);
        return bars;
    }

    /**
     * Fills four percentage bars and an optional distribution line. Values are read as percentages
     * on a 0–100 scale, and progressRow clamps the bar but prints the raw number.
     */
    private void populateEngagement(JsonNode summary, JsonNode quiz, JsonNode moderation, JsonNode engagement) {
        engagementPanel.getChildren().clear();
        double participation = summary.path("participation_score_avg").path("current").asDouble(0);
        double completion = quiz.path("completion_rate").asDouble(0);
        double passRate = quiz.path("pass_rate").asDouble(0);
        long pending = moderation.path("pending_reports").asLong(0);
        long resolved = moderation.path("resolved_reports").asLong(0);
        // Resolution rate is resolved over pending plus resolved, shown as 100 when both are 0.
        // For example 3 pending and 9 resolved give 75.
        double resolutionRate = pending + resolved == 0 ? 100 : resolved * 100.0 / (pending + resolved);
        engagementPanel.getChildren().add(progressRow("Participation", participation));
        engagementPanel.getChildren().add(progressRow("Quiz completion", completion));
        engagementPanel.getChildren().add(progressRow("Pass rate", passRate));
        engagementPanel.getChildren().add(progressRow("Report resolution", resolutionRate));
        if (engagement.isObject()) {
            // Counts highly active and active users as "active", out of the four buckets together;
            // 4 + 6 active with 5 moderate and 5 low reads "10 of 20".
            long active = engagement.path("highly_active").asLong(0) + engagement.path("active").asLong(0);
            long total = active + engagement.path("moderate").asLong(0) + engagement.path("low").asLong(0);
            engagementPanel.getChildren().add(mutText(formatWhole(active) + " of "
                    + formatWhole(total) + " scored users are active or highly active."));
        }
    }

    /**
     * Rebuilds the workspace: an intro note, buttons that open web paths, and eight summary
     * sections. Sections whose data is absent pass bare Region placeholders, which
     * workspaceSection drops, so a section can shrink to its heading and notes.
     */
    private void populateCompleteWorkspace(JsonNode data) {
        analyticsWorkspacePanel.getChildren().clear();
        JsonNode summary = data.path("summary");
        JsonNode trend = data.path("trend");
        JsonNode quiz = data.path("quiz_performance");
        JsonNode moderation = data.path("moderation");
        JsonNode engagement = data.path("engagement");

        analyticsWorkspacePanel.getChildren().add(mutText("Full analytics remain available from the desktop entry point. "
                + "Compact summaries below use the same latest snapshot; deeper filtering, printing, "
                + "and exports open the corresponding web workspace."));
        HBox actions = new HBox(8,
                webAction("Open Web Analytics", "/admin/analytics"),
                webAction("Export CSV", "/admin/analytics/export"),
                webAction("Print Report", "/admin/analytics"),
                webAction("Participation Leaderboard", "/participation-leaderboard"));
        actions.setAlignment(Pos.CENTER_LEFT);
        analyticsWorkspacePanel.getChildren().add(actions);

        FlowPane sections = new FlowPane(12, 12);
        sections.setPrefWrapLength(980);
        sections.getChildren().addAll(
                workspaceSection("Summary Statistics",
                        metricLine("Active users", formatWhole(currentMetric(summary, "active_users"))),
                        metricLine("New users", formatWhole(currentMetric(summary, "new_users"))),
                        metricLine("Discussions", formatWhole(currentMetric(summary, "topics_created"))),
                        metricLine("Replies", formatWhole(currentMetric(summary, "replies_posted"))),
                        metricLine("Messages", formatWhole(seriesTotal(trend, "messages"))),
                        metricLine("Quiz attempts", formatWhole(currentMetric(summary, "quiz_attempts")))),
                workspaceSection("Filters and Comparisons",
                        metricLine("Date range", data.path("days").asText("30") + " day snapshot"),
                        metricLine("Comparison", "Current period vs previous period"),
                        metricLine("Group/role/category", "Open full web workspace for scoped filtering"),
                        metricLine("Permission", "Admin-only analytics gate")),
                workspaceSection("Course Groups Overview",
                        metricLine("Groups tracked", formatWhole(data.path("course_groups").size())),
                        metricLine("Most active group", topGroupName(data.path("course_groups"))),
                        webAction("View all groups", "/admin/groups")),
                workspaceSection("Participation Distributions",
                        engagement.isObject()
                                ? metricLine("Highly active", formatWhole(engagement.path("highly_active").asLong(0)))
                                : mutText("No scored-user distribution yet."),
                        engagement.isObject()
                                ? metricLine("Active", formatWhole(engagement.path("active").asLong(0)))
                                : mutText("Participation-score distribution appears after scores are computed."),
                        engagement.isObject()
                                ? metricLine("Moderate", formatWhole(engagement.path("moderate").asLong(0)))
                                : new Region(),
                        engagement.isObject()
                                ? metricLine("Low", formatWhole(engagement.path("low").asLong(0)))
                                : new Region()),
                workspaceSection("Top Contributors",
                        contributorLines(data.path("top_contributors")),
                        webAction("Open leaderboard", "/participation-leaderboard")),
                workspaceSection("Quiz Performance",
                        quiz.path("has_data").asBoolean(false)
                                ? metricLine("Average score", quiz.path("average_score").asText("0") + "%")
                                : mutText("No quizzes yet."),
                        quiz.path("has_data").asBoolean(false)
                                ? metricLine("Pass rate", quiz.path("pass_rate").asText("0") + "%")
                                : mutText("Quiz completion and performance summaries appear after attempts."),
                        quiz.path("has_data").asBoolean(false)
                                ? metricLine("Completion", quiz.path("completion_rate").asText("0") + "%")
                                : new Region(),
                        webAction("Quiz oversight", "/admin/quizzes")),
                workspaceSection("Reports and Moderation",
                        metricLine("Pending reports", formatWhole(moderation.path("pending_reports").asLong(0))),
                        metricLine("Resolved reports", formatWhole(moderation.path("resolved_reports").asLong(0))),
                        metricLine("Active moderations", formatWhole(moderation.path("active_moderations").asLong(0))),
                        webAction("Moderation queue", "/admin/moderation/center")),
                workspaceSection("Recommendation and Health",
                        metricLine("Insights", formatWhole(data.path("insights").size())),
                        metricLine("Health source", "Admin system-health workspace"),
                        webAction("Recommendations", "/admin/recommendations/operations-center"),
                        webAction("System health", "/admin/system-health")));
        analyticsWorkspacePanel.getChildren().add(sections);
    }

    /**
     * Adds each row under a heading in a fixed-width card, except plain Region placeholders. Those
     * are recognised by their exact class, the default computed sizes and the absence of the muted
     * style class.
     */
    private VBox workspaceSection(String title, Node... rows) {
        Label heading = new Label(title);
        heading.getStyleClass().add("nexus-section-heading");
        VBox box = new VBox(8, heading);
        box.setPrefWidth(300);
        box.setMinHeight(170);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("nexus-visual-card");
        for (Node row : rows) {
            // Bare placeholder regions (default size, not muted text) are skipped
            if (row.getClass() != Region.class
                    || ((Region) row).getPrefWidth() != Region.USE_COMPUTED_SIZE
                    || ((Region) row).getPrefHeight() != Region.USE_COMPUTED_SIZE
                    || row.getStyleClass().contains("nexus-inline-muted")) {
                box.getChildren().add(row);
            }
        }
        return box;
    }

    /**
     * Lists up to five contributors as "1. Name" with their score text; missing names and scores
     * fall back to "Contributor" and "0". With none it shows a muted note.
     */
    private Node contributorLines(JsonNode contributors) {
        VBox lines = new VBox(6);
        int rank = 1;
        for (JsonNode row : contributors) {
            if (rank > 5) {
                break;
            }
            String name = row.path("user").path("name").asText("Contributor");
            String score = row.path("score").asText("0");
            lines.getChildren().add(metricLine(rank++ + ". " + name, score + " score"));
        }
        if (lines.getChildren().isEmpty()) {
            lines.getChildren().add(mutText("Top contributors will appear once participation scores are computed."));
        }
        return lines;
    }

    private Node metricLine(String label, String value) {
        Label name = new Label(label);
        name.setWrapText(true);
        name.setStyle("-fx-font-size: 11px; -fx-font-weight: 700;");
        Label val = new Label(value);
        val.setWrapText(true);
        val.getStyleClass().add("nexus-trend-neutral");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(8, name, spacer, val);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Returns the first group with the highest activity. The start value of -1 lets a group with
     * zero activity still be chosen; an empty or missing list gives "No groups yet".
     */
    private String topGroupName(JsonNode groups) {
        JsonNode top = null;
        long topActivity = -1;
        for (JsonNode row : groups) {
            long activity = groupActivity(row);
            if (activity > topActivity) {
                top = row;
                topActivity = activity;
            }
        }
        return top == null ? "No groups yet" : top.path("group").path("name").asText("Course group");
    }

    /**
     * Buttons made here open web paths through DesktopFeatures instead of navigating inside the
     * desktop screens.
     */
    private Button webAction(String text, String path) {
        return actionButton(text, () -> DesktopFeatures.openWebPath(path));
    }

    private void togglePresentationMode() {
        if (presentationMode) {
            exitPresentationMode();
        } else {
            enterPresentationMode();
        }
    }

    /**
     * Sets the mode flag before showing the guide and focusing step 0, so the key filter reacts at
     * once. The 30-second auto-refresh restarts from zero on each entry.
     */
    private void enterPresentationMode() {
        presentationMode = true;
        presentationStep = 0;
        root.getStyleClass().add("nexus-presentation-mode");
        presentationGuide.setVisible(true);
        presentationGuide.setManaged(true);
        searchField.setVisible(false);
        searchField.setManaged(false);
        // wireBack bound visible (and managed to it); unbound here, bound again on exit.
        backButton.visibleProperty().unbind();
        backButton.setVisible(false);
        presentationButton.setText("Exit Presentation");
        presentationRefreshTimer.playFromStart();
        if (getScene() != null && getScene().getWindow() instanceof Stage stage) {
            stage.setFullScreenExitHint("Press Esc to exit presentation mode");
            // The stage's own full-screen exit key is disabled; Esc reaches the scene key filter
            // instead, which leaves presentation mode and full screen together.
            stage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
            stage.setFullScreen(true);
        }
        focusPresentationStep(0);
    }

    /**
     * Undoes enterPresentationMode step by step. Calling wireBack again restores the back button
     * binding that was removed on entry; the refresh timer stops so syncs return to manual only.
     */
    private void exitPresentationMode() {
        presentationMode = false;
        clearPresentationFocus();
        root.getStyleClass().remove("nexus-presentation-mode");
        presentationGuide.setVisible(false);
        presentationGuide.setManaged(false);
        searchField.setVisible(true);
        searchField.setManaged(true);
        NavigationController.get().wireBack(backButton);
        presentationButton.setText("Presentation Mode");
        presentationRefreshTimer.stop();
        if (getScene() != null && getScene().getWindow() instanceof Stage stage) {
            stage.setFullScreen(false);
        }
    }

    /**
     * Runs as a scene event filter, so it sees keys before the focused control does. Consumed
     * events stop arrow and page keys from also moving focus or scrolling. Outside presentation
     * mode it lets everything through.
     */
    private void handlePresentationKey(KeyEvent event) {
        if (!presentationMode) {
            return;
        }
        if (event.getCode() == KeyCode.ESCAPE) {
            exitPresentationMode();
            event.consume();
        } else if (event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.DOWN
                || event.getCode() == KeyCode.PAGE_DOWN) {
            focusPresentationStep(presentationStep + 1);
            event.consume();
        } else if (event.getCode() == KeyCode.LEFT || event.getCode() == KeyCode.UP
                || event.getCode() == KeyCode.PAGE_UP) {
            focusPresentationStep(presentationStep - 1);
            event.consume();
        }
    }

    /**
     * Highlights one target and the matching guide button. The index wraps with floorMod, so with
     * ten targets -1 becomes 9 and 10 becomes 0. Returns early when the targets list is empty, for
     * example on the access-denied path.
     */
    private void focusPresentationStep(int index) {
        if (presentationTargets.isEmpty()) {
            return;
        }
        clearPresentationFocus();
        presentationStep = Math.floorMod(index, presentationTargets.size());
        Node target = presentationTargets.get(presentationStep);
        target.getStyleClass().add("nexus-presentation-focus");
        // Panes and cards are not focus-traversable by default, so this is needed for requestFocus
        // to take effect on them.
        target.setFocusTraversable(true);
        target.requestFocus();
        for (int i = 0; i < presentationGuide.getChildren().size(); i++) {
            Node child = presentationGuide.getChildren().get(i);
            child.getStyleClass().remove("nexus-btn-primary");
            if (i == presentationStep) {
                child.getStyleClass().add("nexus-btn-primary");
            }
        }
    }

    /**
     * Removes every highlight rather than tracking the previous one, so a stale style cannot
     * linger after wrap-around or exit.
     */
    private void clearPresentationFocus() {
        for (Node target : presentationTargets) {
            target.getStyleClass().remove("nexus-presentation-focus");
        }
        for (Node child : presentationGuide.getChildren()) {
            child.getStyleClass().remove("nexus-btn-primary");
        }
    }

    /**
     * Formats the local time with month, day, year and seconds; called every tick by
     * presentationClockTimer and once at build time.
     */
    private void updatePresentationClock() {
        presentationClock.setText("Now " + java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm:ss")));
    }

    /**
     * The fill width is bound to the track width times the value clamped to 0–100, so it tracks
     * resizing. For 62.4 the fill covers 62.4% and the label reads "62%"; for 130 the bar is full
     * while the label still reads "130%".
     */
    private Node progressRow(String label, double value) {
        Label name = new Label(label);
        name.setMinWidth(104);
        name.setStyle("-fx-font-size: 11px; -fx-font-weight: 700;");
        Region track = new Region();
        track.setPrefHeight(7);
        track.setMaxWidth(Double.MAX_VALUE);
        track.setStyle("-fx-background-color: #e5e7eb; -fx-background-radius: 999;");
        Region fill = new Region();
        fill.setPrefHeight(7);
        fill.prefWidthProperty().bind(track.widthProperty().multiply(Math.max(0, Math.min(100, value)) / 100.0));
        fill.setStyle("-fx-background-color: #0f172a; -fx-background-radius: 999;");
        StackPane stack = new StackPane(track, fill);
        stack.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(stack, Priority.ALWAYS);
        Label pct = new Label(Math.round(value) + "%");
        pct.getStyleClass().add("nexus-inline-muted");
        HBox row = new HBox(8, name, stack, pct);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Shows six fixed chips, recomputed from the same summary, trend, moderation and group values
     * the other panels use.
     */
    private void populateTicker(JsonNode data) {
        tickerItems.getChildren().clear();
        List<String> items = List.of(
                formatWhole(seriesTotal(data.path("trend"), "messages")) + " messages in range",
                formatWhole(currentMetric(data.path("summary"), "topics_created")) + " discussions created",
                formatWhole(currentMetric(data.path("summary"), "replies_posted")) + " replies posted",
                formatWhole(currentMetric(data.path("summary"), "quiz_attempts")) + " quiz attempts",
                formatWhole(data.path("moderation").path("resolved_reports").asLong(0)) + " reports resolved",
                formatWhole(data.path("course_groups").size()) + " course groups tracked"
        );
        for (String item : items) {
            Label chip = new Label(item);
            chip.getStyleClass().add("nexus-trend-neutral");
            tickerItems.getChildren().add(chip);
        }
    }

    private Node bigNumber(String label, String value) {
        Label val = new Label(value);
        val.setStyle("-fx-font-size: 26px; -fx-font-weight: 900; -fx-text-fill: #0f172a;");
        Label cap = new Label(label);
        cap.getStyleClass().add("nexus-inline-muted");
        return new VBox(2, val, cap);
    }

    private Label mutText(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("nexus-inline-muted");
        return label;
    }

    /**
     * Resets every card and panel to a dash or a muted note. setAll replaces old content, so
     * nothing from a previous snapshot is left showing. The map becomes a plain card, but
     * animations from an earlier map are not stopped here.
     */
    private void renderEmptyState() {
        for (StatCardTile card : List.of(usersOnlineCard, discussionsCard, messagesCard, repliesCard,
                quizAttemptsCard, registrationsCard, reportsCard)) {
            card.setValue("-");
            card.setTrend("Sync to load real data", "warning");
            card.setExamples(List.of());
        }
        mapHost.getChildren().setAll(panelCard("Nexus Live Map", mutText("Sync while online to load analytics."), 320));
        liveFeed.getChildren().setAll(mutText("No cached activity feed yet."));
        healthRail.getChildren().setAll(healthRow("Analytics snapshot", "No cache"));
        urgentRail.getChildren().setAll(mutText("No attention signals yet."));
        topGroupsPanel.getChildren().setAll(mutText("No cached groups yet."));
        timelinePanel.getChildren().setAll(mutText("No cached timeline yet."));
        peakPanel.getChildren().setAll(mutText("No cached activity window yet."));
        engagementPanel.getChildren().setAll(mutText("No cached engagement data yet."));
        tickerItems.getChildren().setAll(mutText("No cached ticker items yet."));
        analyticsWorkspacePanel.getChildren().setAll(mutText("No cached complete analytics workspace yet. Sync while online to load real values."));
    }

    /**
     * Reads summary[key].current. Numbers are rounded; text is parsed with any "%" removed, so
     * "12.6%" gives 13. Missing or unparsable values give 0.
     */
    private long currentMetric(JsonNode summary, String key) {
        JsonNode current = summary.path(key).path("current");
        if (current.isNumber()) {
            return Math.round(current.asDouble());
        }
        return Math.round(parseDouble(current.asText("0")));
    }

    /**
     * Rounds each entry before adding, so [1.4, 2.6] totals 1 + 3 = 4, not 4.0 rounded;
     * non-numeric entries count as 0.
     */
    private long seriesTotal(JsonNode trend, String key) {
        long total = 0;
        for (JsonNode value : trend.path("series").path(key)) {
            total += Math.round(value.asDouble(0));
        }
        return total;
    }

    /**
     * Returns the rounded last entry of series[key], or 0 when the series is missing, not an array
     * or empty.
     */
    private long lastSeriesValue(JsonNode trend, String key) {
        JsonNode values = trend.path("series").path(key);
        return values.isArray() && values.size() > 0 ? Math.round(values.get(values.size() - 1).asDouble(0)) : 0;
    }

    /**
     * Indexes outside the series count as 0, so series of different lengths can be summed index by
     * index without bounds errors.
     */
    private long seriesAt(JsonNode trend, String key, int index) {
        JsonNode values = trend.path("series").path(key);
        return values.isArray() && index >= 0 && index < values.size()
                ? Math.round(values.get(index).asDouble(0)) : 0;
    }

    /**
     * Blank, null or unparsable text gives 0 instead of throwing, so one bad snapshot field cannot
     * stop the render.
     */
    private double parseDouble(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Double.parseDouble(value.replace("%", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * US grouping keeps output the same on every machine locale: 12345 becomes "12,345".
     */
    private String formatWhole(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    private void openExportUrl() {
        // Trailing slashes are stripped from the configured base so joining the path never
        // produces a double slash. If the platform cannot browse, nothing happens and the status
        // text is left unchanged.
        String url = AppConfig.get().getWebUrl().replaceAll("/+$", "") + "/admin/analytics/export";
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                statusLabel.setText("Opening export in browser...");
            }
        } catch (IOException | RuntimeException e) {
            statusLabel.setText("Could not open export.");
        }
    }

    /**
     * Runs CacheService.syncNow on a daemon thread so the UI stays responsive and the thread
     * cannot keep the application alive on exit. The refresh button stays disabled for the whole
     * run, which also makes the presentation timer skip its ticks.
     */
    private void syncAndRefresh() {
        statusLabel.setText("Syncing...");
        refreshButton.setDisable(true);
        Task<SyncStatus> task = new Task<>() {
            @Override
            protected SyncStatus call() {
                return CacheService.get().syncNow();
            }
        };
        // Task callbacks run on the FX thread. Online state is updated before the cache reload
        // because loadFromCache derives snapshotState from it. Running the reload and status pulse
        // later lets the sync message replace the status text populate just wrote.
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            SyncStatus status = task.getValue();
            currentlyOnline = status.online();
            snapshotState = status.online() ? "Live" : "Cached";
            offlineBadge.update(status.online());
            Platform.runLater(() -> {
                loadFromCache();
                pulseStatusLabel(status.message());
            });
        });
        // A failed sync re-renders the cached snapshot and marks it as a cached, offline
        // snapshot.
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            currentlyOnline = false;
            snapshotState = "Cached";
            offlineBadge.update(false);
            // loadFromCache writes its own status text first; the line after it replaces that with
            // the failure message.
            loadFromCache();
            statusLabel.setText("Sync failed - showing cached snapshot.");
        });
        Thread thread = new Thread(task, "admin-analytics-sync");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sets the text, then fades the label from 55% to full opacity over 260 ms so the new message
     * is noticed.
     */
    private void pulseStatusLabel(String text) {
        statusLabel.setText(text);
        FadeTransition fade = new FadeTransition(Duration.millis(260), statusLabel);
        fade.setFromValue(0.55);
        fade.setToValue(1.0);
        fade.play();
    }

    /**
     * One map node: its title, preformatted value text and top-left pixel position inside the map
     * pane.
     */
    private record MapNodeSpec(String title, String value, double x, double y) {
    }
}
