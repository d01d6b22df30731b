/*
 * Shows one quiz to a lecturer and lets them edit it, manage its questions, move it through its
 * lifecycle and grade attempts. Every server call goes through LecturerQuizBuilderService inside a
 * JavaFX Task on its own thread, and the task's handlers, run on the FX thread, write their
 * outcome to the shared statusLabel. The quiz field holds the last loaded detail; load() replaces
 * it and rebuilds detailsBox and questionsBox, and most successful changes call load() again so
 * the view matches the server. The question and settings dialogs read quiz when opened and return
 * without showing anything if no load has succeeded yet.
 */
package com.nexus.desktop.lecturer;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.LecturerQuizBuilderService;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.components.EmptyStateView;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A BorderPane with a toolbar on top and, in the centre, a scrolling column holding the details
 * card, a separator and the question list. The same instance is reused across reloads; only the
 * children of detailsBox and questionsBox are replaced.
 */
public final class LecturerQuizDetailScreen extends BorderPane {

    /** Zone in which all displayed timestamps are shown and form times are entered. */
    private static final ZoneId APP_ZONE = ZoneId.of("Africa/Kampala");

    /**
     * Formats parsed offset timestamps for the details card; withZone converts each value into
     * APP_ZONE before printing, so the hour and zone name shown are in that zone whatever offset
     * the server sent. The English locale fixes the month abbreviation and zone name.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT =
        DateTimeFormatter.ofPattern("MMM d, yyyy 'at' HH:mm z")
            .withLocale(Locale.ENGLISH)
            .withZone(APP_ZONE);

    /**
     * Identifies the quiz in every service call made from this screen and never changes for the
     * screen's lifetime.
     */
    private final long quizId;
    /**
     * Used only for the toolbar title, which falls back to "Quiz" when this is null; the details
     * card and the navigation to results or analytics use the loaded title instead.
     */
    private final String initialTitle;

    /**
     * Single status line shared by every async operation, so whichever handler finishes last sets
     * the text; validation messages from the dialogs also land here.
     */
    private final Label statusLabel = new Label("Loading...");
    private final Button refreshButton = new Button("Refresh");
    private final Button backButton = new Button("Back");

    /**
     * These two boxes stay in the scene graph for the screen's lifetime; renderDetails and
     * renderQuestions clear and refill them on every successful load.
     */
    private final VBox detailsBox = new VBox(10);
    private final VBox questionsBox = new VBox(10);

    /**
     * Last successfully loaded quiz; null until the first load succeeds, and left as is when a
     * later load fails, so the previous content stays on screen.
     */
    private LecturerQuizBuilderService.QuizDetailDto quiz;

    /**
     * Builds the layout, wires the toolbar and starts the first load. A user who is not a lecturer
     * gets only the access-denied view, and the constructor returns before the toolbar, handlers
     * or load are set up, so quiz stays null.
     */
    public LecturerQuizDetailScreen(long quizId, String initialTitle) {
        this.quizId = quizId;
        this.initialTitle = initialTitle;

        if (!RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("lecturer"));
            return;
        }

        setTop(buildToolbar());

        VBox content = new VBox(18, detailsBox, new Separator(), questionsSection());
        content.setPadding(new Insets(16));

        ScrollPane scroll = new ScrollPane(content);
        // Fitting to width with the horizontal bar off makes long labels wrap instead of scroll
        // sideways; height is left natural so the vertical bar appears once the cards outgrow the
        // viewport.
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(false);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setPannable(true);
        scroll.getStyleClass().add("nexus-dashboard-scroll");
        setCenter(scroll);

        // goBack returns to whatever screen NavigationController showed before this one; Refresh
        // simply runs load again.
        backButton.setOnAction(e -> NavigationController.get().goBack());
        refreshButton.setOnAction(e -> load());

