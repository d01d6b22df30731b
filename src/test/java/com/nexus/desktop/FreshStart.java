package com.nexus.desktop;

import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.models.UserSession;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.util.ArrayList;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Registered for every test class (see junit-platform.properties): each class starts from the
 * seeded state, signed out, with no remembered session and no dialog left open (a quiz popup left
 * by an earlier shell would hold back every later one), whatever the classes before it did.
 */
public final class FreshStart implements BeforeAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
        TestSupport.stub().reset();
        TokenStorage.get().clear();
        UserSession.get().clear();
        TestSupport.runFx(() -> new ArrayList<>(Window.getWindows()).stream()
                .filter(w -> w instanceof Stage && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .forEach(w -> ((Stage) w).close()));
    }
}
