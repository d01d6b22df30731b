/*
 * Sets up the main shell for a lecturer session. The role and name come from UserSession, and the
 * sidebar and header shortcuts open lecturer, student and support screens. Badge counts come from
 * one notification poll, which runs at start and then on a Timeline every 30 seconds. Once the
 * realtime client reports a connection, that Timeline slows to every 5 minutes, while realtime
 * events on the user's private channel trigger the same poll in between. The Timeline lives in a
 * static field shared across sign-ins, so configuring again replaces the old poller rather than
 * adding a second one.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.lecturer.LecturerAnalyticsSummaryScreen;
import com.nexus.desktop.lecturer.LecturerQuizBuilderScreen;
import com.nexus.desktop.lecturer.TeachingAssistantScreen;
import com.nexus.desktop.models.NavItem;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.realtime.ReverbClient;
import com.nexus.desktop.services.NotificationApiService;
import com.nexus.desktop.student.StudentCourseGroupsScreen;
import com.nexus.desktop.student.StudentNotificationsScreen;
import com.nexus.desktop.student.StudentTopicsListScreen;
import com.nexus.desktop.support.AnnouncementsScreen;
import com.nexus.desktop.support.MessagesScreen;
import com.nexus.desktop.support.ResourcesOverviewScreen;
import com.nexus.desktop.ui.NavigationController;

import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.util.Duration;

public final class LecturerShellController {

    /**
     * The poll period used until the realtime client's connect callback switches the poller to the
     * slower rate.
     */
    private static final Duration BADGE_POLL_INTERVAL = Duration.seconds(30);
    /**
     * Holds the current poller across configure calls. startBadgePoller stops the previous one,
     * and a stale onConnect callback compares itself against this field.
     */
    private static Timeline badgePoller;

    private LecturerShellController() {}

    public static void configure(MainShellController shell) {
        NavigationController.init(shell);
        UserSession session = UserSession.get();
        // Unlike the admin shell, the role shown is whatever the session holds.
        shell.setUserContext(session.getRole(), session.getName());
        shell.setNotificationAction(() -> NavigationController.get().navigate(new StudentNotificationsScreen()));
        shell.setNavItems(List.of(
                new NavItem("", "Topics", () -> new StudentTopicsListScreen(null)),
                new NavItem("", "Groups", () -> new StudentCourseGroupsScreen()),
                new NavItem("", "Messages", MessagesScreen::new),
                new NavItem("", "Resources", ResourcesOverviewScreen::new),
                new NavItem("", "Quizzes", () -> new LecturerQuizBuilderScreen()),
                new NavItem("", "Notifications", () -> new StudentNotificationsScreen()),
                new NavItem("", "Announcements", () -> new AnnouncementsScreen()),
                new NavItem("", "Analytics", () -> new LecturerAnalyticsSummaryScreen()),
                new NavItem("", "Settings", SettingsController::load)
        ));
        shell.setMessagesShortcutAction(() -> NavigationController.get().navigate(new MessagesScreen()));
        shell.setResourcesShortcutAction(() -> NavigationController.get().navigate(new ResourcesOverviewScreen()));
        shell.setQuizzesShortcutAction(() -> NavigationController.get().navigate(new LecturerQuizBuilderScreen()));
        shell.setGroupsShortcutAction(() -> NavigationController.get().navigate(new StudentCourseGroupsScreen()));
        shell.setAnalyticsShortcutAction(() -> NavigationController.get().navigate(new LecturerAnalyticsSummaryScreen()));
        shell.setAssistantShortcutAction(() -> NavigationController.get().navigate(new TeachingAssistantScreen()));
        // Polling starts before the realtime subscription, so the badges get a first fetch even
        // when the subscription is skipped for lack of a user id.
        startBadgePoller(shell);
        subscribeRealtimeBadges(shell);
    }

    /**
     * Slower fallback poll interval used once the Reverb connection is up; in between, realtime
     * {@code message.sent} and {@code notification.created} events refresh the badges directly.
     */
    private static final Duration BADGE_POLL_INTERVAL_WITH_REVERB = Duration.minutes(5);

    private static void subscribeRealtimeBadges(MainShellController shell) {
        Long userId = UserSession.get().getUserId();
        // With no user id there is no channel name to build, and the badges rely on the Timeline
        // poll alone.
        if (userId == null) {
            return;
        }
        // Both events ignore their payload and re-run the full poll, so one request refreshes all
        // six counts together.
        ReverbClient.get().privateChannel("user." + userId)
                .on("message.sent", data -> pollBadges(shell))
                // Keeps the Notifications badge live for a new backend notification without
                // waiting up to the fallback poll interval.
                .on("notification.created", data -> pollBadges(shell));
    }

    private static void startBadgePoller(MainShellController shell) {
        // Fetches once right away, so the badges don't wait a full interval for their first
        // values.
        pollBadges(shell);
        // Stops a poller left by an earlier configure, so only one Timeline keeps polling.
        if (badgePoller != null) {
            badgePoller.stop();
        }
        // The poller is kept in a local as well as the field, so the onConnect callback below can
        // tell whether it is still the current one.
        Timeline poller = new Timeline(new KeyFrame(BADGE_POLL_INTERVAL, e -> pollBadges(shell)));
        poller.setCycleCount(Timeline.INDEFINITE);
        poller.play();
        badgePoller = poller;

        // A callback left by an earlier sign-in finds its poller replaced and leaves it stopped.
        ReverbClient.get().onConnect(() -> Platform.runLater(() -> {
            if (poller != badgePoller) return;
            // Stopped before its key frame is swapped and then played again, so the cycle restarts
            // at the 5-minute period.
            poller.stop();
            poller.getKeyFrames().setAll(new KeyFrame(BADGE_POLL_INTERVAL_WITH_REVERB, e -> pollBadges(shell)));
            poller.play();
        }));
    }

    private static void pollBadges(MainShellController shell) {
        // Each call runs the HTTP poll in its own Task on a new daemon thread; the Task's success
        // handler runs on the FX thread.
        Task<ApiResponse<NotificationApiService.PollEnvelope>> task =
                new Task<>() {
                    @Override
                    protected ApiResponse<NotificationApiService.PollEnvelope> call() {
                        return NotificationApiService.get().poll();
                    }
                };
        // If the poll throws, the Task takes the failed path, which has no handler, so the badges
        // keep their last values.
        task.setOnSucceeded(event -> {
            var resp = task.getValue();
            // An unsuccessful response, a missing body or missing data is ignored the same way.
            if (!resp.isSuccess() || resp.getBody() == null || resp.getBody().data() == null) {
                return;
            }
            NotificationApiService.PollDto data = resp.getBody().data();
            // All six counts are set in one posted block, so they change together.
            Platform.runLater(() -> {
                shell.setUnreadNotificationCount(data.count());
                shell.setUnreadMessageCount(data.messages());
                shell.setGroupsShortcutCount(data.shortcutsOrEmpty().groups());
                shell.setQuizzesShortcutCount(data.shortcutsOrEmpty().quizzes());
                shell.setResourcesShortcutCount(data.shortcutsOrEmpty().resources());
                shell.setAssistantShortcutCount(data.shortcutsOrEmpty().assistant());
            });
        });
        Thread t = new Thread(task, "poll-badges");
        t.setDaemon(true);
        t.start();
    }
}
