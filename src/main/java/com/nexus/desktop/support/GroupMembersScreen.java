/*
 * Builds a JavaFX screen for managing one group's members and, for course groups, its pending
 * invitations. The constructor looks up the group in CourseGroupCacheService, and unless the
 * cached entry allows management it shows only an access-denied view and sets up nothing else.
 * Otherwise it puts the member table under an invitations panel that starts hidden, then calls
 * load and loadInvitations. Each service call runs in a Task on its own new thread, and its
 * handlers update the table, panel or status line on the FX thread. Row buttons go through
 * runAction or a confirm or prompt helper, and each successful member action calls load again so
 * the rows and their buttons match the server's new state.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.services.CourseGroupCacheService;
import com.nexus.desktop.services.GroupAdminService;
import com.nexus.desktop.services.GroupInvitationService;
import com.nexus.desktop.services.GroupInvitationService.InvitationDto;
import com.nexus.desktop.services.GroupInvitationService.InvitationListEnvelope;
import com.nexus.desktop.services.GroupManagementService;
import com.nexus.desktop.services.GroupManagementService.ActionResult;
import com.nexus.desktop.services.GroupManagementService.MemberDto;
import com.nexus.desktop.services.GroupManagementService.MemberListEnvelope;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.AvatarNodes;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Group management: members list/actions plus course-group invitations.
 *
 * <p>Members and pending invitations are owner/admin-managed, so a viewer who is
 * neither sees an access-denied notice rather than making requests the server would
 * reject. Destructive and impactful actions (remove / reject / transfer ownership)
 * are confirmed before running. Course-group invitations are loaded in parallel and
 * hidden for regular groups.
 */
public final class GroupMembersScreen extends BorderPane {

    /**
     * Server id of the group; every service call on this screen passes it.
     */
    private final long groupId;
    private final ListScreenView<MemberDto> view = new ListScreenView<>("Group Members", true);
    private final VBox invitationsBox = new VBox(8);
    /**
     * Final, so both constructor branches must assign it; the access-denied branch sets false,
     * which also makes loadInvitations return at once.
     */
    private final boolean isCourseGroup;

    /** Performs a member action against the given member and returns the result. */
    private interface MemberAction {
        ApiResponse<ActionResult> apply(long groupId, long memberId);
    }

    public GroupMembersScreen(long groupId) {
        this.groupId = groupId;
        // Members are owner/admin-managed. Gate on the cached group's canManage so an
        // unauthorized viewer never fires a request the server would reject.
        // If the group isn't cached yet, fail closed.
        CachedCourseGroup group = CourseGroupCacheService.get().getCachedCourseGroups().stream()
                .filter(g -> g.serverId() == groupId).findFirst().orElse(null);
        // A missing cache entry is treated like a group the viewer cannot manage, so a group not
        // yet cached is denied. This return skips the columns, the wiring and both loads.
        if (group == null || !group.canManage()) {
            this.isCourseGroup = false;
            setCenter(RoleGuard.accessDeniedView("group owner or admin"));
            return;
        }
        this.isCourseGroup = group.isCourseGroup();
        setCenter(view.getRoot());
        buildColumns();

        // Pending invitations panel above the member table (course groups only).
        invitationsBox.setPadding(new Insets(0, 12, 0, 12));
        // The panel is both invisible and unmanaged, so while hidden it takes no space and the
        // table fills the stack; renderInvitations turns both flags on together.
        invitationsBox.setVisible(false);
        invitationsBox.setManaged(false);
        VBox.setVgrow(view.getTable(), Priority.ALWAYS);
        // The table is placed inside this VBox, which then replaces the center of the view's root,
        // so the invitations panel sits above it.
        VBox centerStack = new VBox(12, invitationsBox, view.getTable());
        view.getRoot().setCenter(centerStack);
        // Clears any BorderPane margin constraint the table carried from its earlier place in the
        // view's root.
        BorderPane.setMargin(view.getTable(), Insets.EMPTY);

        NavigationController.get().wireBack(view.getBackButton());
        // Refresh reloads both sources; only load disables the button while it runs.
        view.getRefreshButton().setOnAction(e -> { load(); loadInvitations(); });
        load();
        loadInvitations();
    }

