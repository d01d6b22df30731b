/*
 * Admin screen that shows user reports and an AI review queue, with summary counters above them.
 * The constructor builds the layout and columns, wires the buttons and row clicks, and starts the
 * first load. load fetches everything on a background thread and, on success, replaces the rows in
 * both tables and updates the four stat cards. Clicking an AI queue row opens a review dialog.
 * Applying a review sends the chosen action on another thread and reloads the whole screen on
 * success. The content and loadedOnce fields let the centre area swap between a loading view, an
 * error view and the real content.
 */
package com.nexus.desktop.admin;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.admin.MessageResponseDto;
import com.nexus.desktop.api.dto.admin.ModerationCenterEnvelope;
import com.nexus.desktop.services.AdminApiService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.BadgeLabel;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;
import com.nexus.desktop.ui.components.StatCardTile;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class AdminModerationCenterScreen extends BorderPane {

    /**
     * Rows in both tables are replaced as a whole on each successful load, never edited one at a
     * time.
     */
    private final TableView<ModerationCenterEnvelope.ModerationReportDto> reportsTable = new TableView<>();
    private final TableView<ModerationCenterEnvelope.ModerationAiQueueItemDto> aiQueueTable = new TableView<>();
    private final Label statusLabel = new Label();
    private final Button refreshButton = new Button("Refresh");
    private final Button backButton = new Button("Back");

    private final StatCardTile pendingReportsCard = new StatCardTile("PR", "red", "Pending reports");
    private final StatCardTile reportsTodayCard = new StatCardTile("RT", "amber", "Reports today");
    private final StatCardTile aiQueueCard = new StatCardTile("AI", "purple", "AI queue");
    private final StatCardTile actionsTakenCard = new StatCardTile("AT", "green", "Actions taken");

    /**
     * Holds the stat cards and tabs so the centre can be switched back to them after a loading or
     * error view.
     */
    private VBox content;
    /**
     * While false, load covers the centre with a loading view. Once a load has succeeded, a
     * refresh keeps the current tables visible and only the status label changes.
     */
    private boolean loadedOnce;

    public AdminModerationCenterScreen() {
        // A non-admin sees the access-denied view, and the early return means no layout is built
        // and no request is sent.
        if (!RoleGuard.isAdmin()) { setCenter(RoleGuard.accessDeniedView("admin")); return; }
        reportsTable.getStyleClass().add("nexus-table");
        aiQueueTable.getStyleClass().add("nexus-table");
        buildLayout();
        buildColumns();
        refreshButton.setOnAction(e -> load());
        NavigationController.get().wireBack(backButton);
        // Any click on a non-empty row opens the review dialog. The filler rows the table draws
        // below the data are ignored.
        aiQueueTable.setRowFactory(tv -> {
            TableRow<ModerationCenterEnvelope.ModerationAiQueueItemDto> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (!row.isEmpty()) showReviewDialog(row.getItem());
            });
            return row;
        });
        // The first load runs last, after the columns and layout it fills already exist.
        load();
    }

    private void buildLayout() {
        Label title = new Label("Moderation Center");
        title.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, backButton, title, spacer, statusLabel, refreshButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");

        // Gaps of 12 both ways let the cards wrap onto new lines when the window is narrow.
        FlowPane statCards = new FlowPane(12, 12,
                pendingReportsCard, reportsTodayCard, aiQueueCard, actionsTakenCard);
        statCards.setPadding(new Insets(16, 16, 0, 16));

        Tab reportsTab = new Tab("User Reports", reportsTable);
        reportsTab.setClosable(false);
        Tab aiQueueTab = new Tab("AI Review Queue", aiQueueTable);
        aiQueueTab.setClosable(false);
        TabPane tabs = new TabPane(reportsTab, aiQueueTab);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        content = new VBox(16, statCards, tabs);

        setTop(toolbar);
        setCenter(content);
        getStyleClass().add("nexus-list-screen");
    }

    private void buildColumns() {
        TableColumn<ModerationCenterEnvelope.ModerationReportDto, String> reporter = new TableColumn<>("Reporter");
        // A missing reporter or reported user is shown as "-" rather than causing an error.
        reporter.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().reporter() != null ? c.getValue().reporter().name() : "-"));
        reporter.setPrefWidth(160);
        TableColumn<ModerationCenterEnvelope.ModerationReportDto, String> reported = new TableColumn<>("Reported User");
        reported.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().reportedUser() != null ? c.getValue().reportedUser().name() : "-"));
        reported.setPrefWidth(160);
        // This local content column shadows the content field within this method; the field is not
        // touched here.
        TableColumn<ModerationCenterEnvelope.ModerationReportDto, String> content =
                new TableColumn<>("Content");
        content.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().contentType()));
        content.setPrefWidth(100);
        // Content-type badges always use the "info" tone, whatever the value.
        content.setCellFactory(col -> badgeCell(v -> "info"));
        TableColumn<ModerationCenterEnvelope.ModerationReportDto, String> reason =
                new TableColumn<>("Reason");
        reason.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().reasonCategory()));
        reason.setPrefWidth(140);
        // Maps a reason to a badge tone. For example, "harassment" gives "danger",
        // "misinformation" gives "warning", and any unlisted value gives "neutral".
        reason.setCellFactory(col -> badgeCell(value -> switch (value == null ? "" : value) {
            case "offensive", "harassment" -> "danger";
            case "academic_misconduct", "misinformation" -> "warning";
            default -> "neutral";
        }));
        TableColumn<ModerationCenterEnvelope.ModerationReportDto, String> status = new TableColumn<>("Status");
        status.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        status.setPrefWidth(100);
        // Status "pending" gives "warning" and "actioned" gives "success"; any other status is
        // "neutral".
        status.setCellFactory(col -> badgeCell(value -> switch (value == null ? "" : value) {
            case "pending" -> "warning";
            case "actioned" -> "success";
            default -> "neutral";
        }));
        reportsTable.getColumns().add(reporter);
        reportsTable.getColumns().add(reported);
        reportsTable.getColumns().add(content);
        reportsTable.getColumns().add(reason);
        reportsTable.getColumns().add(status);

        TableColumn<ModerationCenterEnvelope.ModerationAiQueueItemDto, String> aiContent =
                new TableColumn<>("Content");
        aiContent.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().contentType()));
        aiContent.setPrefWidth(120);
        TableColumn<ModerationCenterEnvelope.ModerationAiQueueItemDto, String> aiDecision =
                new TableColumn<>("AI Decision");
        aiDecision.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().decision()));
        aiDecision.setPrefWidth(140);
        // AI decision badges always use the "warning" tone.
        aiDecision.setCellFactory(col -> badgeCell(v -> "warning"));
        TableColumn<ModerationCenterEnvelope.ModerationAiQueueItemDto, String> aiReason =
                new TableColumn<>("Reason");
        aiReason.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().decisionReason()));
        aiReason.setPrefWidth(360);
        aiQueueTable.getColumns().add(aiContent);
        aiQueueTable.getColumns().add(aiDecision);
        aiQueueTable.getColumns().add(aiReason);
    }

    /**
     * Builds a cell that draws its value as a BadgeLabel, with a tone chosen by the resolver. Text
     * is cleared so the raw string is not drawn beside the badge. Because cells are reused as the
     * table scrolls, empty or null cells must drop their graphic, or they would keep a stale
     * badge.
     */
    private <T> TableCell<T, String> badgeCell(Function<String, String> toneResolver) {
        return new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setGraphic(empty || value == null ? null : new BadgeLabel(value, toneResolver.apply(value)));
                setText(null);
            }
        };
    }

    /**
     * Refresh stays disabled until the task finishes so that requests cannot overlap. The success
     * and failure handlers of a Task run on the FX application thread, so they can update controls
     * directly.
     */
    private void load() {
        statusLabel.setText("Loading...");
        refreshButton.setDisable(true);
        if (!loadedOnce) setCenter(new LoadingView("Loading moderation center..."));

        Task<ApiResponse<ModerationCenterEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<ModerationCenterEnvelope> call() {
                // The HTTP call runs in call(), off the FX thread, so the window stays responsive.
                return AdminApiService.get().getModerationCenter();
            }
        };
        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            ApiResponse<ModerationCenterEnvelope> response = task.getValue();
            if (response.isSuccess()) {
                loadedOnce = true;
                // Success puts the real content back in place of any loading or error view.
                setCenter(content);
                ModerationCenterEnvelope.ModerationCenterData data = response.getBody().data();
                reportsTable.getItems().setAll(data.reports());
                aiQueueTable.getItems().setAll(data.aiQueue());
                pendingReportsCard.setValue(String.valueOf(data.stats().pendingReports()));
                reportsTodayCard.setValue(String.valueOf(data.stats().reportsToday()));
                aiQueueCard.setValue(String.valueOf(data.stats().aiPending()));
                actionsTakenCard.setValue(String.valueOf(data.stats().actionedTotal()));
                // For example, 3 pending reports and 2 AI items give "3 pending report(s), 2 AI
                // item(s) awaiting review".
                statusLabel.setText(data.stats().pendingReports() + " pending report(s), "
                        + data.stats().aiPending() + " AI item(s) awaiting review");
            } else {
                // A failed response replaces the centre, even after an earlier success. Its retry
                // action calls load again, and the next success restores the tables. A network
                // error gets a fixed offline message instead of the server's error text.
                setCenter(new ErrorStateView(response.isNetworkError()
                        ? "This screen requires an internet connection to view moderation activity."
                        : "Failed to load moderation center: " + response.getErrorMessage(), this::load));
            }
        });
        // Here the task threw instead of returning a response, so only the status label changes.
        // On a first load, the centre keeps showing the loading view.
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            statusLabel.setText("Failed to load moderation center.");
        });
        // Each load starts a new thread, named so it can be picked out in thread dumps.
        new Thread(task, "admin-moderation-load").start();
    }

    private void showReviewDialog(ModerationCenterEnvelope.ModerationAiQueueItemDto item) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Review Content");
        // For example, contentType "comment", contentId 42 and decision "hide" give the header
        // "comment #42 - AI decision: hide".
        dialog.setHeaderText(item.contentType() + " #" + item.contentId()
                + " - AI decision: " + item.decision());
        ButtonType applyButtonType = new ButtonType("Apply", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(applyButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> action = new ComboBox<>();
        action.getItems().addAll("approve", "hide", "delete", "warn", "suspend");
        // With "approve" preselected, Apply sends an action without the user having to choose one.
        action.setValue("approve");

        TextArea reason = new TextArea();
        reason.setPromptText("Optional reason...");
        reason.setPrefRowCount(3);
        reason.setWrapText(true);

        grid.add(new Label("Action:"), 0, 0);
        grid.add(action, 1, 0);
        grid.add(new Label("Reason:"), 0, 1);
        grid.add(reason, 1, 1);

        dialog.getDialogPane().setContent(grid);
        Dialogs.theme(dialog);
        // showAndWait blocks until the dialog closes. Only Apply with a selected action sends a
        // review; Cancel or closing the window does nothing.
        dialog.showAndWait().ifPresent(response -> {
            if (response == applyButtonType && action.getValue() != null) {
                applyReview(item.id(), action.getValue(), reason.getText());
            }
        });
    }

    /**
     * The review is sent with the item's id, the chosen action and its reason. A blank reason is
     * sent as null, so whitespace-only input counts as no reason.
     */
    private void applyReview(long decisionId, String action, String reason) {
        statusLabel.setText("Applying...");
        Task<ApiResponse<MessageResponseDto>> task = new Task<>() {
            @Override protected ApiResponse<MessageResponseDto> call() {
                return AdminApiService.get().reviewDecision(decisionId, action,
                        reason != null && !reason.isBlank() ? reason : null);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<MessageResponseDto> response = task.getValue();
            // On success a full reload is queued so the tables and counters show the effect of the
            // action.
            if (response.isSuccess()) Platform.runLater(this::load);
            else statusLabel.setText("Failed to apply review: "
                    + (response.getErrorMessage() != null ? response.getErrorMessage() : response.getKind()));
        });
        // This handles an exception thrown by the call itself, as opposed to an unsuccessful
        // response.
        task.setOnFailed(e -> statusLabel.setText("Failed to apply review."));
        new Thread(task, "admin-moderation-review").start();
    }
}
