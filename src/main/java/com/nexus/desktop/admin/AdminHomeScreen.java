/*
 * Builds the admin dashboard. If the session lacks the admin role it shows an access-denied view
 * instead. Otherwise it lays out a hero banner, four metric tiles, several groups of action cards
 * and a set of charts inside a scroll pane. It then starts a background thread that fetches system
 * health and moderation stats, retrying on failure. Each result is posted to the FX thread, where
 * it fills the cached counter fields, tile values and card subtitles, stamps the status label and
 * redraws the charts from those fields. Most action cards open another screen through
 * NavigationController; the participation card instead confirms and posts a recalculation request.
 */
package com.nexus.desktop.admin;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.admin.ModerationCenterEnvelope;
import com.nexus.desktop.api.dto.admin.SystemHealthEnvelope;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.AdminApiService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.ActionCardButton;
import com.nexus.desktop.ui.components.AnalyticsVisuals;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.StatCardTile;

import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The whole screen is built once, from the constructor. The BorderPane center ends up holding
 * either the access-denied node or the scrolling dashboard, never both.
 */
public final class AdminHomeScreen extends BorderPane {

    /**
     * Tiles start with empty values. loadMetrics switches them to their loading state and later
     * fills them from the API callbacks.
     */
    private final StatCardTile totalUsersCard = new StatCardTile("", "purple", "Total users");
    private final StatCardTile activeNowCard = new StatCardTile("", "amber", "Active now");
    private final StatCardTile messagesCard = new StatCardTile("", "blue", "Messages");
    private final StatCardTile pendingReportsCard = new StatCardTile("", "red", "Pending reports");
    /**
     * This placeholder text is replaced as soon as loadMetrics runs. It is later replaced by the
     * timestamped text from updateLiveStatus.
     */
    private final Label liveStatusLabel = new Label("Preparing live platform data...");

    /**
     * The action card fields are assigned by the build methods, not at declaration. The runLater
     * callbacks in loadMetrics dereference them, so every build method must run before
     * loadMetrics. On the access-denied path they stay null, but loadMetrics is not called there.
     */
    private ActionCardButton usersAction;
    private ActionCardButton topicsAction;
    private ActionCardButton moderationAction;
    private ActionCardButton lecturersAction;
    private ActionCardButton supportAction;
    private ActionCardButton failedJobsAction;
    private ActionCardButton healthAction;
    private ActionCardButton analyticsAction;
    private ActionCardButton groupsAction;
    private ActionCardButton topicConsoleAction;
    private ActionCardButton quizzesAction;
    private ActionCardButton noticesAction;
    private ActionCardButton taxonomyAction;
    private ActionCardButton recommendationAction;
    private ActionCardButton participationAction;
    private ActionCardButton auditAction;
    private ActionCardButton policyAction;
    private ActionCardButton archiveAction;
    private ActionCardButton desktopAction;
    /**
     * A single pane is reused for the charts; redrawOperationalVisuals replaces its children on
     * each refresh.
     */
    private final FlowPane operationalVisuals = new FlowPane(14, 14);

    /**
     * -1 marks "no health data yet". The active presence chart shows a waiting message while this
     * is negative, and the percentage math treats any value of zero or below as 0%.
     */
    private long totalUsers = -1;
    /**
     * These counters stay at 0 until a successful callback copies API values in. They are only
     * written inside Platform.runLater, so the redraw always reads them on the FX thread.
     */
    private long activeSessions;
    private long messagesTotal;
    private long messagesToday;
    private long queueWaiting;
    private long queueProcessing;
    private long queueRetrying;
    private long queueFailed;
    private long failedLogins24h;
    private long blockedUsers;
    private long adminLoginsToday;
    /**
     * -1 marks "no moderation data yet". The moderation bars clamp it to 0 with Math.max, so the
     * sentinel never reaches the chart.
     */
    private long pendingReports = -1;
    private long reportsToday;
    private long aiPending;
    private long actionedTotal;

    public AdminHomeScreen() {
        onShow();
    }

