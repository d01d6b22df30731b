/*
 * Shows the user's notifications in a table filled only from the local cache, with per-row
 * mark-read and delete buttons plus toolbar buttons to mark all read and clear all. Server actions
 * run inside JavaFX Tasks on new threads, and their success handlers, which run on the FX thread,
 * call syncAndRefresh to pull fresh data into the cache and redraw the table. Every path ends in
 * loadFromCache, so the table always reflects the cache rather than raw server responses. The
 * constructor must finish the role check before any column, button or data work happens.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.models.CachedNotification;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.NotificationApiService;
import com.nexus.desktop.services.NotificationCacheService;
import com.nexus.desktop.support.ListScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.components.BadgeLabel;
import com.nexus.desktop.ui.components.EmptyStateView;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Notification centre backed by cached notification data.
 *
 * Architecture:
 *   DISPLAY  → CacheService.getCachedNotifications()
 *   ACTIONS  → NotificationCacheService for local update (mark as read)
 *            → NotificationApiService for server actions (background)
 *
 * Mark-as-read flow:
 *   1. NotificationCacheService.markReadLocally() — instant local update
 *   2. loadFromCache() reloads the table immediately
 *   3. CacheService.syncNow() runs in the background, then the table is reloaded
 */
public final class StudentNotificationsScreen extends BorderPane {

    /**
     * Holds the table, toolbar, refresh button and status line that every method writes to; it is
     * built even when the role check fails but is only attached to the screen when it passes.
     */
    private final ListScreenView<CachedNotification> view =
            new ListScreenView<>("Notifications", false);

    public StudentNotificationsScreen() {
        // Any other role gets the denial view and returns early, so no columns, handlers or cache
        // reads are set up.
        if (!RoleGuard.isStudent() && !RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
            return;
        }
        setCenter(view.getRoot());
        buildColumns();
        Button markAllReadButton = new Button("Mark All Read");
        markAllReadButton.getStyleClass().add("nexus-btn-secondary");
        markAllReadButton.setOnAction(e -> markAllRead());
        Button clearAllButton = new Button("Clear All");
        clearAllButton.getStyleClass().add("nexus-btn-danger");
        clearAllButton.setOnAction(e -> confirmAndClearAll());
        // The cast relies on the view's top node being an HBox; any other node type throws
        // ClassCastException here.
        HBox toolbar = (HBox) view.getRoot().getTop();
        toolbar.getChildren().addAll(markAllReadButton, clearAllButton);
        // Refresh pulls from the server before rereading the cache, unlike the initial load below,
        // which reads only what is already cached.
        view.getRefreshButton().setOnAction(e -> syncAndRefresh());
        loadFromCache();
    }

    // ── Columns ───────────────────────────────────────────────────────────

