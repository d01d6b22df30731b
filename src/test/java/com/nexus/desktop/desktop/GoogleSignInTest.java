/*
 * Drives the login screen's device-code sign-in twice against the stub server. The first run uses
 * a one-second expiry, so the dialog reports that the code expired. The second run uses the normal
 * expiry: it reads the shown code from the windows' text and approves it by requesting the
 * verification page, as a browser would. The expiry override is a system property the stub reads,
 * so it is cleared between the runs and again in finally. Success is seen when the shell's
 * user-name label shows the student's name.
 */
package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.allWindowsText;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nexus.desktop.auth.TokenStorage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** The login screen's "Continue with Google" device flow. */
class GoogleSignInTest {

    /**
     * Matches two groups of four digits or uppercase letters A to F joined by a hyphen; the word
     * boundaries stop a match inside a longer run of such characters.
     */
    private static final Pattern CODE = Pattern.compile("\\b([0-9A-F]{4}-[0-9A-F]{4})\\b");

    @Test
    void approvingTheCodeOpensTheUsersShellAndAnUnapprovedCodeExpires() throws Exception {
        Stage stage = Desk.login();
        try {
            // Set before the click, so the code the stub issues lapses after one second and the
            // dialog reaches its expiry message.
            System.setProperty("stub.google_expires_in", "1");
            clickGoogle(stage);
            Desk.until("expiry message", () -> allWindowsText().contains("This code expired. Please try again."));
            // The expired-code dialog is its own window, so it is closed before the second attempt
            // opens a new one.
            closeDialogs(stage);
            System.clearProperty("stub.google_expires_in");

            clickGoogle(stage);
            Desk.until("code shown", () -> CODE.matcher(allWindowsText()).find());
            // The matcher used inside the wait is not kept, so the text is matched again; find()
            // must run before group(1) can be read.
            Matcher code = CODE.matcher(allWindowsText());
            code.find();
            // What the browser does when it opens the verification page.
            HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                    stub().store().webUrl + "/desktop/google/verify?user_code=" + code.group(1))).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            waitUntil("student shell", () -> Desk.find(stage, "#userNameLabel") instanceof Label name
                    && name.getText().equals("Sam Student"));
        } finally {
            // Cleared again here in case the test failed before the first clear, so later tests do
            // not get codes that lapse at once.
            System.clearProperty("stub.google_expires_in");
            Desk.close(stage);
            TokenStorage.get().clear();
        }
    }

    private static void clickGoogle(Stage stage) {
        Button google = (Button) Desk.get(stage, "#googleSignInButton");
        // The dialog waits in showAndWait, so it is opened without waiting here.
        Platform.runLater(google::fire);
    }

    private static void closeDialogs(Stage stage) {
        com.nexus.desktop.TestSupport.runFx(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                if (w != stage && w instanceof Stage s) {
                    s.close();
                }
            }
        });
    }
}