    private void onShow() {
        // The role check runs before any layout is built. A non-admin therefore never triggers the
        // API requests in loadMetrics.
        if (!RoleGuard.isAdmin()) {
            setCenter(RoleGuard.accessDeniedView("admin"));
            return;
        }

        VBox content = new VBox(18);
        content.setPadding(new Insets(24));
        content.getStyleClass().add("nexus-dashboard");

        content.getChildren().add(buildHero());
        content.getChildren().add(sectionLabel("Live platform pulse"));

        FlowPane metrics = new FlowPane(12, 12,
                totalUsersCard, activeNowCard, messagesCard, pendingReportsCard);
        // The wrap length tracks the screen width minus a fixed 72-pixel allowance, so the tiles
        // reflow into more rows as the window narrows. Every other card pane uses the same
        // binding.
        metrics.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        content.getChildren().add(metrics);

        liveStatusLabel.getStyleClass().add("nexus-live-status");
        content.getChildren().add(liveStatusLabel);

        content.getChildren().add(sectionLabel("Quick decisions"));
        content.getChildren().add(buildQuickDecisions());

        content.getChildren().add(sectionLabel("Operational visuals"));
        operationalVisuals.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        // Drawn once with the sentinel and zero values, so the section shows placeholder charts
        // before any data arrives.
        redrawOperationalVisuals();
        content.getChildren().add(operationalVisuals);

        content.getChildren().add(sectionLabel("Core command"));
        content.getChildren().add(buildActions());
        content.getChildren().add(sectionLabel("Whole-system administration"));
        content.getChildren().add(buildSystemActions());
        content.getChildren().add(sectionLabel("Risk, policy, and release operations"));
        content.getChildren().add(buildRiskActions());

        DashboardScrollPane scroll = new DashboardScrollPane(content);
        setCenter(scroll);

        // Must stay last: the callbacks it schedules write into the tiles and action cards created
        // above.
        loadMetrics();
    }

    private Node buildHero() {
        // The name feeds both the greeting and initialsOf. initialsOf turns a null or blank name
        // into "?".
        String name = UserSession.get().getName();

        Label kicker = new Label("ADMIN COMMAND CENTER");
        kicker.getStyleClass().add("nexus-hero-kicker");

        Label title = new Label("Command the whole Nexus system, " + name);
        title.getStyleClass().add("nexus-hero-title");

        Label subtitle = new Label("Govern accounts, content, course spaces, quizzes, announcements, moderation policy, recommendations, audit trails, archive recovery, and desktop distribution from one admin cockpit.");
        subtitle.getStyleClass().add("nexus-hero-subtitle");
        subtitle.setWrapText(true);

        VBox copy = new VBox(5, kicker, title, subtitle);
        HBox.setHgrow(copy, Priority.ALWAYS);

        Node avatar = AvatarNodes.hero(initialsOf(name), UserSession.get().getAvatarUrl());

        HBox hero = new HBox(18, copy, avatar);
        hero.setAlignment(Pos.CENTER_LEFT);
        hero.getStyleClass().add("nexus-hero");
        return hero;
    }

    private Node buildActions() {
        // Subtitles written as "Loading..." are placeholders that the metrics callbacks overwrite.
        // Descriptive subtitles, such as the one on Topics, are overwritten only on the moderation
        // path.
        usersAction = action("blue", "Users", "Loading latest user count...", AdminUsersScreen::new);
        topicsAction = action("amber", "Topics", "Lock, hide, pin, feature, or archive topics.", AdminTopicsScreen::new);
        healthAction = action("green", "System Health", "Loading current platform state...", AdminSystemHealthScreen::new);
        analyticsAction = action("purple", "Analytics", "Open engagement, activity, and quiz insights.", AdminAnalyticsScreen::new);

        FlowPane actions = new FlowPane(14, 14);
        actions.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        actions.getChildren().addAll(usersAction, topicsAction, healthAction, analyticsAction);
        return actions;
    }

    private Node buildQuickDecisions() {
        moderationAction = action("red", "Moderation Queue", "Loading moderation queue...", AdminModerationCenterScreen::new);
        // The lecturer and support subtitles are never updated by loadMetrics, so their text stays
        // static.
        lecturersAction = action("purple", "Lecturer Approvals", "Review and approve pending lecturer applications.", AdminWebConsoleScreen::lecturers);
        supportAction = action("blue", "Support Inbox", "Reply to support threads awaiting a response.", AdminWebConsoleScreen::support);
        failedJobsAction = action("amber", "Failed Jobs", "Loading queue failures...", AdminWebConsoleScreen::failedJobs);

        FlowPane actions = new FlowPane(14, 14);
        actions.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        // The display order differs from the creation order; Lecturer Approvals is placed first.
        actions.getChildren().addAll(lecturersAction, moderationAction, supportAction, failedJobsAction);
        return actions;
    }

