/*
 * Runs one student's timed quiz attempt on a JavaFX screen. It asks the server for the attempt
 * status, then starts or resumes the attempt and renders the returned questions with any saved
 * answers. Every answer control writes into one shared map keyed by question id. Autosave, manual
 * submit and auto-submit each copy that map into a string-keyed payload before sending it on a
 * background thread. Task success and failure handlers, timeline ticks and the focus listener all
 * run on the FX thread, so the screen's flags are read and written there. A one-second countdown
 * against the server deadline and a fifteen-second autosave timer start together once a payload
 * renders, and the only route to the result screen stops both.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.controllers.MainShellController;
import com.nexus.desktop.services.QuizAttemptService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * The quiz-taking screen.
 *
 * Behaviours: live countdown from the server-authoritative deadline, autosave every 15 seconds,
 * and a connection-loss lock - when an autosave cannot reach the server the screen locks until a
 * later autosave gets through again. Also enforces the no-switching-away-from-quiz rule: while a
 * timed attempt is active, ANY focus loss (other than to its own Submit confirmation)
 * auto-submits immediately.
 */
public final class StudentQuizAttemptScreen extends BorderPane {

    /**
     * Identifies the quiz in every service call and is passed on to the result screen.
     */
    private final long quizId;

    /**
     * Shows mm:ss remaining; it keeps its placeholder only until the first countdown tick, which
     * startCountdown runs at once.
     */
    private final Label timerLabel = new Label("--:--");
    /**
     * Single feedback line that every network outcome overwrites, so only the latest result stays
     * visible.
     */
    private final Label statusLabel = new Label("Loading...");
    /**
     * Holds one card per question; lock disables it as a whole, so no answer can change while the
     * connection is down.
     */
    private final VBox questionsBox = new VBox(16);
    /**
     * Disabled while locked and while a manual submit is in flight, and enabled again when a
     * submit fails.
     */
    private final Button submitButton = new Button("Submit Quiz");

    /**
     * Server end time parsed from the take payload; it is null until then, which makes
     * tickCountdown do nothing.
     */
    private Instant deadline;
    /**
     * Both timelines are recreated by their start methods after the old one is stopped, so
     * restarting after a failed submit never leaves two timers running.
     */
    private Timeline countdownTimeline;
    private Timeline autosaveTimeline;

    // questionId -> current answer value (option id for single_choice, list of option ids for
    // multiple_choice, String for an open-ended type).
    private final Map<Long, Object> answers = new HashMap<>();
    // questionId -> the ToggleGroup for a single-choice question.
    private final Map<Long, ToggleGroup> singleChoiceGroups = new HashMap<>();

    /**
     * Guards lock and unlock so each acts only on a real change, e.g. three failed autosaves in a
     * row lock the screen once.
     */
    private boolean locked = false;
    /**
     * Set only when the server accepts a manual or automatic submit; after that autosave, the
     * focus rule and auto-submit all do nothing.
     */
    private boolean submitted = false;
    /** True while the Submit confirmation is open; it takes focus but is not switching away. */
    private boolean confirming = false;
    /**
     * Becomes true after the questions render and is never reset here, so the focus rule applies
     * only to a loaded attempt.
     */
    private boolean attemptActive = false;
    /** True while an auto-submit request is in flight. */
    private boolean autoSubmitting = false;

    /**
     * Non-students get only the access-denied view; the early return means no layout, focus watch
     * or status request is created for them.
     */
    public StudentQuizAttemptScreen(long quizId) {
        this.quizId = quizId;
        if (!RoleGuard.isStudent()) {
            setCenter(RoleGuard.accessDeniedView("student"));
            return;
        }
        buildLayout();
        installFocusLossAutoSubmit();
        checkStatusAndBegin();
    }

