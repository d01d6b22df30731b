/*
 * Builds and shows a dialog where a manager searches students, ticks some, and sends invitations
 * into one group. Each change to the search text starts loadStudents on a background thread, and
 * only the newest search may replace the list items. Tick state lives in a map keyed by student id
 * rather than in the cells, so ticks survive new searches and cell reuse. Send collects the ticked
 * ids and calls the invite service off the FX thread. On success it passes the server message to
 * onStatus, clears every tick and runs onInvited.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.GroupAdminService;
import com.nexus.desktop.ui.Dialogs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** In-app dialog for inviting students into a group/course. */
public final class InviteStudentsDialog {

    private InviteStudentsDialog() {}

    /**
     * onStatus receives the server's message only on a successful invite, and onInvited runs right
     * after it; neither is called on failure.
     */
    public static void show(
            long groupId,
            String groupName,
            Consumer<String> onStatus,
            Runnable onInvited
    ) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Invite Students");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Dialogs.theme(dialog);

        Label subtitle = new Label("Search and select students to invite to " + groupName + ".");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("nexus-summary-row");

        TextField search = new TextField();
        search.setPromptText("Search by name or email...");

        ListView<GroupAdminService.StudentDto> listView = new ListView<>();
        listView.setPrefHeight(220);
        listView.setPrefWidth(380);

        // Entries outlive search results, so a student ticked and then filtered out of the list is
        // still counted and still sent. The map grows with every student any search has shown.
        Map<Long, BooleanProperty> selections = new HashMap<>();
        // Tracks which students already have the label listener. Without it, each time a cell was
        // reused for the same student another listener would be added and the label would update
        // repeatedly.
        Set<Long> listenedStudentIds = new HashSet<>();
        Map<Long, String> namesById = new HashMap<>();
        Label selectedLabel = new Label("No students selected yet.");
        selectedLabel.getStyleClass().add("nexus-summary-row");
        // Counts ticks across the whole map, not just the visible items.
        Runnable updateSelectedLabel = () -> {
            long count = selections.values().stream().filter(BooleanProperty::get).count();
            selectedLabel.setText(count == 0
                    ? "No students selected yet."
                    : count + " student" + (count == 1 ? "" : "s") + " selected.");
        };
        // The callback runs whenever a cell shows a student. computeIfAbsent returns the same
        // property each time, so the checkbox state follows the student and not the cell.
        listView.setCellFactory(CheckBoxListCell.forListView(student -> {
            namesById.put(student.id(), student.name() + " (" + student.email() + ")");
            BooleanProperty prop = selections.computeIfAbsent(student.id(), id -> new SimpleBooleanProperty(false));
            // Attach the label listener only once per student, since cells are recycled.
            if (listenedStudentIds.add(student.id())) {
                prop.addListener((obs, was, now) -> updateSelectedLabel.run());
            }
            return prop;
        }, new StringConverter<>() {
            @Override public String toString(GroupAdminService.StudentDto s) {
                return s.name() + " (" + s.email() + ")";
            }
            @Override public GroupAdminService.StudentDto fromString(String string) {
                return null;
            }
        }));

        TextField messageField = new TextField();
        messageField.setPromptText("Optional message to include with invitation...");

        Button sendButton = new Button("Send Invitations");
        sendButton.getStyleClass().add("nexus-btn-primary");
        Label status = new Label();

        // Every text change starts a new search thread; loadStudents drops stale results.
        search.textProperty().addListener((obs, oldVal, newVal) -> loadStudents(groupId, newVal, listView));
        loadStudents(groupId, "", listView);

        sendButton.setOnAction(e -> {
            // Built from the map at click time, so hidden but ticked students are included.
            List<Long> ids = selections.entrySet().stream()
                    .filter(entry -> entry.getValue().get())
                    .map(Map.Entry::getKey)
                    .toList();
            if (ids.isEmpty()) {
                status.setText("Select at least one student.");
                return;
            }
            status.setText("Sending invitations...");
            sendButton.setDisable(true);
            // A null or blank message is sent as null; otherwise the message is sent trimmed.
            String message = messageField.getText() == null || messageField.getText().isBlank()
                    ? null : messageField.getText().trim();
            Task<ApiResponse<GroupAdminService.ActionResult>> task = new Task<>() {
                @Override protected ApiResponse<GroupAdminService.ActionResult> call() {
                    return GroupAdminService.get().invite(groupId, ids, message);
                }
            };
            // Runs on the FX thread. A network error, a server error message and a generic
            // fallback are reported in that order of preference.
            task.setOnSucceeded(ev -> {
                sendButton.setDisable(false);
                ApiResponse<GroupAdminService.ActionResult> response = task.getValue();
                if (response.isSuccess() && response.getBody() != null) {
                    status.setText(response.getBody().message());
                    onStatus.accept(response.getBody().message());
                    // Sets each shared property to false, which also unticks any visible checkbox
                    // bound to it. The map keeps all its entries.
                    selections.replaceAll((id, prop) -> {
                        prop.set(false);
                        return prop;
                    });
                    updateSelectedLabel.run();
                    onInvited.run();
                } else {
                    String msg = response.isNetworkError() ? "Offline - could not send invitations."
                            : response.getErrorMessage() != null ? response.getErrorMessage()
                            : "Could not send invitations.";
                    status.setText(msg);
                }
            });
            // Covers an exception thrown by invite, as opposed to a failure reported in the
            // response.
            task.setOnFailed(ev -> {
                sendButton.setDisable(false);
                status.setText("Could not send invitations.");
            });
            new Thread(task, "invite-students").start();
        });

        HBox sendRow = new HBox(10, messageField, sendButton);
        HBox.setHgrow(messageField, Priority.ALWAYS);

        VBox root = new VBox(10, subtitle, search, listView, selectedLabel, sendRow, status);
        root.setPadding(new Insets(16));
        root.setPrefWidth(420);
        dialog.getDialogPane().setContent(root);
        // show() returns at once without waiting for the dialog to close.
        dialog.show();
    }

    private static void loadStudents(
            long groupId,
            String query,
            ListView<GroupAdminService.StudentDto> listView
    ) {
        Task<ApiResponse<GroupAdminService.StudentSearchEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<GroupAdminService.StudentSearchEnvelope> call() {
                return GroupAdminService.get().searchStudents(groupId, query);
            }
        };
        // Stores the newest task on the list itself. Each handler compares by identity, so if a
        // search for "ab" finishes after a search for "abc", the "ab" result is dropped.
        listView.getProperties().put("searchTask", task);
        task.setOnSucceeded(e -> {
            // Only the most recently started search may update the list.
            if (listView.getProperties().get("searchTask") != task) {
                return;
            }
            ApiResponse<GroupAdminService.StudentSearchEnvelope> response = task.getValue();
            // A failed search leaves the previous items in place.
            if (response.isSuccess() && response.getBody() != null) {
                listView.getItems().setAll(response.getBody().data());
            }
        });
        new Thread(task, "search-students").start();
    }
}