    private Node buildSystemActions() {
        FlowPane actions = new FlowPane(14, 14);
        actions.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        groupsAction = action("green", "Course Groups", "Loading group and membership context...", AdminWebConsoleScreen::groups);
        // The moderation callback replaces this text with report counts, or with an "unavailable"
        // message.
        topicConsoleAction = action("blue", "Topic Console", "Live moderation context will appear after refresh.", AdminWebConsoleScreen::topics);
        quizzesAction = action("amber", "Quizzes", "Loading assessment activity context...", AdminWebConsoleScreen::quizzes);
        noticesAction = action("purple", "New Announcement", "Loading announcement context...", AdminWebConsoleScreen::notices);
        taxonomyAction = action("blue", "Categories & Keywords", "Loading taxonomy and policy context...", AdminWebConsoleScreen::categoriesAndTags);
        recommendationAction = action("purple", "Recommendation Ops", "Loading engine health...", AdminRecommendationAnalyticsScreen::new);
        // Built directly rather than through action(), so a click runs recalculateParticipation
        // instead of navigating to another screen.
        participationAction = new ActionCardButton("", "Recalculate Participation",
                "Uses live course-group scoring operations.", "red", this::recalculateParticipation);
        actions.getChildren().addAll(topicConsoleAction, groupsAction, quizzesAction, noticesAction,
                taxonomyAction, recommendationAction, participationAction);
        return actions;
    }

    private Node buildRiskActions() {
        FlowPane actions = new FlowPane(14, 14);
        actions.prefWrapLengthProperty().bind(widthProperty().subtract(72));
        auditAction = action("red", "Audit & Logs", "Loading login and queue pressure...", AdminWebConsoleScreen::auditAndLogs);
        policyAction = action("red", "Moderation Policy", "Loading AI review queue...", AdminWebConsoleScreen::moderationPolicy);
        archiveAction = action("amber", "Archive & Recovery", "Loading storage and record context...", AdminWebConsoleScreen::archiveRecovery);
        desktopAction = action("green", "Desktop Release", "Loading platform handoff context...", AdminWebConsoleScreen::desktopDistribution);
        actions.getChildren().addAll(auditAction, policyAction, archiveAction, desktopAction);
        return actions;
    }