    // No-switching-away rule: once the screen is in a Window, watch that window's focus. A timed
    // attempt losing focus for any reason but its own Submit confirmation auto-submits at once.
    private void installFocusLossAutoSubmit() {
        // The scene is still null during construction, and the app's one scene already has its
        // window, so the watch follows the window of whatever scene the screen joins.
        ChangeListener<Boolean> focusListener = (obsFocus, wasFocused, isFocused) -> {
            // attemptActive only becomes true once a take payload has rendered, so
            // focus changes while loading never submit. The submitted flag stops
            // repeat auto-submits after the server has confirmed one. A screen left
            // for another one (no scene) is not the window being switched away from.
            if (!isFocused && attemptActive && !submitted && !confirming && getScene() != null) {
                // Goes through the shared auto-submit path, so a focus loss while a timed
                // auto-submit is already in flight sends nothing extra.
                triggerAutoSubmit("Quiz auto-submitted — switching away from the quiz window is not allowed.");
            }
        };
        // flatMap yields null while the screen has no scene, so leaving the scene graph reports
        // the old window and the listener is taken off it. The same listener instance is added and
        // removed, and windows that are not a Stage are ignored.
        sceneProperty().flatMap(Scene::windowProperty).addListener((obsWindow, oldWindow, newWindow) -> {
            if (oldWindow instanceof Stage oldStage) {
                oldStage.focusedProperty().removeListener(focusListener);
            }
            if (newWindow instanceof Stage stage) {
                stage.focusedProperty().addListener(focusListener);
            }
        });
    }

    /**
     * Builds the toolbar, the scrollable question area and the submit bar once; later rendering
     * only replaces the children of questionsBox.
     */
    private void buildLayout() {
        Label title = new Label("Quiz in progress");
        title.getStyleClass().add("nexus-screen-title");
        timerLabel.getStyleClass().add("nexus-hero-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");

        HBox top = new HBox(16, title, timerLabel, statusLabel);
        top.getStyleClass().add("nexus-toolbar");

        ScrollPane scrollPane = new ScrollPane(questionsBox);
        scrollPane.setFitToWidth(true);
        questionsBox.setPadding(new Insets(16));

        submitButton.getStyleClass().add("nexus-btn-primary");
        // The button only opens the confirmation dialog; the request is sent from there after OK.
        submitButton.setOnAction(e -> confirmAndSubmit());
        HBox bottom = new HBox(submitButton);
        bottom.setPadding(new Insets(12));
        bottom.setAlignment(Pos.CENTER_RIGHT);

        setTop(top);
        setCenter(scrollPane);
        setBottom(bottom);
    }

    // --- start / resume ---

    private void checkStatusAndBegin() {
        // The status call runs on a worker thread, while its handlers run back on the FX thread
        // and can set labels directly.
        Task<ApiResponse<QuizAttemptService.StatusResult>> task = new Task<>() {
            @Override protected ApiResponse<QuizAttemptService.StatusResult> call() {
                return QuizAttemptService.get().status(quizId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<QuizAttemptService.StatusResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                // Only can_start and in_progress lead any further; any other status string leaves
                // the screen with a message and no questions.
                switch (response.getBody().status()) {
                    case "can_start" -> startAttempt();
                    case "in_progress" -> resumeAttempt();
                    case "no_attempts_left" -> statusLabel.setText("You have used all your allowed attempts for this quiz.");
                    default -> statusLabel.setText("This quiz isn't available to attempt right now.");
                }
            } else {
                // Network errors get a separate offline message from other failed or empty
                // responses.
                statusLabel.setText(response.isNetworkError()
                        ? "Offline - cannot start a quiz without a connection."
                        : "Could not check quiz status.");
            }
        });
        // Reached when the service call throws instead of returning an error response.
        task.setOnFailed(e -> statusLabel.setText("Could not check quiz status."));
        new Thread(task, "quiz-status-check").start();
    }

    /**
     * Start and resume differ only in the service call they make; both hand the result to
     * handleTakePayload.
     */
    private void startAttempt() {
        statusLabel.setText("Starting...");
        Task<ApiResponse<QuizAttemptService.TakePayload>> task = new Task<>() {
            @Override protected ApiResponse<QuizAttemptService.TakePayload> call() {
                return QuizAttemptService.get().start(quizId);
            }
        };
        task.setOnSucceeded(e -> handleTakePayload(task.getValue()));
        task.setOnFailed(e -> statusLabel.setText("Could not start the quiz."));
        new Thread(task, "quiz-attempt-start").start();
    }

