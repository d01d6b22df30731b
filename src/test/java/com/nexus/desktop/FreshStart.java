package com.nexus.desktop;

import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.models.UserSession;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Registered for every test class (see junit-platform.properties): each class starts from the
 * seeded state, signed out, with no remembered session, whatever the classes before it did.
 */
public final class FreshStart implements BeforeAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
        TestSupport.stub().reset();
        TokenStorage.get().clear();
        UserSession.get().clear();
    }
}