    private void loadMetrics() {
        // Tiles go into their loading state before the request thread starts, so stale values are
        // never shown as current.
        totalUsersCard.setLoading();
        activeNowCard.setLoading();
        messagesCard.setLoading();
        pendingReportsCard.setLoading();
        liveStatusLabel.setText("Refreshing from Nexus API...");

        // call() runs on the worker thread and performs blocking HTTP calls. All node updates
        // inside it are wrapped in Platform.runLater.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                // Health is fetched first, then moderation, one after the other. Each fetch can
                // take up to three attempts through withRetry, so the moderation results wait on
                // the health retries.
                ApiResponse<SystemHealthEnvelope> health = withRetry(AdminApiService.get()::getSystemHealth);
                ApiResponse<ModerationCenterEnvelope> moderation = withRetry(AdminApiService.get()::getModerationCenter);

                // The body is read on the worker thread; only the captured record is used inside
                // the FX-thread lambda.
                if (health.isSuccess()) {
                    SystemHealthEnvelope.SystemHealthData data = health.getBody().data();
                    Platform.runLater(() -> {
                        // These values are copied into fields so that redrawOperationalVisuals can
                        // rebuild the charts without needing the response object.
                        totalUsers = data.totalUsers();
                        activeSessions = data.activeSessions();
                        messagesTotal = data.messagesTotal();
                        messagesToday = data.messagesToday();
                        queueWaiting = data.queue().waiting();
                        queueProcessing = data.queue().processing();
                        queueRetrying = data.queue().retrying();
                        queueFailed = data.queue().failed();
                        failedLogins24h = data.security().failedLogins24h();
                        blockedUsers = data.security().blockedUsers();
                        adminLoginsToday = data.security().adminLoginsToday();

                        totalUsersCard.setValue(formatWhole(data.totalUsers()));
                        totalUsersCard.setTrend("Live registered accounts", "neutral");

                        usersAction.setSubtitle(formatWhole(data.totalUsers()) + " users  |  "
                                + formatWhole(data.activeSessions()) + " active now");

                        activeNowCard.setValue(formatWhole(data.activeSessions()));
                        // The trend turns "up" whenever there is at least one session; zero stays
                        // "neutral".
                        activeNowCard.setTrend("Current Sanctum sessions",
                                data.activeSessions() > 0 ? "up" : "neutral");

                        messagesCard.setValue(formatWhole(data.messagesTotal()));
                        messagesCard.setTrend(formatWhole(data.messagesToday()) + " today",
                                data.messagesToday() > 0 ? "up" : "neutral");

                        healthAction.setSubtitle(formatWhole(data.messagesToday()) + " messages today  |  "
                                + formatWhole(data.activeSessions()) + " active sessions");
                        analyticsAction.setSubtitle(formatWhole(data.messagesTotal()) + " total messages  |  "
                                + formatWhole(data.messagesToday()) + " today");
                        groupsAction.setSubtitle(formatWhole(data.activeSessions())
                                + " active sessions | " + formatWhole(data.totalUsers()) + " accounts");
                        quizzesAction.setSubtitle(formatWhole(data.database().totalRecords())
                                + " platform records | " + data.database().pingMs() + "ms DB");
                        noticesAction.setSubtitle("Create targeted announcements | "
                                + formatWhole(data.messagesToday()) + " messages today");
                        // This subtitle is overwritten by the moderation callback when that
                        // succeeds. Runnables passed to runLater run in the order they were
                        // posted, and health is posted first, so the moderation text ends up on
                        // screen.
                        taxonomyAction.setSubtitle(formatWhole(data.moderation().total())
                                + " moderated items | " + formatWhole(data.moderation().failed()) + " failed");
                        recommendationAction.setSubtitle(recommendationPreview(data));
                        participationAction.setSubtitle(formatWhole(data.activeSessions())
                                + " active now | recalc opens full action");
                        auditAction.setSubtitle(formatWhole(data.security().adminLoginsToday())
                                + " admin logins | " + formatWhole(data.security().failedLogins24h()) + " failed");
                        archiveAction.setSubtitle(formatWhole(data.database().totalRecords())
                                + " DB records | " + data.database().pingMs() + "ms ping");
                        desktopAction.setSubtitle("Live API online | "
                                + formatWhole(data.activeSessions()) + " active sessions");
                        // Example: with failedRecent 3 and failed 12 the card reads "3 failed in
                        // the last 30 min | 12 in 24h". With failedRecent 0 it reads "12 failed in
                        // the last 24h".
                        failedJobsAction.setSubtitle(data.queue().failedRecent() > 0
                                ? formatWhole(data.queue().failedRecent()) + " failed in the last 30 min | "
                                + formatWhole(data.queue().failed()) + " in 24h"
                                : formatWhole(data.queue().failed()) + " failed in the last 24h");
                        // The status is stamped and the charts are redrawn only after every field
                        // above has been assigned.
                        updateLiveStatus("System health");
                        redrawOperationalVisuals();
                    });
                } else {
                    // On health failure the cached counters are left unchanged and the charts are
                    // not redrawn. On a first load they keep their waiting text. The
                    // pending-reports tile and the moderation-driven subtitles are left to the
                    // moderation branch.
                    Platform.runLater(() -> {
                        totalUsersCard.setValue("Offline");
                        activeNowCard.setValue("-");
                        messagesCard.setValue("-");
                        totalUsersCard.setTrend("Live API unavailable", "warning");
                        activeNowCard.setTrend("Retry from System Health", "warning");
                        messagesCard.setTrend("No live message feed", "warning");
                        usersAction.setSubtitle("User data unavailable.");
                        healthAction.setSubtitle("Health data unavailable.");
                        groupsAction.setSubtitle("Live group context unavailable.");
                        quizzesAction.setSubtitle("Live quiz context unavailable.");
                        noticesAction.setSubtitle("Live announcement context unavailable.");
                        taxonomyAction.setSubtitle("Live taxonomy context unavailable.");
                        recommendationAction.setSubtitle("Recommendation engine unavailable.");
                        participationAction.setSubtitle("Live scoring context unavailable.");
                        auditAction.setSubtitle("Live audit context unavailable.");
                        archiveAction.setSubtitle("Live archive context unavailable.");
                        desktopAction.setSubtitle("Desktop release context unavailable.");
                        failedJobsAction.setSubtitle("Live queue context unavailable.");
                        updateLiveStatus("System health unavailable");
                    });
                }

                // Handled independently of the health result, so each half of the dashboard can
                // succeed or fail on its own.
                if (moderation.isSuccess()) {
                    ModerationCenterEnvelope.ModerationStatsDto stats = moderation.getBody().data().stats();
                    final long pendingReportsValue = stats.pendingReports();
                    Platform.runLater(() -> {
                        pendingReports = pendingReportsValue;
                        reportsToday = stats.reportsToday();
                        aiPending = stats.aiPending();
                        actionedTotal = stats.actionedTotal();
                        pendingReportsCard.setValue(formatWhole(pendingReportsValue));
                        // Zero pending reports gives "All clear" with an "up" tone; any other
                        // count gives "Needs review" with a warning tone.
                        pendingReportsCard.setTrend(pendingReportsValue == 0 ? "All clear" : "Needs review",
                                pendingReportsValue == 0 ? "up" : "warning");
                        moderationAction.setSubtitle(pendingReportsValue == 0
                                ? "No pending reports."
                                : formatWhole(pendingReportsValue) + " reports need review");
                        topicsAction.setSubtitle(formatWhole(stats.pendingReports())
                                + " pending reports | " + formatWhole(stats.aiPending()) + " AI reviews");
                        topicConsoleAction.setSubtitle(formatWhole(stats.reportsToday())
                                + " reports today | " + formatWhole(stats.actionedTotal()) + " actioned");
                        policyAction.setSubtitle(formatWhole(stats.aiPending())
                                + " AI pending | " + formatWhole(stats.pendingReports()) + " reports");
                        taxonomyAction.setSubtitle(formatWhole(stats.actionedTotal())
                                + " actioned | " + formatWhole(stats.reportsToday()) + " reports today");
                        updateLiveStatus("Moderation queue");
                        redrawOperationalVisuals();
                    });
                } else {
                    // This failure branch changes only text. The moderation counters keep their
                    // previous values (pendingReports stays -1 on a first load), and the charts
                    // are not redrawn.
                    Platform.runLater(() -> {
                        pendingReportsCard.setValue("-");
                        pendingReportsCard.setTrend("Queue unavailable", "warning");
                        moderationAction.setSubtitle("Moderation data unavailable.");
                        topicsAction.setSubtitle("Moderation context unavailable.");
                        topicConsoleAction.setSubtitle("Report context unavailable.");
                        policyAction.setSubtitle("AI moderation context unavailable.");
                    });
                }
                return null;
            }
        };

        // Each call starts a new named thread. Marking it daemon means a request still in flight
        // does not keep the JVM running when the app closes.
        Thread thread = new Thread(task, "admin-home-metrics");
        thread.setDaemon(true);
        thread.start();
    }

    private void redrawOperationalVisuals() {
        // Example: 150 sessions from 1,000 users gives 15.0%, shown as "15%" in blue; anything
        // above 20% turns the gauge green. The guard avoids dividing by zero and also covers the
        // -1 sentinel.
        double activePercent = totalUsers <= 0 ? 0 : activeSessions * 100.0 / totalUsers;
        var activeGauge = AnalyticsVisuals.progressGauge(Math.round(activePercent) + "%", activePercent, activePercent > 20 ? "green" : "blue");
        // The caption uses raw numbers, not formatWhole, so it shows no thousands separators.
        VBox activeCard = AnalyticsVisuals.chartCard("Active presence",
                totalUsers < 0 ? "Waiting for live system health."
                        : activeSessions + " active session(s) from " + totalUsers + " account(s).",
                activeGauge);

        // Example: 40 messages today out of 2,000 total gives 2.0%, labelled "2%". A total of zero
        // gives 0%.
        double messagePercent = messagesTotal <= 0 ? 0 : messagesToday * 100.0 / messagesTotal;
        var messageGauge = AnalyticsVisuals.progressGauge(Math.round(messagePercent) + "%", messagePercent, "purple");
        VBox messageCard = AnalyticsVisuals.chartCard("Message flow today",
                messagesToday + " message(s) today from " + messagesTotal + " total.",
                messageGauge);

        // Only pendingReports has a -1 sentinel; the other moderation counters start at 0, so they
        // need no clamp.
        VBox moderation = AnalyticsVisuals.horizontalBars("Moderation posture", List.of(
                new AnalyticsVisuals.Bar("Pending reports", Math.max(0, pendingReports), String.valueOf(Math.max(0, pendingReports)), "red"),
                new AnalyticsVisuals.Bar("Reports today", reportsToday, String.valueOf(reportsToday), "amber"),
                new AnalyticsVisuals.Bar("AI pending", aiPending, String.valueOf(aiPending), "purple"),
                new AnalyticsVisuals.Bar("Actioned", actionedTotal, String.valueOf(actionedTotal), "green")
        ));

        VBox queue = AnalyticsVisuals.horizontalBars("Queue and security pressure", List.of(
                new AnalyticsVisuals.Bar("Waiting jobs", queueWaiting, String.valueOf(queueWaiting), "blue"),
                new AnalyticsVisuals.Bar("Processing", queueProcessing, String.valueOf(queueProcessing), "green"),
                new AnalyticsVisuals.Bar("Retrying", queueRetrying, String.valueOf(queueRetrying), "amber"),
                new AnalyticsVisuals.Bar("Failed jobs", queueFailed, String.valueOf(queueFailed), "red"),
                new AnalyticsVisuals.Bar("Failed logins 24h", failedLogins24h, String.valueOf(failedLogins24h), "red"),
                new AnalyticsVisuals.Bar("Blocked users", blockedUsers, String.valueOf(blockedUsers), "amber"),
                new AnalyticsVisuals.Bar("Admin logins today", adminLoginsToday, String.valueOf(adminLoginsToday), "purple")
        ));

        // setAll swaps out the previous charts, so repeated redraws do not stack up nodes.
        operationalVisuals.getChildren().setAll(activeCard, messageCard, moderation, queue);
    }

    private void updateLiveStatus(String source) {
        // Uses local wall-clock time, for example "Live API data | Moderation queue refreshed
        // 14:05:09".
        liveStatusLabel.setText("Live API data | " + source + " refreshed "
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    private String recommendationPreview(SystemHealthEnvelope.SystemHealthData data) {
        // A null or empty engine list short-circuits to a fixed message before either stream runs.
        if (data.recommendationEngine() == null || data.recommendationEngine().isEmpty()) {
            return "No recommendation engine signals yet.";
        }
        // Counts components whose status is present but is not "healthy" in any letter case. A
        // component with a null status is not counted as needing attention.
        long attention = data.recommendationEngine().stream()
                .filter(card -> card.status() != null && !card.status().equalsIgnoreCase("healthy"))
                .count();
        // Takes the highest non-null latency, or 0 when every latency is null.
        long latency = data.recommendationEngine().stream()
                .filter(card -> card.latencyMs() != null)
                .mapToLong(SystemHealthEnvelope.RecommendationEngineCardDto::latencyMs)
                .max()
                .orElse(0);
        // Example: four components, one "degraded", with latencies 120, null, 340 and 90 give "1
        // component(s) need review | max 340ms". If all four are healthy the result is "4
        // components healthy | max 340ms".
        return attention == 0
                ? data.recommendationEngine().size() + " components healthy | max " + latency + "ms"
                : attention + " component(s) need review | max " + latency + "ms";
    }

    private String formatWhole(long value) {
        // The US locale gives comma grouping regardless of the machine's default locale; 1234567
        // becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    // Retries only network errors and server (5xx) failures, pausing between attempts.
    private static <T> ApiResponse<T> withRetry(Supplier<ApiResponse<T>> call) {
        // The first call always happens. At most two retries follow, pausing 300 ms and then 700
        // ms, so there are at most three calls in total.
        ApiResponse<T> result = call.get();
        int attempt = 0;
        long[] pausesMs = {300, 700};
        // A failure with a status below 500 that is not a network error, such as a 4xx, ends the
        // loop at once and returns that failure.
        while (!result.isSuccess() && attempt < pausesMs.length
                && (result.isNetworkError() || result.getStatusCode() >= 500)) {
            try {
                Thread.sleep(pausesMs[attempt]);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and the latest failed result is returned without
                // any further attempts.
                Thread.currentThread().interrupt();
                return result;
            }
            result = call.get();
            attempt++;
        }
        return result;
    }

    private void recalculateParticipation() {
        // The confirmation dialog blocks through showAndWait before any request is made.
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION,
                "Recalculate participation scores for every course group now? This may take a moment.",
                javafx.scene.control.ButtonType.YES, javafx.scene.control.ButtonType.NO);
        confirm.setHeaderText(null);
        com.nexus.desktop.ui.Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(choice -> {
            // Any choice other than YES ends here without sending the request.
            if (choice != javafx.scene.control.ButtonType.YES) return;
            javafx.concurrent.Task<com.nexus.desktop.services.ApiService.ApiResult<com.fasterxml.jackson.databind.JsonNode>> task
                    = new javafx.concurrent.Task<>() {
                @Override
                protected com.nexus.desktop.services.ApiService.ApiResult<com.fasterxml.jackson.databind.JsonNode> call() {
                    // Posts with an empty map as its body, on a background thread so the FX thread
                    // stays free.
                    return com.nexus.desktop.services.ApiService.get().post(
                            "/admin/operations/participation/recalculate", java.util.Map.of());
                }
            };
            // onSucceeded runs on the FX thread whenever call() returns, including when the API
            // reports failure. That case is handled by the message chosen below, not by onFailed.
            task.setOnSucceeded(e -> {
                var result = task.getValue();
                // A server-provided "message" is preferred when the request succeeded. Otherwise a
                // fixed success or failure text is chosen from the success flag.
                String message = result.success() && result.body() != null && result.body().has("message")
                        ? result.body().get("message").asText()
                        : (result.success() ? "Participation scores recalculated." : "Could not recalculate scores.");
                javafx.scene.control.Alert done = new javafx.scene.control.Alert(
                        javafx.scene.control.Alert.AlertType.INFORMATION, message, javafx.scene.control.ButtonType.OK);
                com.nexus.desktop.ui.Dialogs.theme(done);
                done.showAndWait();
            });
            // This handler is reached only when call() throws; a failed API result is handled by
            // onSucceeded.
            task.setOnFailed(e -> {
                javafx.scene.control.Alert fail = new javafx.scene.control.Alert(
                        javafx.scene.control.Alert.AlertType.ERROR,
                        "Could not recalculate scores.", javafx.scene.control.ButtonType.OK);
                com.nexus.desktop.ui.Dialogs.theme(fail);
                fail.showAndWait();
            });
            // Unlike the metrics thread, this thread is not marked as a daemon.
            new Thread(task, "admin-recalculate-participation").start();
        });
    }

    private ActionCardButton action(String tone, String title, String subtitle,
                                    java.util.function.Supplier<Node> screenSupplier) {
        // The supplier runs only when the card is clicked, so a fresh instance of the target
        // screen is built on every click.
        return new ActionCardButton("", title, subtitle, tone,
                () -> NavigationController.get().navigate(screenSupplier.get()));
    }

    private Label sectionLabel(String text) {
        // Locale.ROOT makes the upper-casing independent of the user's default locale.
        Label label = new Label(text.toUpperCase(Locale.ROOT));
        label.getStyleClass().add("nexus-dashboard-section");
        return label;
    }

    private String initialsOf(String name) {
        // Example: "  alex  river stone" yields "AR". A single word such as "sam" yields "S", and
        // a null or blank name yields "?".
        if (name == null || name.isBlank()) return "?";
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty()) initials.append(Character.toUpperCase(part.charAt(0)));
            // Stops after two initials, so long names never produce more than two letters.
            if (initials.length() == 2) break;
        }
        return initials.toString();
    }
}