    private void buildColumns() {
        TableColumn<CachedNotification, String> status = new TableColumn<>("Status");
        // The derived text also drives the badge style on the next lines: "Unread" maps to "info",
        // and anything else maps to "neutral".
        status.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().read() ? "Read" : "Unread"));
        status.setPrefWidth(120);
        status.setCellFactory(col -> BadgeLabel.cell(value -> "Unread".equals(value) ? "info" : "neutral"));

        TableColumn<CachedNotification, String> title = new TableColumn<>("Title");
        title.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().title()));
        title.setPrefWidth(250);

        TableColumn<CachedNotification, String> body = new TableColumn<>("Message");
        body.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().body()));
        body.setPrefWidth(400);

        TableColumn<CachedNotification, Void> actions = new TableColumn<>("Action");
        actions.setPrefWidth(220);
        // Cells are reused for different rows, so each click handler looks up the row's
        // notification by getIndex when it is clicked, not when the cell is created.
        actions.setCellFactory(col -> new TableCell<>() {
            private final Button markReadBtn = new Button("Mark as Read");
            private final Button deleteBtn = new Button("Delete");
            private final HBox box = new HBox(6, markReadBtn, deleteBtn);

            {
                deleteBtn.getStyleClass().add("nexus-btn-danger");

                markReadBtn.setOnAction(e -> {
                    CachedNotification notification = getTableView().getItems().get(getIndex());
                    markAsRead(notification.serverId());
                });
                deleteBtn.setOnAction(e -> {
                    CachedNotification notification = getTableView().getItems().get(getIndex());
                    deleteOne(notification.serverId());
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) { setGraphic(null); }
                else {
                    // For a read notification the mark-read button is both hidden and unmanaged,
                    // so Delete moves left instead of leaving a gap where the button was.
                    CachedNotification n = getTableView().getItems().get(getIndex());
                    markReadBtn.setVisible(!n.read());
                    markReadBtn.setManaged(!n.read());
                    setGraphic(box);
                }
            }
        });
        ObservableList<TableColumn<CachedNotification, ?>> columns = view.getTable().getColumns();
        columns.add(status);
        columns.add(title);
        columns.add(body);
        columns.add(actions);
    }

    // ── Data loading ──────────────────────────────────────────────────────

    private void loadFromCache() {
        // Must run on the FX thread because it replaces table items; background code reaches it
        // only through Platform.runLater or a Task's success handler.
        var notifications = CacheService.get().getCachedNotifications();
        if (notifications.isEmpty()) {
            view.showEmpty(new EmptyStateView("AL", "No notifications",
                    "You're all caught up - new notifications will appear here."));
        } else {
            view.showTable();
            view.getTable().getItems().setAll(notifications);
        }
        // For example, three cached items give "3 notification(s)", and an empty cache gives "No
        // notifications".
        view.setStatus(notifications.isEmpty() ? "No notifications" : notifications.size() + " notification(s)");
    }

    // ── Mark as read ──────────────────────────────────────────────────────

    private void markAsRead(long notificationId) {
        try {
            // Step 1: Instant local update - reload immediately
            NotificationCacheService.get().markReadLocally(notificationId);
            loadFromCache();
            view.setStatus("Marked read locally. Syncing...");

            // Step 2: Background sync, then reload
            new Thread(() -> {
                // Runs on a plain thread, so the reload is posted back through Platform.runLater;
                // exceptions thrown by syncNow happen on that thread and never reach the catch
                // below.
                CacheService.get().syncNow();
                Platform.runLater(this::loadFromCache);
            }).start();

        } catch (Exception ex) {
            // Only failures from the local update, the reload or starting the thread land here.
            view.setStatus("Failed to mark read: " + ex.getMessage());
        }
    }

    private void markAllRead() {
        view.setStatus("Marking all as read...");
        // call() runs on the new thread and touches only the service; the success and failure
        // handlers run on the FX thread and update the view.
        Task<ApiResponse<NotificationApiService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<NotificationApiService.ActionResult> call() {
                return NotificationApiService.get().markAllRead();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<NotificationApiService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus(response.getBody() != null
                        ? response.getBody().message() : "Marked all as read.");
                // A successful response does not change the cache directly; the follow-up pull is
                // what makes the table show the rows as read.
                syncAndRefresh();
            } else {
                view.setStatus(response.isNetworkError()
                        ? "Offline - could not mark all as read." : "Could not mark all as read.");
            }
        });
        // This fires only when call() throws; a response that is returned but not successful is
        // handled by the else branch above.
        task.setOnFailed(e -> view.setStatus("Could not mark all as read."));
        new Thread(task, "mark-all-notifications-read").start();
    }

    /**
     * Unlike markAsRead there is no local change first, so the row stays visible until the sync
     * after a successful delete reloads the table.
     */
    private void deleteOne(long notificationId) {
        view.setStatus("Deleting...");
        Task<ApiResponse<NotificationApiService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<NotificationApiService.ActionResult> call() {
                return NotificationApiService.get().delete(notificationId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<NotificationApiService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus(response.getBody() != null ? response.getBody().message() : "Deleted.");
                syncAndRefresh();
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not delete." : "Could not delete.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not delete."));
        new Thread(task, "delete-notification").start();
    }

    private void confirmAndClearAll() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete all notifications? This cannot be undone.",
                ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        // showAndWait blocks until the dialog closes; only YES starts clearAll, and any other
        // choice or an empty result leaves everything unchanged.
        confirm.showAndWait().ifPresent(choice -> {
            if (choice == ButtonType.YES) clearAll();
        });
    }

    /**
     * Follows the same request, status, then sync pattern as deleteOne, calling deleteAll and
     * showing its own messages.
     */
    private void clearAll() {
        view.setStatus("Clearing all notifications...");
        Task<ApiResponse<NotificationApiService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<NotificationApiService.ActionResult> call() {
                return NotificationApiService.get().deleteAll();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<NotificationApiService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus(response.getBody() != null
                        ? response.getBody().message() : "All notifications cleared.");
                syncAndRefresh();
            } else {
                view.setStatus(response.isNetworkError()
                        ? "Offline - could not clear notifications."
                        : "Could not clear notifications.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not clear notifications."));
        new Thread(task, "clear-all-notifications").start();
    }

    private void syncAndRefresh() {
        view.setStatus("Syncing...");
        // Disabling refresh stops repeated clicks from starting overlapping pulls; both the
        // success and failure handlers enable it again.
        view.getRefreshButton().setDisable(true);
        Task<Boolean> task = new Task<>() {
            @Override protected Boolean call() { return CacheService.get().pullNotificationsNow(); }
        };
        task.setOnSucceeded(e -> {
            view.getRefreshButton().setDisable(false);
            loadFromCache();
            // Boolean.TRUE.equals treats a null result the same as false, so a null result reports
            // "Sync failed." instead of throwing.
            view.setStatus(Boolean.TRUE.equals(task.getValue()) ? "Notifications up to date." : "Sync failed.");
        });
        task.setOnFailed(e -> {
            view.getRefreshButton().setDisable(false);
            view.setStatus("Sync failed.");
        });
        new Thread(task, "sync-notifications").start();
    }
}
