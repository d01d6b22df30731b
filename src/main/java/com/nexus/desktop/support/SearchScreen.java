/*
 * Shows a topic search screen. A query field is inserted into the ListScreenView toolbar and feeds
 * runSearch, which calls SearchService on a background thread and fills the three-column table
 * with the results. A generation counter is shared between runSearch and the task handlers, so
 * only the newest search updates the table, the status and the refresh button. For non-admins,
 * clicking a row opens StudentTopicDetailScreen; admins get a status hint instead. A non-blank
 * initial query starts a search straight from the constructor.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.SearchService;
import com.nexus.desktop.services.SearchService.SearchResultDto;
import com.nexus.desktop.services.SearchService.SearchResultEnvelope;
import com.nexus.desktop.student.StudentTopicDetailScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.BadgeLabel;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Search across topics. Students can open a result directly; admins are
 * pointed to the Topics module instead.
 */
public final class SearchScreen extends BorderPane {

    private final ListScreenView<SearchResultDto> view = new ListScreenView<>("Search", true);
    private final TextField queryField = new TextField();
    /**
     * Bumped by every search that passes the blank check. Each handler compares it with the value
     * it captured and drops responses from searches that have been superseded.
     */
    private int searchGeneration;

    public SearchScreen() {
        this(null);
    }

    public SearchScreen(String initialQuery) {
        setCenter(view.getRoot());
        buildColumns();
        queryField.setPromptText("Search topics...");
        queryField.setOnAction(e -> runSearch());
        // The view's top node must be an HBox with at least one child, or the cast or the insert
        // at index 1 throws. The field goes right after the first child.
        HBox toolbar = (HBox) view.getRoot().getTop();
        toolbar.getChildren().add(1, queryField);
        NavigationController.get().wireBack(view.getBackButton());
        view.getRefreshButton().setOnAction(e -> runSearch());

        view.getTable().setRowFactory(tv -> {
            TableRow<SearchResultDto> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Filler rows below the last result have no item, so clicks on them are ignored.
                if (row.isEmpty()) return;
                SearchResultDto result = row.getItem();
                if (RoleGuard.isAdmin()) {
                    view.setStatus("Open this topic from the Topics module to manage it.");
                    return;
                }
                NavigationController.get().navigate(
                        new StudentTopicDetailScreen(result.groupId(), result.id()));
            });
            return row;
        });

        // A null query and a blank query are handled alike: both just show the prompt.
        if (initialQuery != null && !initialQuery.isBlank()) {
            queryField.setText(initialQuery);
            runSearch();
        } else {
            view.setStatus("Type a search term and press Enter.");
        }
    }

    private void buildColumns() {
        TableColumn<SearchResultDto, String> title = new TableColumn<>("Title");
        title.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().title()));
        title.setPrefWidth(400);

        TableColumn<SearchResultDto, String> status = new TableColumn<>("Status");
        status.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        status.setPrefWidth(120);
        // Null is mapped to "" because a switch on a null String throws NullPointerException. For
        // example, "warned" gives "warning", while an unlisted value or null gives "neutral".
        status.setCellFactory(col -> BadgeLabel.cell(value -> switch (value == null ? "" : value) {
            case "active", "published", "open" -> "success";
            case "scheduled", "pending" -> "info";
            case "closed", "warned" -> "warning";
            case "archived", "dismissed", "blacklisted" -> "danger";
            default -> "neutral";
        }));

        TableColumn<SearchResultDto, String> updated = new TableColumn<>("Updated");
        // A missing timestamp shows as an empty cell.
        updated.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().updatedAt() == null ? "" : c.getValue().updatedAt()));
        updated.setPrefWidth(180);

        view.getTable().getColumns().addAll(title, status, updated);
    }

    private void runSearch() {
        String query = queryField.getText();
        if (query == null || query.isBlank()) {
            view.setStatus("Type a search term and press Enter.");
            return;
        }

        view.setStatus("Searching...");
        // The refresh button is re-enabled only by a handler of the current generation, so a
        // superseded search never unlocks it. Pressing Enter can still start new searches.
        view.getRefreshButton().setDisable(true);
        // Example: the first search gets generation 1. If a second search starts before it
        // returns, the counter becomes 2 and handler 1 exits early, so the button stays disabled
        // until search 2 finishes.
        int generation = ++searchGeneration;

        Task<ApiResponse<SearchResultEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<SearchResultEnvelope> call() {
                return SearchService.get().search(query);
            }
        };
        // This handler runs on the FX thread, so it can update the table and status directly. Only
        // the most recent search may apply its response.
        task.setOnSucceeded(e -> {
            if (generation != searchGeneration) return;
            view.getRefreshButton().setDisable(false);
            ApiResponse<SearchResultEnvelope> response = task.getValue();
            if (!response.isSuccess() || response.getBody() == null) {
                // A network error gets an offline message; any other failure, or a success with no
                // body, gets a generic one.
                view.setStatus(response.isNetworkError()
                        ? "Offline - search requires a connection." : "Search failed.");
                return;
            }
            view.showTable();
            // setAll replaces the previous results instead of appending to them.
            view.getTable().getItems().setAll(response.getBody().data());
            view.setStatus(response.getBody().data().isEmpty() ? "No results."
                    : response.getBody().data().size() + " result(s)");
        });
        task.setOnFailed(e -> {
            if (generation != searchGeneration) return;
            view.getRefreshButton().setDisable(false);
            view.setStatus("Search failed.");
        });
        // Each search runs on a new thread; an earlier search's thread is not cancelled, and its
        // result is simply ignored.
        new Thread(task, "search-topics").start();
    }
}
