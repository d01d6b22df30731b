package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.textOf;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nexus.desktop.models.UserSession;
import com.nexus.stub.Store;

import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** A token the server stopped accepting sends the user back to the login screen. */
class SessionExpiryTest {

    @Test
    void aRevokedStudentIsReturnedToLoginByTheShellsPoll() {
        Stage stage = Desk.shell(STUDENT);
        try {
            Store store = stub().store();
            synchronized (store) {
                store.revokeTokens(UserSession.get().getUserId());
            }
            // Nothing else is done: the shell's regular badge poll (every 30 s) meets the revoked token.
            waitUntil("login with notice", () -> Desk.find(stage, "#signInButton") != null
                    && textOf(stage.getScene().getRoot()).contains("Your session expired. Please sign in again."));
            assertNull(UserSession.get().getToken());
        } finally {
            Desk.close(stage);
        }
    }
}
