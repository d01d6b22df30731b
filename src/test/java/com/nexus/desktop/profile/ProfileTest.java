/*
 * Walks a fresh student through the profile screen inside the role shell: saving a bio, saving
 * academic details, changing the password past its validation errors, and uploading, viewing and
 * removing a photo. Each step is checked on screen and in the user's stored row or the session,
 * and the password change by signing in with the old and new values. The upload skips the file
 * chooser by writing the file into the screen's private field through reflection.
 */
package com.nexus.desktop.profile;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.notifications.ShellDriver;
import com.nexus.desktop.services.AuthService;
import com.nexus.desktop.support.ProfileScreen;
import com.nexus.stub.Store;

import java.io.File;
import java.lang.reflect.Field;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.Test;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.notifications.ShellDriver.click;
import static com.nexus.desktop.notifications.ShellDriver.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** My profile (details, password, photo in the top bar) and the photo viewer. */
class ProfileTest {

    @Test
    void detailsPasswordAndPhoto() throws Exception {
        Store.Row me = ShellDriver.newUser("profile8@nexus.test", "student");
        Parent shell = ShellDriver.signInToShell("profile8@nexus.test", UserRole.STUDENT);
        click(shell, "Profile"); // the sidebar profile control
        waitUntil("profile", () -> shows(shell, "Account ID: STU-") && shows(shell, "Save profile"));

        runFx(() -> area(shell, "A short bio about yourself...").setText("Second-year student."));
        click(shell, "Save profile");
        // The bio is written to the user's row as well as confirmed on screen.
        waitUntil("saved", () -> "Second-year student.".equals(me.str("bio")) && shows(shell, "Saved."));

        tab(shell, "Academic");
        runFx(() -> {
            field(shell, "e.g. BSc Computer Science").setText("BSc Software Engineering");
            field(shell, "1-4").setText("2");
        });
        click(shell, "Save academic info");
        // The bio set earlier must survive the academic save, so saving one tab does not clear the
        // other's fields.
        waitUntil("academic saved", () -> "BSc Software Engineering".equals(me.str("course"))
                && Integer.valueOf(2).equals(me.get("year_of_study")) && "Second-year student.".equals(me.str("bio"))
                && shows(shell, "Saved.")); // set with the re-render

        tab(shell, "Security");
        // Three attempts in order: a wrong current password, a new one under eight characters,
        // then a valid change, each with its own message.
        password(shell, "wrong-password", "new-secret-8");
        waitUntil("mismatch shown", () -> shows(shell, "The current password is incorrect."));
        password(shell, TestSupport.PASSWORD, "short");
        waitUntil("too short shown", () -> shows(shell, "at least 8 characters"));
        password(shell, TestSupport.PASSWORD, "new-secret-8");
        waitUntil("updated", () -> shows(shell, "Password updated."));
        // After the change only the new password signs in.
        assertFalse(AuthService.get().login("profile8@nexus.test", TestSupport.PASSWORD, false).isSuccess());
        assertTrue(AuthService.get().login("profile8@nexus.test", "new-secret-8", false).isSuccess());

        tab(shell, "Photo");
        File png = new File(getClass().getResource("/com/nexus/desktop/images/nexus-logo.png").toURI());
        // The field holds a one-element File array; putting the logo into slot 0 lets Upload send
        // it.
        Field chosen = ProfileScreen.class.getDeclaredField("selectedAvatarFile"); // what the file chooser fills
        chosen.setAccessible(true);
        ((File[]) chosen.get(onFx(() -> shell.lookupAll(".nexus-list-screen").stream()
                .filter(n -> n instanceof ProfileScreen).findFirst().orElseThrow())))[0] = png;
        click(shell, "Upload");
        waitUntil("photo in the top bar", () -> shows(shell, "Photo updated.")
                && ((Button) shell.lookup("#userAvatarButton")).getGraphic() != null);
        // The upload sets the session's avatar URL to one served from localhost and stores the
        // same URL on the user row.
        String url = UserSession.get().getAvatarUrl();
        assertTrue(url.startsWith("http://localhost:"), url);
        assertEquals(url, me.str("avatar_url"));

        Node hero = onFx(() -> shell.lookup(".nexus-profile-avatar"));
        // Clicking the large avatar opens a stage titled "Profile photo" that contains a Close
        // control; the test hides it directly.
        runFx(() -> Event.fireEvent(hero, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
                1, false, false, false, false, true, false, false, true, false, false, null)));
        waitUntil("photo viewer", () -> viewer() != null && TestSupport.textOf(viewer().getScene().getRoot()).contains("Close"));
        runFx(() -> viewer().hide());

        tab(shell, "Photo");
        click(shell, "Remove photo");
        // Removing the photo clears the top-bar graphic, the session URL and the stored
        // avatar_url.
        waitUntil("removed", () -> shows(shell, "Photo removed.") && ((Button) shell.lookup("#userAvatarButton")).getGraphic() == null);
        assertNull(UserSession.get().getAvatarUrl());
        assertNull(me.get("avatar_url"));
    }

    private static javafx.stage.Stage viewer() {
        // Returns the showing stage with this title, or null while none is open, so it can be
        // polled.
        return (javafx.stage.Stage) javafx.stage.Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof javafx.stage.Stage s && "Profile photo".equals(s.getTitle()))
                .findFirst().orElse(null);
    }

    private static void tab(Parent root, String name) {
        runFx(() -> {
            // Uses the first tab pane found and throws if no tab has this text.
            TabPane tabs = (TabPane) root.lookup(".tab-pane");
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> name.equals(t.getText())).findFirst().orElseThrow());
        });
    }

    private static void password(Parent root, String current, String next) {
        // A newly selected tab's fields join the scene a pulse later.
        waitUntil("password fields", () -> root.lookupAll(".password-field").size() == 3);
        runFx(() -> {
            // Lookup order gives current, new and confirm; the same value goes in new and confirm,
            // so only the current password and the length rule can fail.
            PasswordField[] f = root.lookupAll(".password-field").stream().toArray(PasswordField[]::new);
            f[0].setText(current);
            f[1].setText(next);
            f[2].setText(next);
        });
        click(root, "Update password");
    }

    private static TextField field(Parent root, String prompt) {
        // Matches on prompt text and throws if none does; callers run it inside runFx.
        return root.lookupAll(".text-field").stream().filter(n -> n instanceof TextField f && prompt.equals(f.getPromptText()))
                .map(n -> (TextField) n).findFirst().orElseThrow();
    }

    private static TextArea area(Parent root, String prompt) {
        // Casts every text-area node before filtering by prompt, and throws if none matches.
        return root.lookupAll(".text-area").stream().map(n -> (TextArea) n)
                .filter(a -> prompt.equals(a.getPromptText())).findFirst().orElseThrow();
    }
}
