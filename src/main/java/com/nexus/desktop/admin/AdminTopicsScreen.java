/*
 * Lists topics for admins in a table with a search box and applies moderation toggles chosen from
 * a per-row menu. loadTopics fetches the first page for the current search text in the background.
 * It uses a generation counter so only the newest request updates the screen. Clicking a row opens
 * a menu whose items reflect the topic's current flags. A chosen item is confirmed in a dialog,
 * sent to the server by performAction, and followed by a full reload so the table shows the
 * server's new state.
 */
package com.nexus.desktop.admin;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.AdminTopicActionService;
import com.nexus.desktop.support.ListScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.BadgeLabel;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Side;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Admin Topics - a searchable list of topics with lock/hide/pin/feature/archive
 * actions offered from a menu when a row is clicked.
 */
public final class AdminTopicsScreen extends BorderPane {

    /**
     * Supplies the table, toolbar, back and refresh buttons, and the loading and table states that
     * the rest of this class drives.
     */
    private final ListScreenView<AdminTopicActionService.AdminTopicDto> view =
            new ListScreenView<>("Topics", true);

    private final TextField searchField = new TextField();

    /**
     * Incremented on every loadTopics call; handlers compare it with the value captured at start
     * to discard results from superseded requests.
     */
    private int loadGeneration;

