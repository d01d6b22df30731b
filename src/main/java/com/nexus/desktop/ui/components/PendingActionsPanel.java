/*
 * A card that lists the actions queued in PendingActionService, each as a type label with its
 * creation time and a status badge, or an empty-state view when the queue is empty. refresh reads
 * the whole list from the service and replaces every row. Retry all runs CacheService.syncNow on a
 * background daemon thread, then refreshes when that task succeeds or fails. The panel keeps no
 * copy of the queue, so it shows what the service returned at the last refresh.
 */
package com.nexus.desktop.ui.components;

import com.nexus.desktop.models.PendingAction;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.PendingActionService;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PendingActionsPanel extends VBox {
  /**
   * Uses the short localized time style with the default locale captured at class load, e.g. "3:45
   * PM" in a US locale.
   */
  private static final DateTimeFormatter TIME_FORMAT =
      DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault());

  private final VBox listContainer = new VBox(8);

  public PendingActionsPanel() {
    super(10);
    getStyleClass().add("nexus-card");
    Label title = new Label("Pending changes");
    title.getStyleClass().add("nexus-card-title");
    Button retryAll = new Button("Retry all");
    retryAll.getStyleClass().add("nexus-btn-secondary");
    retryAll.setOnAction(e -> retryAll());
    HBox header = new HBox(title);
    header.setAlignment(Pos.CENTER_LEFT);
    getChildren().addAll(header, listContainer, retryAll);
    // The list is filled at construction, so the panel is never shown empty before the first
    // refresh.
    refresh();
  }

  /**
   * This changes scene-graph children, so it runs on the FX thread; the task handlers that call it
   * also run there.
   */
  public void refresh() {
    List<PendingAction> actions = PendingActionService.get().getAllActions();
    if (actions.isEmpty()) {
      listContainer.getChildren().setAll(new EmptyStateView("OK", "All caught up", "Nothing is waiting to sync."));
      return;
    }
    listContainer
        .getChildren()
        .setAll(actions.stream().map(this::row).toList());
  }

  private HBox row(PendingAction action) {
    Label description = new Label(describe(action));
    description.getStyleClass().add("nexus-text-secondary");
    Label status = new Label(action.status().name());
    // The switch expression lists every status with no default, so adding a status constant means
    // adding a case here.
    status.getStyleClass().add(
        switch (action.status()) {
          case PENDING -> "nexus-badge-warning";
          case SYNCING -> "nexus-badge-info";
          case SYNCED -> "nexus-badge-success";
          case FAILED, CONFLICT -> "nexus-badge-danger";
        });
    HBox row = new HBox(10, description, status);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  private String describe(PendingAction action) {
    String when = TIME_FORMAT.format(action.createdAt().atZone(ZoneId.systemDefault()));
    String label =
        switch (action.type()) {
          case DRAFT_TOPIC -> "Draft topic";
          case DRAFT_REPLY -> "Draft reply";
          case SAVED_RECOMMENDATION -> "Recommendation action";
          case READ_NOTIFICATION -> "Notification read";
          case RESOURCE_BOOKMARK -> "Resource bookmark";
          case QUIZ_SUBMISSION -> "Quiz submission (unsupported)";
        };
    // The type label and time are joined by a middle dot, e.g. "Draft reply · 3:45 PM".
    return label + " \u00B7 " + when;
  }

  private void retryAll() {
    Task<Void> task =
        new Task<>() {
          @Override
          protected Void call() {
            CacheService.get().syncNow();
            return null;
          }
        };
    task.setOnSucceeded(e -> refresh());
    // On failure the exception is logged and the list is still refreshed, so it shows whatever the
    // service now holds.
    task.setOnFailed(
        e -> {
          System.getLogger(PendingActionsPanel.class.getName())
              .log(System.Logger.Level.WARNING, "Retry all sync failed", task.getException());
          refresh();
        });
    Thread thread = new Thread(task, "retry-pending-actions");
    // As a daemon thread, it does not keep the JVM alive after the app exits.
    thread.setDaemon(true);
    thread.start();
  }
}
