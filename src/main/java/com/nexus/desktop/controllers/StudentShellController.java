/*
 * Sets up the main shell for a student: configure installs the nav items and shortcut actions,
 * then starts the periodic and realtime refreshes. Each refresh runs a network call in a JavaFX
 * Task on a new thread and applies the result on the FX thread. A due quiz locks the sidebar and
 * resets navigation to that quiz, while the notification poll updates badge counts and feeds quiz
 * popups into a static queue. The queue shows popups one at a time with a 500 ms gap and drops
 * duplicate ids. All state is static, so it outlives a single shell, and the poller is replaced
 * rather than duplicated when configure runs again.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.models.NavItem;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.realtime.ReverbClient;
import com.nexus.desktop.services.NotificationApiService;
import com.nexus.desktop.services.StudentQuizDashboardService;
import com.nexus.desktop.student.StudentCourseGroupsScreen;
import com.nexus.desktop.student.StudentMyQuizzesScreen;
import com.nexus.desktop.student.StudentNotificationsScreen;
import com.nexus.desktop.student.StudentQuizAttemptScreen;
import com.nexus.desktop.student.StudentQuizDetailScreen;
import com.nexus.desktop.student.StudentRecommendationsScreen;
import com.nexus.desktop.student.StudentTopicsListScreen;
import com.nexus.desktop.support.AnnouncementsScreen;
import com.nexus.desktop.support.MessagesScreen;
import com.nexus.desktop.support.ReportsScreen;
import com.nexus.desktop.support.ResourcesOverviewScreen;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.NexusLogo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.util.Duration;

/**
 * Sidebar wiring for STUDENTS: supplies student nav items and shortcut actions,
 * and keeps badge counts, due quizzes and quiz popups up to date.
 */
public final class StudentShellController {
    /**
     * One interval drives both the due-quiz check and the notification poll.
     */
    private static final Duration DUE_QUIZ_POLL_INTERVAL = Duration.seconds(30);
    /**
     * Only one poller is kept. startDueQuizPoller stops the previous one before storing the new
     * one, so calling configure again does not stack timers.
     */
    private static Timeline duePoller;

    /**
     * Ids of every popup ever queued. Nothing here removes ids, so a given popup is offered at
     * most once while the process runs.
     */
    private static final Set<Long> shownQuizPopups = new HashSet<>();
    private static final Deque<NotificationApiService.QuizPopupDto> quizPopupQueue = new ArrayDeque<>();
    /**
     * True while an alert is open. showAndWait runs a nested event loop, so poll results can reach
     * handleQuizPopups during it, and this flag stops a second alert from opening on top.
     */
    private static boolean quizPopupShowing = false;

    private StudentShellController() {}

    public static void configure(MainShellController shell) {
        // Must run before any action below calls NavigationController.get().navigate.
        NavigationController.init(shell);
        UserSession session = UserSession.get();
        shell.setUserContext(session.getRole(), session.getName());

        shell.setNotificationAction(() -> NavigationController.get().navigate(new StudentNotificationsScreen()));
        // Each item gets a screen factory. Settings uses SettingsController::load, which throws
        // UncheckedIOException if the FXML cannot be read.
        shell.setNavItems(List.of(
            new NavItem("", "Topics", () -> new StudentTopicsListScreen(null)),
            new NavItem("", "Groups", StudentCourseGroupsScreen::new),
            new NavItem("", "Messages", MessagesScreen::new),
            new NavItem("", "Resources", ResourcesOverviewScreen::new),
            new NavItem("", "Quizzes", StudentMyQuizzesScreen::new),
            new NavItem("", "Notifications", StudentNotificationsScreen::new),
            new NavItem("", "Announcements", AnnouncementsScreen::new),
            new NavItem("", "Analytics", ReportsScreen::new),
            new NavItem("", "Settings", SettingsController::load)
        ));
        shell.setMessagesShortcutAction(() -> NavigationController.get().navigate(new MessagesScreen()));
        shell.setResourcesShortcutAction(() -> NavigationController.get().navigate(new ResourcesOverviewScreen()));
        shell.setQuizzesShortcutAction(() -> NavigationController.get().navigate(new StudentMyQuizzesScreen()));
        shell.setGroupsShortcutAction(() -> NavigationController.get().navigate(new StudentCourseGroupsScreen()));
        shell.setAnalyticsShortcutAction(() -> NavigationController.get().navigate(new ReportsScreen()));
        shell.setAssistantShortcutAction(() -> NavigationController.get().navigate(new StudentRecommendationsScreen()));
        // The poller starts only after the nav items and shortcuts exist, because its first run
        // fires immediately and may navigate or set shortcut counts.
        startDueQuizPoller(shell);
        subscribeRealtimeBadges(shell);
    }

