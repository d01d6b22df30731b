package com.nexus.desktop;

import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.models.UserSession;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.util.ArrayList;

import javafx.stage.Window;

/**
 * Registered for every test class (see junit-platform.properties): each class starts from the
 * seeded state, signed out, with no remembered session and no window left open (a quiz popup left
 * by an earlier shell would hold back every later one, and a window left showing takes the focus
 * or the clicks meant for this class's), whatever the classes before it did.
 */
public final class FreshStart implements BeforeAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
        TestSupport.stub().reset();
        TokenStorage.get().clear();
        UserSession.get().clear();
        TestSupport.runFx(() -> new ArrayList<>(Window.getWindows()).stream()
                .forEach(Window::hide));
    }
}
