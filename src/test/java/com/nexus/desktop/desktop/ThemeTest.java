/*
 * Flips the theme once with the topbar toggle and checks the result in four places: the scene
 * root's dark-theme class, the stored preference, the account context menu, and an alert passed
 * through Dialogs.theme. The expected state is the opposite of the starting theme, so the test
 * works from either theme, and finally fires the toggle again to put it back.
 */
package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.ThemeManager;

import java.util.prefs.Preferences;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** The topbar toggle switches the theme on the shell, its menus and new dialogs, and keeps it. */
class ThemeTest {

    @Test
    void theToggleThemesShellMenusAndDialogsAndIsKept() {
        Stage stage = Desk.shell(STUDENT);
        boolean dark = !ThemeManager.get().isDark();
        try {
            runFx(() -> ((Button) Desk.find(stage, "#themeToggleButton")).fire());
            assertEquals(dark, onFx(() -> stage.getScene().getRoot().getStyleClass().contains("dark-theme")));
            // The default is !dark, so a missing key makes this assertion fail instead of passing
            // by chance.
            assertEquals(dark, Preferences.userNodeForPackage(ThemeManager.class).getBoolean("dark_mode_enabled", !dark));

            runFx(() -> ((Button) Desk.find(stage, "#userAvatarButton")).fire());
            // The account menu is its own window, so it is found among all open windows and must
            // be showing.
            assertEquals(dark, onFx(() -> Window.getWindows().stream()
                    .anyMatch(w -> w instanceof ContextMenu menu && menu.isShowing()
                            && menu.getStyleClass().contains("dark-theme"))));
            assertEquals(dark, onFx(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                Dialogs.theme(alert);
                return alert.getDialogPane().getStyleClass().contains("dark-theme");
            }));
        } finally {
            // The second toggle restores the starting look and preference for later tests before
            // the stage closes.
            runFx(() -> ((Button) Desk.find(stage, "#themeToggleButton")).fire());
            Desk.close(stage);
        }
    }
}