    /**
     * Re-poll the notification endpoint the moment Reverb pushes a message or notification to
     * this student, so the badges and popups update instead of waiting for the 30s timer.
     */
    private static void subscribeRealtimeBadges(MainShellController shell) {
        Long userId = UserSession.get().getUserId();
        // Without a user id there is no private channel to join, and badges fall back to the 30 s
        // timer alone.
        if (userId == null) {
            return;
        }
        // Both events ignore their payload and trigger a full poll, so counts always come from the
        // server rather than being adjusted by hand.
        ReverbClient.get().privateChannel("user." + userId)
            .on("message.sent", data -> pollNotifications(shell))
            .on("notification.created", data -> pollNotifications(shell));
    }

    private static void startDueQuizPoller(MainShellController shell) {
        // Runs once immediately so the badges and any due-quiz lock appear without waiting for the
        // first 30 s tick.
        checkDueQuiz(shell);
        pollNotifications(shell);
        if (duePoller != null) {
            duePoller.stop();
        }
        Timeline poller = new Timeline(new KeyFrame(DUE_QUIZ_POLL_INTERVAL, e -> {
            checkDueQuiz(shell);
            pollNotifications(shell);
        }));
        poller.setCycleCount(Timeline.INDEFINITE);
        poller.play();
        duePoller = poller;
    }

    private static void checkDueQuiz(MainShellController shell) {
        // Skips the network call when a quiz has already locked the sidebar, because there is
        // nothing more to lock.
        if (shell.isSidebarLocked()) {
            return;
        }
        Task<ApiResponse<StudentQuizDashboardService.DueUnattemptedEnvelope>> task =
            new Task<>() {
                @Override
                protected ApiResponse<StudentQuizDashboardService.DueUnattemptedEnvelope> call() {
                    return StudentQuizDashboardService.get().dueUnattempted();
                }
            };
        task.setOnSucceeded(e -> {
            ApiResponse<StudentQuizDashboardService.DueUnattemptedEnvelope> response = task.getValue();
            // A failed response or missing data is ignored silently, and the next tick or realtime
            // event tries again.
            if (!response.isSuccess() || response.getBody() == null || response.getBody().data() == null) {
                return;
            }
            StudentQuizDashboardService.DueQuizDto due = response.getBody().data();
            Platform.runLater(() -> {
                // Checked again when the work runs, so if two checks overlap only the first locks
                // the sidebar and resets navigation. A running attempt is not interrupted either.
                if (shell.isSidebarLocked()
                        || NavigationController.get().getCurrentScreen() instanceof StudentQuizAttemptScreen) {
                    return;
                }
                // The lock is set before resetTo, so a check that runs later sees it and backs
                // out.
                shell.setSidebarLocked(true);
                NavigationController.get().resetTo(
                    new StudentQuizDetailScreen(due.groupId(), due.id())
                );
            });
        });
        Thread t = new Thread(task, "check-due-quiz");
        t.start();
    }

