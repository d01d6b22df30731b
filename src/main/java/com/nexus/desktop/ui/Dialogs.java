/*
 * Styles JavaFX dialogs to match the main window. Each dialog gets a transparent stage style and a
 * copy of the current screen's stylesheets, plus the dark-theme class when ThemeManager reports
 * dark and an optional danger class. Without a ready NavigationController or a current screen in a
 * scene, only the transparent style is applied. The one-argument form treats confirmation alerts
 * as danger.
 */
package com.nexus.desktop.ui;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class Dialogs {
    private static final String DANGER_STYLE_CLASS = "nexus-danger-dialog";

    private Dialogs() {}

    public static void theme(Dialog<?> dialog) {
        theme(dialog, dialog instanceof Alert alert && alert.getAlertType() == Alert.AlertType.CONFIRMATION);
    }

    public static void theme(Dialog<?> dialog, boolean danger) {
        // Set before any early return, so every dialog passed here is undecorated.
        dialog.initStyle(StageStyle.TRANSPARENT);

        if (!NavigationController.isReady()) return;
        Node current = NavigationController.get().getCurrentScreen();
        if (current == null || current.getScene() == null) return;

        Scene ownerScene = current.getScene();
        dialog.getDialogPane().getStylesheets().addAll(ownerScene.getStylesheets());

        if (ThemeManager.get().isDark()) {
            dialog.getDialogPane().getStyleClass().add("dark-theme");
        }
        if (danger) {
            dialog.getDialogPane().getStyleClass().add(DANGER_STYLE_CLASS);
        }

        Scene dialogScene = dialog.getDialogPane().getScene();
        dialogScene.setFill(Color.TRANSPARENT);

        // Owning the dialog by the main stage and copying its icons makes the dialog show the same
        // window icon.
        if (ownerScene.getWindow() instanceof Stage ownerStage) {
            dialog.initOwner(ownerStage);
            if (dialogScene.getWindow() instanceof Stage dialogStage) {
                dialogStage.getIcons().setAll(ownerStage.getIcons());
            }
        }
    }
}
