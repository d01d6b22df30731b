/*
 * Lays out a detail screen: a toolbar with back, title, status and refresh, above a body that
 * holds a summary block. In table mode a growing child table sits below the summary; otherwise the
 * whole body is wrapped in a scroll pane. Callers attach handlers through the getters, fill the
 * summary with `addSummaryRow`, and swap the center between loading, error and content states. The
 * table-or-scroll choice is fixed at construction, and `showContent` restores whichever body was
 * built.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.ui.components.DashboardScrollPane;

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
import javafx.scene.layout.VBox;

/**
 * Layout for detail screens.
 *
 * Top toolbar: back button + title + status + refresh.
 * Center: a summary block plus a child TABLE,
 * or scrollable content when there is no child table.
 */
public final class DetailScreenView<C> {

    private final BorderPane root = new BorderPane();
    private final VBox summaryBox = new VBox(6);
    /**
     * The body always starts with the summary box; in table mode the child table is appended after
     * it.
     */
    private final VBox center;
    /**
     * This is null in table mode, and `showContent` relies on that null to pick which node to
     * restore.
     */
    private final DashboardScrollPane centerScroll;
    /**
     * Created in both modes but only placed in the layout when `childIsTable` is true.
     */
    private final TableView<C> childTable = new TableView<>();
    private final Label statusLabel = new Label();
    private final Button backButton = new Button("Back");
    private final Button refreshButton = new Button("Refresh");

    public DetailScreenView(String title, boolean childIsTable) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");

        Region spacer = new Region();
        // The growing spacer pushes the status label and refresh button to the right edge of the
        // toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, backButton, titleLabel, spacer, statusLabel, refreshButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12, 12, 12, 12));
        toolbar.getStyleClass().add("nexus-toolbar");

        center = new VBox(12, summaryBox);
        center.setPadding(new Insets(12));
        if (childIsTable) {
            childTable.getStyleClass().add("nexus-table");
            // Lets the table take all the height left below the summary block.
            VBox.setVgrow(childTable, Priority.ALWAYS);
            center.getChildren().add(childTable);
            centerScroll = null;
        } else {
            // Without a child table, the whole body scrolls.
            centerScroll = new DashboardScrollPane(center);
        }

        root.setTop(toolbar);
        root.setCenter(childIsTable ? center : centerScroll);
        root.getStyleClass().add("nexus-detail-screen");
    }

    public BorderPane getRoot() { return root; }
    public VBox getSummaryBox() { return summaryBox; }
    public TableView<C> getChildTable() { return childTable; }
    public Button getBackButton() { return backButton; }
    public Button getRefreshButton() { return refreshButton; }

    public void setStatus(String text) { statusLabel.setText(text); }

    /** Adds a "Label: value" row to the summary block. */
    public void addSummaryRow(String label, String value) {
        // A null value is shown as "-". For example, ("Owner", null) yields "Owner:  -".
        Label row = new Label(label + ":  " + (value == null ? "-" : value));
        row.getStyleClass().add("nexus-summary-row");
        summaryBox.getChildren().add(row);
    }

    public void clearSummary() { summaryBox.getChildren().clear(); }

    /**
     * Error and loading states replace only the center, so the toolbar's back and refresh buttons
     * stay usable while they are shown.
     */
    public void showError(Node errorState) { root.setCenter(errorState); }
    public void showLoading(Node loadingState) { root.setCenter(loadingState); }
    /**
     * Restores the body built in the constructor, either the plain body or its scroll wrapper.
     */
    public void showContent() { root.setCenter(centerScroll == null ? center : centerScroll); }
}
