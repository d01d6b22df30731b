/*
 * Sets up the main shell for an administrator. It binds navigation to the shell, labels the shell
 * with the ADMIN role and the session user's name, wires each header shortcut to a screen and
 * installs the grouped sidebar. Every action and sidebar entry is a lambda or method reference, so
 * each screen is built only when it is opened, not at configure time. Composing a notice is the
 * one path that needs extra care, because its dialog can open only after the screen has a scene.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.admin.AdminAnalyticsScreen;
import com.nexus.desktop.admin.AdminHomeScreen;
import com.nexus.desktop.admin.AdminModerationCenterScreen;
import com.nexus.desktop.admin.AdminSystemHealthScreen;
import com.nexus.desktop.admin.AdminUsersScreen;
import com.nexus.desktop.admin.AdminWebConsoleScreen;
import com.nexus.desktop.models.NavItem;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.ui.NavigationController;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;

/**
 * Holds no state and cannot be instantiated; its only entry point is the static configure call.
 */
public final class AdminShellController {

    private AdminShellController() {}

    public static void configure(MainShellController shell) {
        // The lambdas below call NavigationController.get() only when clicked, not here, so they
        // navigate through whichever controller is current at click time.
        NavigationController.init(shell);
        // The role is fixed to ADMIN here rather than read from the session, while the display
        // name comes from UserSession.
        shell.setUserContext(UserRole.ADMIN, UserSession.get().getName());
        // The notification bell and the moderation-queue shortcut both open a new moderation
        // center.
        shell.setNotificationAction(() -> NavigationController.get().navigate(new AdminModerationCenterScreen()));
        // Goes through composeNotice, like the New Announcement sidebar entry, so the
        // announcements screen arrives with its compose dialog about to open.
        shell.setAnnouncementShortcutAction(() -> NavigationController.get().navigate(composeNotice()));
        shell.setLecturerApprovalsShortcutAction(() -> NavigationController.get().navigate(AdminWebConsoleScreen.lecturers()));
        shell.setModerationQueueShortcutAction(() -> NavigationController.get().navigate(new AdminModerationCenterScreen()));
        shell.setSupportInboxShortcutAction(() -> NavigationController.get().navigate(AdminWebConsoleScreen.support()));
        shell.setFailedJobsShortcutAction(() -> NavigationController.get().navigate(AdminWebConsoleScreen.failedJobs()));
        shell.setSystemHealthShortcutAction(() -> NavigationController.get().navigate(new AdminSystemHealthScreen()));
        // Entries are listed in display order, with NavItem.section markers between groups.
        // Several labels share one factory: Categories, Tags and Keywords all open
        // categoriesAndTags, and Recovery Queue and Retention Settings both open archiveRecovery.
        shell.setNavItems(List.of(
                NavItem.section("Home"),
                new NavItem("", "Home", () -> new AdminHomeScreen()),
                new NavItem("", "Notifications", AdminWebConsoleScreen::notifications),
                NavItem.section("Forum"),
                new NavItem("", "Topics", AdminWebConsoleScreen::topics),
                new NavItem("", "Groups", AdminWebConsoleScreen::groups),
                new NavItem("", "Quizzes", AdminWebConsoleScreen::quizzes),
                NavItem.section("Management"),
                new NavItem("", "Users", () -> new AdminUsersScreen()),
                new NavItem("", "Categories", AdminWebConsoleScreen::categoriesAndTags),
                new NavItem("", "Tags", AdminWebConsoleScreen::categoriesAndTags),
                new NavItem("", "Keywords", AdminWebConsoleScreen::categoriesAndTags),
                new NavItem("", "Announcements", AdminWebConsoleScreen::notices),
                new NavItem("", "Recovery Queue", AdminWebConsoleScreen::archiveRecovery),
                new NavItem("", "Retention Settings", AdminWebConsoleScreen::archiveRecovery),
                new NavItem("", "Action Settings", AdminWebConsoleScreen::actionSettings),
                new NavItem("", "Pending Jobs", AdminWebConsoleScreen::pendingJobs),
                NavItem.section("Moderation"),
                new NavItem("", "System Overview", AdminWebConsoleScreen::moderationOverview),
                new NavItem("", "Moderation Center", () -> new AdminModerationCenterScreen()),
                new NavItem("", "Moderation Logs", AdminWebConsoleScreen::moderationLogs),
                new NavItem("", "New Announcement", AdminShellController::composeNotice),
                new NavItem("", "AI Settings", AdminWebConsoleScreen::moderationPolicy),
                NavItem.section("Insights"),
                new NavItem("", "Analytics", () -> new AdminAnalyticsScreen()),
                new NavItem("", "Recommendations", AdminWebConsoleScreen::recommendationOps),
                new NavItem("", "Audit Log", AdminWebConsoleScreen::auditAndLogs),
                new NavItem("", "System Health", () -> new AdminSystemHealthScreen()),
                new NavItem("", "Reports & Exports", AdminWebConsoleScreen::reports),
                new NavItem("", "Participation Leaderboard", AdminWebConsoleScreen::participationLeaderboard),
                NavItem.section("Desktop"),
                new NavItem("", "Desktop App", AdminWebConsoleScreen::desktopDistribution),
                NavItem.section("Support"),
                new NavItem("", "Support", AdminWebConsoleScreen::support)
        ));
    }

    /**
     * The announcements module with its compose dialog opened once the screen is in its scene, so
     * the dialog is themed and owned by the window. A scroll-wrapped screen joins the scene only at
     * the next layout pass.
     */
    private static AdminWebConsoleScreen composeNotice() {
        AdminWebConsoleScreen screen = AdminWebConsoleScreen.notices();
        // The listener fires on the first change of the screen's scene, which happens once
        // navigation attaches the returned screen.
        screen.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
                // Removes itself before anything else, so later scene changes, such as the screen
                // being detached, never open the dialog a second time.
                observable.removeListener(this);
                // Deferred with runLater rather than opened inside the listener, so the dialog
                // opens only after the scene change has finished propagating.
                Platform.runLater(screen::openComposeNoticeDialogNow);
            }
        });
        // Returned before it has any scene; the caller's navigate call is what attaches it and
        // triggers the listener.
        return screen;
    }
}
