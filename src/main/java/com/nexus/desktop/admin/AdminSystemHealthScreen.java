/*
 * Shows an admin-only dashboard of system health: summary, queue and security stat cards plus
 * three component tables. The constructor builds the layout and tables once, then calls load,
 * which fetches a health envelope on a background thread. On success, populate writes every card
 * and table from the response. It also adds locally measured desktop-client rows. The refresh
 * button and the error view's retry both re-enter load, and loadedOnce decides whether a
 * full-screen loading view replaces the current content.
 */
package com.nexus.desktop.admin;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.admin.SystemHealthEnvelope;
import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.services.AdminApiService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.BadgeLabel;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;
import com.nexus.desktop.ui.components.StatCardTile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Each stat card is created once with its fixed badge text, color and caption; populate only
 * changes each card's value and trend, never the set of cards.
 */
public final class AdminSystemHealthScreen extends BorderPane {

    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    private final Button backButton = new Button("Back");

    private final StatCardTile systemStatusCard = new StatCardTile("OK", "green", "System status");
    private final StatCardTile activeSessionsCard = new StatCardTile("AU", "blue", "Active sessions");
    private final StatCardTile messagesTodayCard = new StatCardTile("MS", "blue", "Messages today");
    private final StatCardTile moderatedCard = new StatCardTile("MD", "purple", "Content moderated");
    private final StatCardTile pendingReviewsCard = new StatCardTile("RV", "amber", "Pending reviews");
    private final StatCardTile dbPingCard = new StatCardTile("DB", "slate", "DB response time");

    private final StatCardTile queueWaitingCard = new StatCardTile("QW", "slate", "Queue waiting");
    private final StatCardTile queueProcessingCard = new StatCardTile("QP", "blue", "Queue processing");
    private final StatCardTile queueFailedCard = new StatCardTile("QF", "red", "Queue failed");
    private final StatCardTile queueRetryingCard = new StatCardTile("QR", "amber", "Queue retrying");

    private final StatCardTile failedLoginsCard = new StatCardTile("FL", "red", "Failed logins (24h)");
    private final StatCardTile blockedUsersCard = new StatCardTile("BU", "red", "Blocked users");
    private final StatCardTile adminLoginsCard = new StatCardTile("AL", "slate", "Admin logins today");

    /**
     * All three tables share one row type and one column setup from buildCardTable, so backend
     * component rows and locally built client rows render the same way.
     */
    private final TableView<SystemHealthEnvelope.RecommendationEngineCardDto> serviceTable = new TableView<>();
    private final TableView<SystemHealthEnvelope.RecommendationEngineCardDto> infrastructureTable = new TableView<>();
    private final TableView<SystemHealthEnvelope.RecommendationEngineCardDto> desktopClientTable = new TableView<>();

    private final VBox root = new VBox(20);
    private DashboardScrollPane content;
    /**
     * Stays false until the first successful response, so only the very first load, or loads after
     * failures, hide the dashboard behind a loading view.
     */
    private boolean loadedOnce;

    /**
     * Non-admins get only the access-denied view; returning early skips building the layout,
     * wiring the buttons and loading, so no request is made.
     */
    public AdminSystemHealthScreen() {
        if (!RoleGuard.isAdmin()) {
            setCenter(RoleGuard.accessDeniedView("admin"));
            return;
        }
        // buildLayout must run before load, because load's success handler calls
        // setCenter(content) and content is only assigned there.
        buildLayout();
        buildCardTable(serviceTable);
        buildCardTable(infrastructureTable);
        buildCardTable(desktopClientTable);
        refreshButton.setOnAction(e -> load());
        NavigationController.get().wireBack(backButton);
        load();
    }

