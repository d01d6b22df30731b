/*
 * Builds a reusable list screen: a toolbar with title, status text and a Refresh button,
 * optionally led by Back, above a table in one border pane. Callers add columns and button
 * handlers through the getters. They swap the centre between the table and their own loading or
 * empty nodes, and showTable puts the same table back.
 */
package com.nexus.desktop.support;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/** Simple table-based screen shell with toolbar and empty/loading state slots. */
public final class ListScreenView<T> {
    private final BorderPane root = new BorderPane();
    private final TableView<T> table = new TableView<>();
    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    private final Button backButton = new Button("Back");

    public ListScreenView(String title, boolean showBack) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");

        Region spacer = new Region();
        // The growing spacer pushes the status label and Refresh button to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, titleLabel, spacer, statusLabel, refreshButton);
        // Index 0 makes Back the leftmost item; when showBack is false the button still exists and
        // its getter works, but it is never shown.
        if (showBack) toolbar.getChildren().add(0, backButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");

        table.getStyleClass().add("nexus-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        root.setTop(toolbar);
        root.setCenter(table);
        BorderPane.setMargin(table, new Insets(12));
        root.getStyleClass().add("nexus-list-screen");
    }

    public BorderPane getRoot() { return root; }
    public TableView<T> getTable() { return table; }
    public Button getRefreshButton() { return refreshButton; }
    public Button getBackButton() { return backButton; }

    public void setStatus(String text) { statusLabel.setText(text); }

    /**
     * The margin is tied to the table node, so nodes passed here fill the centre without it.
     */
    public void showEmpty(Node emptyState) { root.setCenter(emptyState); }

    public void showLoading(Node loadingState) { root.setCenter(loadingState); }

    public void showTable() { root.setCenter(table); }
}
