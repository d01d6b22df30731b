/*
 * Shows the cached sync state (online badge, last attempt time, pending change count and a
 * message) and offers a button that starts a manual sync. The state comes from
 * CacheService.get().getLastSyncStatus() at construction and in refreshFromLastStatus, and from
 * syncNow() when the button is pressed. Each of these paths ends in display, which updates the
 * labels and passes the status on to the optional listener.
 */
package com.nexus.desktop.ui.components;

import com.nexus.desktop.models.SyncStatus;
import com.nexus.desktop.services.CacheService;

import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SyncStatusCard extends VBox {

    private final OfflineStatusBadge offlineBadge = new OfflineStatusBadge();
    private final LastSyncedLabel lastSyncedLabel = new LastSyncedLabel();
    private final Label pendingLabel = new Label();
    private final Label messageLabel = new Label();
    private final Button syncButton = new Button("Sync now");
    private Consumer<SyncStatus> statusListener;

    public SyncStatusCard() {
        super(10);
        getStyleClass().add("nexus-card");

        Label title = new Label("Sync status");
        title.getStyleClass().add("nexus-card-title");

        HBox statusRow = new HBox(10, offlineBadge, lastSyncedLabel);
        statusRow.setAlignment(Pos.CENTER_LEFT);

        pendingLabel.getStyleClass().add("nexus-text-secondary");
        messageLabel.getStyleClass().add("nexus-hint");
        messageLabel.setWrapText(true);

        syncButton.getStyleClass().add("nexus-btn-secondary");
        syncButton.setOnAction(e -> runSync());

        getChildren().addAll(title, statusRow, pendingLabel, messageLabel, syncButton);

        // The listener cannot be set yet, so this first status is shown but not reported to
        // anyone.
        display(CacheService.get().getLastSyncStatus());
    }

    public void setStatusListener(Consumer<SyncStatus> statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Re-reads the cached status, updates the card and notifies the listener. It returns the same
     * status for the caller's own use.
     */
    public SyncStatus refreshFromLastStatus() {
        SyncStatus status = CacheService.get().getLastSyncStatus();
        display(status);
        return status;
    }

    private void runSync() {
        // The button stays disabled while a sync is running, so a second click cannot start a
        // parallel sync.
        syncButton.setDisable(true);
        syncButton.setText("Syncing...");

        // call runs on the background thread. The succeeded and failed handlers run on the JavaFX
        // application thread, so they can touch the controls directly.
        Task<SyncStatus> task = new Task<>() {
            @Override
            protected SyncStatus call() {
                return CacheService.get().syncNow();
            }
        };

        task.setOnSucceeded(e -> {
            syncButton.setDisable(false);
            syncButton.setText("Sync now");
            display(task.getValue());
        });

        // On failure, display is not called, so the badge, time and pending count keep their
        // previous values and only the message changes.
        task.setOnFailed(e -> {
            syncButton.setDisable(false);
            syncButton.setText("Sync now");
            messageLabel.setText("Sync failed unexpectedly. Please try again.");
        });

        Thread thread = new Thread(task, "manual-sync");
        // As a daemon thread, it does not keep the application alive if a sync is still running at
        // exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The status must be non-null; a null status throws at the first field access.
     */
    private void display(SyncStatus status) {
        offlineBadge.update(status.online());
        lastSyncedLabel.update(status.lastAttemptAt());
        // A count of 0 shows "No pending changes", and a count of 3 shows "3 change(s) waiting to
        // sync".
        pendingLabel.setText(status.pendingActionCount() == 0
                ? "No pending changes"
                : status.pendingActionCount() + " change(s) waiting to sync");
        messageLabel.setText(status.message());
        if (statusListener != null) {
            statusListener.accept(status);
        }
    }
}