    private void buildLayout() {
        Label title = new Label("System Health");
        title.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, backButton, title, spacer, statusLabel, refreshButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");

        // Each card row's wrap length is bound to the screen width minus a fixed 72 pixels, so
        // cards reflow into more lines as the window narrows.
        FlowPane summaryCards = new FlowPane(12, 12,
                systemStatusCard, activeSessionsCard, messagesTodayCard,
                moderatedCard, pendingReviewsCard, dbPingCard);
        summaryCards.prefWrapLengthProperty().bind(widthProperty().subtract(72));

        Label queueHeading = new Label("Queue");
        queueHeading.getStyleClass().add("nexus-section-heading");
        FlowPane queueCards = new FlowPane(12, 12,
                queueWaitingCard, queueProcessingCard, queueFailedCard, queueRetryingCard);
        queueCards.prefWrapLengthProperty().bind(widthProperty().subtract(72));

        Label securityHeading = new Label("Security");
        securityHeading.getStyleClass().add("nexus-section-heading");
        FlowPane securityCards = new FlowPane(12, 12,
                failedLoginsCard, blockedUsersCard, adminLoginsCard);
        securityCards.prefWrapLengthProperty().bind(widthProperty().subtract(72));

        Label infraHeading = new Label("Infrastructure");
        infraHeading.getStyleClass().add("nexus-section-heading");
        VBox infraCard = new VBox(10, infraHeading, infrastructureTable);
        infraCard.getStyleClass().add("nexus-card");
        VBox.setVgrow(infrastructureTable, Priority.ALWAYS);

        Label servicesHeading = new Label("Recommendation Engine");
        servicesHeading.getStyleClass().add("nexus-section-heading");
        VBox servicesCard = new VBox(10, servicesHeading, serviceTable);
        servicesCard.getStyleClass().add("nexus-card");
        VBox.setVgrow(serviceTable, Priority.ALWAYS);

        Label clientHeading = new Label("Desktop Client");
        clientHeading.getStyleClass().add("nexus-section-heading");
        VBox clientCard = new VBox(10, clientHeading, desktopClientTable);
        clientCard.getStyleClass().add("nexus-card");
        VBox.setVgrow(desktopClientTable, Priority.ALWAYS);

        // Order of children here is the top-to-bottom order on screen; everything is wrapped in
        // one scroll pane so the tables stay reachable on short windows.
        root.setPadding(new Insets(16));
        root.getChildren().addAll(
                summaryCards, queueHeading, queueCards, securityHeading, securityCards,
                infraCard, servicesCard, clientCard);
        content = new DashboardScrollPane(root);

        setTop(toolbar);
        setCenter(content);
        getStyleClass().add("nexus-list-screen");
    }