        load();
    }

    private HBox buildToolbar() {
        Label title = new Label(initialTitle == null ? "Quiz" : initialTitle);
        title.getStyleClass().add("nexus-screen-title");
        // The spacer grows to take all free width, pushing the status label and Refresh to the
        // right edge while Back and the title stay on the left.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(10, backButton, title, spacer, statusLabel, refreshButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12));
        bar.getStyleClass().add("nexus-toolbar");
        return bar;
    }

    private VBox questionsSection() {
        VBox section = new VBox(10);

        Label header = new Label("Questions");
        header.getStyleClass().add("nexus-card-title");

        Button addQuestion = new Button("+ Add Question");
        addQuestion.getStyleClass().add("nexus-btn-primary");
        // Passing null opens the question dialog in add mode, which stays open so several
        // questions can be entered in a row.
        addQuestion.setOnAction(e -> showQuestionDialog(null));

        HBox head = new HBox(10, header, addQuestion);
        head.setAlignment(Pos.CENTER_LEFT);

        section.getChildren().addAll(head, questionsBox);
        return section;
    }

    /**
     * Fetches the quiz detail off the FX thread. Refresh is disabled until one of the handlers
     * runs, so a second click cannot start an overlapping load, and both the success and failure
     * paths enable it again. A response that failed or has no body leaves quiz and the rendered
     * cards untouched.
     */
    private void load() {
        statusLabel.setText("Loading...");
        refreshButton.setDisable(true);

        Task<ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope>> task =
            new Task<>() {
                @Override protected ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> call() {
                    return LecturerQuizBuilderService.get().show(quizId);
                }
            };

        task.setOnSucceeded(e -> {
            refreshButton.setDisable(false);
            ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> response = task.getValue();
            if (!response.isSuccess() || response.getBody() == null) {
                // Network errors get their own message so being offline can be told apart from a
                // refusal by the server.
                statusLabel.setText(response.isNetworkError()
                    ? "Offline - quiz details require a connection."
                    : "Could not load quiz.");
                return;
            }
            // The envelope wraps the quiz under data(); both render passes read this field rather
            // than the response, and so do the dialogs opened later.
            quiz = response.getBody().data();
            statusLabel.setText("Loaded.");
            renderDetails();
            renderQuestions();
        });
        task.setOnFailed(e -> {
            refreshButton.setDisable(false);
            statusLabel.setText("Could not load quiz.");
        });

        // Each call gets a plain new thread; Task delivers onSucceeded and onFailed back on the FX
        // thread, which is why the handlers can touch nodes directly.
        new Thread(task, "load-quiz-detail").start();
    }

    /**
     * Rebuilds the details card from quiz: title with a status pill, optional description and
     * instructions, a metadata grid, then rows of lifecycle, review and removal buttons. Clearing
     * first keeps repeated loads from stacking cards.
     */
    private void renderDetails() {
        detailsBox.getChildren().clear();
        if (quiz == null) return;

        VBox card = new VBox(10);
        card.setPadding(new Insets(16));
        card.getStyleClass().add("nexus-card");

        Label titleLabel = new Label(quiz.title());
        titleLabel.getStyleClass().add("nexus-card-title");
        titleLabel.setWrapText(true);

        // prettyStatus and quizStatusTone lowercase the status before matching, while the button
        // rules below compare the raw value against lowercase literals.
        Label statusPill = new Label(prettyStatus(quiz.status()));
        statusPill.getStyleClass().add(quizStatusTone(quiz.status()));
        statusPill.setStyle("-fx-padding: 2 10; -fx-font-size: 11px;");
        HBox titleRow = new HBox(8, titleLabel, statusPill);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().add(titleRow);

        // Description and instructions are added only when present and not blank, so an empty
        // string produces no empty label.
        if (quiz.description() != null && !quiz.description().isBlank()) {
            Label desc = new Label(quiz.description());
            desc.setWrapText(true);
            desc.getStyleClass().add("nexus-toolbar-status");
            card.getChildren().add(desc);
        }

        if (quiz.instructions() != null && !quiz.instructions().isBlank()) {
            Label instrHeader = new Label("Instructions");
            instrHeader.getStyleClass().add("nexus-card-title");
            instrHeader.setStyle("-fx-font-size: 13px;");
            Label instr = new Label(quiz.instructions());
            instr.setWrapText(true);
            instr.getStyleClass().add("nexus-toolbar-status");
            card.getChildren().addAll(instrHeader, instr);
        }

        GridPane meta = new GridPane();
        meta.setHgap(20);
        meta.setVgap(8);
        meta.setPadding(new Insets(8, 0, 8, 0));
        // row++ hands each call the next grid row, 0 through 8 for the nine rows here, so a new
        // row only needs another call in the right place.
        int row = 0;
        // Missing values show a dash; a present timestamp goes through formatIso, which shows the
        // raw string if it cannot be parsed.
        addMetaRow(meta, row++, "Opens", quiz.startAt() == null ? "—" : formatIso(quiz.startAt()));
        addMetaRow(meta, row++, "Closes", quiz.closeAt() == null ? "—" : formatIso(quiz.closeAt()));
        // Example: durationMinutes 45 shows as "45 min", and a null duration as a dash.
        addMetaRow(meta, row++, "Duration", quiz.durationMinutes() == null ? "—" : quiz.durationMinutes() + " min");
        addMetaRow(meta, row++, "Attempts allowed",
            quiz.attemptsAllowed() == null ? "—" : String.valueOf(quiz.attemptsAllowed()));
        addMetaRow(meta, row++, "Questions", String.valueOf(quiz.questionsCount()));
        addMetaRow(meta, row++, "Result visibility",
            quiz.resultVisibility() == null ? "—" : quiz.resultVisibility());
        addMetaRow(meta, row++, "Grading mode",
            quiz.gradingMode() == null ? "—" : quiz.gradingMode());
        // yesNo treats a null flag the same as false.
        addMetaRow(meta, row++, "Shuffle questions", yesNo(quiz.shuffleQuestions()));
        addMetaRow(meta, row++, "Shuffle options", yesNo(quiz.shuffleOptions()));
        card.getChildren().add(meta);

        HBox lifecycleActions = new HBox(8);
        lifecycleActions.setAlignment(Pos.CENTER_LEFT);

        // Publish and Edit Settings appear only for an exact "draft" or "scheduled" status, and
        // Close only for "active" or "scheduled". So a scheduled quiz shows all three, an active
        // one only Close, a draft Publish and Edit Settings, and any other status none, in which
        // case the empty row is left out.
        boolean canEdit = "draft".equals(quiz.status()) || "scheduled".equals(quiz.status());

        if (canEdit) {
            Button publish = new Button("Publish");
            publish.getStyleClass().add("nexus-btn-primary");
            // runAction shows the busy text, calls the service off-thread and reloads on success,
            // so the pill and buttons are rebuilt for the new status.
            publish.setOnAction(e -> runAction(
                () -> LecturerQuizBuilderService.get().publish(quizId), "Publishing..."));
            lifecycleActions.getChildren().add(publish);
        }

        if ("active".equals(quiz.status()) || "scheduled".equals(quiz.status())) {
            Button close = new Button("Close");
            close.getStyleClass().add("nexus-btn-secondary");
            // closeConfirmMessage reads quiz at click time to choose the wording; the service call
            // runs only if the lecturer answers Yes.
            close.setOnAction(e -> confirmThen(closeConfirmMessage(quiz), () -> runAction(
                () -> LecturerQuizBuilderService.get().close(quizId), "Closing...")));
            lifecycleActions.getChildren().add(close);
        }

        if (canEdit) {
            Button edit = new Button("Edit Settings");
            edit.getStyleClass().add("nexus-btn-secondary");
            edit.setOnAction(e -> showEditQuizDialog());
            lifecycleActions.getChildren().add(edit);
        }

        if (!lifecycleActions.getChildren().isEmpty()) card.getChildren().add(lifecycleActions);

        // The review and removal rows are built for every status, unlike the lifecycle row above.
        HBox reviewActions = new HBox(8);
        reviewActions.setAlignment(Pos.CENTER_LEFT);

        Button results = new Button("View Results");
        results.getStyleClass().add("nexus-btn-secondary");
        // The results and analytics screens receive the loaded title, not initialTitle, so they
        // show the server's current name.
        results.setOnAction(e -> NavigationController.get().navigate(
            new LecturerQuizResultsScreen(quizId, quiz.title())));
        reviewActions.getChildren().add(results);

        Button analytics = new Button("View Analytics");
        analytics.getStyleClass().add("nexus-btn-secondary");
        analytics.setOnAction(e -> NavigationController.get().navigate(
            new LecturerQuizAnalyticsScreen(quizId, quiz.title())));
        reviewActions.getChildren().add(analytics);

        Button grade = new Button("Grade Pending");
        grade.getStyleClass().add("nexus-btn-secondary");
        // Grade Pending first fetches the pending attempts; dialogs appear only once that request
        // returns.
        grade.setOnAction(e -> showGradingDialog());
        reviewActions.getChildren().add(grade);

        Button release = new Button("Release Results");
        release.getStyleClass().add("nexus-btn-secondary");
        // Release goes straight to the service with no confirmation step.
        release.setOnAction(e -> runAction(
            () -> LecturerQuizBuilderService.get().releaseResults(quizId), "Releasing results..."));
        reviewActions.getChildren().add(release);

        card.getChildren().add(reviewActions);

        HBox removalActions = new HBox(8);
        removalActions.setAlignment(Pos.CENTER_LEFT);

        Button archive = new Button("Archive");
        archive.getStyleClass().add("nexus-btn-secondary");
        archive.setOnAction(e -> confirmThen("Archive this quiz?", () -> runAction(
            () -> LecturerQuizBuilderService.get().archive(quizId), "Archiving...")));
        removalActions.getChildren().add(archive);

        Button delete = new Button("Delete");
        delete.getStyleClass().add("nexus-btn-danger");
        // Delete goes through runDelete rather than runAction because success must leave the
        // screen instead of reloading a quiz that no longer exists.
        delete.setOnAction(e -> confirmThen("Delete this quiz permanently? This cannot be undone.", this::runDelete));
        removalActions.getChildren().add(delete);

        card.getChildren().add(removalActions);
        detailsBox.getChildren().add(card);
    }

    /**
     * Puts a bold key label in column 0 and a wrapping value label in column 1 of the given row;
     * the caller keeps row numbers unique.
     */
    private void addMetaRow(GridPane grid, int row, String key, String value) {
        Label k = new Label(key + ":");
        k.getStyleClass().add("nexus-toolbar-status");
        k.setStyle("-fx-font-weight: 700;");
        Label v = new Label(value);
        v.getStyleClass().add("nexus-toolbar-status");
        v.setWrapText(true);
        grid.add(k, 0, row);
        grid.add(v, 1, row);
    }

    /**
     * Lists the questions sorted by their order field, sorting a copy so quiz.questions() itself
     * keeps its order. An empty list shows only the empty-state view.
     */
    private void renderQuestions() {
        questionsBox.getChildren().clear();
        if (quiz == null) return;
        java.util.List<LecturerQuizBuilderService.QuestionDto> questions = new ArrayList<>(quiz.questions());
        // moveQuestion applies this same sort, so the index handed to each card names the same
        // question there.
        questions.sort((a, b) -> Integer.compare(a.order(), b.order()));

        if (questions.isEmpty()) {
            questionsBox.getChildren().add(new EmptyStateView("QZ", "No questions yet", "Use \"+ Add Question\" above to build this quiz."));
            return;
        }
        // Each card receives its position and the total so it can disable the arrow buttons at
        // either end.
        for (int i = 0; i < questions.size(); i++) {
            questionsBox.getChildren().add(questionCard(questions.get(i), i, questions.size()));
        }
    }

    /**
     * Builds one question card: number, type and marks badges, the question text, any options with
     * correct ones highlighted, then reorder, edit and remove buttons.
     */
    private VBox questionCard(LecturerQuizBuilderService.QuestionDto q, int index, int total) {
        VBox card = new VBox(10);
        card.setPadding(new Insets(16));
        card.getStyleClass().add("nexus-card");

        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);

        // The badge counts from 1 for display, while index stays zero-based for moveQuestion.
        Label indexBadge = new Label("Q" + (index + 1));
        indexBadge.getStyleClass().add("nexus-badge-info");
        indexBadge.setStyle("-fx-padding: 2 8; -fx-font-size: 11px;");

        Label typeBadge = new Label(questionTypeLabel(q.type()));
        typeBadge.getStyleClass().add(questionTypeTone(q.type()));
        typeBadge.setStyle("-fx-padding: 2 8; -fx-font-size: 11px;");

        // marks is a double, so the label reads like "1.0 mark" or "2.5 marks"; only exactly 1
        // takes the singular.
        double marksVal = q.marks();
        Label marks = new Label(marksVal + (marksVal == 1 ? " mark" : " marks"));
        marks.getStyleClass().add("nexus-badge-neutral");
        marks.setStyle("-fx-padding: 2 8; -fx-font-size: 11px;");

        header.getChildren().addAll(indexBadge, typeBadge, marks);
        card.getChildren().add(header);

        Label text = new Label(q.text());
        text.setWrapText(true);
        text.getStyleClass().add("nexus-card-title");
        text.setStyle("-fx-font-size: 14px;");
        card.getChildren().add(text);

        // An empty options list, as submitted for text questions, skips the options block
        // entirely.
        if (!q.options().isEmpty()) {
            VBox optionsBox = new VBox(6);
            for (LecturerQuizBuilderService.OptionDto opt : q.options()) {
                HBox row = new HBox(10);
                row.setPadding(new Insets(8, 12, 8, 12));
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add(opt.isCorrect() ? "nexus-badge-success" : "nexus-badge-neutral");
                row.setStyle("-fx-background-radius: 6; -fx-border-radius: 6;");

                // Single-choice rows get a circle and every other type a square, in the manner of
                // radio buttons versus checkboxes.
                Label icon = new Label("single_choice".equals(q.type()) ? "○" : "□");
                icon.setStyle(opt.isCorrect() ? "-fx-text-fill: #16a34a;" : "-fx-text-fill: #6b7280;");
                Label optText = new Label(opt.text());
                optText.setWrapText(true);
                optText.setStyle(opt.isCorrect() ? "-fx-font-weight: 700;" : "");
                HBox.setHgrow(optText, Priority.ALWAYS);
                row.getChildren().addAll(icon, optText);
                // Correct options get the success style, bold text and a trailing check mark, so
                // the answer key is visible at a glance.
                if (opt.isCorrect()) {
                    Label check = new Label("✓");
                    check.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: 700;");
                    row.getChildren().add(check);
                }
                optionsBox.getChildren().add(row);
            }
            card.getChildren().add(optionsBox);
        }

        Button up = new Button("↑");
        Button down = new Button("↓");
        Button edit = new Button("Edit");
        Button delete = new Button("Remove");
        up.getStyleClass().add("nexus-btn-secondary");
        down.getStyleClass().add("nexus-btn-secondary");
        edit.getStyleClass().add("nexus-btn-secondary");
        delete.getStyleClass().add("nexus-btn-danger");

        // The first card cannot move up and the last cannot move down; with a single question both
        // are disabled, so moveQuestion never receives an index outside the list.
        up.setDisable(index == 0);
        down.setDisable(index == total - 1);

        // Example: clicking up on the third card calls moveQuestion(2, 1), which swaps it with the
        // second.
        up.setOnAction(e -> moveQuestion(index, index - 1));
        down.setOnAction(e -> moveQuestion(index, index + 1));
        edit.setOnAction(e -> showQuestionDialog(q));
        // Removal needs a Yes in the confirmation before deleteQuestion runs.
        delete.setOnAction(e -> confirmThen("Remove this question?", () -> deleteQuestion(q)));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(8, up, down, spacer, edit, delete);
        actions.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().add(actions);

        return card;
    }

    /**
     * Builds the add or edit form for a question. In add mode the Add button keeps the dialog open
     * and resets the form after each successful save, while Done closes it; in edit mode Save
     * closes the dialog and then submits. Validation failures are reported on statusLabel, not
     * inside the dialog.
     */
    private void showQuestionDialog(LecturerQuizBuilderService.QuestionDto existing) {
        if (quiz == null) return;
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle((existing == null ? "Add Question — " : "Edit Question — ") + quiz.title());
        // Add mode pairs Add with a Done button marked CANCEL_CLOSE, which is what closes the
        // dialog there; edit mode uses the standard Cancel.
        ButtonType okType = new ButtonType(existing == null ? "Add" : "Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType doneType = new ButtonType("Done", ButtonBar.ButtonData.CANCEL_CLOSE);
        if (existing == null) {
            dialog.getDialogPane().getButtonTypes().addAll(okType, doneType);
        } else {
            dialog.getDialogPane().getButtonTypes().addAll(okType, ButtonType.CANCEL);
        }

        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        TextArea questionText = new TextArea(existing == null ? "" : existing.text());
        questionText.setPromptText("Question text");
        questionText.setPrefRowCount(2);
        questionText.setWrapText(true);

        ComboBox<String> typeBox = new ComboBox<>();
        typeBox.getItems().addAll("single_choice", "multiple_choice", "text");
        typeBox.setValue(existing == null ? "single_choice" : existing.type());

        // Marks range from 0.5 to 100 in steps of 0.5; a new question starts at 1.0.
        Spinner<Double> marksSpinner = new Spinner<>(0.5, 100.0, existing == null ? 1.0 : existing.marks(), 0.5);
        marksSpinner.setEditable(true);

        VBox optionsBox = new VBox(6);
        List<HBox> optionRows = new ArrayList<>();

        Button addOptionButton = new Button("+ Add Option");
        // A one-element array lets the button handler and resetOptionRows share the same
        // row-adding action.
        Runnable[] addOptionHolder = new Runnable[1];
        addOptionHolder[0] = () -> addOptionRow(optionsBox, optionRows, "", false);
        addOptionButton.setOnAction(e -> addOptionHolder[0].run());

        // Clears every row and adds two blank ones, the minimum a choice question accepts.
        Runnable resetOptionRows = () -> {
            optionsBox.getChildren().clear();
            optionRows.clear();
            addOptionHolder[0].run();
            addOptionHolder[0].run();
        };

        // Editing keeps the stored options and their correct flags; a new question, or one stored
        // without options, starts with two blank rows.
        if (existing != null && !existing.options().isEmpty()) {
            for (LecturerQuizBuilderService.OptionDto opt : existing.options()) {
                addOptionRow(optionsBox, optionRows, opt.text(), opt.isCorrect());
            }
        } else {
            resetOptionRows.run();
        }

        // Choosing text hides the option rows and the add button, and setManaged(false) drops them
        // from layout so no gap is left; the rows are kept and reappear if the type is changed
        // back.
        typeBox.setOnAction(e -> {
            boolean isText = "text".equals(typeBox.getValue());
            optionsBox.setVisible(!isText);
            optionsBox.setManaged(!isText);
            addOptionButton.setVisible(!isText);
            addOptionButton.setManaged(!isText);
        });

        content.getChildren().addAll(
            new Label("Type:"), typeBox,
            new Label("Marks:"), marksSpinner,
            new Label("Question:"), questionText,
            new Label("Options:"), optionsBox, addOptionButton
        );

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(460, 480);
        dialog.getDialogPane().setContent(scroll);
        Dialogs.theme(dialog);

        // Validates and sends the form. Rows with blank text are skipped, and correctIndex is the
        // position, among the kept options, of the first checked one: rows "A" unchecked, a blank
        // checked row and "C" checked give options A and C with correctIndex 1.
        Runnable submit = () -> {
            if (questionText.getText() == null || questionText.getText().isBlank()) {
                statusLabel.setText("Question text is required.");
                return;
            }
            String type = typeBox.getValue();
            List<LecturerQuizBuilderService.OptionInput> options = new ArrayList<>();
            Integer correctIndex = null;
            for (HBox r : optionRows) {
                // Relies on addOptionRow placing the TextField at child 0 and the CheckBox at
                // child 1 of each row.
                TextField optText = (TextField) r.getChildren().get(0);
                CheckBox isCorrect = (CheckBox) r.getChildren().get(1);
                if (optText.getText() == null || optText.getText().isBlank()) continue;
                options.add(new LecturerQuizBuilderService.OptionInput(optText.getText().trim(), isCorrect.isSelected()));
                if (isCorrect.isSelected() && correctIndex == null) {
                    correctIndex = options.size() - 1;
                }
            }

            // Choice types need at least two non-blank options; a text question sends an empty
            // options list whatever the rows hold.
            if (!"text".equals(type) && options.size() < 2) {
                statusLabel.setText("Choice questions need at least 2 options.");
                return;
            }

            LecturerQuizBuilderService.AddQuestionRequest request = new LecturerQuizBuilderService.AddQuestionRequest(
                questionText.getText().trim(), type, marksSpinner.getValue(), correctIndex,
                "text".equals(type) ? List.of() : options
            );

            if (existing == null) {
                // The reset runs only after the server accepts the question, so a failed add keeps
                // the typed content for another try.
                addQuestion(request, () -> {
                    questionText.clear();
                    typeBox.setValue("single_choice");
                    marksSpinner.getValueFactory().setValue(1.0);
                    resetOptionRows.run();
                    // The type handler is invoked directly, with null as the unused event, so the
                    // option rows and add button are shown again for single_choice.
                    typeBox.getOnAction().handle(null);
                    questionText.requestFocus();
                });
            } else {
                // Edit mode sends the update under the existing question's id; editQuestion closes
                // the dialog once the save succeeds.
                editQuestion(existing.id(), request, dialog);
            }
        };

        if (existing == null) {
            // Keep the dialog open after "Add" so several questions can be entered in a row
            Button addButtonNode = (Button) dialog.getDialogPane().lookupButton(okType);
            // Consuming ACTION in a filter stops the dialog's default handling of the button, so
            // it no longer closes the dialog and submit runs instead.
            addButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                submit.run();
            });
            dialog.showAndWait();
        } else {
            // showAndWait returns once the dialog has closed; submit runs only when Save was the
            // button used.
            dialog.showAndWait().ifPresent(result -> {
                if (result == okType) submit.run();
            });
        }
    }

    /**
     * Appends one row both to optionsBox, for display, and to optionRows, which submit reads; the
     * two lists keep the same order because rows are only ever added or cleared in both together.
     */
    private void addOptionRow(VBox optionsBox, List<HBox> optionRows, String text, boolean correct) {
        TextField optText = new TextField(text);
        optText.setPromptText("Option text");
        optText.setPrefWidth(260);
        CheckBox correctBox = new CheckBox("Correct");
        correctBox.setSelected(correct);
        HBox row = new HBox(8, optText, correctBox);
        row.setAlignment(Pos.CENTER_LEFT);
        optionRows.add(row);
        optionsBox.getChildren().add(row);
    }

    /**
     * Sends the new question; on success shows the server message, reloads the quiz and runs
     * onSuccess to reset the still-open dialog. The response's own error message is preferred over
     * the generic text when present.
     */
    private void addQuestion(LecturerQuizBuilderService.AddQuestionRequest request, Runnable onSuccess) {
        statusLabel.setText("Adding question...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().addQuestion(quizId, request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                statusLabel.setText(response.getBody().message());
                load();
                onSuccess.run();
            } else {
                statusLabel.setText(response.isNetworkError()
                    ? "Offline - could not add question."
                    : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not add question."));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not add question."));
        new Thread(task, "add-question").start();
    }

    /**
     * Saves changes to an existing question; on success reloads the quiz and closes the given
     * dialog, and on failure reports the response's error message if it has one.
     */
    private void editQuestion(long questionId, LecturerQuizBuilderService.AddQuestionRequest request, Dialog<?> dialog) {
        statusLabel.setText("Saving question...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().updateQuestion(quizId, questionId, request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                statusLabel.setText(response.getBody().message());
                Platform.runLater(() -> {
                    load();
                    dialog.close();
                });
            } else {
                statusLabel.setText(response.isNetworkError()
                    ? "Offline - could not save question."
                    : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not save question."));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not save question."));
        new Thread(task, "edit-question").start();
    }

    /**
     * Computes the full new order locally and sends every question id in that order. Example:
     * sorted ids [11, 12, 13] with fromIndex 2 and toIndex 1 become [11, 13, 12]. Nothing on
     * screen changes until the server accepts and load() redraws the list.
     */
    private void moveQuestion(int fromIndex, int toIndex) {
        if (quiz == null) return;
        List<LecturerQuizBuilderService.QuestionDto> reordered = new ArrayList<>(quiz.questions());
        reordered.sort((a, b) -> Integer.compare(a.order(), b.order()));
        // Removing and then inserting at toIndex works in both directions, because the target is
        // one step from the source and stays a valid index after the removal.
        LecturerQuizBuilderService.QuestionDto moved = reordered.remove(fromIndex);
        reordered.add(toIndex, moved);
        List<Long> orderedIds = reordered.stream().map(LecturerQuizBuilderService.QuestionDto::id).toList();

        statusLabel.setText("Saving order...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().reorderQuestions(quizId, orderedIds);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            // Only isSuccess is checked here, since the fixed message needs nothing from the body.
            if (response.isSuccess()) {
                statusLabel.setText("Order saved.");
                load();
            } else {
                statusLabel.setText(response.isNetworkError() ? "Offline - could not save order." : "Could not save order.");
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not save order."));
        new Thread(task, "reorder-questions").start();
    }

    /**
     * Deletes one question by id and reloads on success, so numbering and arrow states are rebuilt
     * for the shorter list.
     */
    private void deleteQuestion(LecturerQuizBuilderService.QuestionDto q) {
        statusLabel.setText("Deleting question...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().deleteQuestion(quizId, q.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                statusLabel.setText("Question removed.");
                load();
            } else {
                statusLabel.setText(response.isNetworkError() ? "Offline - could not delete question." : "Could not delete question.");
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not delete question."));
        new Thread(task, "delete-question").start();
    }

    /**
     * Opens the settings form filled from the loaded quiz and, if Save is chosen with a non-blank
     * title, sends every field as an update. Null settings fall back to the form's own defaults:
     * 30 minutes, 1 attempt, "immediately" and "auto".
     */
    private void showEditQuizDialog() {
        if (quiz == null) return;
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Quiz — " + quiz.title());
        ButtonType saveType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

        GridPane grid = quizFormGrid();
        // QuizFormFields owns the controls; addTo lays them out starting at row 0 of the grid.
        QuizFormFields fields = new QuizFormFields();
        fields.addTo(grid, 0);

        fields.title.setText(quiz.title());
        fields.description.setText(quiz.description());
        fields.instructions.setText(quiz.instructions());
        fields.duration.getValueFactory().setValue(quiz.durationMinutes() == null ? 30 : quiz.durationMinutes());
        fields.attempts.getValueFactory().setValue(quiz.attemptsAllowed() == null ? 1 : quiz.attemptsAllowed());
        fields.visibility.setValue(quiz.resultVisibility() == null ? "immediately" : quiz.resultVisibility());
        fields.gradingMode.setValue(quiz.gradingMode() == null ? "auto" : quiz.gradingMode());
        // Boolean.TRUE.equals leaves a null flag unchecked.
        fields.shuffleQuestions.setSelected(Boolean.TRUE.equals(quiz.shuffleQuestions()));
        fields.shuffleOptions.setSelected(Boolean.TRUE.equals(quiz.shuffleOptions()));

        if (quiz.startAt() != null) {
            // Stored times are converted into APP_ZONE so the pickers show local wall-clock time,
            // and startAtIso converts back, so an untouched field saves the same instant to the
            // minute. Without a stored time the date stays empty and the spinners keep their
            // defaults.
            ZonedDateTime startLocal = OffsetDateTime.parse(quiz.startAt()).atZoneSameInstant(APP_ZONE);
            fields.startDate.setValue(startLocal.toLocalDate());
            fields.startHour.getValueFactory().setValue(startLocal.getHour());
            fields.startMinute.getValueFactory().setValue(startLocal.getMinute());
        }
        if (quiz.closeAt() != null) {
            ZonedDateTime closeLocal = OffsetDateTime.parse(quiz.closeAt()).atZoneSameInstant(APP_ZONE);
            fields.closeDate.setValue(closeLocal.toLocalDate());
            fields.closeHour.getValueFactory().setValue(closeLocal.getHour());
            fields.closeMinute.getValueFactory().setValue(closeLocal.getMinute());
        }

        ScrollPane editScroll = new ScrollPane(grid);
        editScroll.setFitToWidth(true);
        editScroll.setPrefSize(620, 560);
        dialog.getDialogPane().setContent(editScroll);
        Dialogs.theme(dialog);

        dialog.showAndWait().ifPresent(result -> {
            if (result != saveType) return;
            // The title check runs after the dialog has closed, so its message appears on the
            // status line.
            if (fields.title.getText() == null || fields.title.getText().isBlank()) {
                statusLabel.setText("Quiz title is required.");
                return;
            }
            // Description and instructions are sent as typed, without trimming; an empty date
            // picker sends null for that time.
            updateQuiz(new LecturerQuizBuilderService.UpdateQuizRequest(
                fields.title.getText().trim(),
                fields.description.getText(),
                fields.instructions.getText(),
                fields.duration.getValue(),
                fields.attempts.getValue(),
                fields.startAtIso(),
                fields.closeAtIso(),
                fields.shuffleQuestions.isSelected(),
                fields.shuffleOptions.isSelected(),
                fields.visibility.getValue(),
                fields.gradingMode.getValue()
            ));
        });
    }

    /**
     * Sends the settings update and reloads on success; the returned envelope is not read, since
     * load() fetches fresh detail anyway.
     */
    private void updateQuiz(LecturerQuizBuilderService.UpdateQuizRequest request) {
        statusLabel.setText("Saving...");
        Task<ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> call() {
                return LecturerQuizBuilderService.get().update(quizId, request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> response = task.getValue();
            if (response.isSuccess()) {
                statusLabel.setText("Quiz updated.");
                load();
            } else {
                statusLabel.setText(response.isNetworkError() ? "Offline - could not save."
                    : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not save quiz."));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not save quiz."));
        new Thread(task, "update-quiz").start();
    }

    /**
     * Fetches the attempts awaiting grading, then hands the envelope to renderGradingDialog. It
     * needs only quizId, not a loaded quiz.
     */
    void showGradingDialog() {
        statusLabel.setText("Loading pending grading...");
        Task<ApiResponse<LecturerQuizBuilderService.PendingGradingEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.PendingGradingEnvelope> call() {
                return LecturerQuizBuilderService.get().pendingGrading(quizId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.PendingGradingEnvelope> response = task.getValue();
            if (!response.isSuccess() || response.getBody() == null) {
                statusLabel.setText(response.isNetworkError() ? "Offline - grading requires a connection."
                    : "Could not load pending grading.");
                return;
            }
            // onSucceeded already runs on the FX thread; runLater defers the dialogs until this
            // handler has returned.
            Platform.runLater(() -> renderGradingDialog(response.getBody()));
        });
        task.setOnFailed(e -> statusLabel.setText("Could not load pending grading."));
        new Thread(task, "load-pending-grading").start();
    }

    /**
     * Shows one modal grading dialog per pending attempt. Each card shows a question from
     * envelope.questions(), the attempt's answer and a score spinner; Save Grade sends scores for
     * every listed question plus the feedback, while Cancel skips that attempt and the loop moves
     * on to the next.
     */
    private void renderGradingDialog(LecturerQuizBuilderService.PendingGradingEnvelope envelope) {
        if (envelope.data().isEmpty()) {
            statusLabel.setText("No attempts pending manual grading.");
            return;
        }

        // One dialog per pending attempt, shown in sequence
        for (LecturerQuizBuilderService.PendingAttemptDto attempt : envelope.data()) {
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Grade — " + attempt.studentName());
            ButtonType saveType = new ButtonType("Save Grade", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

            VBox content = new VBox(14);
            content.setPadding(new Insets(16));
            // Keyed by question id so the scores map can be built from the spinners after the
            // dialog closes.
            Map<Long, Spinner<Double>> scoreFields = new HashMap<>();

            for (LecturerQuizBuilderService.PendingQuestionDto question : envelope.questions()) {
                VBox qCard = new VBox(10);
                qCard.setPadding(new Insets(16));
                qCard.getStyleClass().add("nexus-card");

                HBox header = new HBox(8);
                header.setAlignment(Pos.CENTER_LEFT);
                Label typeBadge = new Label(questionTypeLabel(question.type()));
                typeBadge.getStyleClass().add(questionTypeTone(question.type()));
                typeBadge.setStyle("-fx-padding: 2 8; -fx-font-size: 11px;");
                Label marksBadge = new Label("Max " + question.marks() + " mk");
                marksBadge.getStyleClass().add("nexus-badge-neutral");
                marksBadge.setStyle("-fx-padding: 2 8; -fx-font-size: 11px;");
                header.getChildren().addAll(typeBadge, marksBadge);
                qCard.getChildren().add(header);

                Label qLabel = new Label(question.text());
                qLabel.setWrapText(true);
                qLabel.getStyleClass().add("nexus-card-title");
                qLabel.setStyle("-fx-font-size: 14px;");
                qCard.getChildren().add(qLabel);

                // Answers and prefilled scores are keyed by the question id as a string; a missing
                // map or key shows "(no answer)" or a zero default.
                Object answer = attempt.answers() == null ? null : attempt.answers().get(String.valueOf(question.id()));
                Label answerLabel = new Label("Answer: " + (answer == null ? "(no answer)" : answer.toString()));
                answerLabel.setWrapText(true);
                answerLabel.getStyleClass().add("nexus-toolbar-status");
                qCard.getChildren().add(answerLabel);

                Double prefilled = attempt.prefilledScores() == null ? null
                    : attempt.prefilledScores().get(String.valueOf(question.id()));
                // Auto-gradeable questions show the prefilled score as a default the lecturer may
                // change; the rest are flagged as needing manual evaluation.
                Label modeLabel = new Label(question.autoGradeable()
                    ? "Auto-graded default: " + (prefilled == null ? 0 : prefilled) + " mk"
                    : "Requires manual evaluation");
                modeLabel.getStyleClass().add("nexus-toolbar-status");
                qCard.getChildren().add(modeLabel);

                // The spinner runs from 0 to the question's maximum marks in half-mark steps and
                // starts at the prefilled score or 0. Example: a 5-mark question prefilled with
                // 3.5 starts at 3.5 and can go up to 5.0.
                Spinner<Double> scoreSpinner = new Spinner<>(0.0, question.marks(),
                    prefilled == null ? 0.0 : prefilled, 0.5);
                scoreSpinner.setEditable(true);
                scoreFields.put(question.id(), scoreSpinner);
                qCard.getChildren().addAll(new Label("Award marks:"), scoreSpinner);
                content.getChildren().add(qCard);
            }

            TextArea feedback = new TextArea();
            feedback.setPromptText("Feedback (optional)");
            content.getChildren().addAll(new Label("Feedback:"), feedback);

            ScrollPane scroll = new ScrollPane(content);
            scroll.setFitToWidth(true);
            scroll.setPrefSize(520, 560);
            dialog.getDialogPane().setContent(scroll);
            Dialogs.theme(dialog);

            // showAndWait blocks this loop iteration, so attempts are graded one after another;
            // each submitGrade runs in the background while the next dialog opens.
            dialog.showAndWait().ifPresent(result -> {
                if (result != saveType) return;
                Map<String, Double> scores = new HashMap<>();
                // Converts the Long keys to strings, the same keying used for answers and
                // prefilledScores.
                scoreFields.forEach((id, spinner) -> scores.put(String.valueOf(id), spinner.getValue()));
                submitGrade(attempt.attemptId(), scores, feedback.getText());
            });
        }
    }

    /**
     * Sends the scores and feedback for one attempt and reports the outcome on the status line. It
     * does not reload the quiz, and with several grades in flight the last one to finish sets the
     * message.
     */
    private void submitGrade(long attemptId, Map<String, Double> scores, String feedback) {
        statusLabel.setText("Saving grade...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().grade(quizId, attemptId, scores, feedback);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            statusLabel.setText(response.isSuccess() && response.getBody() != null
                ? response.getBody().message()
                : (response.isNetworkError() ? "Offline - could not save grade." : "Could not save grade."));
        });
        task.setOnFailed(e -> statusLabel.setText("Could not save grade."));
        new Thread(task, "submit-grade").start();
    }

    /**
     * Shared runner for publish, close, release and archive: the Supplier is called on the worker
     * thread, and on success the server message is shown and the quiz reloaded so the
     * status-dependent buttons are rebuilt. The response's error message is preferred over the
     * generic failure text.
     */
    private void runAction(Supplier<ApiResponse<LecturerQuizBuilderService.ActionResult>> call, String busyMessage) {
        statusLabel.setText(busyMessage);
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return call.get();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                statusLabel.setText(response.getBody().message());
                load();
            } else {
                statusLabel.setText(response.isNetworkError() ? "Offline - action requires a connection."
                    : (response.getErrorMessage() != null ? response.getErrorMessage() : "Action failed."));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Action failed."));
        new Thread(task, "quiz-action").start();
    }

    /**
     * Deletes the whole quiz; on success navigates back, since there is nothing left to reload,
     * and on failure stays on the screen with the error shown.
     */
    private void runDelete() {
        statusLabel.setText("Deleting quiz...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().delete(quizId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                statusLabel.setText("Quiz deleted.");
                NavigationController.get().goBack();
            } else {
                statusLabel.setText(response.isNetworkError() ? "Offline - could not delete."
                    : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not delete quiz."));
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not delete quiz."));
        new Thread(task, "delete-quiz").start();
    }

    /**
     * Confirmation text for Close. A scheduled quiz whose start time is still in
     * the future gets a warning, with its opening time, that closing it now
     * cancels it before it opens.
     */
    private static String closeConfirmMessage(LecturerQuizBuilderService.QuizDetailDto q) {
        // A quiz counts as not yet open only when its status is exactly "scheduled", it has a
        // start time and that time is later than now; an active quiz, or a scheduled one whose
        // start has passed, gets the short question.
        boolean notYetOpen = "scheduled".equals(q.status())
            && q.startAt() != null
            && Instant.parse(q.startAt()).isAfter(Instant.now());

        if (!notYetOpen) {
            return "Close this quiz now?";
        }

        // The start time is converted into APP_ZONE and printed on a 12-hour clock with AM or PM,
        // unlike the 24-hour form used on the details card.
        ZonedDateTime startLocal = OffsetDateTime.parse(q.startAt()).atZoneSameInstant(APP_ZONE);
        String formatted = startLocal.format(DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a"));
        return "This quiz has not opened yet.\n"
            + "It is scheduled to open on " + formatted + ", but it is not open yet. "
            + "Closing it now will cancel it before it ever opens. Continue?";
    }

    /**
     * Blocks on a Yes/No alert and runs the action only for Yes; No or dismissing the alert does
     * nothing. The action runs on the FX thread right after the alert closes.
     */
    private void confirmThen(String message, Runnable action) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(choice -> {
            if (choice == ButtonType.YES) action.run();
        });
    }

    /**
     * Two-column grid for the settings form: labels fixed at 110 px so they line up, fields taking
     * all remaining width.
     */
    private GridPane quizFormGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(110);
        labelColumn.setPrefWidth(110);
        labelColumn.setHgrow(Priority.NEVER);
        ColumnConstraints fieldColumn = new ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelColumn, fieldColumn);
        return grid;
    }

    /**
     * Holds the settings controls with their ranges and defaults, lays them out in a grid, and
     * converts the picked dates and times into UTC ISO strings for the update request.
     */
    private static final class QuizFormFields {
        final TextField title = new TextField();
        final TextArea description = new TextArea();
        final TextArea instructions = new TextArea();
        final DatePicker startDate = new DatePicker();
        /**
         * A fresh form opens at 09:00 and closes at 23:59; the spinners bound hours to 0 to 23 and
         * minutes to 0 to 59.
         */
        final Spinner<Integer> startHour = new Spinner<>(0, 23, 9);
        final Spinner<Integer> startMinute = new Spinner<>(0, 59, 0);
        final DatePicker closeDate = new DatePicker();
        final Spinner<Integer> closeHour = new Spinner<>(0, 23, 23);
        final Spinner<Integer> closeMinute = new Spinner<>(0, 59, 59);
        /**
         * Duration ranges from 1 to 480 minutes with a default of 30; attempts from 1 to 10 with a
         * default of 1.
         */
        final Spinner<Integer> duration = new Spinner<>(1, 480, 30);
        final Spinner<Integer> attempts = new Spinner<>(1, 10, 1);
        final ComboBox<String> visibility = new ComboBox<>();
        final ComboBox<String> gradingMode = new ComboBox<>();
        final CheckBox shuffleQuestions = new CheckBox("Shuffle question order");
        final CheckBox shuffleOptions = new CheckBox("Shuffle answer options");

        QuizFormFields() {
            description.setPrefRowCount(3);
            instructions.setPrefRowCount(3);
            duration.setEditable(true);
            attempts.setEditable(true);
            startHour.setEditable(true);
            startMinute.setEditable(true);
            closeHour.setEditable(true);
            closeMinute.setEditable(true);
            startHour.setPrefWidth(70);
            startMinute.setPrefWidth(70);
            closeHour.setPrefWidth(70);
            closeMinute.setPrefWidth(70);
            // These lists fix the visibility and grading-mode choices the form offers; each starts
            // at its first entry.
            visibility.getItems().addAll("immediately", "after_close", "manual");
            visibility.setValue("immediately");
            gradingMode.getItems().addAll("auto", "manual");
            gradingMode.setValue("auto");
        }

        /**
         * Lays out eleven rows from row onward, labels in column 0 and controls in column 1, the
         * two checkboxes in column 1 alone, and returns the next free row: starting at 0 it
         * returns 11.
         */
        int addTo(GridPane grid, int row) {
            grid.add(new Label("Title:"), 0, row); grid.add(title, 1, row++);
            grid.add(new Label("Description:"), 0, row); grid.add(description, 1, row++);
            grid.add(new Label("Instructions:"), 0, row); grid.add(instructions, 1, row++);
            grid.add(new Label("Opens:"), 0, row);
            grid.add(new HBox(6, startDate, new Label("at"), startHour, new Label(":"), startMinute), 1, row++);
            grid.add(new Label("Closes:"), 0, row);
            grid.add(new HBox(6, closeDate, new Label("at"), closeHour, new Label(":"), closeMinute), 1, row++);
            grid.add(new Label("Duration (min):"), 0, row); grid.add(duration, 1, row++);
            grid.add(new Label("Attempts allowed:"), 0, row); grid.add(attempts, 1, row++);
            grid.add(new Label("Result visibility:"), 0, row); grid.add(visibility, 1, row++);
            grid.add(new Label("Grading mode:"), 0, row); grid.add(gradingMode, 1, row++);
            grid.add(shuffleQuestions, 1, row++);
            grid.add(shuffleOptions, 1, row++);
            return row;
        }

        /**
         * Returns null when no date is picked, ignoring the time spinners; otherwise the date and
         * time are read as wall-clock time in APP_ZONE.
         */
        String startAtIso() {
            if (startDate.getValue() == null) return null;
            return toUtcInstant(startDate.getValue().atTime(startHour.getValue(), startMinute.getValue()));
        }

        String closeAtIso() {
            if (closeDate.getValue() == null) return null;
            return toUtcInstant(closeDate.getValue().atTime(closeHour.getValue(), closeMinute.getValue()));
        }

        /**
         * Attaches APP_ZONE to the local date-time, shifts to the same instant in UTC and prints
         * it in ISO_INSTANT form ending in Z, reversing the conversion done when the edit dialog
         * is filled.
         */
        private static String toUtcInstant(java.time.LocalDateTime localDateTime) {
            return localDateTime.atZone(APP_ZONE)
                .withZoneSameInstant(java.time.ZoneOffset.UTC)
                .format(java.time.format.DateTimeFormatter.ISO_INSTANT);
        }
    }

    /**
     * Null or blank reads as "Draft"; the five known statuses map case-insensitively, and anything
     * else only gets its first character upper-cased, so "pending_review" shows as
     * "Pending_review".
     */
    private static String prettyStatus(String s) {
        if (s == null || s.isBlank()) return "Draft";
        return switch (s.toLowerCase(java.util.Locale.ROOT)) {
            case "draft" -> "Draft";
            case "scheduled" -> "Scheduled";
            case "active" -> "Active";
            case "closed" -> "Closed";
            case "archived" -> "Archived";
            default -> Character.toUpperCase(s.charAt(0)) + s.substring(1);
        };
    }

    /**
     * Picks the badge style class for a status case-insensitively; null and unknown statuses use
     * the neutral style.
     */
    private static String quizStatusTone(String s) {
        if (s == null) return "nexus-badge-neutral";
        return switch (s.toLowerCase(java.util.Locale.ROOT)) {
            case "draft" -> "nexus-badge-neutral";
            case "scheduled" -> "nexus-badge-info";
            case "active" -> "nexus-badge-success";
            case "closed" -> "nexus-badge-warning";
            case "archived" -> "nexus-badge-danger";
            default -> "nexus-badge-neutral";
        };
    }

    /**
     * single_choice and multiple_choice get their own labels; every other type, text included, is
     * labelled "Essay".
     */
    private static String questionTypeLabel(String type) {
        return switch (type) {
            case "single_choice" -> "Multiple Choice";
            case "multiple_choice" -> "Multi-Select";
            default -> "Essay";
        };
    }

    /**
     * Badge style per question type, with the same fallback as questionTypeLabel so label and
     * colour stay paired.
     */
    private static String questionTypeTone(String type) {
        return switch (type) {
            case "single_choice" -> "nexus-badge-info";
            case "multiple_choice" -> "nexus-badge-warning";
            default -> "nexus-badge-success";
        };
    }

    private static String yesNo(Boolean b) {
        return Boolean.TRUE.equals(b) ? "Yes" : "No";
    }

    /**
     * Parses an ISO timestamp with an offset and prints it through TIMESTAMP_FMT; any exception
     * returns the input unchanged, so a malformed value never stops the card from rendering.
     */
    private static String formatIso(String iso) {
        try { return TIMESTAMP_FMT.format(OffsetDateTime.parse(iso)); } catch (Exception ex) { return iso; }
    }
}
