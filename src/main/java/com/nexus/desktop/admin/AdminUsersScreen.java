/*
 * Builds an admin-only screen that lists user accounts in a table, with a search box and three
 * filter drop-downs that each start a new load. A load runs on a background thread. It fetches
 * page 1, then each later page up to the reported last page, and returns either the whole list or
 * the first failed response. Only the most recently started load may update the screen. Clicking a
 * row opens a menu of per-user actions (status change, verification email, lecturer verification
 * or rejection, picture removal, account deletion). Each action runs one API call on its own
 * thread and reports the outcome in the status line, and a destructive action first asks for a
 * Yes/No confirmation.
 */
package com.nexus.desktop.admin;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.admin.AdminUserDto;
import com.nexus.desktop.api.dto.admin.AdminUserListEnvelope;
import com.nexus.desktop.api.dto.admin.AdminUserResponseEnvelope;
import com.nexus.desktop.api.dto.admin.MessageResponseDto;
import com.nexus.desktop.services.AdminApiService;
import com.nexus.desktop.support.ListScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.BadgeLabel;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Admin user-management list — a {@link ListScreenView} of users with
 * search and filters, and a per-row action menu for status changes,
 * verification and deletion.
 */
public final class AdminUsersScreen extends BorderPane {

    /**
     * Shared list layout whose toolbar, table, status line, refresh button and back button are all
     * used by the code below.
     */
    private final ListScreenView<AdminUserDto> view = new ListScreenView<>("Users", true);
    private final TextField searchField = new TextField();
    private final ComboBox<String> statusFilter = new ComboBox<>();
    private final ComboBox<String> roleFilter = new ComboBox<>();
    private final ComboBox<String> verificationFilter = new ComboBox<>();
    /**
     * The most recently started load. Completion handlers compare their own task against it, so a
     * slower earlier load cannot overwrite the rows of a newer one started after a filter change.
     */
    private Task<UserLoadResult> activeLoad;

