package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.launchApp;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.signIn;
import static com.nexus.desktop.TestSupport.waitUntil;

import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.ui.SceneManager;

import javafx.scene.Node;
import javafx.stage.Stage;

/** Starts the program and brings it to its login screen or a role's shell. */
final class Desk {

    private Desk() {
    }

    /** Starts the program with no remembered session and waits for the login screen. */
    static Stage login() {
        com.nexus.desktop.TestSupport.stub();
        TokenStorage.get().clear();
        Stage stage = launchApp();
        waitUntil("login screen", () -> find(stage, "#signInButton") != null);
        return stage;
    }

    /** Signs in through the service the login screen uses and opens that role's shell. */
    static Stage shell(String email) {
        Stage stage = login();
        var result = signIn(email);
        runFx(() -> SceneManager.get().showShell(result.getRole()));
        waitUntil("shell of " + email, () -> find(stage, "#themeToggleButton") != null);
        return stage;
    }

    /** Looks a node up by fx:id; call on the FX thread (waitUntil conditions run there). */
    static Node find(Stage stage, String selector) {
        return stage.getScene().getRoot().lookup(selector);
    }

    static Node get(Stage stage, String selector) {
        return onFx(() -> find(stage, selector));
    }

    /** Like waitUntil, but checks on the test thread (for checks that go to the FX thread themselves). */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            com.nexus.desktop.TestSupport.sleep(100);
        }
    }

    static void close(Stage stage) {
        runFx(stage::close);
        UserSession.get().clear();
    }
}
