package com.nexus.desktop;

import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.ui.SceneManager;
import com.nexus.desktop.ui.ShellFactory;
import com.nexus.desktop.ui.ThemeManager;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Smoke-test entry point for the Lecturer shell.
 * Injects a fake lecturer session locally — no real backend call.
 */
public class SmokeTestLecturer extends Application {

    @Override
    public void start(Stage stage) {
        // Same setup as App.start, so the shell is built with the same scene manager and cache
        // state.
        SceneManager.init(stage);
        CacheService.get().initialize();

        // Inject a fake lecturer session (no network)
        UserSession.get().populate(
                "fake-token",       // token
                1L,                   // userId
                "Dr. Sample Lecturer", // fullName
                "lecturer@nexus.example", // email
                null,                 // no profile photo in smoke test
                UserRole.LECTURER     // <-- role under test
        );

        Parent root = ShellFactory.buildShell(UserRole.LECTURER).root();

        // 1280x800 is above the 1100x700 minimum that App sets on the real window.
        Scene scene = new Scene(root, 1280, 800);
        ThemeManager.get().attach(scene);

        stage.setScene(scene);
        stage.setTitle("Nexus Desktop - Lecturer Smoke Test");
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
