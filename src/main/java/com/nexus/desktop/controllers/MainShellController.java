/*
 * Controller for the main window shell: the sidebar, the topbar, and the content area that screens
 * are shown in. FXML injects the controls and then calls initialize, which builds the account and
 * sync menus, sets up badges and shortcut icons, persists the sidebar divider, registers keyboard
 * actions, and stores itself as the active instance for the static helpers. Other code then fills
 * the shell through setters for user context, nav items, badge counts and shortcut actions;
 * setNavItems selects the first item, which resets navigation to that item's content. The update
 * button downloads an installer in the background, hands off to a scheduled Windows script and
 * exits the JVM, falling back to an interactive install or the browser.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.models.NavItem;
import com.nexus.desktop.models.SyncStatus;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.AuthService;
import com.nexus.desktop.student.StudentTopicsListScreen;
import com.nexus.desktop.support.ProfileScreen;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.DesktopFeatures;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.SceneManager;
import com.nexus.desktop.ui.ThemeManager;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.GlobalSearchField;
import com.nexus.desktop.ui.components.PendingActionsPanel;
import com.nexus.desktop.ui.components.SyncStatusCard;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;

public class MainShellController {

    /**
     * Platform logger; in the code shown it is used only by the update and browser-opening paths,
     * to record handoffs and failures.
     */
    private static final System.Logger LOG =
            System.getLogger(MainShellController.class.getName());

    /**
     * The most recently initialized shell, used by the static helpers such as
     * {@link #unlockActiveShellIfLocked()}.
     */
    private static MainShellController activeInstance;

    /**
     * Last value passed to setSidebarLocked; unlockActiveShellIfLocked reads it to decide whether
     * an unlock call is needed.
     */
    private boolean sidebarLocked = false;

    /**
     * Overlay badge for the bell; buildBellIconWithBadge stacks it over the bell icon, and
     * setUnreadNotificationCount drives it.
     */
    private final Label notifBadgeLabel = new Label();
    /**
     * Sidebar badges; setNavItems stacks them over the icons of the nav items labelled exactly
     * Messages, Groups, Quizzes and Resources. A JavaFX node can have only one parent, so the
     * topbar needs its own badge labels, and each setter updates both.
     */
    private final Label messagesBadgeLabel = new Label();
    private final Label groupsBadgeLabel = new Label();
    private final Label quizzesBadgeLabel = new Label();
    private final Label resourcesBadgeLabel = new Label();
    /**
     * Topbar shortcut badges, placed into the shortcut graphics by configureShortcutButton;
     * Analytics has none.
     */
    private final Label messagesShortcutBadgeLabel = new Label();
    private final Label groupsShortcutBadgeLabel = new Label();
    private final Label quizzesShortcutBadgeLabel = new Label();
    private final Label resourcesShortcutBadgeLabel = new Label();
    private final Label assistantShortcutBadgeLabel = new Label();

    @FXML
    private VBox sidebarNav;

    @FXML
    private VBox sidebarFooter;

    @FXML
    private Button sidebarProfileButton;

    @FXML
    private Button sidebarNewTopicButton;

    @FXML
    private SplitPane mainSplitPane;

    @FXML
    private StackPane contentStack;

    @FXML
    private Label breadcrumbRoleLabel;

    @FXML
    private Label breadcrumbPageLabel;

    @FXML
    private GlobalSearchField topbarSearchField;

    @FXML
    private Button messagesShortcutButton;

    @FXML
    private Button resourcesShortcutButton;

    @FXML
    private Button quizzesShortcutButton;

    @FXML
    private Button groupsShortcutButton;

    @FXML
    private Button analyticsShortcutButton;

    @FXML
    private Button assistantShortcutButton;

    @FXML
    private Label userNameLabel;

    @FXML
    private Label userRoleLabel;

    @FXML
    private Button userAvatarButton;

    @FXML
    private Button notificationBell;

    @FXML
    private Button syncStatusButton;

    @FXML
    private Button updateAvailableButton;

    @FXML
    private Button themeToggleButton;

    /**
     * Built once in initialize and reused; the toggle handlers show or hide them under their
     * buttons.
     */
    private final ContextMenu userMenu = new ContextMenu();
    private final ContextMenu syncMenu = new ContextMenu();

    /**
     * These sit in the account menu header; setUserContext fills them and applyAvatarPhoto may put
     * a photo on the initials label.
     */
    private final Label accountInitialsLabel = new Label();
    private final Label accountNameLabel = new Label();
    private final Label accountRoleLabel = new Label();

    /**
     * Created in buildSyncMenu; both stay null until then, and refreshSyncStatusSurfaces checks
     * for that.
     */
    private SyncStatusCard syncStatusCard;
    private PendingActionsPanel pendingActionsPanel;

    /**
     * The nav button that currently has the active style class; setNavItems sets it back to null
     * because it rebuilds the buttons.
     */
    private Button activeNavButton;

    /**
     * Null until showUpdateAvailable runs; handleUpdateAvailable then uses it as the fallback page
     * instead of the default path.
     */
    private String updateDownloadPageUrl;

    @FXML
    private void initialize() {
        // Set first so the static helpers can reach this shell even if a later step throws.
        activeInstance = this;
        buildUserMenu();
        // The sync menu must exist before refreshSyncStatusSurfaces below, or that call would find
        // a null card and do nothing.
        buildSyncMenu();

        DesktopFeatures.installButtonFeel(userAvatarButton);
        DesktopFeatures.installButtonFeel(notificationBell);
        DesktopFeatures.installButtonFeel(themeToggleButton);
        DesktopFeatures.installButtonFeel(syncStatusButton);
        DesktopFeatures.installButtonFeel(updateAvailableButton);

        notificationBell.setText("");
        // The bell shows only its graphic, the icon with the notification badge stacked at the top
        // right.
        notificationBell.setGraphic(buildBellIconWithBadge());
        notificationBell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // These badges are set up hidden here, before setNavItems stacks them into the nav
        // buttons, so they stay invisible until a count above zero arrives.
        configureOverlayBadge(messagesBadgeLabel);
        configureOverlayBadge(groupsBadgeLabel);
        configureOverlayBadge(quizzesBadgeLabel);
        configureOverlayBadge(resourcesBadgeLabel);

        // The second argument picks the icon through iconPath keywords and the third is the
        // tooltip. For example, "Messages" lowercases to "messages", which contains "message" and
        // hits the feed/message branch. Analytics passes no badge, so its graphic is the bare
        // icon.
        configureShortcutButton(messagesShortcutButton,  "Messages",  "Messages",        messagesShortcutBadgeLabel);
        configureShortcutButton(resourcesShortcutButton, "Resources", "Resources",       resourcesShortcutBadgeLabel);
        configureShortcutButton(quizzesShortcutButton,   "Quizzes",   "Quizzes",         quizzesShortcutBadgeLabel);
        configureShortcutButton(groupsShortcutButton,    "Groups",    "Groups",          groupsShortcutBadgeLabel);
        configureShortcutButton(analyticsShortcutButton, "Analytics", "My Analytics",    null);
        configureShortcutButton(assistantShortcutButton, "Assistant", "Learning Assistant", assistantShortcutBadgeLabel);

        // The key "sync" matches the sync branch exactly; the text next to the icon comes from
        // updateSyncStatusButton.
        syncStatusButton.setGraphic(iconNode("Sync", "nexus-topbar-glyph-wrap", "nexus-topbar-glyph"));
        syncStatusButton.setContentDisplay(ContentDisplay.LEFT);
        syncStatusButton.setGraphicTextGap(7);
        // Sets the button text from the card's last known status as soon as the shell appears,
        // without waiting for the menu to be opened.
        refreshSyncStatusSurfaces();

        updateThemeToggleGlyph();

        mainSplitPane.setDividerPositions(DesktopFeatures.sidebarDividerPosition());
        // Every divider move is saved, so the next shell opens with the same sidebar width.
        mainSplitPane.getDividers().get(0).positionProperty().addListener((obs, old, newValue)
                -> DesktopFeatures.saveSidebarDividerPosition(newValue.doubleValue()));

        DesktopFeatures.installButtonFeel(sidebarProfileButton);
        DesktopFeatures.installButtonFeel(sidebarNewTopicButton);
        // The New topic button is hidden and unmanaged for other roles, so it takes no space in
        // the sidebar footer.
        boolean canCreateTopics = RoleGuard.isStudent() || RoleGuard.isLecturer();
        sidebarNewTopicButton.setVisible(canCreateTopics);
        sidebarNewTopicButton.setManaged(canCreateTopics);
        // Ctrl+N does what New topic does, Ctrl+R refreshes the Topics feed on screen, Ctrl+K focuses search.
        DesktopFeatures.registerFeedActions(canCreateTopics ? this::handleSidebarNewTopic : null, () -> {
            if (NavigationController.get().getCurrentScreen() instanceof StudentTopicsListScreen feed) {
                feed.refreshTopicsFromServer(true);
            }
        }, topbarSearchField::requestFocus);
    }

    /** Disables or re-enables every sidebar nav button. */
    public void setSidebarLocked(boolean locked) {
        this.sidebarLocked = locked;
        // Only Button children are toggled; section labels are not focusable, so they need no
        // disabling.
        for (Node child : sidebarNav.getChildren()) {
            if (child instanceof Button b) {
                b.setDisable(locked);
            }
        }
    }

    public boolean isSidebarLocked() {
        return sidebarLocked;
    }

    public void setUnreadNotificationCount(int count) {
        // A count of zero or less hides the badge; see applyBadgeCount for how large numbers are
        // capped.
        applyBadgeCount(notifBadgeLabel, count);
    }

    public void setUnreadMessageCount(int count) {
        // The sidebar and topbar badges always show the same number because the same count goes to
        // both.
        applyBadgeCount(messagesBadgeLabel, count);
        applyBadgeCount(messagesShortcutBadgeLabel, count);
    }

    public void setGroupsShortcutCount(int count) {
        applyBadgeCount(groupsBadgeLabel, count);
        applyBadgeCount(groupsShortcutBadgeLabel, count);
    }

    public void setQuizzesShortcutCount(int count) {
        applyBadgeCount(quizzesBadgeLabel, count);
        applyBadgeCount(quizzesShortcutBadgeLabel, count);
    }

    public void setResourcesShortcutCount(int count) {
        applyBadgeCount(resourcesBadgeLabel, count);
        applyBadgeCount(resourcesShortcutBadgeLabel, count);
    }

    /**
     * Assistant-shortcut-only badge. Unlike Messages/Groups/Quizzes/Resources
     * there is no sidebar nav badge for this number, so only the shortcut
     * badge is updated.
     */
    public void setAssistantShortcutCount(int count) {
        applyBadgeCount(assistantShortcutBadgeLabel, count);
    }

    /** Runs the given action when the topbar Messages shortcut button is clicked. */
    public void setMessagesShortcutAction(Runnable action) {
        // Each call replaces the button's previous handler. The action is called at click time, so
        // a null action fails only when the button is clicked.
        messagesShortcutButton.setOnAction(ev -> action.run());
    }

    /** See {@link #setMessagesShortcutAction}. */
    public void setResourcesShortcutAction(Runnable action) {
        resourcesShortcutButton.setOnAction(ev -> action.run());
    }

    /** See {@link #setMessagesShortcutAction}. */
    public void setQuizzesShortcutAction(Runnable action) {
        quizzesShortcutButton.setOnAction(ev -> action.run());
    }

    /** See {@link #setMessagesShortcutAction}. */
    public void setGroupsShortcutAction(Runnable action) {
        groupsShortcutButton.setOnAction(ev -> action.run());
    }

    /** See {@link #setMessagesShortcutAction}. */
    public void setAnalyticsShortcutAction(Runnable action) {
        analyticsShortcutButton.setOnAction(ev -> action.run());
    }

    /** See {@link #setMessagesShortcutAction}. */
    public void setAssistantShortcutAction(Runnable action) {
        assistantShortcutButton.setOnAction(ev -> action.run());
    }

    /** Repurposes the Messages shortcut button; see {@link #setMessagesShortcutAction}. */
    public void setAnnouncementShortcutAction(Runnable action) {
        // The graphic is rebuilt without a badge, so counts passed to setUnreadMessageCount
        // afterwards no longer appear on this button. "Announce" hits the announce keyword branch
        // in iconPath.
        configureShortcutButton(messagesShortcutButton, "Announce", "New Announcement", null);
        messagesShortcutButton.setOnAction(ev -> action.run());
    }

    /** Repurposes the Resources shortcut button; see {@link #setMessagesShortcutAction}. */
    public void setLecturerApprovalsShortcutAction(Runnable action) {
        // "User" lowercases to "user" and hits the user/group branch in iconPath; the resources
        // badge leaves the graphic.
        configureShortcutButton(resourcesShortcutButton, "User", "Lecturer Approvals", null);
        resourcesShortcutButton.setOnAction(ev -> action.run());
    }

    /** Repurposes the Quizzes shortcut button; see {@link #setMessagesShortcutAction}. */
    public void setModerationQueueShortcutAction(Runnable action) {
        // "Moderation" picks the moderation/policy branch; the quizzes badge is dropped from the
        // button.
        configureShortcutButton(quizzesShortcutButton, "Moderation", "Moderation Queue", null);
        quizzesShortcutButton.setOnAction(ev -> action.run());
    }

    /** Repurposes the Groups shortcut button; see {@link #setMessagesShortcutAction}. */
    public void setSupportInboxShortcutAction(Runnable action) {
        // "Message" picks the feed/message branch; the groups badge is dropped from the button.
        configureShortcutButton(groupsShortcutButton, "Message", "Support Inbox", null);
        groupsShortcutButton.setOnAction(ev -> action.run());
    }

    /** Repurposes the Analytics shortcut button; see {@link #setMessagesShortcutAction}. */
    public void setFailedJobsShortcutAction(Runnable action) {
        // "Zap" picks the assistant/zap branch, since no earlier keyword matches "zap".
        configureShortcutButton(analyticsShortcutButton, "Zap", "Failed Jobs", null);
        analyticsShortcutButton.setOnAction(ev -> action.run());
    }

    /** Repurposes the Assistant shortcut button; see {@link #setMessagesShortcutAction}. */
    public void setSystemHealthShortcutAction(Runnable action) {
        // "Health" picks the health/desktop/release branch; the assistant badge is dropped from
        // the button.
        configureShortcutButton(assistantShortcutButton, "Health", "System Health", null);
        assistantShortcutButton.setOnAction(ev -> action.run());
    }

    private static void applyBadgeCount(Label badge, int count) {
        // Hiding also unmanages the label so it takes no layout space. The old text stays but
        // cannot be seen.
        if (count <= 0) {
            badge.setVisible(false);
            badge.setManaged(false);
        } else {
            // For example, 7 shows "7", 99 shows "99", and 150 shows "99+".
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisible(true);
            badge.setManaged(true);
        }
    }

    /**
     * Also used later by the setters that repurpose a shortcut, so calling it again replaces the
     * icon, adds another tooltip and reapplies button feel.
     */
    private void configureShortcutButton(Button button, String label, String tooltip, Label badge) {
        DesktopFeatures.installButtonFeel(button);
        Node icon = iconNode(label, "nexus-topbar-glyph-wrap", "nexus-topbar-glyph");
        if (badge != null) {
            configureOverlayBadge(badge);
            // Stacking puts the badge over the icon, and configureOverlayBadge has already aligned
            // it to the top right.
            icon = new StackPane(icon, badge);
        }
        button.setGraphic(icon);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        Tooltip.install(button, new Tooltip(tooltip));
    }

    private Node buildBellIconWithBadge() {
        Node bellIcon = iconNode("Notifications", "nexus-topbar-glyph-wrap", "nexus-topbar-glyph");
        // The badge starts hidden until setUnreadNotificationCount passes a count above zero.
        configureOverlayBadge(notifBadgeLabel);
        return new StackPane(bellIcon, notifBadgeLabel);
    }

    private static void configureOverlayBadge(Label badge) {
        badge.getStyleClass().add("nexus-badge-danger");
        // Inline style sets the small pill size, while the style class supplies the danger colour.
        badge.setStyle("-fx-font-size: 9px; -fx-padding: 1 4 1 4; -fx-background-radius: 8;");
        badge.setVisible(false);
        badge.setManaged(false);
        StackPane.setAlignment(badge, Pos.TOP_RIGHT);
        // Negative top and right margins push the badge past the icon's top-right corner so it
        // overlaps the edge.
        StackPane.setMargin(badge, new Insets(-4, -6, 0, 0));
    }

    /** See {@link #activeInstance}. Safe no-op when no shell is mounted. */
    public static void unlockActiveShellIfLocked() {
        // Does nothing when no shell has initialized yet, or when the active one is already
        // unlocked.
        if (activeInstance != null && activeInstance.sidebarLocked) {
            activeInstance.setSidebarLocked(false);
        }
    }

    public static MainShellController getActiveInstance() {
        // May be null before any shell has initialized; after that it is whichever shell called
        // initialize most recently.
        return activeInstance;
    }

    public void setUserContext(UserRole role, String displayName) {
        userNameLabel.setText(displayName);
        // For example, "ada  lovelace king" gives "AL"; a null or blank name gives "?".
        String initials = initialsOf(displayName);
        // The initials are set before the photo is applied so that something shows while the photo
        // loads.
        userAvatarButton.setText(initials);      // shown if no photo (or until it loads)
        accountInitialsLabel.setText(initials);
        applyAvatarPhoto();
        // A blank or null name falls back to a generic label in the menu, while the topbar label
        // shows the value as given.
        accountNameLabel.setText(displayName == null || displayName.isBlank() ? "Nexus user" : displayName);
        // A null role shows "Signed in" in both role labels, and the breadcrumb shows the app name
        // instead.
        String roleText = role == null ? "Signed in" : role.getDisplayName();
        accountRoleLabel.setText(roleText);
        userRoleLabel.setText(roleText);
        breadcrumbRoleLabel.setText(role == null ? "Nexus" : roleText);
    }

    /** Loads the current session's profile photo into the topbar avatar and the account menu avatar. */
    private void applyAvatarPhoto() {
        // The same session avatar URL is applied at two sizes: 32 for the topbar button and 52 for
        // the menu header.
        String url = UserSession.get().getAvatarUrl();
        AvatarNodes.applyPhoto(userAvatarButton, url, 32);
        AvatarNodes.applyPhoto(accountInitialsLabel, url, 52);
    }

    /** Re-applies the current session's avatar on the active shell, if any. */
    public static void refreshActiveShellAvatar() {
        // Does nothing when no shell is mounted; otherwise it reads the session again, so the
        // photo follows the latest avatar URL.
        if (activeInstance != null) activeInstance.applyAvatarPhoto();
    }

    public void setNotificationAction(Runnable action) {
        // Replaces any earlier bell handler; the action runs on the FX thread when the bell is
        // clicked.
        notificationBell.setOnAction(ev -> action.run());
    }

    // -------------------------------------------------------------------------
    // Desktop auto-update
    // -------------------------------------------------------------------------

    /**
     * Makes the "Update available" button visible and remembers the download
     * page to fall back to.
     */
    public void showUpdateAvailable(String downloadPageUrl) {
        this.updateDownloadPageUrl = downloadPageUrl;
        // Managed is set as well so that the button takes layout space once shown.
        updateAvailableButton.setVisible(true);
        updateAvailableButton.setManaged(true);
    }

    /**
     * Downloads the latest Windows installer to a temp file (off the JavaFX
     * thread), then hands off to a scheduled script that waits for this
     * process to exit before running the installer silently. If the handoff
     * fails the installer is opened interactively; if the download fails the
     * download page is opened in the browser.
     */
    @FXML
    private void handleUpdateAvailable() {
        // Both URLs are built from the configured web base; the fallback page is used only when
        // showUpdateAvailable did not supply one.
        String downloadUrl = AppConfig.get().getWebUrl() + "/desktop/windows/download";
        String fallbackPageUrl = updateDownloadPageUrl != null
                ? updateDownloadPageUrl
                : AppConfig.get().getWebUrl() + "/desktop/windows";

        // Disabling the button stops a second click from starting another download while this one
        // runs; it is re-enabled only on the failure paths.
        updateAvailableButton.setDisable(true);
        updateAvailableButton.setText("Downloading…");

        // call runs on the worker thread started below. The onSucceeded and onFailed handlers run
        // on the FX thread, so they may touch the button.
        Task<Path> download = new Task<>() {
            @Override
            protected Path call() throws IOException, InterruptedException {
                // Following redirects lets the download URL land on the actual file, though the
                // client does not follow a redirect from HTTPS to HTTP.
                HttpClient client = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .connectTimeout(Duration.ofSeconds(30))
                        .build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(downloadUrl))
                        .timeout(Duration.ofMinutes(5))
                        .GET()
                        .build();
                // The response body is streamed straight into this temp file, so the installer is
                // never held in memory.
                Path installer = Files.createTempFile("Nexus-Desktop-Setup-", ".exe");
                HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(installer));
                // Only 200 is accepted once redirects have been followed. Any other status deletes
                // the partial file and throws, which sends control to onFailed.
                if (response.statusCode() != 200) {
                    Files.deleteIfExists(installer);
                    throw new IOException("Unexpected status " + response.statusCode()
                            + " downloading installer");
                }
                return installer;
            }
        };

        download.setOnSucceeded(e -> {
            Path installer = download.getValue();
            updateAvailableButton.setText("Restarting to update…");
            try {
                // On success this method never returns because it exits the JVM. An
                // IllegalStateException can come from perUserInstallPath when LOCALAPPDATA is
                // missing.
                launchSilentInstallAndExit(installer, fallbackPageUrl);
            } catch (IOException | IllegalStateException ex) {
                // Couldn't hand off to the scheduled script — open the
                // installer for the user to run by hand instead.
                LOG.log(System.Logger.Level.WARNING,
                        "Couldn't hand off to the update script, opening the installer instead: "
                                + ex.getMessage());
                // Interactive launch also exits the JVM if it works; the button is reset here in
                // case it falls back to the browser instead.
                launchInstallerInteractively(installer, fallbackPageUrl);
                updateAvailableButton.setDisable(false);
                updateAvailableButton.setText("Update available");
            }
        });
        download.setOnFailed(e -> {
            LOG.log(System.Logger.Level.WARNING,
                    "Update download failed, falling back to the browser: " + download.getException());
            // Fall back to just opening the download page in the regular
            // browser rather than leaving the user with a dead button.
            openInBrowser(fallbackPageUrl);
            updateAvailableButton.setDisable(false);
            updateAvailableButton.setText("Update available");
        });

        Thread t = new Thread(download, "desktop-update-download");
        // A daemon thread does not keep the JVM alive if the app exits during the download.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Writes a batch script that polls until this process's PID no longer
     * appears in {@code tasklist} (giving up after 40 tries), runs the
     * downloaded installer with {@code /quiet}, and then starts the installed
     * app from its per-user location — or opens the download page if the
     * install didn't succeed. The script is run through a Windows scheduled
     * task ({@code schtasks}) rather than as a child process of this JVM,
     * after which this JVM exits.
     */
    private void launchSilentInstallAndExit(Path installer, String fallbackPageUrl) throws IOException {
        // Resolved first so that a missing LOCALAPPDATA throws before any script or task is
        // created.
        Path installedExe = perUserInstallPath();
        // The PID lets the script wait for this exact process, and it also makes the task name
        // unique for each running instance.
        long myPid = ProcessHandle.current().pid();
        // The log is written next to the installer in the temp directory and is deleted by the
        // script only when the install succeeds.
        Path installLog = installer.resolveSibling("nexus-update-install.log");

        Path script = Files.createTempFile("nexus-update-", ".bat");
        String taskName = "NexusDesktopUpdate_" + myPid;
        // The script uses CRLF line endings for cmd. Each retry pings the loopback address twice,
        // about one second, so 40 tries cap the wait at roughly 40 seconds before installing
        // anyway. Exit code 0, or 3010 (Windows Installer's success code when a reboot is
        // required), counts as success only if the installed exe then exists. Finally the script
        // deletes its own task and itself.
        String content = "@echo off\r\n"
                + "setlocal\r\n"
                + "set \"PID=" + myPid + "\"\r\n"
                + "set /a TRIES=0\r\n"
                + ":waitloop\r\n"
                + "tasklist /FI \"PID eq %PID%\" 2>NUL | find /I \"%PID%\" >NUL\r\n"
                + "if not errorlevel 1 (\r\n"
                + "  set /a TRIES+=1\r\n"
                + "  if %TRIES% GEQ 40 goto afterwait\r\n"
                + "  ping 127.0.0.1 -n 2 >nul\r\n"
                + "  goto waitloop\r\n"
                + ")\r\n"
                + ":afterwait\r\n"
                + "\"" + installer + "\" /quiet /norestart /log \"" + installLog + "\"\r\n"
                + "set INSTALL_RC=%errorlevel%\r\n"
                + "set SUCCESS=0\r\n"
                + "if %INSTALL_RC% EQU 0 set SUCCESS=1\r\n"
                + "if %INSTALL_RC% EQU 3010 set SUCCESS=1\r\n"
                + "if not exist \"" + installedExe + "\" set SUCCESS=0\r\n"
                + "if \"%SUCCESS%\"==\"1\" (\r\n"
                + "  del \"" + installLog + "\" 2>nul\r\n"
                + "  start \"\" \"" + installedExe + "\"\r\n"
                + ") else (\r\n"
                + "  start \"\" \"" + fallbackPageUrl + "\"\r\n"
                + ")\r\n"
                + "schtasks /delete /tn \"" + taskName + "\" /f >nul 2>&1\r\n"
                + "del \"%~f0\"\r\n";
        // The paths and URL are put into the script without escaping, as the running code supplies
        // them.
        Files.writeString(script, content);

        // A one-time schedule needs a start time, so one is set a minute ahead in HH:mm format;
        // /run below starts the task at once, without waiting for that time.
        String startTime = LocalTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        String tr = "cmd /c \"" + script + "\"";
        // /f overwrites any task already registered under the same name.
        Process create = new ProcessBuilder("schtasks", "/create",
                "/tn", taskName,
                "/tr", tr,
                "/sc", "once",
                "/st", startTime,
                "/f").start();
        int createRc = exitCodeOf(create);
        // A failed create throws IOException, and the caller then opens the installer
        // interactively.
        if (createRc != 0) {
            throw new IOException("schtasks /create exited with code " + createRc);
        }
        // The task is removed when it cannot be started, so no scheduled task is left behind
        // before the IOException sends the caller to the fallback.
        int runRc = exitCodeOf(new ProcessBuilder("schtasks", "/run", "/tn", taskName).start());
        if (runRc != 0) {
            new ProcessBuilder("schtasks", "/delete", "/tn", taskName, "/f").start();
            throw new IOException("schtasks /run exited with code " + runRc);
        }
        LOG.log(System.Logger.Level.INFO,
                "Handed off to update script " + script + " via scheduled task " + taskName
                        + "; exiting so it can replace this install.");

        // Both exits are needed: Platform.exit ends the FX runtime, and System.exit makes sure the
        // process and its PID go away so the script's wait loop ends.
        Platform.exit();
        System.exit(0);
    }

    /** Waits for the process to end; -1 when the wait is interrupted. */
    private static int exitCodeOf(Process process) {
        try {
            return process.waitFor();
        } catch (InterruptedException ie) {
            // The interrupt flag is restored for the caller, and -1 is non-zero, so the schtasks
            // checks treat an interrupted wait as failure.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Returns {@code %LOCALAPPDATA%\Nexus Desktop\Nexus Desktop.exe}, or throws
     * if {@code LOCALAPPDATA} is not set.
     */
    private static Path perUserInstallPath() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            throw new IllegalStateException("LOCALAPPDATA is not set; can't locate the per-user install");
        }
        // This must match where the installer puts the per-user app, because the script checks
        // this path to judge success.
        return Path.of(localAppData, "Nexus Desktop", "Nexus Desktop.exe");
    }

    /**
     * Fallback path: opens the installer with the OS's default handler so the
     * user can run it interactively, then exits. If that isn't possible the
     * download page is opened in the browser instead.
     */
    private void launchInstallerInteractively(Path installer, String fallbackPageUrl) {
        // AWT's Desktop calls can hang on the FX thread under GTK, so they run on their own thread.
        Thread opener = new Thread(() -> {
            // In the code shown the installer is never null here; if it is, the method goes
            // straight to the browser.
            if (installer == null) {
                openInBrowser(fallbackPageUrl);
                return;
            }
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    // The JVM exits only after the OS handler has accepted the file. If OPEN is
                    // unsupported or open throws, control falls through to the browser.
                    Desktop.getDesktop().open(installer.toFile());
                    Platform.exit();
                    System.exit(0);
                    return;
                }
            } catch (IOException | UnsupportedOperationException e) {
                LOG.log(System.Logger.Level.WARNING,
                        "Couldn't launch the installer interactively either: " + e.getMessage());
            }
            openInBrowser(fallbackPageUrl);
        }, "open-installer");
        // Daemon, so this helper thread does not delay shutdown.
        opener.setDaemon(true);
        opener.start();
    }

    /**
     * Failures are only logged and nothing is rethrown. It is called from the FX thread in
     * onFailed and from the opener thread.
     */
    private void openInBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                LOG.log(System.Logger.Level.WARNING, "Desktop browsing isn't supported on this platform; can't open " + url);
            }
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            LOG.log(System.Logger.Level.WARNING, "Failed to open " + url + ": " + e.getMessage());
        }
    }

    public void setNavItems(List<NavItem> items) {
        // Clearing drops the old buttons. Adding a badge label to a new StackPane below moves it
        // out of its old parent.
        sidebarNav.getChildren().clear();
        activeNavButton = null;
        boolean first = true;
        for (NavItem item : items) {
            // Section headers become non-clickable labels and are never selected.
            if (item.isSectionHeader()) {
                // Locale.ROOT keeps uppercasing the same in every locale; a Turkish default
                // locale, for example, would change how an i is uppercased.
                Label sectionLabel = new Label(item.getLabel().toUpperCase(Locale.ROOT));
                sectionLabel.getStyleClass().add("nexus-nav-section-label");
                sectionLabel.setMaxWidth(Double.MAX_VALUE);
                sidebarNav.getChildren().add(sectionLabel);
                continue;
            }
            Button button = new Button(item.getLabel());
            Node icon = iconNode(item.getLabel(), "nexus-nav-icon-wrap", "nexus-nav-icon");
            // Matching is exact and case-sensitive on the label, so a differently worded item gets
            // no badge.
            if ("Messages".equals(item.getLabel())) {
                icon = new StackPane(icon, messagesBadgeLabel);
            } else if ("Groups".equals(item.getLabel())) {
                icon = new StackPane(icon, groupsBadgeLabel);
            } else if ("Quizzes".equals(item.getLabel())) {
                icon = new StackPane(icon, quizzesBadgeLabel);
            } else if ("Resources".equals(item.getLabel())) {
                icon = new StackPane(icon, resourcesBadgeLabel);
            }
            button.setGraphic(icon);
            button.setContentDisplay(ContentDisplay.LEFT);
            button.setGraphicTextGap(10);
            button.getStyleClass().add("nexus-nav-item");
            button.setMaxWidth(Double.MAX_VALUE);
            button.setAlignment(Pos.CENTER_LEFT);
            DesktopFeatures.installButtonFeel(button);
            // Clicking the already active item selects it again, which resets navigation to newly
            // created content.
            button.setOnAction(ev -> selectNavItem(button, item));
            sidebarNav.getChildren().add(button);
            // The first real item, not the first header, is selected at once. With an empty list
            // nothing is selected and the content is left as it was.
            if (first) {
                selectNavItem(button, item);
                first = false;
            }
        }
    }

    public void setContent(Node node) {
        // Content that already contains its own scrolling control is shown
        // as is; anything else is wrapped in a vertical ScrollPane so that
        // scrollers aren't nested.
        if (ownsMainScroll(node)) {
            contentStack.getChildren().setAll(node);
            return;
        }

        ScrollPane dashboardContentScroll = new ScrollPane(node);
        dashboardContentScroll.setFitToWidth(true);
        // Fitting the width only, with the horizontal bar off, makes content wrap to the window
        // width and scroll only vertically.
        dashboardContentScroll.setFitToHeight(false);
        dashboardContentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        dashboardContentScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        dashboardContentScroll.getStyleClass().add("nexus-dashboard-scroll");
        // setAll replaces the previous screen, so only one screen is ever attached.
        contentStack.getChildren().setAll(dashboardContentScroll);
    }

    private boolean ownsMainScroll(Node node) {
        return ownsMainScroll(node, 0);
    }

    private boolean ownsMainScroll(Node node, int depth) {
        // The depth cap limits the search to five levels. For example, BorderPane, then VBox, then
        // ListView is depth 0, 1, 2 and returns true, while a ListView nested six layouts deep is
        // treated as not scrolling.
        if (node == null || depth > 4) {
            return false;
        }
        if (isSelfScrolling(node)) {
            return true;
        }
        // Only the center of a BorderPane is searched; a scroller in its top, bottom or sides does
        // not count.
        if (node instanceof BorderPane borderPane) {
            return ownsMainScroll(borderPane.getCenter(), depth + 1);
        }
        // Only these three layout types are searched into; any other container, such as a
        // GridPane, counts as not scrolling, and its content gets wrapped.
        if (node instanceof VBox || node instanceof HBox || node instanceof StackPane) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                if (ownsMainScroll(child, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSelfScrolling(Node node) {
        // These controls scroll their own content, or split space that holds scrolling content, so
        // wrapping them would nest scrollers.
        return node instanceof ScrollPane
                || node instanceof TabPane
                || node instanceof SplitPane
                || node instanceof ListView
                || node instanceof TableView;
    }

    @FXML
    private void handleThemeToggle() {
        // The glyph is refreshed after toggling so that it shows the opposite of the new theme.
        ThemeManager.get().toggle();
        updateThemeToggleGlyph();
    }

    private void updateThemeToggleGlyph() {
        refreshThemeToggleIcon();
    }

    @FXML
    private void handleUserMenu() {
        // Clicking the avatar while the menu is open closes it instead of reopening it.
        if (userMenu.isShowing()) {
            userMenu.hide();
            return;
        }
        // Shift the menu left so it lines up under the avatar button.
        userMenu.show(userAvatarButton, Side.BOTTOM, -198, 8);
    }

    @FXML
    private void handleSyncStatus() {
        if (syncMenu.isShowing()) {
            syncMenu.hide();
            return;
        }
        // The card and panel are refreshed before showing, so the panel shows current pending
        // actions and the button text agrees with the card.
        refreshSyncStatusSurfaces();
        // Shift the ~320px wide sync panel left so it lines up under the sync button.
        syncMenu.show(syncStatusButton, Side.BOTTOM, -240, 8);
    }

    @FXML
    private void handleSidebarProfile() {
        NavigationController.get().navigate(new ProfileScreen());
    }

    @FXML
    private void handleSidebarNewTopic() {
        // The screen is navigated to before the dialog opens, so the dialog appears over the feed
        // that was just shown.
        StudentTopicsListScreen screen = new StudentTopicsListScreen(null);
        NavigationController.get().navigate(screen);
        screen.openNewTopicDialog();
    }

    private void buildSyncMenu() {
        syncMenu.getStyleClass().add("nexus-account-menu");
        syncMenu.setAutoHide(true);
        // Registering with ThemeManager lets the popup follow theme changes, since a context menu
        // is a separate window from the main scene.
        ThemeManager.get().register(syncMenu);

        syncStatusCard = new SyncStatusCard();
        // The card reports status changes through this listener, which keeps the topbar button
        // text in step without waiting for the menu to open.
        syncStatusCard.setStatusListener(this::updateSyncStatusButton);
        pendingActionsPanel = new PendingActionsPanel();

        VBox content = new VBox(14, syncStatusCard, pendingActionsPanel);
        content.setPadding(new Insets(14));
        content.setPrefWidth(320);

        // false for hideOnClick means clicks inside the panel do not close the menu.
        CustomMenuItem syncItem = new CustomMenuItem(content, false);
        syncItem.getStyleClass().add("nexus-account-menu-header-item");
        syncMenu.getItems().setAll(syncItem);
    }

    private void refreshSyncStatusSurfaces() {
        // Returns early when called before buildSyncMenu has created the card and panel.
        if (syncStatusCard == null || pendingActionsPanel == null) return;
        SyncStatus status = syncStatusCard.refreshFromLastStatus();
        pendingActionsPanel.refresh();
        updateSyncStatusButton(status);
    }

    private void updateSyncStatusButton(SyncStatus status) {
        // No status, or no sync attempt yet, shows the neutral label.
        if (status == null || status.lastAttemptAt() == null) {
            syncStatusButton.setText("Sync");
            return;
        }
        // Offline is checked first, so an offline status reads "Offline" even if its last result
        // was successful.
        if (!status.online()) {
            syncStatusButton.setText("Offline");
        } else if (status.successful()) {
            syncStatusButton.setText("Synced");
        } else {
            syncStatusButton.setText("Sync issue");
        }
    }

    private void buildUserMenu() {
        userMenu.getStyleClass().add("nexus-account-menu");
        userMenu.setAutoHide(true);
        ThemeManager.get().register(userMenu);

        accountInitialsLabel.getStyleClass().add("nexus-account-menu-avatar");
        accountNameLabel.getStyleClass().add("nexus-account-menu-name");
        accountRoleLabel.getStyleClass().add("nexus-account-menu-role");

        VBox accountCopy = new VBox(1, accountNameLabel, accountRoleLabel);
        accountCopy.getStyleClass().add("nexus-account-menu-copy");
        HBox header = new HBox(10, accountInitialsLabel, accountCopy);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("nexus-account-menu-header");
        // The header is not clickable as a menu item, so clicking the avatar area keeps the menu
        // open.
        CustomMenuItem accountHeader = new CustomMenuItem(header, false);
        accountHeader.getStyleClass().add("nexus-account-menu-header-item");

        MenuItem settings = new MenuItem("Account settings");
        settings.getStyleClass().add("nexus-account-menu-item");
        settings.setOnAction(ev -> NavigationController.get().navigate(new ProfileScreen()));

        MenuItem minimizeToTray = new MenuItem("Minimize to tray");
        minimizeToTray.getStyleClass().add("nexus-account-menu-item");
        minimizeToTray.setOnAction(ev -> {
            // The stage is looked up at click time from the avatar button's scene, so the button
            // must still be attached to a window.
            Stage stage = (Stage) userAvatarButton.getScene().getWindow();
            DesktopFeatures.minimizeToTray(stage);
        });

        MenuItem logout = new MenuItem("Sign out");
        logout.getStyleClass().addAll("nexus-account-menu-item", "nexus-account-menu-danger");
        logout.setOnAction(ev -> handleLogout());

        userMenu.getItems().setAll(accountHeader, new SeparatorMenuItem(), settings, minimizeToTray, logout);
    }

    private void handleLogout() {
        // The logout request runs off the FX thread so a slow server does not freeze the window.
        Task<Void> logoutTask = new Task<>() {
            @Override
            protected Void call() {
                AuthService.get().logout();
                return null;
            }
        };
        // The login screen is shown whether the request succeeds or fails, so signing out always
        // leaves the shell.
        logoutTask.setOnSucceeded(e -> SceneManager.get().showLogin());
        logoutTask.setOnFailed(e -> SceneManager.get().showLogin());
        Thread t = new Thread(logoutTask, "logout-request");
        t.setDaemon(true);
        t.start();
    }

    private void selectNavItem(Button button, NavItem item) {
        // Only one button has the active style at a time, because the style is removed from the
        // previous button before it is added to the new one.
        if (activeNavButton != null) {
            activeNavButton.getStyleClass().remove("nexus-nav-item-active");
        }
        button.getStyleClass().add("nexus-nav-item-active");
        activeNavButton = button;
        breadcrumbPageLabel.setText(item.getLabel());
        // createContent is called on every selection, and resetTo replaces the navigation stack
        // with it.
        NavigationController.get().resetTo(item.createContent());
    }

    private String initialsOf(String name) {
        if (name == null || name.isBlank()) return "?";
        StringBuilder initials = new StringBuilder();
        // Splitting on runs of whitespace after trimming ignores extra spaces. The loop stops
        // after two letters, so "mary jane watson" gives "MJ", and a single word gives one letter.
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty()) initials.append(Character.toUpperCase(part.charAt(0)));
            if (initials.length() >= 2) break;
        }
        return initials.toString();
    }

    private void refreshThemeToggleIcon() {
        themeToggleButton.setText("");
        // The glyph shows the theme a click would switch to: in dark mode the "Light Theme" label
        // selects the light icon.
        themeToggleButton.setGraphic(iconNode(ThemeManager.get().isDark()
                ? "Light Theme" : "Dark Theme", "nexus-topbar-glyph-wrap", "nexus-topbar-glyph"));
        themeToggleButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    /**
     * Each call builds new nodes, because a JavaFX node can be shown in only one place.
     */
    private Node iconNode(String label, String wrapperClass, String glyphClass) {
        StackPane wrapper = new StackPane();
        wrapper.getStyleClass().add(wrapperClass);
        SVGPath shape = new SVGPath();
        shape.setContent(iconPath(label));
        shape.getStyleClass().add(glyphClass);
        wrapper.getChildren().add(shape);
        return wrapper;
    }

    private String iconPath(String label) {
        // A null label becomes an empty key, which matches no keyword and gets the fallback shape.
        String key = label == null ? "" : label.toLowerCase(Locale.ROOT);
        // The first matching keyword wins, so order matters. For example, "policy log" hits the
        // "log" branch before the moderation/policy one, and "keyword alerts" hits "alert" before
        // "keyword".
        if (key.contains("light") || key.contains("sun")) {
            return "M12 8a4 4 0 1 1 0 8 4 4 0 0 1 0-8z M11 2h2v4h-2z M11 18h2v4h-2z M2 11h4v2H2z M18 11h4v2h-4z M4.9 3.5l2.8 2.8-1.4 1.4-2.8-2.8z M16.3 17.7l1.4-1.4 2.8 2.8-1.4 1.4z M19.1 3.5l1.4 1.4-2.8 2.8-1.4-1.4z M6.3 16.3l1.4 1.4-2.8 2.8-1.4-1.4z";
        }
        if (key.contains("dark") || key.contains("moon")) {
            return "M20 15.3A8 8 0 0 1 8.7 4 7 7 0 1 0 20 15.3z";
        }
        if (key.contains("menu")) {
            return "M4 6h16v2H4z M4 11h16v2H4z M4 16h16v2H4z";
        }
        if (key.contains("home") || key.contains("command")) {
            return "M4 11l8-7 8 7v9h-5v-5H9v5H4z";
        }
        if (key.contains("feed") || key.contains("message")) {
            return "M4 5h16v11H8l-4 4z M8 9h8v2H8z M8 13h6v2H8z";
        }
        if (key.contains("user") || key.contains("group") || key.contains("participant")) {
            return "M7 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M2 21c0-4 2.5-7 5-7s5 3 5 7z M17 11a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M14 21c0-3 2-6 5-6 2 0 4 2 4 6z";
        }
        if (key.contains("topic") || key.contains("post")) {
            return "M5 4h14v16H5z M8 8h8v2H8z M8 12h8v2H8z M8 16h5v2H8z";
        }
        if (key.contains("resource") || key.contains("audit") || key.contains("log")) {
            return "M7 3h7l5 5v13H7z M13 4v5h5z M9 12h7v2H9z M9 16h5v2H9z";
        }
        if (key.contains("quiz")) {
            return "M7 3h10l3 3v15H4V3z M9 8h6v2H9z M9 12h7v2H9z M9 16h4v2H9z M16 4v4h4z";
        }
        if (key.contains("notice") || key.contains("recommendation") || key.contains("announce")) {
            return "M4 10v4h4l8 5V5l-8 5z M18 9l3-2v10l-3-2z M6 14l2 6h3l-2-6z";
        }
        // Only exactly "sync" or a label containing "sync status" matches, so a label such as
        // "Sync issue" would not get this icon.
        if (key.equals("sync") || key.contains("sync status")) {
            return "M4 12a8 8 0 0 1 13.66-5.66L20 8 M20 4v4h-4 M20 12a8 8 0 0 1-13.66 5.66L4 16 M4 20v-4h4";
        }
        if (key.contains("analytics") || key.contains("participation")) {
            return "M4 19h3v-7H4z M10 19h3V5h-3z M16 19h3v-10h-3z M3 21h18v-2H3z";
        }
        if (key.contains("notification") || key.contains("alert")) {
            return "M12 22a2.5 2.5 0 0 0 2.5-2.5h-5A2.5 2.5 0 0 0 12 22z M5 18h14l-2-3v-5a5 5 0 0 0-10 0v5z";
        }
        if (key.contains("health") || key.contains("desktop") || key.contains("release")) {
            return "M3 5h18v12H3z M8 21h8v-2H8z M6 7v8h12V7z";
        }
        if (key.contains("moderation") || key.contains("policy")) {
            return "M12 2l9 4v6c0 5-4 9-9 10-5-1-9-5-9-10V6z M10 13l-2-2 1.4-1.4L10 10.2l4.6-4.6L16 7z";
        }
        if (key.contains("archive")) {
            return "M4 5h16v4H4z M6 10h12v10H6z M9 13h6v2H9z";
        }
        if (key.contains("category") || key.contains("keyword")) {
            return "M4 5h7l9 9-7 7-9-9z M8 8.5a1.5 1.5 0 1 0 0 3 1.5 1.5 0 0 0 0-3z";
        }
        if (key.contains("setting")) {
            return "M8 2h8l6 6v8l-6 6H8l-6-6V8z";
        }
        if (key.contains("assistant") || key.contains("zap") || key.contains("learning")) {
            return "M13 2 4 14h6l-1 8 9-12h-6z";
        }
        // Fallback shape for any label that matches no keyword above.
        return "M12 2l8 4v12l-8 4-8-4V6z";
    }
}
