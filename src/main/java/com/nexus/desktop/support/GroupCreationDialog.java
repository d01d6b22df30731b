/*
 * Shows a modal form for a new course group and submits it in the background, reporting progress
 * through the caller's status callback. show blocks on showAndWait, checks that Create was pressed
 * and that the name is not blank, then hands the fields to createGroup. createGroup runs the
 * create request on its own thread. After a successful create, the caller's onCreated runnable is
 * started on a further new thread, so any UI work it does must be passed back to the FX thread.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.GroupService;
import com.nexus.desktop.ui.Dialogs;

import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Shared "create a course group" dialog. Callers are expected to hide the trigger button
 * for users who are not lecturers.
 */
public final class GroupCreationDialog {

    /**
     * Private constructor: the class is used only through its static show method.
     */
    private GroupCreationDialog() {}

    /**
     * Shows the dialog. {@code onStatus} receives short human-readable status/error text for
     * the caller to display in its own status bar; {@code onCreated} runs on a background thread
     * after a successful create call.
     */
    public static void show(Consumer<String> onStatus, Runnable onCreated) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Create Course Group");
        ButtonType createButtonType = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 100, 10, 10));

        TextField nameField = new TextField();
        nameField.setPromptText("Group name");
        TextArea descriptionField = new TextArea();
        descriptionField.setPromptText("Description (optional)");
        descriptionField.setPrefRowCount(3);
        ComboBox<String> visibility = new ComboBox<>();
        visibility.getItems().addAll("public", "private", "invite_only");
        visibility.setValue("public");
        ComboBox<String> joinPolicy = new ComboBox<>();
        joinPolicy.getItems().addAll("enrollment_key", "invite_only", "request");
        // Preselects the first listed policy, enrollment_key, just as visibility preselects
        // public.
        joinPolicy.setValue(joinPolicy.getItems().get(0));
        grid.add(new Label("Name:"), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label("Description:"), 0, 1);
        grid.add(descriptionField, 1, 1);
        grid.add(new Label("Visibility:"), 0, 2);
        grid.add(visibility, 1, 2);
        grid.add(new Label("Join policy:"), 0, 3);
        grid.add(joinPolicy, 1, 3);
        grid.add(new Label("Note: only a verified lecturer can create a course group;\n"
                + "group photo upload isn't available from desktop yet — add one later on the web app."),
                0, 4, 2, 1);

        dialog.getDialogPane().setContent(grid);
        Dialogs.theme(dialog);

        // showAndWait blocks until the dialog closes; Cancel or closing the window ends here
        // without any request.
        dialog.showAndWait().ifPresent(response -> {
            if (response != createButtonType) return;
            String name = nameField.getText();
            // A blank name is reported through onStatus and no request is sent; the dialog is not
            // shown again.
            if (name == null || name.isBlank()) {
                onStatus.accept("Group name is required.");
                return;
            }
            // The group type is always course. The name is trimmed, but the description is sent as
            // typed and may be empty.
            createGroup(name.trim(), descriptionField.getText(), "course",
                    visibility.getValue(), joinPolicy.getValue(), onStatus, onCreated);
        });
    }

    private static void createGroup(String name, String description, String groupType,
                                    String visibility, String joinPolicy,
                                    Consumer<String> onStatus, Runnable onCreated) {
        // Status is set before the thread starts, so the caller shows progress at once.
        onStatus.accept("Creating group...");
        Task<ApiResponse<GroupService.CreateGroupResult>> task = new Task<>() {
            @Override protected ApiResponse<GroupService.CreateGroupResult> call() {
                return GroupService.get().create(name, description, groupType, visibility, joinPolicy);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<GroupService.CreateGroupResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                // Falls back to "Group created." when the server returns no message.
                onStatus.accept(response.getBody().message() != null
                        ? response.getBody().message() : "Group created.");
                // onCreated runs off the FX thread, so callers can do blocking work in it, such as
                // pulling the cache.
                new Thread(onCreated, "group-created-refresh").start();
            } else {
                // Prefers the offline text, then the server's error message, then a generic one.
                onStatus.accept(response.isNetworkError()
                        ? "Offline - could not create group."
                        : response.getErrorMessage() != null
                            ? response.getErrorMessage() : "Could not create group.");
            }
        });
        task.setOnFailed(e -> onStatus.accept("Could not create group."));
        new Thread(task, "create-group").start();
    }
}