    private void resumeAttempt() {
        statusLabel.setText("Resuming...");
        Task<ApiResponse<QuizAttemptService.TakePayload>> task = new Task<>() {
            @Override protected ApiResponse<QuizAttemptService.TakePayload> call() {
                return QuizAttemptService.get().resume(quizId);
            }
        };
        task.setOnSucceeded(e -> handleTakePayload(task.getValue()));
        task.setOnFailed(e -> statusLabel.setText("Could not resume the quiz."));
        new Thread(task, "quiz-attempt-resume").start();
    }

    private void handleTakePayload(ApiResponse<QuizAttemptService.TakePayload> response) {
        if (response.isSuccess() && response.getBody() != null) {
            QuizAttemptService.TakePayload payload = response.getBody();
            // A time_up status means the attempt is already over on the server, so nothing is
            // rendered and no timers start.
            if ("time_up".equals(payload.status())) {
                statusLabel.setText("Time was up - your quiz was submitted automatically.");
                goToResult();
                return;
            }
            // Instant.parse needs an ISO-8601 instant in UTC, and the countdown later compares it
            // with the local clock.
            deadline = Instant.parse(payload.deadlineAt());
            renderQuestions(payload.questions(), payload.answers());
            statusLabel.setText("In progress");
            // Set only after the cards exist, so focus changes during loading never auto-submit.
            attemptActive = true;
            // startCountdown ticks at once, so a deadline that has already passed triggers
            // auto-submit right away.
            startCountdown();
            startAutosave();
            MainShellController.unlockActiveShellIfLocked();
        } else {
            statusLabel.setText(response.isNetworkError()
                    ? "Offline - cannot load the quiz without a connection."
                    : "Could not load the quiz.");
        }
    }

    // --- rendering questions ---

    private void renderQuestions(List<QuizAttemptService.AttemptQuestionDto> questions,
                                 Map<String, Object> savedAnswers) {
        // Clears the old cards and toggle groups before rebuilding; the answers map is left as it
        // is and is only overwritten per question by restored values.
        questionsBox.getChildren().clear();
        singleChoiceGroups.clear();
        int index = 1;
        for (QuizAttemptService.AttemptQuestionDto question : questions) {
            VBox card = new VBox(12);
            card.setPadding(new Insets(18));
            card.getStyleClass().add("nexus-quiz-card");

            // Header row: question number badge + marks badge, then the question text.
            HBox meta = new HBox(10);
            meta.setAlignment(Pos.CENTER_LEFT);
            Label indexBadge = new Label(String.valueOf(index));
            indexBadge.getStyleClass().add("nexus-quiz-index-badge");
            Label marksBadge = new Label(formatMarks(question.marks()));
            marksBadge.getStyleClass().add("nexus-quiz-marks-badge");
            meta.getChildren().addAll(indexBadge, marksBadge);

            Label prompt = new Label(question.text());
            prompt.setWrapText(true);
            prompt.getStyleClass().add("nexus-quiz-question-text");
            card.getChildren().addAll(meta, prompt);

            // Saved answers are keyed by the question id as a string, the same form
            // snapshotAnswers sends; for example, question 7 is looked up under "7".
            Object saved = savedAnswers == null ? null : savedAnswers.get(String.valueOf(question.id()));
            // Any type other than the two choice types gets a free-text area.
            switch (question.type()) {
                case "single_choice" -> renderSingleChoice(card, question, saved);
                case "multiple_choice" -> renderMultipleChoice(card, question, saved);
                default -> renderTextAnswer(card, question, saved);
            }
            questionsBox.getChildren().add(card);
            index++;
        }
    }

