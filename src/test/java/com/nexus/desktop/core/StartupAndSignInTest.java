/*
 * Runs the program end to end against the stub server, covering sign-in for every role, remembered
 * sessions, offline behaviour and the queued-action sync. Before each test the store is reset and
 * the stored token and uncaught-exception list are emptied. After each test the current stage is
 * closed and the session cleared, so no test inherits another's sign-in. A handler installed once
 * on the FX thread collects exceptions there, and the navigation test requires that list to stay
 * empty. Tests that stop the server restart it on the same port in a finally block.
 */
package com.nexus.desktop.core;

import com.nexus.desktop.SmokeTestLecturer;
import com.nexus.desktop.models.PendingActionStatus;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.NotificationCacheService;
import com.nexus.desktop.services.PendingActionService;
import com.nexus.stub.Store;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.nexus.desktop.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** The program's start, sign-in, shell and sync. */
class StartupAndSignInTest {

    /**
     * Written from the FX thread and read from the test thread, hence a concurrent list.
     */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * Reassigned by tests that relaunch; close() shuts only the last stage held here.
     */
    private Stage stage;

    @BeforeAll
    static void catchUncaught() {
        fx();
        // Installs the handler on the FX application thread itself, so exceptions escaping its
        // event handlers land in the list.
        runFx(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e)));
    }

    @BeforeEach
    void fresh() {
        stub().reset();
        // Clearing the stored token keeps a remembered session from an earlier test from skipping
        // the login screen.
        com.nexus.desktop.auth.TokenStorage.get().clear();
        uncaught.clear();
    }

    @AfterEach
    void close() {
        // Null when a test never launched a stage, as in the sync test that signs in without a
        // window.
        if (stage != null) {
            runFx(stage::close);
        }
        UserSession.get().clear();
    }

    private Node find(String selector) {
        // Looks up from the current stage's root on the FX thread and returns null when nothing
        // matches.
        return onFx(() -> stage.getScene().getRoot().lookup(selector));
    }

    private void typeCredentials(String email, String password, boolean remember) {
        // Waits for the login form, which may not be in the scene yet after a launch or showLogin.
        waitUntil("login screen", () -> stage.getScene().getRoot().lookup("#emailField") != null);
        // The fields are set and sign-in fired in one FX task, so the form never fires half
        // filled.
        runFx(() -> {
            ((TextField) find("#emailField")).setText(email);
            ((TextField) find("#passwordField")).setText(password);
            ((CheckBox) find("#rememberMeCheckbox")).setSelected(remember);
            ((Button) find("#signInButton")).fire();
        });
    }

    private VBox awaitShell() {
        // An empty sidebar is not accepted, so the wait lasts until the role's items are present.
        waitUntil("role shell", () -> {
            Node nav = stage.getScene().getRoot().lookup("#sidebarNav");
            return nav instanceof VBox box && !box.getChildren().isEmpty();
        });
        return (VBox) find("#sidebarNav");
    }

    @Test
    void eachRoleSignsInAndOpensEveryNavItem() {
        stage = launchApp();
        typeCredentials(STUDENT, "wrong-password", false);
        // A wrong password keeps the login screen and shows the message in the form box.
        waitUntil("wrong password message", () -> textOf(find("#formMessageBox")).contains("Incorrect email or password."));

        for (String email : List.of(STUDENT, LECTURER, ADMIN)) {
            // The same stage is reused for every role, going back to the login screen each time.
            runFx(() -> com.nexus.desktop.ui.SceneManager.get().showLogin());
            typeCredentials(email, PASSWORD, false);
            VBox nav = awaitShell();
            List<Button> items = onFx(() -> nav.getChildren().stream()
                    .filter(n -> n instanceof Button).map(n -> (Button) n).toList());
            // Requires at least nine items; the message names the email and the count found.
            assertTrue(items.size() >= 9, email + " nav items: " + items.size());
            for (Button item : items) {
                runFx(item::fire);
                // Fired in an FX task that has finished, so the active style must already be set.
                assertTrue(onFx(() -> item.getStyleClass().contains("nexus-nav-item-active")), item.getText());
            }
            for (String shortcut : List.of("#messagesShortcutButton", "#resourcesShortcutButton", "#quizzesShortcutButton",
                    "#groupsShortcutButton", "#analyticsShortcutButton", "#assistantShortcutButton")) {
                // A shortcut missing from a role's shell makes find return null and the cast or
                // fire fail.
                runFx(() -> ((Button) find(shortcut)).fire());
            }
            // Pauses so work started by the clicks has time to throw before the uncaught list is
            // checked.
            sleep(1500);
            assertEquals(List.of(), uncaught, email + " raised exceptions");
        }
    }

    @Test
    void rememberedSessionRestoresStraightIntoTheShell() {
        stage = launchApp();
        typeCredentials(LECTURER, PASSWORD, true);
        awaitShell();
        runFx(stage::close);

        // A relaunch with the remembered token goes straight to the shell, showing the stored
        // user's name.
        stage = launchApp();
        awaitShell();
        assertEquals("Dr. Leo Lecturer", onFx(() -> ((javafx.scene.control.Label) find("#userNameLabel")).getText()));
        runFx(stage::close);

        // A start while the server is down keeps the session for the next start.
        int port = stub().port();
        // With the server stopped, the start falls back to the login screen. The later start with
        // the server back still restores the session, proving the failed start kept the token.
        stub().stop();
        try {
            stage = launchApp();
            waitUntil("login screen", () -> stage.getScene().getRoot().lookup("#emailField") != null);
            runFx(stage::close);
        } finally {
            // Restarts on the same port the client already points at.
            restartStub(port);
        }
        stage = launchApp();
        awaitShell();
    }

    @Test
    void signOutReturnsToLoginAndTheTokenStopsWorking() {
        stage = launchApp();
        typeCredentials(STUDENT, PASSWORD, false);
        awaitShell();
        // Saved before sign-out, so it can be checked afterwards that the store no longer maps it
        // to a user.
        String token = UserSession.get().getToken();
        runFx(() -> ((Button) find("#userAvatarButton")).fire());
        // The avatar opens a context menu, which is its own window, so the Sign out item is sought
        // across all windows.
        runFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu).map(w -> (ContextMenu) w)
                .flatMap(m -> m.getItems().stream()).filter(i -> "Sign out".equals(i.getText()))
                .findFirst().orElseThrow().fire());
        waitUntil("login screen after sign-out", () -> stage.getScene().getRoot().lookup("#emailField") != null);
        assertNull(stub().store().userForToken(token));
    }

    @Test
    void signInWhileTheServerIsDownOffersRetry() throws Exception {
        stage = launchApp();
        waitUntil("login screen", () -> stage.getScene().getRoot().lookup("#emailField") != null);
        int port = stub().port();
        stub().stop();
        try {
            typeCredentials(STUDENT, PASSWORD, false);
            // The offline attempt fails and the form shows a message with a Retry button.
            waitUntil("offline banner", () -> textOf(find("#formMessageBox")).contains("Retry"));
        } finally {
            restartStub(port);
        }
        // Retry is pressed only after the server is back, and must then reach the shell.
        runFx(() -> ((VBox) find("#formMessageBox")).lookupAll(".button").stream()
                .map(n -> (Button) n).filter(b -> "Retry".equals(b.getText())).findFirst().orElseThrow().fire());
        awaitShell();
    }

    @Test
    void loginLinksHandTheWebAddressesToABrowserOrShowThem() {
        stage = launchApp();
        waitUntil("login screen", () -> stage.getScene().getRoot().lookup("#emailField") != null);
        runFx(() -> stage.getScene().getRoot().lookupAll(".hyperlink").stream()
                .map(n -> (javafx.scene.control.Hyperlink) n).filter(h -> "Register".equals(h.getText()))
                .findFirst().orElseThrow().fire());
        // Whether or not a browser opens, the form notice must show the configured web address
        // followed by /register.
        waitUntil("notice with the address", () -> textOf(find("#formMessageBox"))
                .contains(com.nexus.desktop.config.AppConfig.get().getWebUrl() + "/register"));
    }

    @Test
    void badgesShowThePolledCounts() {
        // Written before sign-in, so the first poll already sees it.
        Store.Row n = stub().store().notify(3, "system", "Fresh news", "Body", null);
        stage = launchApp();
        typeCredentials(STUDENT, PASSWORD, false);
        awaitShell();
        // The expected badge number is read from the store after sign-in, so it covers unread
        // notifications that were already there.
        long unread = stub().store().table("notifications").where(x -> x.num("user_id") == 3 && !x.bool("read")).size();
        waitUntil("bell badge", () -> textOf(find("#notificationBell")).contains(String.valueOf(unread)));
        assertTrue(n.id() > 0);
    }

    @Test
    void queuedActionsReachTheServerOnTheNextSync() {
        // Signs in without a window; the rest drives the sync through the services.
        assertTrue(signIn(STUDENT).isSuccess());
        long notificationId = stub().store().table("notifications")
                .first(x -> x.num("user_id") == 3 && !x.bool("read")).id();
        int port = stub().port();
        stub().stop();
        try {
            // Marked read locally while the server is down, so syncNow cannot deliver it and the
            // action stays pending.
            NotificationCacheService.get().markReadLocally(notificationId);
            CacheService.get().syncNow();
            assertTrue(PendingActionService.get().getPendingCount() > 0);
        } finally {
            restartStub(port);
        }

        // After the restart, one sync must deliver the read mark, leave every action synced and
        // fill the cached course groups.
        CacheService.get().syncNow();

        assertTrue(stub().store().table("notifications").get(notificationId).bool("read"));
        assertTrue(PendingActionService.get().getAllActions().stream()
                .allMatch(a -> a.status() == PendingActionStatus.SYNCED));
        assertFalse(CacheService.get().getCachedCourseGroups().isEmpty());
    }

    @Test
    void settingsScreenShowsTheAccountAndSyncState() {
        stage = launchApp();
        typeCredentials(STUDENT, PASSWORD, false);
        VBox nav = awaitShell();
        runFx(() -> nav.getChildren().stream().filter(b -> b instanceof Button btn && "Settings".equals(btn.getText()))
                .map(b -> (Button) b).findFirst().orElseThrow().fire());
        // The profile box shows the account's email once settings have loaded.
        waitUntil("settings content", () -> textOf(find("#profileBox")).contains("student@nexus.test"));
        assertFalse(textOf(find("#syncSection")).isBlank());
    }

    @Test
    void smokeTestLecturerShowsTheLecturerShell() {
        // Runs the smoke-test entry point on the FX thread with a new stage, which close() later
        // shuts.
        stage = onFx(() -> {
            Stage s = new Stage();
            new SmokeTestLecturer().start(s);
            return s;
        });
        VBox nav = awaitShell();
        assertTrue(textOf(nav).contains("Quizzes"));
        assertEquals("Lecturer", onFx(() -> ((javafx.scene.control.Label) find("#userRoleLabel")).getText()));
    }
}
