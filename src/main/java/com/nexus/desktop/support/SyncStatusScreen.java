/*
 * Builds a fixed sync-status screen: a title, a SyncStatusCard and a PendingActionsPanel stacked
 * in a padded VBox at the center of the BorderPane. Everything is created once in the constructor.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.ui.components.PendingActionsPanel;
import com.nexus.desktop.ui.components.SyncStatusCard;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * Standalone screen showing the {@link SyncStatusCard} under a heading,
 * followed by the pending actions panel.
 */
public final class SyncStatusScreen extends BorderPane {

    public SyncStatusScreen() {
        Label title = new Label("Offline Sync Status");
        title.getStyleClass().add("nexus-screen-title");

        PendingActionsPanel pendingActionsPanel = new PendingActionsPanel();
        // The three children are spaced 14 pixels apart, top to bottom.
        VBox content = new VBox(14, title, new SyncStatusCard(), pendingActionsPanel);
        content.setPadding(new Insets(16));
        // These style classes tie the layout to stylesheet rules shared with the dashboard.
        content.getStyleClass().addAll("nexus-dashboard", "nexus-sync-status-panel");
        setCenter(content);
    }
}