    private static void pollNotifications(MainShellController shell) {
        Task<ApiResponse<NotificationApiService.PollEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<NotificationApiService.PollEnvelope> call() {
                return NotificationApiService.get().poll();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<NotificationApiService.PollEnvelope> response = task.getValue();
            if (!response.isSuccess() || response.getBody() == null || response.getBody().data() == null) {
                return;
            }
            NotificationApiService.PollDto data = response.getBody().data();
            Platform.runLater(() -> {
                // Message and notification counts come straight from the poll. The four shortcut
                // counts go through shortcutsOrEmpty.
                shell.setUnreadNotificationCount(data.count());
                shell.setUnreadMessageCount(data.messages());
                shell.setGroupsShortcutCount(data.shortcutsOrEmpty().groups());
                shell.setQuizzesShortcutCount(data.shortcutsOrEmpty().quizzes());
                shell.setResourcesShortcutCount(data.shortcutsOrEmpty().resources());
                shell.setAssistantShortcutCount(data.shortcutsOrEmpty().assistant());
                // Popups are handled in the same runnable as the counts, so the queue is only
                // touched on the FX thread.
                handleQuizPopups(data.quizPopups());
            });
        });
        Thread t = new Thread(task, "poll-notifications");
        t.start();
    }

    private static void handleQuizPopups(List<NotificationApiService.QuizPopupDto> popups) {
        for (NotificationApiService.QuizPopupDto popup : popups) {
            // A popup is skipped if its id was already shown or is still waiting, so repeated
            // polls returning the same id queue it once.
            if (shownQuizPopups.contains(popup.id()) || quizPopupQueue.stream().anyMatch(p -> p.id() == popup.id())) {
                continue;
            }
            // The id is recorded when queued, not when shown. A popup later cleared from the queue
            // is therefore never re-queued.
            shownQuizPopups.add(popup.id());
            quizPopupQueue.add(popup);
        }
        showNextQuizPopup();
    }

    private static void showNextQuizPopup() {
        // This is a no-op while an alert is open or nothing is waiting. The pause at the end
        // restarts the chain.
        if (quizPopupShowing || quizPopupQueue.isEmpty()) return;
        if (NavigationController.get().getCurrentScreen() instanceof StudentQuizAttemptScreen) {
            // During a quiz attempt, every waiting popup is dropped rather than deferred, and
            // because their ids are already recorded, later polls will not bring them back.
            quizPopupQueue.clear();
            return;
        }
        NotificationApiService.QuizPopupDto next = quizPopupQueue.poll();
        quizPopupShowing = true;
        // The notification is marked read as soon as it is displayed, before the student responds.
        // The call's result is not checked.
        markPopupReadFireAndForget(next.id());
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Quiz Available");
        alert.setHeaderText(next.title());
        alert.setContentText("in " + next.group() + (next.mandatory() ? "\n\nThis quiz is mandatory and must be attempted before you can continue using Nexus." : ""));
        alert.setGraphic(new NexusLogo(40, false));
        Dialogs.theme(alert);
        ButtonType startType = new ButtonType("Start Quiz", ButtonBar.ButtonData.OK_DONE);
        // A mandatory popup offers only the Start button, while an optional one also offers
        // Cancel.
        if (next.mandatory()) {
            alert.getButtonTypes().setAll(startType);
        } else {
            alert.getButtonTypes().setAll(startType, ButtonType.CANCEL);
        }
        // Only Start navigates. It opens the quiz detail screen when a quiz id is present and the
        // student's quiz list otherwise.
        alert.showAndWait().ifPresent(choice -> {
            if (choice == startType) {
                NavigationController.get().navigate(
                    next.quizId() != null
                        ? new StudentQuizDetailScreen(next.groupId(), next.quizId().longValue())
                        : new StudentMyQuizzesScreen()
                );
            }
        });
        // showAndWait blocks until the alert closes, so the flag clears only after the student has
        // answered.
        quizPopupShowing = false;
        // Waits 500 ms before the next queued popup so back-to-back alerts do not stack; it shows
        // from a later pulse, as showAndWait is refused inside an animation's onFinished.
        PauseTransition pause = new PauseTransition(Duration.millis(500));
        pause.setOnFinished(e -> Platform.runLater(StudentShellController::showNextQuizPopup));
        pause.play();
    }

    private static void markPopupReadFireAndForget(long notificationId) {
        // Runs on its own thread so the FX thread never waits on the network, and its return value
        // is discarded.
        new Thread(() -> NotificationApiService.get().markRead(notificationId), "mark-quiz-popup-read").start();
    }
}
