/*
 * Builds the settings screen from the current UserSession and adds sync widgets below it. When
 * FXMLLoader runs initialize, the profile box gets a header (avatar, name, email) and then one
 * labelled row per field, and the sync section gets a status card and a pending-actions panel.
 * load is the entry point other code uses to inflate the screen. It sets no controller or factory,
 * so initialize only runs if the FXML names this class as its controller and injects both boxes.
 * Null or blank session values are replaced with placeholders instead of being shown empty.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.PendingActionsPanel;
import com.nexus.desktop.ui.components.SyncStatusCard;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Profile + sync summary.
 */
public class SettingsController {

    /**
     * Injected by FXMLLoader before initialize runs. Both are dereferenced there, so the FXML must
     * declare matching fx:id values or initialize fails with a NullPointerException.
     */
    @FXML private VBox profileBox;
    @FXML private VBox syncSection;

    @FXML
    private void initialize() {
        UserSession session = UserSession.get();
        // The header goes in first so it sits above the rows, which addRow appends after it in
        // call order.
        profileBox.getChildren().add(profileHeader(session));
        addRow("Name", session.getName());
        addRow("Email", session.getEmail());
        // Role is checked for null before getDisplayName is called; a null role reaches addRow as
        // null and is shown as "Role:  -".
        addRow("Role", session.getRole() == null ? null : session.getRole().getDisplayName());

        PendingActionsPanel pendingActions = new PendingActionsPanel();
        // Both widgets are built anew on every load, so each settings screen gets its own
        // instances.
        syncSection.getChildren().addAll(new SyncStatusCard(), pendingActions);
    }

    private HBox profileHeader(UserSession session) {
        Label name = new Label(blankToFallback(session.getName(), "Nexus user"));
        name.getStyleClass().add("nexus-profile-summary-name");

        Label email = new Label(blankToFallback(session.getEmail(), "Signed in"));
        email.getStyleClass().add("nexus-profile-summary-email");

        VBox copy = new VBox(2, name, email);
        // Initials are taken from the raw name, not the fallback, so a missing name shows "?" in
        // the avatar while the label reads "Nexus user".
        HBox header = new HBox(14, AvatarNodes.profile(initialsOf(session.getName()), session.getAvatarUrl()), copy);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("nexus-profile-summary");
        return header;
    }

    private void addRow(String label, String value) {
        // A null or blank value becomes a dash, e.g. addRow("Email", "  ") gives "Email:  -".
        Label row = new Label(label + ":  " + (value == null || value.isBlank() ? "-" : value));
        row.getStyleClass().add("nexus-text-secondary");
        profileBox.getChildren().add(row);
    }

    private String blankToFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Takes the upper-cased first letter of at most the first two whitespace-separated words.
     * "alpha beta gamma" gives "AB", "alpha" gives "A", and null or blank gives "?".
     */
    private String initialsOf(String name) {
        if (name == null || name.isBlank()) return "?";
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (part.isBlank()) continue;
            initials.append(Character.toUpperCase(part.charAt(0)));
            if (initials.length() == 2) break;
        }
        return initials.toString();
    }

    /**
     * The IOException is wrapped as unchecked so this method fits a no-argument factory reference,
     * as in SettingsController::load in the student nav items.
     */
    public static Parent load() {
        try {
            FXMLLoader loader = new FXMLLoader(
                SettingsController.class.getResource("/com/nexus/desktop/views/SettingsScreen.fxml"));
            return loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