    private void renderSingleChoice(VBox card, QuizAttemptService.AttemptQuestionDto question, Object saved) {
        VBox optionsBox = new VBox(8);
        ToggleGroup group = new ToggleGroup();
        singleChoiceGroups.put(question.id(), group);
        for (QuizAttemptService.AttemptOptionDto option : question.options()) {
            RadioButton radio = new RadioButton(option.text());
            radio.setToggleGroup(group);
            // The option id is stored in userData, while the listener below captures the option
            // directly.
            radio.setUserData(option.id());
            HBox row = wrapOptionRow(radio);
            // Compared as strings so that a saved value sent as a number or as text both match,
            // e.g. 42 and "42" both select option 42. Selection happens before the listener is
            // attached, so the answer is put into the map here.
            if (saved != null && saved.toString().equals(String.valueOf(option.id()))) {
                radio.setSelected(true);
                answers.put(question.id(), option.id());
                row.getStyleClass().add("nexus-quiz-option-row-selected");
            }
            radio.selectedProperty().addListener((obs, was, isNow) -> {
                // Each row restyles itself as its radio is selected or deselected.
                row.getStyleClass().remove("nexus-quiz-option-row-selected");
                // Deselecting only clears the row style; the map entry is replaced when the
                // group's newly chosen radio fires with isNow true.
                if (isNow) {
                    answers.put(question.id(), option.id());
                    row.getStyleClass().add("nexus-quiz-option-row-selected");
                }
            });
            optionsBox.getChildren().add(row);
        }
        card.getChildren().add(optionsBox);
    }

    private void renderMultipleChoice(VBox card, QuizAttemptService.AttemptQuestionDto question, Object saved) {
        VBox optionsBox = new VBox(8);
        // Anything other than a List, including null, counts as no saved selection.
        List<?> savedList = saved instanceof List<?> l ? l : List.of();
        for (QuizAttemptService.AttemptOptionDto option : question.options()) {
            CheckBox box = new CheckBox(option.text());
            box.setUserData(option.id());
            HBox row = wrapOptionRow(box);
            boolean wasSaved = savedList.stream().anyMatch(v -> v.toString().equals(String.valueOf(option.id())));
            // Restored before the listener is attached, so restoring fires no update; the explicit
            // update after the loop is what records restored selections.
            box.setSelected(wasSaved);
            if (wasSaved) row.getStyleClass().add("nexus-quiz-option-row-selected");
            box.selectedProperty().addListener((obs, was, isNow) -> {
                row.getStyleClass().remove("nexus-quiz-option-row-selected");
                if (isNow) row.getStyleClass().add("nexus-quiz-option-row-selected");
                updateMultipleChoiceAnswer(card, question.id());
            });
            optionsBox.getChildren().add(row);
        }
        card.getChildren().add(optionsBox);
        // Runs only when something was restored, so a question with no saved picks has no map
        // entry until a box is toggled.
        if (!savedList.isEmpty()) updateMultipleChoiceAnswer(card, question.id());
    }