    private void buildColumns() {
        TableColumn<MemberDto, String> name = new TableColumn<>("Name");
        name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        name.setPrefWidth(220);
        // Avatar + name.
        name.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // The avatar needs the whole row's MemberDto, not just the name string, so the
                // cell renders nothing until a row and its item are attached.
                if (empty || value == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null); setText(null); return;
                }
                MemberDto rowMember = getTableRow().getItem();
                // The name is shown twice, once as initials in the avatar and once as a plain
                // label; "mary jane" gives the initials "MJ".
                HBox box = new HBox(8, AvatarNodes.message(initialsOf(value), rowMember.avatar()), new Label(value));
                box.setAlignment(Pos.CENTER_LEFT);
                setGraphic(box); setText(null);
            }
        });
        TableColumn<MemberDto, String> email = new TableColumn<>("Email");
        email.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().email()));
        email.setPrefWidth(220);
        TableColumn<MemberDto, String> role = new TableColumn<>("Role");
        role.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().role()));
        role.setPrefWidth(100);
        // Role as a colored pill (owner=success green, admin=info, moderator=warning, else neutral).
        role.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) { setGraphic(null); return; }
                // Capitalizes only the first letter of the server value, so "moderator" is shown
                // as "Moderator".
                Label badge = new Label(value.substring(0, 1).toUpperCase() + value.substring(1));
                badge.getStyleClass().add(memberRoleTone(value));
                setGraphic(badge);
            }
        });
        TableColumn<MemberDto, String> status = new TableColumn<>("Status");
        status.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        status.setPrefWidth(100);
        // Status as a colored pill (active=green, anything else=warning).
        status.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) { setGraphic(null); return; }
                Label badge = new Label(value.substring(0, 1).toUpperCase() + value.substring(1));
                // Only the exact string "active" is green; "pending" or any other status gets the
                // warning style.
                badge.getStyleClass().add("active".equals(value) ? "nexus-badge-success" : "nexus-badge-warning");
                setGraphic(badge);
            }
        });

        // A Void column carries no cell value; its cells find their member by row index in the
        // table's items.
        TableColumn<MemberDto, Void> actions = new TableColumn<>("Actions");
        actions.setPrefWidth(680);
        actions.setCellFactory(col -> new TableCell<>() {
            private final Button approve = new Button("Approve");
            private final Button reject = new Button("Reject");
            private final Button promoteAdmin = new Button("Make Admin");
            private final Button demoteAdmin = new Button("Remove Admin");
            private final Button promoteMod = new Button("Make Moderator");
            private final Button demoteMod = new Button("Remove Moderator");
            private final Button warn = new Button("Warn");
            private final Button transfer = new Button("Make Owner");
            private final Button remove = new Button("Remove");
            // The display order differs from the field order: "Make Owner" comes before "Warn".
            private final HBox box = new HBox(5, approve, reject, promoteAdmin, demoteAdmin,
                    promoteMod, demoteMod, transfer, warn, remove);
            {
                remove.getStyleClass().add("nexus-btn-danger");
                reject.getStyleClass().add("nexus-btn-danger");
                transfer.getStyleClass().add("nexus-btn-secondary");
                approve.setOnAction(e -> runAction(currentMember(), gm()::approve, "Approving..."));
                reject.setOnAction(e -> confirmAndReject(currentMember()));
                promoteAdmin.setOnAction(e -> runAction(currentMember(), gm()::promoteAdmin, "Promoting..."));
                demoteAdmin.setOnAction(e -> runAction(currentMember(), gm()::demoteAdmin, "Demoting..."));
                promoteMod.setOnAction(e -> runAction(currentMember(), gm()::promoteModerator, "Promoting..."));
                demoteMod.setOnAction(e -> runAction(currentMember(), gm()::demoteModerator, "Demoting..."));
                remove.setOnAction(e -> confirmAndRemove(currentMember()));
                warn.setOnAction(e -> promptAndWarn(currentMember()));
                transfer.setOnAction(e -> confirmAndTransfer(currentMember()));
            }

            /** The member backing this row's cell. */
            private MemberDto currentMember() {
                return getTableView().getItems().get(getIndex());
            }

            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) { setGraphic(null); return; }
                MemberDto member = getTableView().getItems().get(getIndex());
                // Any status other than "active" counts as pending.
                boolean isPending = !"active".equals(member.status());
                // Only offer the actions that fit the member's status and role.
                approve.setVisible(isPending); approve.setManaged(isPending);
                reject.setVisible(isPending); reject.setManaged(isPending);
                // The owner is excluded from promotions even though its role string is not "admin"
                // or "moderator".
                promoteAdmin.setVisible(!isPending && !"admin".equals(member.role()) && !member.isOwner());
                promoteAdmin.setManaged(!isPending && !"admin".equals(member.role()) && !member.isOwner());
                demoteAdmin.setVisible(!isPending && "admin".equals(member.role()));
                demoteAdmin.setManaged(!isPending && "admin".equals(member.role()));
                promoteMod.setVisible(!isPending && !"moderator".equals(member.role()) && !member.isOwner());
                promoteMod.setManaged(!isPending && !"moderator".equals(member.role()) && !member.isOwner());
                demoteMod.setVisible(!isPending && "moderator".equals(member.role()));
                demoteMod.setManaged(!isPending && "moderator".equals(member.role()));
                // Warn depends only on ownership, so it also appears for pending members.
                warn.setVisible(!member.isOwner()); warn.setManaged(!member.isOwner());
                transfer.setVisible(!member.isOwner() && !isPending); transfer.setManaged(!member.isOwner() && !isPending);
                remove.setVisible(!member.isOwner() && !isPending); remove.setManaged(!member.isOwner() && !isPending);
                setGraphic(box);
            }
        });
        view.getTable().getColumns().addAll(name, email, role, status, actions);
    }

    /** Badge style for a role: owner=success green, admin=info, moderator=warning, else neutral. */
    private static String memberRoleTone(String role) {
        // The role must be non-null, since a switch on null throws; the cell factory checks for
        // null before calling this. Unknown roles fall to the neutral style.
        return switch (role) {
            case "owner" -> "nexus-badge-success";
            case "admin" -> "nexus-badge-info";
            case "moderator" -> "nexus-badge-warning";
            default -> "nexus-badge-neutral";
        };
    }

    /**
     * The singleton is fetched on each call rather than stored in a field.
     */
    private GroupManagementService gm() {
        return GroupManagementService.get();
    }

    private GroupAdminService ga() {
        return GroupAdminService.get();
    }

    /**
     * Replaces the table contents with the server's member list. Refresh stays disabled until the
     * task ends either way, so two loads from that button cannot overlap.
     */
    private void load() {
        view.setStatus("Loading members...");
        view.getRefreshButton().setDisable(true);
        // The call runs on the background thread started below; the succeeded and failed handlers
        // run on the FX thread, so they may touch the table and status.
        Task<ApiResponse<MemberListEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<MemberListEnvelope> call() {
                return gm().listMembers(groupId);
            }
        };
        task.setOnSucceeded(e -> {
            view.getRefreshButton().setDisable(false);
            ApiResponse<MemberListEnvelope> response = task.getValue();
            // A success with a null body is handled like a failure, and the table keeps its
            // previous rows.
            if (response.isSuccess() && response.getBody() != null) {
                view.getTable().getItems().setAll(response.getBody().data());
                // The status reports the count of loaded rows, for example "3 member(s)".
                view.setStatus(response.getBody().data().size() + " member(s)");
            } else {
                // A network error gets its own offline message; any other unsuccessful response
                // gets the generic one.
                view.setStatus(response.isNetworkError() ? "Offline - member management requires a connection."
                        : "Could not load members.");
            }
        });
        // Reached when call() throws instead of returning a response; the button is re-enabled
        // here too.
        task.setOnFailed(e -> {
            view.getRefreshButton().setDisable(false);
            view.setStatus("Could not load members.");
        });
        new Thread(task, "load-group-members").start();
    }

    /** Loads pending group-wide course invitations and renders them above the table. */
    private void loadInvitations() {
        // Regular groups never request invitations, so the panel stays hidden.
        if (!isCourseGroup) {
            return;
        }
        Task<ApiResponse<InvitationListEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<InvitationListEnvelope> call() {
                return GroupInvitationService.get().list(groupId);
            }
        };
        // There is no failed handler, and an unsuccessful response is ignored, so on error the
        // panel keeps whatever it showed before.
        task.setOnSucceeded(e -> {
            ApiResponse<InvitationListEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                renderInvitations(response.getBody().data());
            }
        });
        new Thread(task, "load-group-invitations").start();
    }

    /** Renders the pending-invitations section with a Cancel control per invite. */
    private void renderInvitations(List<InvitationDto> invitations) {
        // Clearing first keeps repeated reloads from stacking duplicate rows under the header.
        invitationsBox.getChildren().clear();
        // An empty list hides the panel again, for example after the last invitation is cancelled.
        if (invitations.isEmpty()) {
            invitationsBox.setVisible(false);
            invitationsBox.setManaged(false);
            return;
        }
        invitationsBox.setVisible(true);
        invitationsBox.setManaged(true);
        // The header shows the count, for example "Pending Invitations (2)" for two invites.
        Label header = new Label("Pending Invitations (" + invitations.size() + ")");
        header.getStyleClass().add("nexus-message-title");
        invitationsBox.getChildren().add(header);
        for (InvitationDto inv : invitations) {
            Label info = new Label(inv.inviteeName() + " (" + inv.inviteeEmail() + ") — invited");
            Button cancel = new Button("Cancel");
            cancel.getStyleClass().add("nexus-btn-secondary");
            // Each Cancel button captures its own InvitationDto, so a click cancels that invite's
            // id.
            cancel.setOnAction(e -> cancelInvitation(inv));
            HBox row = new HBox(10, info, cancel);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("nexus-message-card");
            invitationsBox.getChildren().add(row);
        }
    }

    /**
     * Sends a cancel for one invitation, shows the server's message or an error in the status
     * line, then reloads the invitation panel.
     */
    private void cancelInvitation(InvitationDto inv) {
        view.setStatus("Cancelling invitation...");
        Task<ApiResponse<GroupInvitationService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<GroupInvitationService.ActionResult> call() {
                return GroupInvitationService.get().cancel(groupId, inv.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<GroupInvitationService.ActionResult> response = task.getValue();
            // The server's message is used only when the response succeeded with a body; otherwise
            // it is offline text for network errors, then a generic failure.
            view.setStatus(response.isSuccess() && response.getBody() != null ? response.getBody().message()
                    : response.isNetworkError() ? "Offline - action requires a connection."
                    : "Could not cancel invitation.");
            // The panel reloads whatever the response was, but not when the task fails by
            // throwing.
            loadInvitations();
        });
        task.setOnFailed(e -> view.setStatus("Could not cancel invitation."));
        new Thread(task, "cancel-invitation").start();
    }

    /**
     * Shared runner for the member actions that need no extra input; each caller passes a
     * GroupManagementService method reference as the MemberAction. The member is captured when the
     * button is clicked, before the request runs.
     */
    private void runAction(MemberDto member, MemberAction action, String busyMessage) {
        view.setStatus(busyMessage);
        Task<ApiResponse<ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<ActionResult> call() {
                return action.apply(groupId, member.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<ActionResult> response = task.getValue();
            // Only a successful action reloads the member list; failures leave the table as it
            // was.
            if (response.isSuccess() && response.getBody() != null) {
                view.setStatus(response.getBody().message());
                load();
            } else {
                // The error text is chosen in order: offline message for network errors, then the
                // server's error message, then "Action failed.".
                view.setStatus(response.isNetworkError() ? "Offline - action requires a connection."
                        : response.getErrorMessage() != null ? response.getErrorMessage() : "Action failed.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Action failed."));
        new Thread(task, "member-action").start();
    }

    /** Confirms group-membership removal before dispatching it. */
    private void confirmAndRemove(MemberDto member) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove " + member.name() + " from this group?",
                ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        // showAndWait blocks until the dialog closes; NO, or closing the dialog with no button,
        // does nothing.
        confirm.showAndWait().ifPresent(choice -> {
            if (choice == ButtonType.YES) {
                runAction(member, gm()::remove, "Removing...");
            }
        });
    }

    /** Confirms rejection of a join request before dispatching it. */
    private void confirmAndReject(MemberDto member) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Reject " + member.name() + "'s join request?",
                ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        // Only an explicit YES sends the rejection through runAction.
        confirm.showAndWait().ifPresent(choice -> {
            if (choice == ButtonType.YES) {
                runAction(member, gm()::reject, "Rejecting...");
            }
        });
    }

    /** Prompts for a warning reason and sends it to the member. */
    private void promptAndWarn(MemberDto member) {
        // The dialog opens with a default reason that the user may edit.
        TextInputDialog dialog = new TextInputDialog("Violation of group rules.");
        dialog.setTitle("Warn " + member.name());
        dialog.setHeaderText(null);
        dialog.setContentText("Reason:");
        Dialogs.theme(dialog);
        // ifPresent runs only when the dialog is accepted; the text as edited is sent as the
        // reason, so cancelling sends nothing.
        dialog.showAndWait().ifPresent(reason -> {
            view.setStatus("Warning...");
            Task<ApiResponse<ActionResult>> task = new Task<>() {
                @Override protected ApiResponse<ActionResult> call() {
                    return gm().warn(groupId, member.id(), reason);
                }
            };
            task.setOnSucceeded(e -> {
                ApiResponse<ActionResult> response = task.getValue();
                // A successful warning reloads the members, the same as runAction, but failures
                // use warning-specific text instead of the server's error message.
                if (response.isSuccess() && response.getBody() != null) {
                    view.setStatus(response.getBody().message());
                    load();
                } else {
                    view.setStatus(response.isNetworkError() ? "Offline - action requires a connection."
                            : "Could not send warning.");
                }
            });
            task.setOnFailed(e -> view.setStatus("Could not send warning."));
            new Thread(task, "warn-member").start();
        });
    }

    /** Confirms group ownership transfer before dispatching it. */
    private void confirmAndTransfer(MemberDto member) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Transfer group ownership to " + member.name() + "? You will become an admin instead.",
                ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(choice -> {
            // Returns unless YES was chosen.
            if (choice != ButtonType.YES) return;
            view.setStatus("Transferring ownership...");
            // Ownership transfer goes through GroupAdminService rather than
            // GroupManagementService, so it has its own task instead of using runAction.
            Task<ApiResponse<GroupAdminService.ActionResult>> task = new Task<>() {
                @Override protected ApiResponse<GroupAdminService.ActionResult> call() {
                    return ga().transferOwnership(groupId, member.id());
                }
            };
            task.setOnSucceeded(e -> {
                ApiResponse<GroupAdminService.ActionResult> response = task.getValue();
                if (response.isSuccess() && response.getBody() != null) {
                    view.setStatus(response.getBody().message());
                    // Reloading after transfer refreshes the owner flags, which decide which rows
                    // show Warn, Make Owner and Remove.
                    load();
                } else {
                    view.setStatus(response.isNetworkError() ? "Offline - action requires a connection."
                            : "Could not transfer ownership.");
                }
            });
            task.setOnFailed(e -> view.setStatus("Could not transfer ownership."));
            new Thread(task, "transfer-ownership").start();
        });
    }

    /** Derives a one-or-two letter avatar from a member name ("?" when missing). */
    private static String initialsOf(String name) {
        // Null, empty or whitespace-only names give "?".
        if (name == null || name.isBlank()) return "?";
        StringBuilder initials = new StringBuilder();
        // Splits on whitespace runs and takes the first letter of each word until two letters are
        // collected; "  mary jane smith " gives "MJ" and "cher" gives "C".
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty()) initials.append(Character.toUpperCase(part.charAt(0)));
            if (initials.length() == 2) break;
        }
        // Falls back to "?" if no part added a letter.
        return initials.length() == 0 ? "?" : initials.toString();
    }
}