    public AdminTopicsScreen() {
        // Non-admins see only the access-denied view, and no columns, handlers or loads are set
        // up.
        if (!RoleGuard.isAdmin()) {
            setCenter(RoleGuard.accessDeniedView("admin"));
            return;
        }
        setCenter(view.getRoot());
        buildColumns();

        searchField.setPromptText("Search title, author...");
        searchField.setOnAction(e -> loadTopics());
        // Assumes the list view's top node is an HBox with at least one child; the search field is
        // inserted right after the first child.
        HBox toolbar = (HBox) view.getRoot().getTop();
        toolbar.getChildren().add(1, searchField);

        view.getRefreshButton().setOnAction(e -> loadTopics());
        NavigationController.get().wireBack(view.getBackButton());
        view.getTable().setRowFactory(tv -> {
            TableRow<AdminTopicActionService.AdminTopicDto> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // A single click on a filled row opens the actions menu; clicks on empty filler
                // rows are ignored.
                if (!row.isEmpty() && e.getClickCount() == 1) {
                    showActionsMenu(row.getItem(), row);
                }
            });
            return row;
        });
        loadTopics();
    }

    private void buildColumns() {
        TableColumn<AdminTopicActionService.AdminTopicDto, String> title = new TableColumn<>("Title");
        title.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().title()));
        title.setPrefWidth(320);

        TableColumn<AdminTopicActionService.AdminTopicDto, String> author = new TableColumn<>("Author");
        author.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().author()));
        author.setPrefWidth(160);

        TableColumn<AdminTopicActionService.AdminTopicDto, String> replies = new TableColumn<>("Replies");
        replies.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().postsCount())));
        replies.setPrefWidth(70);

        TableColumn<AdminTopicActionService.AdminTopicDto, String> flags = new TableColumn<>("Flags");
        flags.setCellValueFactory(c -> new SimpleStringProperty(flagsFor(c.getValue())));
        flags.setPrefWidth(220);
        // The cell splits the comma-joined flag text back into separate badges; an empty string,
        // meaning no flags, shows "-" instead.
        flags.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value.isBlank()) {
                    setGraphic(null);
                    setText(empty ? null : "-");
                    return;
                }
                HBox box = new HBox(4);
                for (String flag : value.split(",")) {
                    box.getChildren().add(new BadgeLabel(flag, toneFor(flag)));
                }
                setGraphic(box);
                setText(null);
            }
        });

        view.getTable().getColumns().addAll(title, author, replies, flags);
    }

    /**
     * Joins active flags in a fixed order with commas, for example a locked, pinned topic gives
     * "Locked,Pinned" and a topic with no flags gives "".
     */
    private static String flagsFor(AdminTopicActionService.AdminTopicDto topic) {
        List<String> flags = new ArrayList<>();
        if (topic.isLocked()) flags.add("Locked");
        if (topic.isHidden()) flags.add("Hidden");
        if (topic.isPinned()) flags.add("Pinned");
        if (topic.isFeatured()) flags.add("Featured");
        if (topic.isArchived()) flags.add("Archived");
        return String.join(",", flags);
    }

    /**
     * Hidden and Archived use the danger tone, Locked uses warning, Pinned and Featured use info;
     * any other text falls back to neutral.
     */
    private static String toneFor(String flag) {
        return switch (flag) {
            case "Hidden", "Archived" -> "danger";
            case "Locked" -> "warning";
            case "Pinned", "Featured" -> "info";
            default -> "neutral";
        };
    }

    private void loadTopics() {
        view.setStatus("Loading...");
        view.getRefreshButton().setDisable(true);
        // The loading view is shown only when the table is empty, so a refresh over existing rows
        // keeps them visible.
        if (view.getTable().getItems().isEmpty()) {
            view.showLoading(new LoadingView("Loading topics..."));
        }
        String search = searchField.getText();
        // Example: searching "a" and then "ab" gives generations 1 and 2; if the "a" response
        // arrives last, it sees 1 != 2 and is dropped, so it cannot overwrite newer results.
        int generation = ++loadGeneration;
        Task<ApiResponse<AdminTopicActionService.AdminTopicListEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<AdminTopicActionService.AdminTopicListEnvelope> call() {
                // Always requests page 1 with no second filter, so only the first page of matches
                // is ever listed.
                return AdminTopicActionService.get().list(search, null, 1);
            }
        };
        task.setOnSucceeded(e -> {
            if (generation != loadGeneration) return;
            view.getRefreshButton().setDisable(false);
            ApiResponse<AdminTopicActionService.AdminTopicListEnvelope> response = task.getValue();
            if (response.isSuccess()) {
                view.showTable();
                List<AdminTopicActionService.AdminTopicDto> topics = response.getBody().data();
                // setAll replaces any previous rows with the new results.
                view.getTable().getItems().setAll(topics);
                view.setStatus(topics.isEmpty() ? "No topics found" : topics.size() + " topic(s)");
            } else {
                showLoadError(response);
            }
        });
        task.setOnFailed(e -> {
            if (generation != loadGeneration) return;
            view.getRefreshButton().setDisable(false);
            view.setStatus("Failed to load topics.");
            // A thrown failure only swaps in the error view when there are no rows to keep;
            // otherwise the old rows stay and only the status changes.
            if (view.getTable().getItems().isEmpty()) {
                setCenter(new ErrorStateView("Failed to load topics.", () -> {
                    setCenter(view.getRoot());
                    loadTopics();
                }));
            }
        });
        new Thread(task, "admin-topics-load").start();
    }

    /**
     * Used for non-success responses: clears the rows and replaces the whole center, whose retry
     * first restores the list view and then reloads.
     */
    private void showLoadError(ApiResponse<?> response) {
        String message = response.isNetworkError()
                ? "This screen requires an internet connection to manage topics."
                : "Failed to load topics: " + response.getErrorMessage();
        view.setStatus(message);
        view.getTable().getItems().clear();
        setCenter(new ErrorStateView(message, () -> {
            setCenter(view.getRoot());
            loadTopics();
        }));
    }

    /**
     * Each item's label and action name are chosen from the topic's current flag, so the same slot
     * toggles, for example "Lock"/"lock" or "Unlock"/"unlock".
     */
    private void showActionsMenu(AdminTopicActionService.AdminTopicDto topic,
                                 TableRow<AdminTopicActionService.AdminTopicDto> row) {
        ContextMenu menu = new ContextMenu();
        menu.getItems().add(actionItem(topic.isLocked() ? "Unlock" : "Lock", topic, topic.isLocked() ? "unlock" : "lock"));
        menu.getItems().add(actionItem(topic.isHidden() ? "Unhide" : "Hide", topic, topic.isHidden() ? "unhide" : "hide"));
        menu.getItems().add(actionItem(topic.isPinned() ? "Unpin" : "Pin", topic, topic.isPinned() ? "unpin" : "pin"));
        menu.getItems().add(actionItem(topic.isFeatured() ? "Unfeature" : "Feature", topic, topic.isFeatured() ? "unfeature" : "feature"));
        menu.getItems().add(actionItem(topic.isArchived() ? "Restore" : "Archive", topic, topic.isArchived() ? "restore" : "archive"));
        // Anchors the menu just below the clicked row.
        menu.show(row, Side.BOTTOM, 0, 0);
    }

    private MenuItem actionItem(String label, AdminTopicActionService.AdminTopicDto topic, String action) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> confirmAndPerform(topic, action, label));
        return item;
    }

    /**
     * showAndWait blocks until the dialog closes; only YES sends the action, while Cancel or
     * closing the dialog does nothing.
     */
    private void confirmAndPerform(AdminTopicActionService.AdminTopicDto topic, String action, String label) {
        Dialog<ButtonType> confirm = new Dialog<>();
        confirm.setTitle(label + " topic");
        confirm.setHeaderText(label + " \"" + topic.title() + "\"?");
        confirm.getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.CANCEL);
        confirm.getDialogPane().setContent(new Label("This action is applied immediately and requires a connection."));
        Dialogs.theme(confirm, true);
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.YES) {
                performAction(topic.id(), action);
            }
        });
    }

    /**
     * Sends the action in the background and then reloads the list on success rather than editing
     * the row locally, so the flags shown come from the server.
     */
    private void performAction(long topicId, String action) {
        view.setStatus("Applying...");
        Task<ApiResponse<AdminTopicActionService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<AdminTopicActionService.ActionResult> call() {
                return AdminTopicActionService.get().performAction(topicId, action);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<AdminTopicActionService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                // The reload goes through loadTopics, so it also takes a new generation and
                // supersedes any list request still in flight.
                Platform.runLater(this::loadTopics);
            } else {
                view.setStatus(response.isNetworkError()
                        ? "Offline - action requires a connection."
                        : "Failed: " + response.getErrorMessage());
            }
        });
        // A thrown failure only sets the status; the table and its rows are left unchanged.
        task.setOnFailed(e -> view.setStatus("Failed to apply action."));
        new Thread(task, "admin-topic-action").start();
    }
}
