/*
 * Loads the shared main shell FXML and lets a role-specific class configure its
 * MainShellController. ADMIN and LECTURER each get their own setup, and every other role, null
 * included, falls through to the student configuration. The root and controller come back together
 * in a Shell record, so a caller can show the view and still reach its controller.
 */
package com.nexus.desktop.ui;

import com.nexus.desktop.controllers.AdminShellController;
import com.nexus.desktop.controllers.LecturerShellController;
import com.nexus.desktop.controllers.MainShellController;
import com.nexus.desktop.controllers.StudentShellController;
import com.nexus.desktop.models.UserRole;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

public final class ShellFactory {
    private ShellFactory() {}

    public static Shell buildShell(UserRole role) {
        try {
            FXMLLoader loader = new FXMLLoader(ShellFactory.class.getResource("/com/nexus/desktop/views/MainShell.fxml"));
            Parent root = loader.load();
            MainShellController controller = loader.getController();
            if (role == UserRole.ADMIN) {
                AdminShellController.configure(controller);
            } else if (role == UserRole.LECTURER) {
                LecturerShellController.configure(controller);
            } else {
                StudentShellController.configure(controller);
            }
            return new Shell(root, controller);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public record Shell(Parent root, MainShellController controller) {}
}