    /**
     * Sets up the Component, Status and Detail columns on the given table; it is called once per
     * table, since calling it again would append duplicate columns.
     */
    private void buildCardTable(TableView<SystemHealthEnvelope.RecommendationEngineCardDto> table) {
        table.getStyleClass().add("nexus-table");
        table.setPrefHeight(220);

        TableColumn<SystemHealthEnvelope.RecommendationEngineCardDto, String> name = new TableColumn<>("Component");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        name.setPrefWidth(220);

        TableColumn<SystemHealthEnvelope.RecommendationEngineCardDto, String> status = new TableColumn<>("Status");
        status.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        status.setPrefWidth(100);
        // Maps the status text to a badge tone: "healthy" gives success, "warning" gives warning,
        // "offline" gives danger, and anything else, including null (treated as ""), gives
        // neutral.
        status.setCellFactory(col -> BadgeLabel.cell(value -> switch (value == null ? "" : value) {
            case "healthy" -> "success";
            case "warning" -> "warning";
            case "offline" -> "danger";
            case "unknown" -> "neutral";
            default -> "neutral";
        }));

        TableColumn<SystemHealthEnvelope.RecommendationEngineCardDto, String> detail = new TableColumn<>("Detail");
        detail.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().detail()));
        detail.setPrefWidth(360);

        table.getColumns().add(name);
        table.getColumns().add(status);
        table.getColumns().add(detail);
    }

    /**
     * Fetches fresh health data off the UI thread; the button stays disabled until either handler
     * runs, which prevents overlapping requests from the refresh button.
     */
    private void load() {
        statusLabel.setText("Loading...");
        refreshButton.setDisable(true);
        // After one success the old dashboard stays visible while refreshing, and only the status
        // label shows progress.
        if (!loadedOnce) {
            setCenter(new LoadingView("Loading system health..."));
        }

        Task<ApiResponse<SystemHealthEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<SystemHealthEnvelope> call() {
                return AdminApiService.get().getSystemHealth();
            }
        };

        // Task handlers run on the JavaFX application thread, so touching nodes here is allowed. A
        // non-success response replaces the center with an error view whose retry calls load
        // again.
        task.setOnSucceeded(event -> {
            refreshButton.setDisable(false);
            ApiResponse<SystemHealthEnvelope> response = task.getValue();
            if (response.isSuccess()) {
                loadedOnce = true;
                setCenter(content);
                populate(response.getBody().data());
            } else {
                setCenter(new ErrorStateView(
                        response.isNetworkError()
                                ? "This screen requires an internet connection to view system health."
                                : "Failed to load system health: " + response.getErrorMessage(),
                        this::load));
            }
        });
        // A thrown exception in the task only updates the label and re-enables refresh; the center
        // is left as it was.
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            statusLabel.setText("Failed to load system health.");
        });
        new Thread(task, "admin-system-health-load").start();
    }

    /**
     * Overall status is "Healthy" only when no recent queue job failed and the database ping is
     * under 300 ms; for example, a ping of 250 with zero recent failures reads Healthy even though
     * the DB card shows "Acceptable".
     */
    private void populate(SystemHealthEnvelope.SystemHealthData data) {
        boolean healthy = data.queue().failedRecent() == 0 && data.database().pingMs() < 300;
        systemStatusCard.setValue(healthy ? "Healthy" : "Attention");
        systemStatusCard.setTrend(healthy ? "All systems operational" : "Needs attention",
                healthy ? "up" : "warning");

        activeSessionsCard.setValue(String.valueOf(data.activeSessions()));
        activeSessionsCard.setTrend(data.totalUsers() + " total users", "neutral");

        messagesTodayCard.setValue(String.valueOf(data.messagesToday()));
        messagesTodayCard.setTrend(data.messagesTotal() + " total", "neutral");

        moderatedCard.setValue(String.valueOf(data.moderation().today()));
        moderatedCard.setTrend(data.moderation().successRatePercent() + "% success rate", "up");

        boolean pendingOk = data.moderation().pendingReviews() == 0;
        pendingReviewsCard.setValue(String.valueOf(data.moderation().pendingReviews()));
        pendingReviewsCard.setTrend(pendingOk ? "All caught up" : "Needs review", pendingOk ? "up" : "warning");

        // Ping bands: under 100 ms is Fast/up, 100 to 299 ms is Acceptable/warning, 300 ms or more
        // is Slow/down; a ping of exactly 100 therefore falls in Acceptable.
        long ping = data.database().pingMs();
        String pingTone = ping < 100 ? "up" : ping < 300 ? "warning" : "down";
        dbPingCard.setValue(ping + "ms");
        dbPingCard.setTrend(ping < 100 ? "Fast" : ping < 300 ? "Acceptable" : "Slow", pingTone);

        queueWaitingCard.setValue(String.valueOf(data.queue().waiting()));
        queueProcessingCard.setValue(String.valueOf(data.queue().processing()));
        queueFailedCard.setValue(String.valueOf(data.queue().failed()));
        // The failed card shows the total failed count, but its trend depends only on
        // failedRecent, so old failures alone still read "None".
        queueFailedCard.setTrend(data.queue().failedRecent() == 0 ? "None" : "Needs attention",
                data.queue().failedRecent() == 0 ? "up" : "down");
        queueRetryingCard.setValue(String.valueOf(data.queue().retrying()));

        failedLoginsCard.setValue(String.valueOf(data.security().failedLogins24h()));
        blockedUsersCard.setValue(String.valueOf(data.security().blockedUsers()));
        adminLoginsCard.setValue(String.valueOf(data.security().adminLoginsToday()));

        // setAll replaces the previous rows, so each refresh shows only the latest lists rather
        // than appending.
        serviceTable.getItems().setAll(data.recommendationEngine());
        infrastructureTable.getItems().setAll(data.infrastructure());
        // The desktop-client rows are rebuilt on every populate, so the local ping and file size
        // are measured again on each refresh.
        desktopClientTable.getItems().setAll(buildDesktopClientCards());

        // Lowercases generatedAt, replaces every "t" with a space and removes every "z" before
        // display; a null generatedAt would throw here.
        statusLabel.setText("Updated " + data.generatedAt().toLowerCase(Locale.ROOT).replace("t", " ")
                .replace("z", ""));
    }

    /**
     * Builds three rows from local checks: the local SQLite cache, the JavaFX and Java runtime
     * versions, and the configured API base URL.
     */
    private List<SystemHealthEnvelope.RecommendationEngineCardDto> buildDesktopClientCards() {
        List<SystemHealthEnvelope.RecommendationEngineCardDto> cards = new ArrayList<>();

        try {
            SqliteDataSource db = SqliteDataSource.get();
            // Times a trivial query to measure local database latency. Integer division truncates,
            // so 1,800,000 ns becomes 1 ms and anything under 1 ms shows 0.
            long start = System.nanoTime();
            db.query("SELECT 1", rs -> rs.getInt(1));
            long pingMs = (System.nanoTime() - start) / 1_000_000;
            File file = db.getDatabaseFile().toFile();
            // File size is shown in mebibytes with one decimal, for example 1,572,864 bytes gives
            // "1.5 MB"; Locale.ROOT keeps the decimal point independent of user locale.
            String sizeDetail = file.exists()
                    ? String.format(Locale.ROOT, "%.1f MB", file.length() / 1024.0 / 1024.0)
                    : "not yet created";
            cards.add(new SystemHealthEnvelope.RecommendationEngineCardDto(
                    "Local Cache (SQLite)", "healthy",
                    sizeDetail + ", " + db.getDatabaseFile(), pingMs));
        } catch (Exception e) {
            // Any exception from the data source, query or file lookup turns the cache row into an
            // offline entry carrying the exception message, and the remaining rows are still
            // added.
            cards.add(new SystemHealthEnvelope.RecommendationEngineCardDto(
                    "Local Cache (SQLite)", "offline", e.getMessage(), null));
        }

        // Status "unknown" maps to a neutral badge; missing system properties fall back to the
        // text "unknown".
        cards.add(new SystemHealthEnvelope.RecommendationEngineCardDto(
                "JavaFX Runtime", "unknown",
                "JavaFX " + System.getProperty("javafx.version", "unknown")
                        + " on Java " + System.getProperty("java.version", "unknown"), null));

        // Marked healthy without a separate check; this row is only built from populate, which
        // runs after a successful API response.
        cards.add(new SystemHealthEnvelope.RecommendationEngineCardDto(
                "API (Laravel)", "healthy",
                "Reachable at " + AppConfig.get().getBaseUrl(), null));

        return cards;
    }
}