    public AdminUsersScreen() {
        // A non-admin gets the denial view and an early return, so no columns, filters, row
        // handlers or initial load are ever set up.
        if (!RoleGuard.isAdmin()) {
            setCenter(RoleGuard.accessDeniedView("admin"));
            return;
        }
        setCenter(view.getRoot());
        buildColumns();

        searchField.setPromptText("Search name, email, username...");
        // Pressing Enter in the search field, or choosing any filter value, reloads using the
        // current values of all four controls together.
        searchField.setOnAction(e -> loadUsers());
        // The first item of each filter is an "all" entry that loadUsers turns into null, meaning
        // no filter; the other strings are sent to the API as they are.
        statusFilter.getItems().addAll("All statuses", "active", "warned", "blacklisted");
        statusFilter.setValue("All statuses");
        statusFilter.setOnAction(e -> loadUsers());
        roleFilter.getItems().addAll("All roles", "student", "lecturer", "administrator");
        roleFilter.setValue("All roles");
        roleFilter.setOnAction(e -> loadUsers());
        verificationFilter.getItems().addAll("All", "verified", "unverified");
        verificationFilter.setValue("All");
        verificationFilter.setOnAction(e -> loadUsers());
        // Relies on the shared view's top node being an HBox with at least one child already
        // present, since the controls are inserted at indices 1 to 4 after it.
        HBox toolbar = (HBox) view.getRoot().getTop();
        toolbar.getChildren().add(1, searchField);
        toolbar.getChildren().add(2, statusFilter);
        toolbar.getChildren().add(3, roleFilter);
        toolbar.getChildren().add(4, verificationFilter);

        view.getRefreshButton().setOnAction(e -> loadUsers());
        NavigationController.get().wireBack(view.getBackButton());

        // A single click on a non-empty row opens that user's action menu.
        view.getTable().setRowFactory(tv -> {
            TableRow<AdminUserDto> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // The first click of a double click also has a click count of 1, so it opens the
                // menu; the second click has a count of 2 and opens no second menu.
                if (!row.isEmpty() && e.getClickCount() == 1) {
                    showUserMenu(row.getItem(), row);
                }
            });
            return row;
        });

        // Initial load; the table is empty at this point, so the loading placeholder is shown.
        loadUsers();
    }

    /**
     * Defines five columns. Status and Verified first turn raw DTO values into display strings,
     * and their badge cells then pick a tone from those display strings.
     */
    private void buildColumns() {
        TableColumn<AdminUserDto, String> name = new TableColumn<>("Name");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        name.setPrefWidth(220);
        name.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Table cells are reused, so clearing both graphic and text here keeps a recycled
                // cell from still showing a previous user's avatar.
                if (empty || value == null || getTableRow() == null
                        || getTableRow().getItem() == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                // The avatar needs the whole row's DTO, not just the name string this column
                // holds.
                AdminUserDto rowUser = getTableRow().getItem();
                // Avatar (photo or initials) shown beside the name.
                HBox box = new HBox(8,
                        AvatarNodes.message(initialsOf(value), rowUser.avatar()),
                        new Label(value));
                box.setAlignment(Pos.CENTER_LEFT);
                setGraphic(box);
                setText(null);
            }
        });

        TableColumn<AdminUserDto, String> email = new TableColumn<>("Email");
        email.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().email()));
        email.setPrefWidth(240);

        TableColumn<AdminUserDto, String> role = new TableColumn<>("Role");
        role.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().role()));
        role.setPrefWidth(110);
        // Null becomes "" so the switch cannot throw. Administrators and lecturers both get the
        // "info" tone; every other role, including "student", gets "neutral".
        role.setCellFactory(col -> badgeCell(v -> switch (v == null ? "" : v) {
            case "administrator" -> "info";
            case "lecturer" -> "info";
            default -> "neutral";
        }));

        TableColumn<AdminUserDto, String> status = new TableColumn<>("Status");
        // Raw status to label: "warned" shows as "Suspended", "blacklisted" as "Blacklisted", and
        // anything else, including "active", as "Active".
        status.setCellValueFactory(c -> new SimpleStringProperty(switch (c.getValue().status()) {
            case "warned" -> "Suspended";
            case "blacklisted" -> "Blacklisted";
            default -> "Active";
        }));
        status.setPrefWidth(110);
        // The tones are keyed on the display labels produced above, not on raw API values, so the
        // two switches must be changed together.
        status.setCellFactory(col -> badgeCell(v -> switch (v == null ? "" : v) {
            case "Suspended" -> "warning";
            case "Blacklisted" -> "danger";
            default -> "success";
        }));

        TableColumn<AdminUserDto, String> verified = new TableColumn<>("Verified");
        verified.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().isVerified() ? "Yes" : "No"));
        verified.setPrefWidth(80);
        // This column reflects isVerified, not emailVerified; the row menu uses emailVerified for
        // the resend option.
        verified.setCellFactory(col -> badgeCell(v -> "Yes".equals(v) ? "success" : "neutral"));

        view.getTable().getColumns().addAll(List.of(name, email, role, status, verified));
    }

    /**
     * Builds a cell that draws its value as a badge, with the tone chosen by the given function.
     * Empty or null cells get no graphic, so reused cells are blanked.
     */
    private TableCell<AdminUserDto, String> badgeCell(Function<String, String> toneResolver) {
        return new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setGraphic(empty || value == null ? null : new BadgeLabel(value, toneResolver.apply(value)));
                setText(null);
            }
        };
    }

    /**
     * Starts a background load of every page that matches the current search and filters. The
     * refresh button stays disabled until the current load finishes.
     */
    private void loadUsers() {
        view.setStatus("Loading...");
        view.getRefreshButton().setDisable(true);
        // The loading placeholder is shown only when the table has no rows; on a refresh, the
        // existing rows stay visible until the new result arrives.
        if (view.getTable().getItems().isEmpty()) {
            view.showLoading(new LoadingView("Loading users..."));
        }
        // Control values are read here on the FX thread, and the task uses these local copies
        // rather than the controls.
        String search = searchField.getText();
        String status = "All statuses".equals(statusFilter.getValue()) ? null : statusFilter.getValue();
        String role = "All roles".equals(roleFilter.getValue()) ? null : roleFilter.getValue();
        String verification = "All".equals(verificationFilter.getValue()) ? null : verificationFilter.getValue();

        Task<UserLoadResult> task = new Task<>() {
            @Override protected UserLoadResult call() {
                // Page numbers start at 1. A failure on any page discards the rows gathered so far
                // and returns that page's response.
                ApiResponse<AdminUserListEnvelope> first =
                        AdminApiService.get().getUsers(search, status, role, verification, 1);
                if (!first.isSuccess()) {
                    return UserLoadResult.failed(first);
                }
                List<AdminUserDto> users = new ArrayList<>(first.getBody().data());
                // Without meta, total falls back to the page-1 row count and lastPage to 1, so
                // only one page is fetched. With lastPage 3, pages 2 and 3 are fetched after page
                // 1.
                int total = first.getBody().meta() != null ? first.getBody().meta().total() : users.size();
                int lastPage = first.getBody().meta() != null ? first.getBody().meta().lastPage() : 1;
                for (int page = 2; page <= lastPage; page++) {
                    ApiResponse<AdminUserListEnvelope> next =
                            AdminApiService.get().getUsers(search, status, role, verification, page);
                    if (!next.isSuccess()) {
                        return UserLoadResult.failed(next);
                    }
                    users.addAll(next.getBody().data());
                }
                return UserLoadResult.loaded(users, total);
            }
        };

        // Set before the thread starts, which makes any earlier task that is still running stale
        // at once.
        activeLoad = task;
        task.setOnSucceeded(e -> {
            // A stale load returns without touching the button, table or status line.
            if (task != activeLoad) {
                return;
            }
            view.getRefreshButton().setDisable(false);
            UserLoadResult result = task.getValue();
            if (result.error() == null) {
                view.showTable();
                view.getTable().getItems().setAll(result.users());
                // With 45 rows gathered and a reported total of 45, this shows "45 of 45 user(s)".
                view.setStatus(result.users().isEmpty()
                        ? "No users found"
                        : result.users().size() + " of " + result.total() + " user(s)");
            } else {
                showLoadError(result.error());
            }
        });
        // Runs when call() throws rather than returning a failed response. Unlike showLoadError,
        // it leaves any existing rows in the table and keeps the list in place.
        task.setOnFailed(e -> {
            if (task != activeLoad) {
                return;
            }
            view.getRefreshButton().setDisable(false);
            view.showTable();
            view.setStatus("Failed to load users.");
        });

        // Each load gets a new thread. Earlier threads are not cancelled; their results are simply
        // ignored by the stale check.
        new Thread(task, "admin-users-load").start();
    }

    /**
     * Holds either the users and total with a null error, or an empty list, zero and the failing
     * response; callers tell the two apart by checking error() for null.
     */
    private record UserLoadResult(List<AdminUserDto> users, int total, ApiResponse<?> error) {
        static UserLoadResult loaded(List<AdminUserDto> users, int total) {
            return new UserLoadResult(users, total, null);
        }

        static UserLoadResult failed(ApiResponse<?> error) {
            return new UserLoadResult(List.of(), 0, error);
        }
    }

    /** Offline/error handling for the user list request. */
    private void showLoadError(ApiResponse<?> response) {
        // Network errors get offline wording; other errors include the server's message.
        view.setStatus(response.isNetworkError()
                ? "Offline - user management requires an internet connection."
                : "Failed to load users: " + response.getErrorMessage());
        // The rows are cleared and the whole screen center is swapped for the error view. Its
        // retry callback puts the list back before reloading, so a later success is visible.
        view.getTable().getItems().clear();
        setCenter(new ErrorStateView(response.isNetworkError()
                ? "This screen requires an internet connection to manage users."
                : "Failed to load users: " + response.getErrorMessage(),
                () -> { setCenter(view.getRoot()); loadUsers(); }));
    }

    // ── Per-row menu actions ──────────────────────────────────────────────

    private void showUserMenu(AdminUserDto user, TableRow<AdminUserDto> row) {
        // A new menu is built on every click from the clicked user's state at that moment, so the
        // items shown depend on that user.
        ContextMenu menu = new ContextMenu();

        // Change status
        MenuItem changeStatus = new MenuItem("Change Status");
        changeStatus.setOnAction(e -> showChangeStatusDialog(user));
        menu.getItems().add(changeStatus);

        // Re-send verification email (only when the email is not verified)
        if (!user.emailVerified()) {
            MenuItem resend = new MenuItem("Resend Verification Email");
            resend.setOnAction(e ->
                    runUserAction(() -> AdminApiService.get().resendVerification(user.id())));
            menu.getItems().add(resend);
        }

        // Lecturer verification (lecturers only)
        if ("lecturer".equals(user.role())) {
            // The label follows isVerified, but both labels call the same toggle endpoint.
            MenuItem toggleVerify = new MenuItem(
                    user.isVerified() ? "Revoke Lecturer Verification" : "Verify Lecturer");
            toggleVerify.setOnAction(e ->
                    runUserAction(() -> AdminApiService.get().toggleLecturerVerification(user.id())));
            menu.getItems().add(toggleVerify);

            MenuItem reject = new MenuItem("Reject Lecturer Application");
            reject.setOnAction(e -> confirmThenRun(
                    "Reject " + user.name() + "'s lecturer application? They'll be demoted to student.",
                    () -> runUserAction(() -> AdminApiService.get().rejectLecturer(user.id()))));
            menu.getItems().add(reject);
        }

        // Delete profile picture
        MenuItem deletePicture = new MenuItem("Delete Profile Picture");
        deletePicture.setOnAction(e -> confirmThenRun(
                "Remove " + user.name() + "'s profile picture?",
                () -> runUserAction(() -> AdminApiService.get().deleteProfilePicture(user.id()))));
        menu.getItems().add(deletePicture);

        MenuItem deleteUser = new MenuItem("Delete User Account");
        deleteUser.setOnAction(e -> confirmThenRun(
                "Permanently delete " + user.name() + "'s account? This cannot be undone.",
                () -> deleteUser(user.id())));
        menu.getItems().add(deleteUser);

        // Anchored just below the clicked row.
        menu.show(row, Side.BOTTOM, 0, 0);
    }

    /**
     * Blocks until the dialog closes. The action runs only on Yes; No, or closing the dialog
     * without a choice, does nothing.
     */
    private void confirmThenRun(String message, Runnable action) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(choice -> {
            if (choice == ButtonType.YES) {
                action.run();
            }
        });
    }

    /**
     * The supplier runs on a background thread, so it must only make the API call. A reply that
     * succeeds but has no body falls into the failure branch and shows the response kind.
     */
    private void runUserAction(java.util.function.Supplier<ApiResponse<AdminUserResponseEnvelope>> call) {
        view.setStatus("Updating...");
        Task<ApiResponse<AdminUserResponseEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<AdminUserResponseEnvelope> call() {
                return call.get();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<AdminUserResponseEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                view.setStatus(response.getBody().message());
                // Queues the reload as a later FX event instead of running it inside this handler.
                javafx.application.Platform.runLater(this::loadUsers);
            } else {
                view.setStatus("Failed: " + (response.getErrorMessage() != null
                        ? response.getErrorMessage() : response.getKind()));
            }
        });
        // Covers an exception thrown by the supplier itself, as opposed to a failed response.
        task.setOnFailed(e -> view.setStatus("Action failed."));

        new Thread(task, "admin-user-action").start();
    }

    /**
     * Unlike runUserAction, a successful reply without a body still counts as success here, and a
     * default message is shown.
     */
    private void deleteUser(long userId) {
        view.setStatus("Deleting...");
        Task<ApiResponse<MessageResponseDto>> task = new Task<>() {
            @Override protected ApiResponse<MessageResponseDto> call() {
                return AdminApiService.get().destroyUser(userId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<MessageResponseDto> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus(response.getBody() != null ? response.getBody().message() : "User deleted.");
                javafx.application.Platform.runLater(this::loadUsers);
            } else {
                view.setStatus("Failed: " + (response.getErrorMessage() != null
                        ? response.getErrorMessage() : response.getKind()));
            }
        });
        task.setOnFailed(e -> view.setStatus("Failed to delete user."));

        new Thread(task, "admin-user-delete").start();
    }

    // ── Change user status ────────────────────────────────────────────────

    private void showChangeStatusDialog(AdminUserDto user) {
        // The server call is made only when Save is chosen and the picked value differs from the
        // current status. For a user who is "warned", saving with "warned" still selected sends
        // nothing.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Change User Status");
        dialog.setHeaderText(user.name() + " (" + user.email() + ") - currently " + user.status());

        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        // Sets the grid padding in Insets order: top, right, bottom, left.
        grid.setPadding(new Insets(20, 150, 10, 10));
        ComboBox<String> newStatus = new ComboBox<>();
        newStatus.getItems().addAll("active", "warned", "blacklisted");
        // Preselects the user's current raw status. If that value is not one of the three options,
        // the box still shows it, and it counts as unchanged only while it stays selected.
        newStatus.setValue(user.status());
        grid.add(new Label("New status:"), 0, 0);
        grid.add(newStatus, 1, 0);

        dialog.getDialogPane().setContent(grid);
        Dialogs.theme(dialog);

        dialog.showAndWait().ifPresent(response -> {
            if (response == saveButtonType && newStatus.getValue() != null
                    && !newStatus.getValue().equals(user.status())) {
                applyStatusChange(user.id(), newStatus.getValue());
            }
        });
    }

    /**
     * Success shows no message of its own; the queued reload replaces the status line with
     * "Loading..." and then the new count.
     */
    private void applyStatusChange(long userId, String status) {
        view.setStatus("Updating...");
        Task<ApiResponse<AdminUserResponseEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<AdminUserResponseEnvelope> call() {
                return AdminApiService.get().updateUserStatus(userId, status);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<AdminUserResponseEnvelope> response = task.getValue();
            if (response.isSuccess()) {
                javafx.application.Platform.runLater(this::loadUsers);
            } else {
                view.setStatus("Failed to update status: " + (response.getErrorMessage() != null
                        ? response.getErrorMessage() : response.getKind()));
            }
        });
        task.setOnFailed(e -> view.setStatus("Failed to update status."));

        new Thread(task, "admin-user-status-update").start();
    }

    /**
     * Takes the uppercase first letter of up to two whitespace-separated words; "  ada king
     * lovelace" becomes "AK". A null or blank name gives "?".
     */
    private static String initialsOf(String name) {
        if (name == null || name.isBlank()) {
            return "?";
        }
        StringBuilder out = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty()) {
                out.append(Character.toUpperCase(part.charAt(0)));
            }
            // Stops after two letters, so longer names never produce more than two initials.
            if (out.length() == 2) {
                break;
            }
        }
        return out.length() == 0 ? "?" : out.toString();
    }
}