    /** Wraps a radio button / check box in a padded, styled option row. */
    private HBox wrapOptionRow(Node control) {
        HBox row = new HBox(control);
        row.getStyleClass().add("nexus-quiz-option-row");
        row.setPadding(new Insets(10, 14, 10, 14));
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** "1 mark" / "3 marks" - drops a trailing ".0" for whole numbers. */
    private static String formatMarks(double marks) {
        // Math.rint equals the value only for whole numbers: 3.0 gives "3 marks", 2.5 gives "2.5
        // marks" and 1.0 gives "1 mark".
        String value = (marks == Math.rint(marks)) ? String.valueOf((long) marks) : String.valueOf(marks);
        return value + (marks == 1.0 ? " mark" : " marks");
    }

    private void updateMultipleChoiceAnswer(VBox card, long questionId) {
        // Rebuilds the whole list from the card's check boxes, found by their default check-box
        // style class, in option order. Unticking every box stores an empty list, not a missing
        // entry.
        List<Object> selected = card.lookupAll(".check-box").stream()
                .filter(node -> node instanceof CheckBox box && box.isSelected())
                .map(node -> ((CheckBox) node).getUserData())
                .toList();
        answers.put(questionId, selected);
    }

    private void renderTextAnswer(VBox card, QuizAttemptService.AttemptQuestionDto question, Object saved) {
        TextArea area = new TextArea(saved == null ? "" : saved.toString());
        area.setWrapText(true);
        area.setPrefRowCount(3);
        // Every edit updates the answers map, and the next autosave sends it. Restored text is set
        // before this listener, so it is put in the map here.
        if (saved != null) answers.put(question.id(), saved.toString());
        area.textProperty().addListener((obs, was, isNow) -> answers.put(question.id(), isNow));
        card.getChildren().add(area);
    }

    // --- countdown ---

    private void startCountdown() {
        // Runs one tick immediately so the label shows the real time without waiting a second.
        if (countdownTimeline != null) countdownTimeline.stop();
        countdownTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> tickCountdown()));
        countdownTimeline.setCycleCount(Timeline.INDEFINITE);
        countdownTimeline.play();
        tickCountdown();
    }

    private void tickCountdown() {
        if (deadline == null) return;
        // Recomputed from the clock on every tick instead of counting down, so a delayed tick
        // never makes the display drift.
        java.time.Duration remaining = java.time.Duration.between(Instant.now(), deadline);
        if (remaining.isNegative() || remaining.isZero()) {
            timerLabel.setText("00:00");
            // Stop first so the countdown requests only one auto-submit. triggerAutoSubmit also
            // ignores calls while one is in flight or after the server has accepted one.
            if (countdownTimeline != null) countdownTimeline.stop();
            triggerAutoSubmit("Time was up - your quiz was submitted automatically.");
            return;
        }
        // Example: 125.7 seconds left gives 2 minutes and 5 whole seconds, shown as 02:05; at 100
        // minutes or more the minutes field just widens, e.g. 100:00.
        long minutes = remaining.toMinutes();
        long seconds = remaining.minusMinutes(minutes).getSeconds();
        timerLabel.setText(String.format("%02d:%02d", minutes, seconds));
    }

    // --- autosave + connection-loss lock ---

    private void startAutosave() {
        // The first save fires 15 seconds after the timer starts, not immediately.
        if (autosaveTimeline != null) autosaveTimeline.stop();
        autosaveTimeline = new Timeline(new KeyFrame(Duration.seconds(15), e -> autosave()));
        autosaveTimeline.setCycleCount(Timeline.INDEFINITE);
        autosaveTimeline.play();
    }

    private void autosave() {
        // Ticks that arrive after a submit has been accepted send nothing.
        if (submitted) return;
        // Taken on the FX thread before the worker starts, so the worker reads a separate map and
        // later edits do not change this request.
        Map<String, Object> payload = snapshotAnswers();
        Task<ApiResponse<QuizAttemptService.SaveResult>> task = new Task<>() {
            @Override protected ApiResponse<QuizAttemptService.SaveResult> call() {
                return QuizAttemptService.get().save(quizId, payload);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<QuizAttemptService.SaveResult> response = task.getValue();
            // The server's ok flag must also be set; a success response without it falls through
            // to the later branches.
            if (response.isSuccess() && response.getBody() != null && response.getBody().ok()) {
                unlock();
                statusLabel.setText("Saved");
            } else if (response.getBody() != null && "time_up".equals(response.getBody().status())) {
                statusLabel.setText("Time was up - your quiz was submitted automatically.");
                goToResult();
            } else if (response.isNetworkError()) {
                // Only a network error locks the screen; other failures just show a retry message
                // and the next tick tries again.
                lock();
            } else {
                statusLabel.setText("Could not save - will retry.");
            }
        });
        // An exception thrown by the service call is treated like a lost connection.
        task.setOnFailed(e -> lock());
        new Thread(task, "quiz-autosave").start();
    }

    /**
     * The flag changes at once so repeated failures lock only once, while the UI change is queued
     * with runLater. Answers entered before the lock stay in the map and go out with the next
     * successful save.
     */
    private void lock() {
        if (locked) return;
        locked = true;
        Platform.runLater(() -> {
            statusLabel.setText("Connection lost - quiz locked until you reconnect. Your last saved answers are safe.");
            questionsBox.setDisable(true);
            submitButton.setDisable(true);
        });
    }

    /**
     * Leaves the status text to the caller, which sets it to Saved.
     */
    private void unlock() {
        if (!locked) return;
        locked = false;
        Platform.runLater(() -> {
            questionsBox.setDisable(false);
            submitButton.setDisable(false);
        });
    }

    /**
     * Converts each Long key to a string, e.g. 7 becomes "7", matching how saved answers are read
     * back in renderQuestions.
     */
    private Map<String, Object> snapshotAnswers() {
        Map<String, Object> payload = new LinkedHashMap<>();
        answers.forEach((id, value) -> payload.put(String.valueOf(id), value));
        return payload;
    }

    // --- submit / auto-submit ---

    private void confirmAndSubmit() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Submit your answers now? This cannot be undone.");
        Dialogs.theme(confirm);
        // Set before showAndWait because the dialog takes window focus, and cleared after it
        // closes whether or not OK was pressed.
        confirming = true;
        confirm.showAndWait().ifPresent(result -> {
            // submit runs while confirming is still true, but it returns as soon as its worker
            // thread has started.
            if (result == ButtonType.OK) submit();
        });
        confirming = false;
    }

    private void submit() {
        // Both timers stop first, so no autosave or timed auto-submit runs alongside the manual
        // submit.
        if (countdownTimeline != null) countdownTimeline.stop();
        if (autosaveTimeline != null) autosaveTimeline.stop();
        submitButton.setDisable(true);
        statusLabel.setText("Submitting...");
        Map<String, Object> payload = snapshotAnswers();
        Task<ApiResponse<QuizAttemptService.SubmitResult>> task = new Task<>() {
            @Override protected ApiResponse<QuizAttemptService.SubmitResult> call() {
                return QuizAttemptService.get().submit(quizId, payload);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<QuizAttemptService.SubmitResult> response = task.getValue();
            if (response.isSuccess()) {
                // Set only when the server accepts the submit, so after a failed submit the focus
                // rule stays in force.
                submitted = true;
                statusLabel.setText("Quiz submitted successfully.");
                goToResult();
            } else if (response.isNetworkError()) {
                statusLabel.setText("Offline - could not submit. Reconnect and try again.");
                submitButton.setDisable(false);
                // Both timers restart after a network error, and startCountdown ticks at once, so
                // a deadline that passed in the meantime leads straight to auto-submit.
                startAutosave();
                startCountdown();
            } else {
                statusLabel.setText("Could not submit the quiz.");
                submitButton.setDisable(false);
            }
        });
        // On a non-network failure only the button comes back, and the timers stay stopped.
        task.setOnFailed(e -> {
            statusLabel.setText("Could not submit the quiz.");
            submitButton.setDisable(false);
        });
        new Thread(task, "quiz-submit").start();
    }

    private void triggerAutoSubmit(String reasonMessage) {
        // Triggers from the countdown and from focus loss collapse into one request. Every failure
        // path clears the flag so a later trigger can try again.
        if (submitted || autoSubmitting) return;
        autoSubmitting = true;
        Map<String, Object> payload = snapshotAnswers();
        Task<ApiResponse<QuizAttemptService.SubmitResult>> task = new Task<>() {
            @Override protected ApiResponse<QuizAttemptService.SubmitResult> call() {
                return QuizAttemptService.get().autoSubmit(quizId, payload);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<QuizAttemptService.SubmitResult> response = task.getValue();
            if (!response.isSuccess()) {
                autoSubmitting = false;
                statusLabel.setText(response.isNetworkError()
                        ? "Time is up, but the auto-submit could not reach the server - reconnect as soon as possible."
                        : "Could not auto-submit the quiz.");
                return;
            }
            // Once set, every later trigger, focus change and autosave tick is ignored.
            submitted = true;
            statusLabel.setText(reasonMessage);
            goToResult();
        });
        task.setOnFailed(e -> {
            autoSubmitting = false;
            statusLabel.setText("Time is up, but the auto-submit could not reach the server - reconnect as soon as possible.");
        });
        new Thread(task, "quiz-auto-submit").start();
    }

    /**
     * Stops both timers itself, because the time_up paths reach this point without going through
     * submit.
     */
    private void goToResult() {
        if (autosaveTimeline != null) autosaveTimeline.stop();
        if (countdownTimeline != null) countdownTimeline.stop();
        Platform.runLater(() -> NavigationController.get().navigate(new StudentQuizResultScreen(quizId)));
    }
}
