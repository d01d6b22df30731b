/*
 * Owns the single Scene on the primary stage and swaps its root between splash, login, a loading
 * view and the role-specific shell. The constructor loads four stylesheets, attaches ThemeManager
 * so every new root gets the theme class, and installs the DesktopFeatures shortcuts before
 * putting the scene on the stage. Showing login disconnects the realtime client. Entering the
 * shell connects it, syncs the cache on a background thread, then builds the shell and starts an
 * update check. init must run before get, which returns null until then.
 */
package com.nexus.desktop.ui;

import com.nexus.desktop.api.dto.VersionInfoDto;
import com.nexus.desktop.controllers.LoginController;
import com.nexus.desktop.controllers.MainShellController;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.realtime.ReverbClient;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.UpdateCheckService;
import com.nexus.desktop.ui.components.LoadingView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public final class SceneManager {
    private static SceneManager instance;

    private final Scene scene;

    private SceneManager(Stage stage) {
        scene = new Scene(new StackPane(), 1200, 760);
        // getResource returns null for a missing stylesheet, so a missing file fails here with a
        // NullPointerException at startup.
        scene.getStylesheets().add(SceneManager.class.getResource("/com/nexus/desktop/styles/theme.css").toExternalForm());
        scene.getStylesheets().add(SceneManager.class.getResource("/com/nexus/desktop/styles/nexus.css").toExternalForm());
        scene.getStylesheets().add(SceneManager.class.getResource("/com/nexus/desktop/styles/main.css").toExternalForm());
        scene.getStylesheets().add(SceneManager.class.getResource("/com/nexus/desktop/styles/topics-enhancements.css").toExternalForm());
        ThemeManager.get().attach(scene);
        DesktopFeatures.installSceneShortcuts(scene);
        stage.setScene(scene);
    }

    public static void init(Stage stage) {
        instance = new SceneManager(stage);
    }

    public static SceneManager get() {
        return instance;
    }

    public void showSplash() {
        setRoot(load("/com/nexus/desktop/views/SplashScreen.fxml"));
    }

    public void showLogin() {
        ReverbClient.get().disconnect();
        setRoot(load("/com/nexus/desktop/views/LoginScreen.fxml"));
    }

    /** Show the login screen with a notice shown immediately. */
    public void showLoginWithNotice(String message) {
        ReverbClient.get().disconnect();
        try {
            // The screen is loaded with its own FXMLLoader instead of load so the LoginController
            // can receive the notice before the root is shown.
            FXMLLoader loader = new FXMLLoader(
                    SceneManager.class.getResource("/com/nexus/desktop/views/LoginScreen.fxml"));
            Parent root = loader.load();
            LoginController controller = loader.getController();
            controller.showNotice(message);
            setRoot(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Shows a loading view while the cached data is synced in the background,
     * then builds the shell whether the sync succeeded or failed.
     */
    public void showShell(UserRole role) {
        ReverbClient.get().connect();
        setRoot(new LoadingView("Syncing latest Nexus data..."));

        Task<Void> initialSync = new Task<>() {
            @Override
            protected Void call() {
                CacheService.get().syncNow();
                return null;
            }
        };
        // Both outcomes build the shell, so a failed sync does not keep the user out of the app.
        // Task handlers run on the FX thread, so setRoot is called there.
        initialSync.setOnSucceeded(e -> showBuiltShell(role));
        initialSync.setOnFailed(e -> showBuiltShell(role));
        Thread thread = new Thread(initialSync, "initial-shell-sync");
        // Daemon, so an unfinished sync does not keep the JVM running after the app exits.
        thread.setDaemon(true);
        thread.start();
    }

    private void showBuiltShell(UserRole role) {
        ShellFactory.Shell shell = ShellFactory.buildShell(role);
        setRoot(shell.root());
        // The update check starts only after the shell is on screen, because the notice is shown
        // through its controller.
        checkForUpdateInBackground(shell.controller());
    }

    /**
     * Checks for a newer version off the UI thread and shows an update notice
     * when one is found.
     *
     * @param controller The already-built main shell that can show the notice.
     */
    private void checkForUpdateInBackground(MainShellController controller) {
        Task<Optional<VersionInfoDto>> updateCheck = UpdateCheckService.get().checkForUpdateTask();
        // Only a successful check with a version present shows the notice; a failed or empty check
        // stays silent because no failure handler is set.
        updateCheck.setOnSucceeded(e -> updateCheck.getValue()
                .ifPresent(latest -> controller.showUpdateAvailable(latest.downloadPage())));

        Thread thread = new Thread(updateCheck, "desktop-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    private void setRoot(Parent root) {
        scene.setRoot(root);
    }

    /**
     * The path is resolved from the classpath root, and an IOException from FXML loading is
     * rethrown unchecked so callers need no try blocks.
     */
    private Parent load(String resourcePath) {
        try {
            return FXMLLoader.load(SceneManager.class.getResource(resourcePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
