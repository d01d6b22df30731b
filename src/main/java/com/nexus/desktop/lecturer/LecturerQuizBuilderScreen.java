/*
 * Builds the lecturer's quiz management screen: a status-tabbed table of quizzes, a sidebar of
 * shortcuts and counts, and modal dialogs for quiz settings, questions, grading and CSV export.
 * Each server call goes through LecturerQuizBuilderService inside a javafx Task on its own thread.
 * The Task's success or failure handler writes the outcome to the status line of the shared
 * ListScreenView. The list fetched by load() is kept in allQuizzes, and both the tab filter and
 * the sidebar stats are recomputed locally from it. Most changing actions queue load() again on
 * the FX thread, so the table follows the server after each change. Per-quiz actions start from a
 * context menu opened by clicking a table row.
 */
package com.nexus.desktop.lecturer;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.services.CourseGroupCacheService;
import com.nexus.desktop.services.LecturerQuizBuilderService;
import com.nexus.desktop.support.ListScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Lecturer quiz builder screen: quiz list with status tabs, a sidebar with
 * quick actions and stats, create/edit settings dialogs, question authoring
 * and management, grading of pending attempts, and results export.
 */
public final class LecturerQuizBuilderScreen extends BorderPane {

    /**
     * Tab keys in display order. A tab's index in tabPane is its index here. Every key except
     * "all" is also the status string that applyTabFilter, the sidebar counts and the quick
     * actions match quiz statuses against.
     */
    private static final List<String> TABS = List.of("all", "draft", "scheduled", "active", "closed", "archived");

    /**
     * Shared list view whose table, status line, toolbar, back and refresh buttons this screen
     * wires up. Its status label is where every task in this class reports progress and errors.
     */
    private final ListScreenView<LecturerQuizBuilderService.QuizDto> view = new ListScreenView<>("My Quizzes", true);
    private final TabPane tabPane = new TabPane();
    // When non-null, this group is preselected in the Create Quiz dialog.
    private final Long initialGroupId;

    /**
     * Opens with no group preselected, so the Create Quiz dialog falls back to its first group.
     */
    public LecturerQuizBuilderScreen() {
        this(null);
    }

    /**
     * Builds the table, puts the Create button in the list toolbar, wires row clicks to the
     * per-quiz menu, adds one tab per TABS key, and starts the first load.
     */
    public LecturerQuizBuilderScreen(Long initialGroupId) {
        this.initialGroupId = initialGroupId;
        // Without the lecturer role the screen shows only an access-denied view and returns before
        // any column, tab or sidebar is built, so no server request is made.
        if (!RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("lecturer"));
            return;
        }
        buildColumns();
        Button createButton = new Button("Create Quiz");
        createButton.getStyleClass().add("nexus-btn-primary");
        createButton.setOnAction(e -> showCreateQuizDialog());
        // Relies on the ListScreenView root's top node being an HBox; the cast throws
        // ClassCastException if that layout changes.
        HBox toolbar = (HBox) view.getRoot().getTop();
        toolbar.getChildren().add(createButton);
        NavigationController.get().wireBack(view.getBackButton());
        view.getRefreshButton().setOnAction(e -> load());
        // Each row opens the quiz menu on a click of any mouse button. Empty filler rows below the
        // last quiz are skipped because they hold no item.
        view.getTable().setRowFactory(tv -> {
            TableRow<LecturerQuizBuilderService.QuizDto> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (!row.isEmpty()) showQuizMenu(row.getItem(), row);
            });
            return row;
        });

        // Tab labels are the capitalized keys, e.g. "draft" becomes "Draft". Tabs cannot be
        // closed, so each tab index stays aligned with TABS.
        for (String tabKey : TABS) {
            Tab tab = new Tab(capitalize(tabKey));
            tab.setClosable(false);
            tabPane.getTabs().add(tab);
        }
        // Switching tabs only re-filters the already loaded allQuizzes and makes no server call,
        // so a tab shows data from the last load.
        tabPane.getSelectionModel().selectedIndexProperty().addListener((obs, oldIdx, newIdx) -> applyTabFilter());

        // The tab strip sits above the list. The list grows vertically, and the content column
        // takes the spare width beside the sidebar.
        VBox content = new VBox(0, tabPane, view.getRoot());
        VBox.setVgrow(view.getRoot(), Priority.ALWAYS);
        HBox.setHgrow(content, Priority.ALWAYS);
        content.setMaxWidth(Double.MAX_VALUE);
        // The sidebar receives the toolbar's Create button, so its Create Quiz shortcut fires the
        // very same handler.
        Node sidebar = buildSidebar(createButton);
        HBox layout = new HBox(16, content, sidebar);
        setCenter(layout);
        // The first fetch starts only after all controls exist, since its success handler fills
        // the table and the sidebar labels.
        load();
    }

    /**
     * Stacks three cards in a scroll pane: quick actions, a two-by-two grid of status counts, and
     * the next scheduled quizzes. The stat labels and upcomingQuizzesBox are fields, so
     * updateSidebarStats() can refresh them after each load without rebuilding the sidebar.
     */
    private Node buildSidebar(Button createButton) {
        VBox sidebar = new VBox(16);
        sidebar.setPadding(new Insets(2, 4, 16, 2));

        VBox quickActions = new VBox(8);
        quickActions.getStyleClass().add("dashboard-card");
        quickActions.setPadding(new Insets(16));
        Label quickActionsHeader = new Label("Quick Actions");
        quickActionsHeader.getStyleClass().add("dashboard-card-title");
        // Draft Setup and Quiz Analytics only select the matching tab, which triggers
        // applyTabFilter() through the tab listener. TABS.indexOf keeps them pointing at the right
        // tab if the order changes.
        quickActions.getChildren().addAll(
                quickActionsHeader,
                sidebarActionRow("Create Quiz", "Build a new course assessment", createButton::fire),
                sidebarActionRow("Draft Setup", "Open drafts and add questions", () -> tabPane.getSelectionModel().select(TABS.indexOf("draft"))),
                sidebarActionRow("Quiz Analytics", "Review active quiz performance", () -> tabPane.getSelectionModel().select(TABS.indexOf("active")))
        );

        VBox overview = new VBox(8);
        overview.getStyleClass().add("dashboard-card");
        overview.setPadding(new Insets(16));
        Label overviewHeader = new Label("Overview");
        overviewHeader.getStyleClass().add("dashboard-card-title");
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        // One ColumnConstraints object serves both columns, giving each half of the grid width.
        ColumnConstraints col = new ColumnConstraints();
        col.setPercentWidth(50);
        grid.getColumnConstraints().addAll(col, col);
        grid.add(overviewStat(totalStatLabel, "Total"), 0, 0);
        grid.add(overviewStat(activeStatLabel, "Active"), 1, 0);
        grid.add(overviewStat(upcomingStatLabel, "Upcoming"), 0, 1);
        grid.add(overviewStat(needsSetupStatLabel, "Needs setup"), 1, 1);
        overview.getChildren().addAll(overviewHeader, grid);

        VBox upcomingCard = new VBox(8);
        upcomingCard.getStyleClass().add("dashboard-card");
        upcomingCard.setPadding(new Insets(16));
        Label upcomingHeader = new Label("Upcoming Quizzes");
        upcomingHeader.getStyleClass().add("dashboard-card-title");
        upcomingCard.getChildren().addAll(upcomingHeader, upcomingQuizzesBox);

        sidebar.getChildren().addAll(quickActions, overview, upcomingCard);

        // Width stays between 230 and 320 pixels. fitToWidth makes the cards follow the pane's
        // width instead of scrolling sideways.
        ScrollPane scroll = new ScrollPane(sidebar);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("nexus-cat-scroll");
        scroll.setPrefWidth(270);
        scroll.setMinWidth(230);
        scroll.setMaxWidth(320);
        return scroll;
    }

    /**
     * The whole row is the click target, and the hand cursor marks it as clickable. onClick runs
     * on the FX thread and ignores the mouse event.
     */
    private Node sidebarActionRow(String title, String subtitle, Runnable onClick) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-cat-name");
        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.getStyleClass().add("nexus-inline-muted");
        VBox copy = new VBox(2, titleLabel, subtitleLabel);
        HBox row = new HBox(copy);
        row.getStyleClass().add("nexus-cat-row");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setCursor(javafx.scene.Cursor.HAND);
        row.setOnMouseClicked(e -> onClick.run());
        return row;
    }

    /**
     * Adds a style class to the passed label, so each stat label should be passed here once; a
     * second call would add the class again.
     */
    private Node overviewStat(Label valueLabel, String label) {
        valueLabel.getStyleClass().add("nexus-featured-name");
        Label textLabel = new Label(label);
        textLabel.getStyleClass().add("nexus-inline-muted");
        VBox box = new VBox(2, valueLabel, textLabel);
        box.getStyleClass().add("nexus-qa-card");
        box.setPadding(new Insets(8, 10, 8, 10));
        return box;
    }

    /**
     * Declared after the constructor, but instance initializers run before the constructor body,
     * so buildSidebar() can already use these labels. Each shows a dash until the first successful
     * load.
     */
    private final Label totalStatLabel = new Label("-");
    private final Label activeStatLabel = new Label("-");
    private final Label upcomingStatLabel = new Label("-");
    private final Label needsSetupStatLabel = new Label("-");
    /**
     * Holds up to three quiz rows, or one empty-state label, and is rebuilt on each stats update.
     */
    private final VBox upcomingQuizzesBox = new VBox(4);

    /**
     * Recomputes every sidebar count from allQuizzes: Upcoming counts scheduled quizzes and Needs
     * setup counts drafts. For example, statuses [draft, active, scheduled, scheduled] give Total
     * 4, Active 1, Upcoming 2, Needs setup 1.
     */
    private void updateSidebarStats() {
        totalStatLabel.setText(String.valueOf(allQuizzes.size()));
        activeStatLabel.setText(String.valueOf(allQuizzes.stream().filter(q -> "active".equals(q.status())).count()));
        long upcomingCount = allQuizzes.stream().filter(q -> "scheduled".equals(q.status())).count();
        upcomingStatLabel.setText(String.valueOf(upcomingCount));
        needsSetupStatLabel.setText(String.valueOf(allQuizzes.stream().filter(q -> "draft".equals(q.status())).count()));
        // Picks at most three scheduled quizzes ordered by their startAt text, with quizzes that
        // have no start time placed last.
        List<LecturerQuizBuilderService.QuizDto> upcoming = allQuizzes.stream()
                .filter(q -> "scheduled".equals(q.status()))
                .sorted(Comparator.comparing(LecturerQuizBuilderService.QuizDto::startAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .limit(3)
                .toList();
        // Clearing first keeps repeated loads from stacking duplicate rows.
        upcomingQuizzesBox.getChildren().clear();
        if (upcoming.isEmpty()) {
            Label empty = new Label("No scheduled quizzes require attention.");
            empty.getStyleClass().add("nexus-inline-muted");
            upcomingQuizzesBox.getChildren().add(empty);
            return;
        }
        for (LecturerQuizBuilderService.QuizDto quiz : upcoming) {
            Label titleLabel = new Label(quiz.title());
            titleLabel.getStyleClass().add("nexus-cat-name");
            titleLabel.setWrapText(true);
            // Shows the startAt string from the server as it is, without converting it to the app
            // zone.
            Label subtitleLabel = new Label(quiz.startAt() == null ? "Not set" : quiz.startAt());
            subtitleLabel.getStyleClass().add("nexus-inline-muted");
            VBox copy = new VBox(2, titleLabel, subtitleLabel);
            HBox.setHgrow(copy, Priority.ALWAYS);
            Label badge = new Label("Scheduled");
            badge.getStyleClass().add("nexus-badge-info");
            HBox row = new HBox(8, copy, badge);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("nexus-cat-row");
            upcomingQuizzesBox.getChildren().add(row);
        }
    }

    /**
     * Upper-cases only the first character. It expects a non-empty string, and every TABS key is
     * one.
     */
    private static String capitalize(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Defines five read-only columns. Each cell value is wrapped in a new SimpleStringProperty, so
     * cells change only when applyTabFilter() replaces the items, not when a QuizDto changes.
     */
    private void buildColumns() {
        TableColumn<LecturerQuizBuilderService.QuizDto, String> title = new TableColumn<>("Title");
        title.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().title()));
        title.setPrefWidth(260);

        TableColumn<LecturerQuizBuilderService.QuizDto, String> status = new TableColumn<>("Status");
        status.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        status.setPrefWidth(100);
        // Status cells show a colored badge instead of plain text. A reused cell that turns empty
        // must drop its old badge, which the early return does.
        status.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setGraphic(null);
                    return;
                }
                // Same capitalization as capitalize(), so "scheduled" shows as "Scheduled".
                Label badge = new Label(value.substring(0, 1).toUpperCase() + value.substring(1));
                badge.getStyleClass().add(quizStatusTone(value));
                setGraphic(badge);
            }
        });

        TableColumn<LecturerQuizBuilderService.QuizDto, String> questions = new TableColumn<>("Questions");
        questions.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().questionsCount())));
        questions.setPrefWidth(90);

        TableColumn<LecturerQuizBuilderService.QuizDto, String> duration = new TableColumn<>("Duration (min)");
        // A missing duration shows a dash, and the Closes column below does the same for a missing
        // close time.
        duration.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().durationMinutes() == null ? "-" : String.valueOf(c.getValue().durationMinutes())));
        duration.setPrefWidth(120);

        TableColumn<LecturerQuizBuilderService.QuizDto, String> closeAt = new TableColumn<>("Closes");
        closeAt.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().closeAt() == null ? "-" : c.getValue().closeAt()));
        closeAt.setPrefWidth(180);

        view.getTable().getColumns().addAll(title, status, questions, duration, closeAt);
    }

    /**
     * Maps a status to a badge style. Draft and any unknown status fall to the neutral style.
     */
    private static String quizStatusTone(String status) {
        return switch (status) {
            case "active" -> "nexus-badge-success";
            case "scheduled" -> "nexus-badge-info";
            case "closed" -> "nexus-badge-warning";
            case "archived" -> "nexus-badge-danger";
            default -> "nexus-badge-neutral";
        };
    }

    /**
     * Starts as an empty immutable list, so the tab filter and the stats work before the first
     * response. It is replaced as a whole on each successful load and never changed in place.
     */
    private List<LecturerQuizBuilderService.QuizDto> allQuizzes = List.of();

    /**
     * Fetches the quiz list off the FX thread. The refresh button stays disabled until the task
     * ends either way, so a second click cannot start an overlapping request. An error response
     * keeps allQuizzes, the table and the sidebar as they were and changes only the status text.
     */
    private void load() {
        view.setStatus("Loading...");
        view.getRefreshButton().setDisable(true);
        Task<ApiResponse<LecturerQuizBuilderService.QuizListEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.QuizListEnvelope> call() {
                return LecturerQuizBuilderService.get().list();
            }
        };
        // Task success and failure handlers run on the FX thread, so controls can be updated
        // directly here.
        task.setOnSucceeded(e -> {
            view.getRefreshButton().setDisable(false);
            ApiResponse<LecturerQuizBuilderService.QuizListEnvelope> response = task.getValue();
            // A success with a null body is handled like an error response, and the screen keeps
            // its old data.
            if (response.isSuccess() && response.getBody() != null) {
                allQuizzes = response.getBody().data();
                applyTabFilter();
                updateSidebarStats();
            } else {
                // isNetworkError tells a lost connection apart from a server-side error, and each
                // gets its own message.
                view.setStatus(response.isNetworkError() ? "Offline - quiz building requires a connection."
                        : "Could not load quizzes.");
            }
        });
        task.setOnFailed(e -> {
            view.getRefreshButton().setDisable(false);
            view.setStatus("Could not load quizzes.");
        });
        // Each load runs on a new thread, named so it can be recognized in thread dumps.
        new Thread(task, "load-lecturer-quizzes").start();
    }

    /**
     * Filters allQuizzes by the selected tab. Math.max turns the -1 that the selection model
     * reports when nothing is selected into index 0, the "all" tab. For example, with the Closed
     * tab selected and two quizzes whose status is "closed", the table shows those two and the
     * status reads "2 quiz(zes)".
     */
    private void applyTabFilter() {
        String tabKey = TABS.get(Math.max(0, tabPane.getSelectionModel().getSelectedIndex()));
        // The "all" tab uses allQuizzes itself without copying it.
        List<LecturerQuizBuilderService.QuizDto> filtered = "all".equals(tabKey) ? allQuizzes
                : allQuizzes.stream().filter(q -> tabKey.equals(q.status())).toList();
        // showTable switches the ListScreenView back to its table in case a previous state was
        // shown in its place.
        view.showTable();
        view.getTable().getItems().setAll(filtered);
        view.setStatus(filtered.isEmpty() ? "No quizzes" : filtered.size() + " quiz(zes)");
    }

    /**
     * Builds a fresh menu on each click, so the items follow the quiz's status from the last load.
     * Settings edit, Publish and permanent Delete appear for draft or scheduled quizzes, and Close
     * for active or scheduled ones. A draft gets Edit, Publish and Delete but no Close; an active
     * quiz gets Close alone; closed and archived quizzes get none of the four. The question,
     * results, export, grading and archive items appear for every status.
     */
    private void showQuizMenu(LecturerQuizBuilderService.QuizDto quiz, TableRow<LecturerQuizBuilderService.QuizDto> row) {
        ContextMenu menu = new ContextMenu();
        boolean canEdit = "draft".equals(quiz.status()) || "scheduled".equals(quiz.status());

        MenuItem addQuestion = new MenuItem("Add Question");
        addQuestion.setOnAction(e -> showQuestionDialog(quiz, null));
        menu.getItems().add(addQuestion);
        MenuItem manageQuestions = new MenuItem("Manage Questions");
        manageQuestions.setOnAction(e -> showManageQuestionsDialog(quiz));
        menu.getItems().add(manageQuestions);
        menu.getItems().add(new SeparatorMenuItem());
        if (canEdit) {
            MenuItem edit = new MenuItem("Edit Quiz Settings");
            edit.setOnAction(e -> showEditQuizDialog(quiz));
            menu.getItems().add(edit);
        }
        if (canEdit) {
            MenuItem publish = new MenuItem("Publish");
            // Publish, Close, Release Results, Archive and Delete all go through runAction, which
            // reports the server's message and reloads the list.
            publish.setOnAction(e -> runAction(() -> LecturerQuizBuilderService.get().publish(quiz.id()), "Publishing..."));
            menu.getItems().add(publish);
        }
        if ("active".equals(quiz.status()) || "scheduled".equals(quiz.status())) {
            MenuItem close = new MenuItem("Close");
            close.setOnAction(e -> runAction(() -> LecturerQuizBuilderService.get().close(quiz.id()), "Closing..."));
            menu.getItems().add(close);
        }
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem viewResults = new MenuItem("View Results");
        // Results and analytics open their own screens through NavigationController, passing the
        // quiz id and title.
        viewResults.setOnAction(e -> com.nexus.desktop.ui.NavigationController.get().navigate(
                new LecturerQuizResultsScreen(quiz.id(), quiz.title())));
        menu.getItems().add(viewResults);
        MenuItem viewAnalytics = new MenuItem("View Analytics");
        viewAnalytics.setOnAction(e -> com.nexus.desktop.ui.NavigationController.get().navigate(
                new LecturerQuizAnalyticsScreen(quiz.id(), quiz.title())));
        menu.getItems().add(viewAnalytics);
        MenuItem exportCsv = new MenuItem("Export Results (CSV)");
        exportCsv.setOnAction(e -> exportCsv(quiz));
        menu.getItems().add(exportCsv);
        MenuItem releaseResults = new MenuItem("Release Results");
        releaseResults.setOnAction(e -> runAction(() -> LecturerQuizBuilderService.get().releaseResults(quiz.id()), "Releasing results..."));
        menu.getItems().add(releaseResults);
        MenuItem gradeItem = new MenuItem("Grade Pending Attempts");
        gradeItem.setOnAction(e -> showGradingDialog(quiz));
        menu.getItems().add(gradeItem);
        menu.getItems().add(new SeparatorMenuItem());
        MenuItem archive = new MenuItem("Archive");
        // Archive and Delete ask for a Yes first; any other answer, including closing the alert,
        // does nothing.
        archive.setOnAction(e -> confirmThen("Archive this quiz?", () ->
                runAction(() -> LecturerQuizBuilderService.get().archive(quiz.id()), "Archiving...")));
        menu.getItems().add(archive);
        if (canEdit) {
            MenuItem delete = new MenuItem("Delete Permanently");
            delete.setOnAction(e -> confirmThen("Delete this quiz permanently? This cannot be undone.", () ->
                    runAction(() -> LecturerQuizBuilderService.get().delete(quiz.id()), "Deleting...")));
            menu.getItems().add(delete);
        }
        // The menu is anchored below the clicked row, not at the mouse position.
        menu.show(row, javafx.geometry.Side.BOTTOM, 0, 0);
    }

    /** Fetches the full results export, then lets the lecturer choose where to
     *  save the CSV. */
    private void exportCsv(LecturerQuizBuilderService.QuizDto quiz) {
        view.setStatus("Preparing export...");
        Task<ApiResponse<LecturerQuizBuilderService.ExportDataDto>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.ExportDataDto> call() {
                // The export request runs on the worker thread; the save dialog has to open later
                // on the FX thread.
                return LecturerQuizBuilderService.get().exportData(quiz.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ExportDataDto> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                // Deferred with runLater so the modal save dialog opens after this success handler
                // has returned, not inside it.
                Platform.runLater(() -> saveCsvToFile(quiz, response.getBody()));
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - export requires a connection." : "Could not export results.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not export results."));
        new Thread(task, "export-quiz-csv").start();
    }

    /**
     * Writes one header row, then one row per exported attempt in the order the server returned
     * them. Total Marks repeats the quiz-wide total on every row, and a null percentage or
     * submission time becomes a dash. The CSV is built in memory and written with a single print
     * call.
     */
    private void saveCsvToFile(LecturerQuizBuilderService.QuizDto quiz, LecturerQuizBuilderService.ExportDataDto data) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save quiz results CSV");
        chooser.setInitialFileName("quiz-" + quiz.id() + "-results.csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        // If the screen is not yet in a scene, the dialog has no owner window.
        File file = chooser.showSaveDialog(getScene() == null ? null : getScene().getWindow());
        if (file == null) {
            return; // lecturer cancelled — not an error
        }
        StringBuilder csv = new StringBuilder();
        csv.append(csvLine("Student Name", "Student Email", "Score", "Total Marks", "Percentage (%)",
                "Correct Answers", "Incorrect Answers", "Unanswered", "Total Questions",
                "Time Taken", "Submitted At", "Status", "Auto Submitted"));
        for (LecturerQuizBuilderService.ExportRowDto row : data.data()) {
            csv.append(csvLine(
                    row.studentName(),
                    row.studentEmail(),
                    String.valueOf(row.score()),
                    String.valueOf(data.totalMarks()),
                    row.percentage() == null ? "-" : String.format("%.2f", row.percentage()),
                    String.valueOf(row.correctCount()),
                    String.valueOf(row.incorrectCount()),
                    String.valueOf(row.unansweredCount()),
                    String.valueOf(row.totalQuestions()),
                    row.timeTaken(),
                    row.submittedAt() == null ? "-" : row.submittedAt(),
                    row.status(),
                    row.autoSubmitted()));
        }
        // PrintWriter does not throw on write errors, so checkError() is read after printing. The
        // IOException branch covers failing to open or create the file, and try-with-resources
        // closes the writer on both paths.
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            writer.print(csv);
            view.setStatus(writer.checkError() ? "Could not write the CSV file." : "Exported to " + file.getName());
        } catch (IOException ex) {
            view.setStatus("Could not write the CSV file: " + ex.getMessage());
        }
    }

    /** Builds one CSV row, quoting any cell that contains a comma, a double
     *  quote, or a newline per RFC 4180, so such a value does not shift the
     *  columns after it. */
    private static String csvLine(String... columns) {
        // For example, the cells Ann and He said "hi", ok produce Ann,"He said ""hi"", ok"
        // followed by CRLF: embedded quotes are doubled and the field is wrapped in quotes. A null
        // cell becomes an empty field, so a missing value still keeps its column.
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) line.append(',');
            String field = columns[i] == null ? "" : columns[i];
            if (field.contains(",") || field.contains("\"") || field.contains("\n")) {
                field = "\"" + field.replace("\"", "\"\"") + "\"";
            }
            line.append(field);
        }
        line.append("\r\n"); // CRLF line ending
        return line.toString();
    }

    /**
     * Blocks on showAndWait until the lecturer answers. The action then runs on the FX thread, and
     * only when YES was chosen.
     */
    private void confirmThen(String message, Runnable action) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        confirm.setHeaderText(null);
        com.nexus.desktop.ui.Dialogs.theme(confirm);
        confirm.showAndWait().ifPresent(choice -> {
            if (choice == ButtonType.YES) action.run();
        });
    }

    /**
     * Shared runner for quiz-level actions that return an ActionResult. The supplier is called on
     * the worker thread, so it should only make the service call and do no UI work. On success the
     * server's message goes to the status line and a reload is queued; on error the server's own
     * error message is preferred over the generic text.
     */
    private void runAction(java.util.function.Supplier<ApiResponse<LecturerQuizBuilderService.ActionResult>> call, String busyMessage) {
        view.setStatus(busyMessage);
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return call.get();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                view.setStatus(response.getBody().message());
                // Queued with runLater so the reload starts after this success handler finishes.
                Platform.runLater(this::load);
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - action requires a connection."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Action failed."));
            }
        });
        task.setOnFailed(e -> view.setStatus("Action failed."));
        new Thread(task, "quiz-action").start();
    }

    // ---- create quiz (single dialog; questions added after) ----

    private void showCreateQuizDialog() {
        // Offers only cached entries that are course groups the user can manage. The list comes
        // from the local cache, not the server, so a group created elsewhere appears only after
        // the cache is refreshed.
        List<CachedCourseGroup> groups = CourseGroupCacheService.get().getCachedCourseGroups().stream()
                .filter(CachedCourseGroup::isCourseGroup)
                .filter(CachedCourseGroup::canManage)
                .toList();
        // With no such group, the lecturer gets the group-creation prompt instead of a dialog with
        // an empty group list.
        if (groups.isEmpty()) {
            showNoCourseGroupPrompt();
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Create Quiz");
        ButtonType createType = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createType, ButtonType.CANCEL);

        GridPane grid = quizFormGrid();

        ComboBox<String> groupBox = new ComboBox<>();
        // The combo holds display labels such as "Maths (#42)". This map turns the chosen label
        // back into the group's server id when Create is pressed.
        Map<String, Long> groupIdByLabel = new HashMap<>();
        String preselectedLabel = null;
        for (CachedCourseGroup g : groups) {
            String label = g.name() + " (#" + g.serverId() + ")";
            groupBox.getItems().add(label);
            groupIdByLabel.put(label, g.serverId());
            // initialGroupId preselects its group only if that group passed the filters above;
            // otherwise the first group is selected.
            if (initialGroupId != null && g.serverId() == initialGroupId) {
                preselectedLabel = label;
            }
        }
        // groups is non-empty at this point, so the combo has a first item to fall back to.
        groupBox.setValue(preselectedLabel != null ? preselectedLabel : groupBox.getItems().get(0));

        QuizFormFields fields = new QuizFormFields();
        // Past days are disabled only here in the create dialog; the edit dialog keeps them
        // selectable.
        fields.restrictToFutureDates();

        int row = 0;
        grid.add(new Label("Course group:"), 0, row); grid.add(groupBox, 1, row++);
        // The group takes row 0, so the shared fields start at row 1.
        row = fields.addTo(grid, row);

        ScrollPane createScroll = new ScrollPane(grid);
        createScroll.setFitToWidth(true);
        createScroll.setPrefSize(620, 560);
        dialog.getDialogPane().setContent(createScroll);
        com.nexus.desktop.ui.Dialogs.theme(dialog);

        // Validate on the OK button's click itself, so an invalid form keeps
        // the dialog open and the error shows on the status line.
        Button createButton = (Button) dialog.getDialogPane().lookupButton(createType);
        // This filter runs before the dialog's own button handling, so consuming the event keeps
        // the dialog open. validationError(true) also rejects Open and Close times in the past.
        createButton.addEventFilter(ActionEvent.ACTION, event -> {
            String error = fields.validationError(true);
            if (error != null) {
                view.setStatus(error);
                event.consume();
            }
        });

        dialog.showAndWait().ifPresent(result -> {
            if (result != createType) {
                return;
            }
            // The label came from the combo's own items, so the lookup finds an id, which is
            // unboxed into a long.
            long groupId = groupIdByLabel.get(groupBox.getValue());
            // The title is trimmed, but description and instructions are sent as typed. startAtIso
            // and closeAtIso give null when their dates are empty.
            createQuiz(new LecturerQuizBuilderService.CreateQuizRequest(groupId, fields.title.getText().trim(), fields.description.getText(),
                    fields.instructions.getText(), fields.duration.getValue(), fields.attempts.getValue(), 0,
                    fields.startAtIso(), fields.closeAtIso(),
                    fields.shuffleQuestions.isSelected(), fields.shuffleOptions.isSelected(),
                    fields.visibility.getValue(), fields.gradingMode.getValue()));
        });
    }

    /** Fetches the quiz's current full settings, then opens the pre-filled
     *  settings editor. */
    private void showEditQuizDialog(LecturerQuizBuilderService.QuizDto quiz) {
        // The dialog is filled from show(quiz.id()), the server's current detail, not from the
        // row's QuizDto.
        view.setStatus("Loading quiz...");
        Task<ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> call() {
                return LecturerQuizBuilderService.get().show(quiz.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                // Deferred with runLater so the modal dialog opens outside this success handler.
                Platform.runLater(() -> renderEditQuizDialog(response.getBody().data()));
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not load quiz." : "Could not load quiz.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not load quiz."));
        new Thread(task, "load-quiz-for-edit").start();
    }

    /**
     * Builds the same form as creation but without the course group row, fills it from the saved
     * quiz and, after a valid Save, sends an UpdateQuizRequest that carries every field, edited or
     * not.
     */
    private void renderEditQuizDialog(LecturerQuizBuilderService.QuizDetailDto detail) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Quiz — " + detail.title());
        ButtonType saveType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

        GridPane grid = quizFormGrid();
        QuizFormFields fields = new QuizFormFields();
        // Starts at row 0, since the edit form has no course group row.
        fields.addTo(grid, 0);
        // Marked before prefill so the date listeners fired by prefilling
        // don't overwrite the quiz's saved duration.
        fields.markDurationAsUserSet();

        // Pre-fill from the quiz's current saved values, so Save never
        // resets something the lecturer didn't touch.
        fields.title.setText(detail.title());
        fields.description.setText(detail.description());
        fields.instructions.setText(detail.instructions());
        // Missing saved values fall back to the same defaults a new form uses: 30 minutes, 1
        // attempt, "immediately" and "auto". Missing shuffle flags leave the boxes unchecked.
        fields.duration.getValueFactory().setValue(detail.durationMinutes() == null ? 30 : detail.durationMinutes());
        fields.attempts.getValueFactory().setValue(detail.attemptsAllowed() == null ? 1 : detail.attemptsAllowed());
        fields.visibility.setValue(detail.resultVisibility() == null ? "immediately" : detail.resultVisibility());
        fields.gradingMode.setValue(detail.gradingMode() == null ? "auto" : detail.gradingMode());
        fields.shuffleQuestions.setSelected(Boolean.TRUE.equals(detail.shuffleQuestions()));
        fields.shuffleOptions.setSelected(Boolean.TRUE.equals(detail.shuffleOptions()));
        if (detail.startAt() != null) {
            // Saved times arrive as offset date-times and are shown as APP_ZONE wall-clock time.
            // For example, a saved 06:00Z appears as 09:00 in the form, since that zone runs three
            // hours ahead of UTC.
            ZonedDateTime startLocal = OffsetDateTime.parse(detail.startAt()).atZoneSameInstant(QuizFormFields.APP_ZONE);
            fields.startDate.setValue(startLocal.toLocalDate());
            fields.startHour.getValueFactory().setValue(startLocal.getHour());
            fields.startMinute.getValueFactory().setValue(startLocal.getMinute());
        }
        if (detail.closeAt() != null) {
            ZonedDateTime closeLocal = OffsetDateTime.parse(detail.closeAt()).atZoneSameInstant(QuizFormFields.APP_ZONE);
            fields.closeDate.setValue(closeLocal.toLocalDate());
            fields.closeHour.getValueFactory().setValue(closeLocal.getHour());
            fields.closeMinute.getValueFactory().setValue(closeLocal.getMinute());
        }
        // Re-sync once so the hint and the duration spinner's cap match the
        // fully prefilled Open/Close window.
        fields.syncDurationFromWindow();

        ScrollPane editScroll = new ScrollPane(grid);
        editScroll.setFitToWidth(true);
        editScroll.setPrefSize(620, 560);
        dialog.getDialogPane().setContent(editScroll);
        com.nexus.desktop.ui.Dialogs.theme(dialog);

        // Same reasoning as the create dialog — validate on the OK button's
        // own click, dismiss only on success.
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveType);
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            // false skips the past-time check, so a quiz whose times have passed can still be
            // saved. Close must still follow Open.
            String error = fields.validationError(false);
            if (error != null) {
                view.setStatus(error);
                event.consume();
            }
        });

        dialog.showAndWait().ifPresent(result -> {
            if (result != saveType) {
                return;
            }
            updateQuiz(detail.id(), new LecturerQuizBuilderService.UpdateQuizRequest(
                    fields.title.getText().trim(), fields.description.getText(), fields.instructions.getText(),
                    fields.duration.getValue(), fields.attempts.getValue(),
                    fields.startAtIso(), fields.closeAtIso(),
                    fields.shuffleQuestions.isSelected(), fields.shuffleOptions.isSelected(),
                    fields.visibility.getValue(), fields.gradingMode.getValue()));
        });
    }

    /**
     * Sends the edited settings. Success checks only isSuccess, the returned detail is not read,
     * and the list is reloaded afterwards.
     */
    private void updateQuiz(long quizId, LecturerQuizBuilderService.UpdateQuizRequest request) {
        view.setStatus("Saving...");
        Task<ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> call() {
                return LecturerQuizBuilderService.get().update(quizId, request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus("Quiz updated.");
                Platform.runLater(this::load);
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not save."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not save quiz."));
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not save quiz."));
        new Thread(task, "update-quiz").start();
    }

    /**
     * Builds the empty two-column grid used by both quiz dialogs.
     */
    private GridPane quizFormGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));
        // Fixed-width label column; the field column takes the remaining width.
        javafx.scene.layout.ColumnConstraints labelColumn = new javafx.scene.layout.ColumnConstraints();
        labelColumn.setMinWidth(110);
        labelColumn.setPrefWidth(110);
        labelColumn.setHgrow(Priority.NEVER);
        javafx.scene.layout.ColumnConstraints fieldColumn = new javafx.scene.layout.ColumnConstraints();
        fieldColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelColumn, fieldColumn);
        return grid;
    }

    /** Shared form fields and their serialization, used by both the create
     *  and the edit dialog. */
    private static final class QuizFormFields {
        /**
         * The controls are package-private final fields, so the dialogs can read and prefill them
         * directly. Each dialog makes a fresh instance, so no form state is shared between
         * dialogs.
         */
        final TextField title = new TextField();
        final TextArea description = new TextArea();
        final TextArea instructions = new TextArea();
        final DatePicker startDate = new DatePicker();
        /**
         * Opens defaults to 09:00 and Closes to 23:59. The hour and minute spinners keep values
         * within 0..23 and 0..59.
         */
        final Spinner<Integer> startHour = new Spinner<>(0, 23, 9);
        final Spinner<Integer> startMinute = new Spinner<>(0, 59, 0);
        final DatePicker closeDate = new DatePicker();
        final Spinner<Integer> closeHour = new Spinner<>(0, 23, 23);
        final Spinner<Integer> closeMinute = new Spinner<>(0, 59, 59);
        /**
         * Duration allows 1 to 480 minutes and starts at 30; syncDurationFromWindow() may later
         * lower its maximum. Attempts allows 1 to 10.
         */
        final Spinner<Integer> duration = new Spinner<>(1, 480, 30);
        final Spinner<Integer> attempts = new Spinner<>(1, 10, 1);
        final ComboBox<String> visibility = new ComboBox<>();
        final ComboBox<String> gradingMode = new ComboBox<>();
        final CheckBox shuffleQuestions = new CheckBox("Shuffle question order");
        final CheckBox shuffleOptions = new CheckBox("Shuffle answer options");
        final Label durationHint = new Label();
        /** Whether Duration has been touched by the user (or marked so via
         *  markDurationAsUserSet()). Until then syncDurationFromWindow() keeps
         *  Duration equal to the Open/Close window; afterwards it only
         *  adjusts the cap and the hint. */
        private boolean durationTouchedByUser = false;

        void markDurationAsUserSet() {
            durationTouchedByUser = true;
        }

        /**
         * Sets the defaults and wires the listeners; nothing here depends on which dialog uses the
         * form.
         */
        QuizFormFields() {
            description.setPrefRowCount(3);
            instructions.setPrefRowCount(3);
            // Editable spinners accept typed values as well as arrow steps.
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
            // These combo strings are put into the requests exactly as listed.
            visibility.getItems().addAll("immediately", "after_close", "manual");
            visibility.setValue("immediately");
            gradingMode.getItems().addAll("auto", "manual");
            gradingMode.setValue("auto");

            durationHint.getStyleClass().add("nexus-toolbar-status");
            durationHint.setWrapText(true);
            // Any keyboard/mouse edit to Duration is an explicit user choice;
            // once touched, the Open/Close pickers stop overwriting it.
            duration.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> durationTouchedByUser = true);
            duration.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> durationTouchedByUser = true);

            // Re-sync Duration and its hint whenever Open or Close changes.
            startDate.valueProperty().addListener((o, a, b) -> syncDurationFromWindow());
            closeDate.valueProperty().addListener((o, a, b) -> syncDurationFromWindow());
            startHour.valueProperty().addListener((o, a, b) -> syncDurationFromWindow());
            startMinute.valueProperty().addListener((o, a, b) -> syncDurationFromWindow());
            closeHour.valueProperty().addListener((o, a, b) -> syncDurationFromWindow());
            closeMinute.valueProperty().addListener((o, a, b) -> syncDurationFromWindow());
        }

        /**
         * Lays the fields out from the given row onward, one per row, and returns the first free
         * row after them. For example, starting at 1 after the group row, the last checkbox lands
         * on row 11 and 12 is returned.
         */
        int addTo(GridPane grid, int row) {
            grid.add(new Label("Title:"), 0, row); grid.add(title, 1, row++);
            grid.add(new Label("Description:"), 0, row); grid.add(description, 1, row++);
            grid.add(new Label("Instructions:"), 0, row); grid.add(instructions, 1, row++);
            grid.add(new Label("Opens:"), 0, row); grid.add(new HBox(6, startDate, new Label("at"), startHour, new Label(":"), startMinute), 1, row++);
            grid.add(new Label("Closes:"), 0, row); grid.add(new HBox(6, closeDate, new Label("at"), closeHour, new Label(":"), closeMinute), 1, row++);
            // The hint sits under the duration spinner and is filled by syncDurationFromWindow().
            grid.add(new Label("Duration (min):"), 0, row); grid.add(new VBox(4, duration, durationHint), 1, row++);
            grid.add(new Label("Attempts allowed:"), 0, row); grid.add(attempts, 1, row++);
            grid.add(new Label("Result visibility:"), 0, row); grid.add(visibility, 1, row++);
            grid.add(new Label("Grading mode:"), 0, row); grid.add(gradingMode, 1, row++);
            grid.add(shuffleQuestions, 1, row++);
            grid.add(shuffleOptions, 1, row++);
            return row;
        }

        /** Dates and times are entered as Africa/Kampala wall-clock time and
         *  sent to the API as UTC instants. */
        private static final java.time.ZoneId APP_ZONE = java.time.ZoneId.of("Africa/Kampala");

        /**
         * Joins the Opens date with its hour and minute and converts the result to a UTC instant
         * string. It returns null when no date is picked, whatever the spinners show. For example,
         * 09:00 in APP_ZONE becomes 06:00:00Z.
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
         * Disables past dates in the Open/Close pickers. Creation only —
         * editing a quiz whose dates are already in the past must still be
         * possible.
         */
        void restrictToFutureDates() {
            // today is read once, when the cell factory is installed.
            java.time.LocalDate today = java.time.LocalDate.now(APP_ZONE);
            javafx.util.Callback<DatePicker, javafx.scene.control.DateCell> factory = picker ->
                new javafx.scene.control.DateCell() {
                    @Override
                    public void updateItem(java.time.LocalDate date, boolean empty) {
                        super.updateItem(date, empty);
                        // Only whole days before today are blocked. Earlier hours of today stay
                        // pickable, and validationError(true) catches those through hasPastDate().
                        if (!empty && date.isBefore(today)) {
                            setDisable(true);
                            setStyle("-fx-background-color: #ffc0c0;");
                        }
                    }
                };
            // One factory serves both pickers; each picker calls it to make its own day cells.
            startDate.setDayCellFactory(factory);
            closeDate.setDayCellFactory(factory);
        }

        /**
         * Returns a validation error message, or null when the form is
         * acceptable.
         *
         * @param enforceFuture true on create, rejecting Open/Close times in
         *                      the past; false on edit
         */
        String validationError(boolean enforceFuture) {
            // Checks run in a fixed order and return the first failure: title, then past times
            // (create only), then Close after Open. For example, a blank title together with past
            // dates reports only the title.
            if (title.getText() == null || title.getText().isBlank()) return "Quiz title is required.";
            if (enforceFuture && hasPastDate()) return "Open and Close date/time cannot be in the past.";
            if (hasCloseBeforeStart()) return "Close date/time must be after Open date/time.";
            return null;
        }

        /**
         * True when both Open and Close are set and Close is not after Open,
         * compared as instants. Partial input (only one date set) passes.
         */
        boolean hasCloseBeforeStart() {
            String start = startAtIso();
            String close = closeAtIso();
            if (start == null || close == null) {
                return false;
            }
            // Equal instants count as invalid, because Close must be strictly after Open.
            return !java.time.Instant.parse(close).isAfter(java.time.Instant.parse(start));
        }

        /**
         * Caps Duration at the Open/Close window length (1..480 minutes) and
         * updates the hint; Duration itself follows the window only while the
         * user has not set it.
         */
        void syncDurationFromWindow() {
            // For example, Opens 09:00 and Closes 10:30 on the same day give a 90-minute window.
            // The cap becomes 90 and, while Duration is untouched, its value becomes 90 too. A
            // ten-hour window gives 600 minutes, which is capped at 480.
            String start = startAtIso();
            String close = closeAtIso();
            // With either date missing, the hint is cleared and the previous cap stays in place.
            if (start == null || close == null) {
                durationHint.setText("");
                return;
            }
            java.time.Instant startInstant = java.time.Instant.parse(start);
            java.time.Instant closeInstant = java.time.Instant.parse(close);
            // An inverted or empty window changes only the hint, not the cap or the value;
            // validation reports the error on submit.
            if (!closeInstant.isAfter(startInstant)) {
                durationHint.setText("Close must be after Open.");
                return;
            }
            long windowMinutes = java.time.Duration.between(startInstant, closeInstant).toMinutes();
            javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                (javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory) duration.getValueFactory();
            // Math.max keeps the cap at 1 or more, the spinner's minimum.
            int cap = (int) Math.max(1, Math.min(windowMinutes, 480));
            factory.setMax(cap);
            if (!durationTouchedByUser) {
                factory.setValue(cap);
            }
            durationHint.setText("Open/Close window is " + windowMinutes + " minutes.");
        }

        /**
         * True if either set time lies before the current moment; unset dates are ignored.
         */
        boolean hasPastDate() {
            java.time.Instant now = java.time.Instant.now();
            String start = startAtIso();
            String close = closeAtIso();
            if (start != null && java.time.Instant.parse(start).isBefore(now)) {
                return true;
            }
            return close != null && java.time.Instant.parse(close).isBefore(now);
        }

        /**
         * Reads the wall-clock time in APP_ZONE and formats the same instant in UTC with
         * ISO_INSTANT, which gives text ending in, for example, 06:00:00Z.
         */
        private static String toUtcInstant(java.time.LocalDateTime localDateTime) {
            return localDateTime.atZone(APP_ZONE)
                    .withZoneSameInstant(java.time.ZoneOffset.UTC)
                    .format(java.time.format.DateTimeFormatter.ISO_INSTANT);
        }
    }

    /**
     * Sends the new quiz. Only the reply's success flag is read, not its body, and the new quiz
     * reaches the table through the queued reload.
     */
    private void createQuiz(LecturerQuizBuilderService.CreateQuizRequest request) {
        view.setStatus("Creating quiz...");
        Task<ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> call() {
                return LecturerQuizBuilderService.get().create(request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus("Quiz created. Add questions from its menu, then Publish.");
                Platform.runLater(this::load);
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not create quiz."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not create quiz."));
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not create quiz."));
        new Thread(task, "create-quiz").start();
    }

    // ---- question add/edit ----

    /** Add or edit one question. Passing {@code existing != null} edits that
     * question by id; create mode keeps the dialog open after each Add and
     * offers Done to finish. */
    private void showQuestionDialog(LecturerQuizBuilderService.QuizDto quiz, LecturerQuizBuilderService.QuestionDto existing) {
        // Create mode offers Add and Done; edit mode offers Save and Cancel.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle((existing == null ? "Add Question — " : "Edit Question — ") + quiz.title());
        ButtonType okType = new ButtonType(existing == null ? "Add" : "Save", ButtonBar.ButtonData.OK_DONE);
        // Done uses CANCEL_CLOSE, so it closes the dialog without passing through the Add filter.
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
        ComboBox<String> typeBox = new ComboBox<>();
        typeBox.getItems().addAll("single_choice", "multiple_choice", "text");
        typeBox.setValue(existing == null ? "single_choice" : existing.type());
        // Marks run from 0.5 to 100 in steps of 0.5 and default to 1.0 for a new question.
        Spinner<Double> marksSpinner = new Spinner<>(0.5, 100, existing == null ? 1.0 : existing.marks(), 0.5);
        marksSpinner.setEditable(true);

        VBox optionsBox = new VBox(6);
        List<HBox> optionRows = new ArrayList<>();
        Button addOptionButton = new Button("+ Add Option");
        // One option row = one TextField (option text) + one "Correct" CheckBox.
        Runnable[] addOptionHolder = new Runnable[1];
        // The array gives the button handler and resetOptionRows a shared, effectively final slot
        // that holds the add-one-row action.
        addOptionHolder[0] = () -> addOptionRow(optionsBox, optionRows, "", false);
        addOptionButton.setOnAction(e -> addOptionHolder[0].run());
        // Clears the option rows and adds two blank ones; used on open and
        // after each successful Add.
        Runnable resetOptionRows = () -> {
            optionsBox.getChildren().clear();
            optionRows.clear();
            addOptionHolder[0].run();
            addOptionHolder[0].run();
        };
        // An existing question with options shows its saved options in their saved order with
        // their correct flags. A new question, or one with no options, gets two blank rows.
        if (existing != null && !existing.options().isEmpty()) {
            for (LecturerQuizBuilderService.OptionDto opt : existing.options()) {
                addOptionRow(optionsBox, optionRows, opt.text(), opt.isCorrect());
            }
        } else {
            resetOptionRows.run();
        }

        // Text questions hide the options area and its button, and setManaged(false) also frees
        // their space in the layout. Hidden rows keep their text, but submit sends no options for
        // a text question.
        typeBox.setOnAction(e -> {
            boolean isText = "text".equals(typeBox.getValue());
            optionsBox.setVisible(!isText);
            optionsBox.setManaged(!isText);
            addOptionButton.setVisible(!isText);
            addOptionButton.setManaged(!isText);
        });

        content.getChildren().addAll(new Label("Type:"), typeBox, new Label("Marks:"), marksSpinner,
                new Label("Question:"), questionText, new Label("Options:"), optionsBox, addOptionButton);
        // Scrollable so many options don't push the buttons off the dialog.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(460, 480);
        dialog.getDialogPane().setContent(scroll);
        com.nexus.desktop.ui.Dialogs.theme(dialog);

        // The submit logic is one closure used by BOTH button wirings — don't
        // rebuild it differently in each place.
        Runnable submit = () -> {
            // Errors go to the screen's status line and return early. In create mode the dialog
            // stays open, so the lecturer can correct the input and press Add again.
            if (questionText.getText() == null || questionText.getText().isBlank()) {
                view.setStatus("Question text is required.");
                return;
            }
            String type = typeBox.getValue();
            List<LecturerQuizBuilderService.OptionInput> options = new ArrayList<>();
            Integer correctIndex = null;
            // Blank option rows are skipped, and correctIndex is the position of the first checked
            // option among the kept ones. For example, rows A, blank, C checked give options [A,
            // C] and correctIndex 1. Every checked option is also flagged correct in its
            // OptionInput.
            for (int i = 0; i < optionRows.size(); i++) {
                HBox r = optionRows.get(i);
                TextField t = (TextField) r.getChildren().get(0);
                CheckBox c = (CheckBox) r.getChildren().get(1);
                if (t.getText() == null || t.getText().isBlank()) continue;
                options.add(new LecturerQuizBuilderService.OptionInput(t.getText().trim(), c.isSelected()));
                if (c.isSelected() && correctIndex == null) correctIndex = options.size() - 1;
            }
            // Choice types need two or more non-blank options. Text questions need none and send
            // an empty list.
            if (!"text".equals(type) && options.size() < 2) {
                view.setStatus("Choice questions need at least 2 options.");
                return;
            }
            LecturerQuizBuilderService.AddQuestionRequest request = new LecturerQuizBuilderService.AddQuestionRequest(
                    questionText.getText().trim(), type, marksSpinner.getValue(), correctIndex,
                    "text".equals(type) ? List.of() : options);
            if (existing == null) {
                // The reset runs only after the server accepts the question, so a failed add keeps
                // the lecturer's input.
                addQuestion(quiz.id(), request, () -> {
                    questionText.clear();
                    typeBox.setValue("single_choice");
                    marksSpinner.getValueFactory().setValue(1.0);
                    resetOptionRows.run();
                    typeBox.getOnAction().handle(null); // re-apply visibility for the reset type
                    questionText.requestFocus();
                });
            } else {
                // Edit mode has no reset step; by this point its dialog has already closed.
                editQuestion(quiz.id(), existing.id(), request);
            }
        };

        if (existing == null) {
            // Create mode keeps the dialog open after Add: consuming ACTION on
            // the Add button prevents closing, and submit runs instead.
            // Failures surface on the status line, like every other error here.
            Button addButtonNode = (Button) dialog.getDialogPane().lookupButton(okType);
            // The filter consumes every Add click, so Add never closes the dialog and Done is the
            // way out.
            addButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                submit.run();
            });
            dialog.showAndWait();
        } else {
            // In edit mode the dialog closes on Save first, and submit then reads the controls,
            // which still hold their values.
            dialog.showAndWait().ifPresent(result -> { if (result == okType) submit.run(); });
        }
    }

    /** Appends one option row. */
    private void addOptionRow(VBox optionsBox, List<HBox> optionRows, String text, boolean correct) {
        // The order of the row's children matters: submit reads child 0 as the TextField and child
        // 1 as the CheckBox.
        TextField optText = new TextField(text);
        optText.setPromptText("Option text");
        CheckBox correctBox = new CheckBox("Correct");
        correctBox.setSelected(correct);
        HBox row = new HBox(8, optText, correctBox);
        optionRows.add(row);
        optionsBox.getChildren().add(row);
    }

    /** Shown when the lecturer tries to create a quiz but has no manageable
     *  course group; offers the shared group-creation dialog, then reopens
     *  quiz creation. */
    private void showNoCourseGroupPrompt() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Create a Course Group First");
        ButtonType createGroupType = new ButtonType("Create Course Group", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createGroupType, ButtonType.CANCEL);

        Label message = new Label("Quizzes belong to a course group, and you don't own or admin one yet.\n"
                + "Create a course group first, then come back here to add a quiz to it.");
        message.setWrapText(true);
        message.setMaxWidth(360);
        VBox content = new VBox(10, message);
        content.setPadding(new Insets(15));
        dialog.getDialogPane().setContent(content);
        com.nexus.desktop.ui.Dialogs.theme(dialog);

        // Cancel, or closing the prompt, does nothing.
        dialog.showAndWait().ifPresent(result -> {
            if (result == createGroupType) {
                // On success the groups are pulled into the cache and the quiz dialog is reopened,
                // so it reads the new group.
                com.nexus.desktop.support.GroupCreationDialog.show(view::setStatus, () -> {
                    // The cache pull is called before the reopen is queued, so
                    // showCreateQuizDialog() filters the refreshed groups. If there is still no
                    // manageable group, this prompt appears again.
                    com.nexus.desktop.services.CacheService.get().pullCourseGroupsNow();
                    Platform.runLater(() -> {
                        view.setStatus("Course group created. Opening quiz creation...");
                        showCreateQuizDialog();
                    });
                });
            }
        });
    }

    /** onSuccess runs after a successful add, e.g. to reset the still-open
     *  dialog for the next question. */
    private void addQuestion(long quizId, LecturerQuizBuilderService.AddQuestionRequest request, Runnable onSuccess) {
        // Posts one question. On success the list reloads to update the question count, and
        // onSuccess runs at once on the FX thread, before that reload finishes.
        view.setStatus("Adding question...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().addQuestion(quizId, request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                view.setStatus(response.getBody().message());
                Platform.runLater(this::load);
                onSuccess.run();
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not add question."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not add question."));
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not add question."));
        new Thread(task, "add-question").start();
    }

    /**
     * Replaces the question with the given id using the same request shape as adding. Success
     * reloads the list but does not reopen Manage Questions.
     */
    private void editQuestion(long quizId, long questionId, LecturerQuizBuilderService.AddQuestionRequest request) {
        view.setStatus("Saving question...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().updateQuestion(quizId, questionId, request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                view.setStatus(response.getBody().message());
                Platform.runLater(this::load);
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not save question."
                        : (response.getErrorMessage() != null ? response.getErrorMessage() : "Could not save question."));
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not save question."));
        new Thread(task, "edit-question").start();
    }

    // ---- grading ----

    private void showGradingDialog(LecturerQuizBuilderService.QuizDto quiz) {
        // Fetches the attempts waiting for manual grading together with the quiz's questions, then
        // builds the dialogs on the FX thread.
        view.setStatus("Loading pending grading...");
        Task<ApiResponse<LecturerQuizBuilderService.PendingGradingEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.PendingGradingEnvelope> call() {
                return LecturerQuizBuilderService.get().pendingGrading(quiz.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.PendingGradingEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                Platform.runLater(() -> renderGradingDialog(quiz, response.getBody()));
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - grading requires a connection."
                        : "Could not load pending grading.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not load pending grading."));
        new Thread(task, "load-pending-grading").start();
    }

    private void renderGradingDialog(LecturerQuizBuilderService.QuizDto quiz, LecturerQuizBuilderService.PendingGradingEnvelope envelope) {
        // An empty list only updates the status, and no dialog opens.
        if (envelope.data().isEmpty()) {
            view.setStatus("No attempts pending manual grading.");
            return;
        }
        // One dialog per pending attempt, shown one after another.
        for (LecturerQuizBuilderService.PendingAttemptDto attempt : envelope.data()) {
            // showAndWait blocks this loop, so each attempt's dialog opens once the previous one
            // closes. Cancel skips that attempt and moves on to the next.
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Grade — " + attempt.studentName());
            ButtonType saveType = new ButtonType("Save Grade", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

            VBox content = new VBox(14);
            content.setPadding(new Insets(16));
            // Maps each question id to its score spinner, so Save can collect one score per
            // question.
            Map<Long, Spinner<Double>> scoreFields = new HashMap<>();
            // Every question in the envelope is shown for each attempt, not only the ones that
            // need manual marks.
            for (LecturerQuizBuilderService.PendingQuestionDto question : envelope.questions()) {
                VBox qCard = new VBox(10);
                qCard.setPadding(new Insets(16));
                qCard.getStyleClass().add("nexus-quiz-card");

                HBox header = new HBox(8);
                header.setAlignment(Pos.CENTER_LEFT);
                Label typeBadge = new Label(questionTypeLabel(question.type()));
                typeBadge.getStyleClass().add(questionTypeTone(question.type()));
                Label marksBadge = new Label("Max " + question.marks() + " mk");
                marksBadge.getStyleClass().add("nexus-quiz-marks-badge");
                header.getChildren().addAll(typeBadge, marksBadge);
                qCard.getChildren().add(header);

                Label qLabel = new Label(question.text());
                qLabel.setWrapText(true);
                qLabel.getStyleClass().add("nexus-quiz-question-text");
                qCard.getChildren().add(qLabel);

                // Answers and prefilled scores are keyed by the question id as a string. A missing
                // map or key shows "(no answer)" or a 0.0 default.
                Object answer = attempt.answers() == null ? null : attempt.answers().get(String.valueOf(question.id()));
                Label answerLabel = new Label("Answer: " + (answer == null ? "(no answer)" : answer.toString()));
                answerLabel.setWrapText(true);
                answerLabel.getStyleClass().add("nexus-quiz-text-answer");
                qCard.getChildren().add(answerLabel);

                Double prefilled = attempt.prefilledScores() == null ? null : attempt.prefilledScores().get(String.valueOf(question.id()));
                Label modeLabel = new Label(question.autoGradeable()
                        ? "Auto-graded default: " + (prefilled == null ? 0.0 : prefilled) + " mk"
                        : "Requires manual evaluation");
                modeLabel.getStyleClass().add(question.autoGradeable() ? "nexus-quiz-pill-neutral" : "nexus-quiz-pill-info");
                qCard.getChildren().add(modeLabel);

                Label awardLabel = new Label("Award marks:");
                awardLabel.getStyleClass().add("nexus-quiz-meta-key");
                // The award runs from 0 to the question's marks in steps of 0.5, starting at the
                // prefilled score or 0.0.
                Spinner<Double> scoreSpinner = new Spinner<>(0, question.marks(), prefilled == null ? 0.0 : prefilled, 0.5);
                scoreSpinner.setEditable(true);
                scoreFields.put(question.id(), scoreSpinner);
                qCard.getChildren().addAll(awardLabel, scoreSpinner);
                content.getChildren().add(qCard);
            }

            TextArea feedback = new TextArea();
            feedback.setPromptText("Feedback (optional)");
            Label feedbackLabel = new Label("Feedback:");
            feedbackLabel.getStyleClass().add("nexus-quiz-meta-key");
            content.getChildren().addAll(feedbackLabel, feedback);

            ScrollPane scroll = new ScrollPane(content);
            scroll.setFitToWidth(true);
            scroll.getStyleClass().add("nexus-cat-scroll");
            scroll.setPrefSize(520, 560);
            dialog.getDialogPane().setContent(scroll);
            com.nexus.desktop.ui.Dialogs.theme(dialog);

            dialog.showAndWait().ifPresent(result -> {
                if (result == saveType) {
                    Map<String, Double> scores = new HashMap<>();
                    // Scores are keyed by the question id as a string, the same form of key used
                    // to read the answers above.
                    scoreFields.forEach((id, spinner) -> scores.put(String.valueOf(id), spinner.getValue()));
                    // Each Save starts its own request without waiting for it, so earlier grades
                    // may still be saving while the next dialog is open.
                    submitGrade(quiz.id(), attempt.attemptId(), scores, feedback.getText());
                }
            });
        }
    }

    /**
     * Reports the server's message or an error; the quiz list is not reloaded after grading.
     */
    private void submitGrade(long quizId, long attemptId, Map<String, Double> scores, String feedback) {
        view.setStatus("Saving grade...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().grade(quizId, attemptId, scores, feedback);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            view.setStatus(response.isSuccess() && response.getBody() != null ? response.getBody().message()
                    : (response.isNetworkError() ? "Offline - could not save grade." : "Could not save grade."));
        });
        task.setOnFailed(e -> view.setStatus("Could not save grade."));
        new Thread(task, "submit-grade").start();
    }

    // ---- manage questions (reorder/edit/delete) ----

    /** Loads the quiz's full questions, then opens the ordered, editable list. */
    private void showManageQuestionsDialog(LecturerQuizBuilderService.QuizDto quiz) {
        // Like the edit dialog, reads fresh detail from the server, so the dialog shows the
        // current questions.
        view.setStatus("Loading questions...");
        Task<ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> call() {
                return LecturerQuizBuilderService.get().show(quiz.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.QuizDetailEnvelope> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                Platform.runLater(() -> renderManageQuestionsDialog(quiz, response.getBody().data()));
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - question management requires a connection."
                        : "Could not load questions.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not load questions."));
        new Thread(task, "load-quiz-questions").start();
    }

    private void renderManageQuestionsDialog(LecturerQuizBuilderService.QuizDto quiz, LecturerQuizBuilderService.QuizDetailDto detail) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Manage Questions — " + detail.title());
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Copied before sorting, so the server's list is not changed. Questions are shown by
        // ascending order value.
        List<LecturerQuizBuilderService.QuestionDto> questions = new ArrayList<>(detail.questions());
        questions.sort((a, b) -> Integer.compare(a.order(), b.order()));
        VBox list = new VBox(14);
        list.setPadding(new Insets(16));
        if (questions.isEmpty()) {
            VBox empty = new VBox(6);
            empty.setPadding(new Insets(28));
            empty.setAlignment(Pos.CENTER);
            empty.getStyleClass().add("nexus-quiz-card");
            Label emptyTitle = new Label("No questions yet");
            emptyTitle.getStyleClass().add("nexus-quiz-question-text");
            Label emptyBody = new Label("Use \"Add Question\" from the quiz menu to get started.");
            emptyBody.getStyleClass().add("nexus-inline-muted");
            empty.getChildren().addAll(emptyTitle, emptyBody);
            list.getChildren().add(empty);
        }
        // Each card receives the sorted list and its own index, which the move buttons use to work
        // out the new order.
        for (int i = 0; i < questions.size(); i++) {
            list.getChildren().add(questionManageCard(quiz, dialog, questions, i));
        }

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("nexus-cat-scroll");
        scroll.setPrefSize(640, 460);
        dialog.getDialogPane().setContent(scroll);
        com.nexus.desktop.ui.Dialogs.theme(dialog);
        // Blocks until the lecturer closes the dialog or a card action closes it.
        dialog.showAndWait();
    }

    /**
     * Renders one question as a card with its position, type, marks, options with the correct ones
     * highlighted, and action buttons. The label Q1, Q2 follows the index in the sorted list, not
     * the stored order value.
     */
    private Node questionManageCard(LecturerQuizBuilderService.QuizDto quiz, Dialog<Void> dialog,
                                    List<LecturerQuizBuilderService.QuestionDto> questions, int index) {
        LecturerQuizBuilderService.QuestionDto question = questions.get(index);
        VBox card = new VBox(10);
        card.setPadding(new Insets(16));
        card.getStyleClass().add("nexus-quiz-card");

        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        Label indexBadge = new Label("Q" + (index + 1));
        indexBadge.getStyleClass().add("nexus-quiz-index-badge");
        Label typeBadge = new Label(questionTypeLabel(question.type()));
        typeBadge.getStyleClass().add(questionTypeTone(question.type()));
        double marksVal = question.marks();
        // Singular only for exactly 1.0, e.g. "1.0 mark" but "2.5 marks".
        Label marks = new Label(marksVal + (marksVal == 1.0 ? " mark" : " marks"));
        marks.getStyleClass().add("nexus-quiz-marks-badge");
        header.getChildren().addAll(indexBadge, typeBadge, marks);
        card.getChildren().add(header);

        Label text = new Label(question.text());
        text.setWrapText(true);
        text.getStyleClass().add("nexus-quiz-question-text");
        card.getChildren().add(text);

        // Questions without options, such as text questions, get no options box.
        if (!question.options().isEmpty()) {
            VBox optionsBox = new VBox(6);
            for (LecturerQuizBuilderService.OptionDto opt : question.options()) {
                HBox row = new HBox(10);
                row.setPadding(new Insets(8, 12, 8, 12));
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("nexus-quiz-option-row");
                if (opt.isCorrect()) row.getStyleClass().add("nexus-quiz-option-correct");
                // A circle marks single-choice options and a square the options of any other type.
                Label icon = new Label("single_choice".equals(question.type()) ? "○" : "□");
                icon.getStyleClass().add(opt.isCorrect() ? "nexus-inline-success" : "nexus-inline-muted");
                Label optText = new Label(opt.text());
                optText.setWrapText(true);
                optText.getStyleClass().add(opt.isCorrect() ? "nexus-quiz-option-text-strong" : "nexus-quiz-option-text");
                HBox.setHgrow(optText, Priority.ALWAYS);
                row.getChildren().addAll(icon, optText);
                if (opt.isCorrect()) {
                    Label check = new Label("✓");
                    check.getStyleClass().add("nexus-inline-success");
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
        up.getStyleClass().add("nexus-quiz-order-btn");
        down.getStyleClass().add("nexus-quiz-order-btn");
        edit.getStyleClass().add("nexus-btn-secondary");
        delete.getStyleClass().add("nexus-btn-danger");
        // The first card cannot move up and the last cannot move down, so moveQuestion never gets
        // an index outside the list.
        up.setDisable(index == 0);
        down.setDisable(index == questions.size() - 1);

        // Every action closes the dialog first. Move and remove reopen it with freshly fetched
        // questions after success. Edit does not reopen it; its dialog opens on a later pulse, once
        // this one has closed.
        up.setOnAction(e -> { dialog.close(); moveQuestion(quiz, questions, index, index - 1); });
        down.setOnAction(e -> { dialog.close(); moveQuestion(quiz, questions, index, index + 1); });
        edit.setOnAction(e -> { dialog.close(); Platform.runLater(() -> showQuestionDialog(quiz, question)); });
        delete.setOnAction(e -> { dialog.close(); deleteQuestion(quiz, question); });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(8, up, down, spacer, edit, delete);
        actions.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().add(actions);
        return card;
    }

    /**
     * Any type other than the two choice types, including "text", is labeled Essay.
     */
    private static String questionTypeLabel(String type) {
        return switch (type) {
            case "single_choice" -> "Multiple Choice";
            case "multiple_choice" -> "Multi-Select";
            default -> "Essay";
        };
    }

    /**
     * Same fallback as questionTypeLabel: non-choice types use the success pill.
     */
    private static String questionTypeTone(String type) {
        return switch (type) {
            case "single_choice" -> "nexus-quiz-pill-info";
            case "multiple_choice" -> "nexus-quiz-pill-warning";
            default -> "nexus-quiz-pill-success";
        };
    }

    /**
     * Builds the full new order locally and sends every question id in it. For example, ids [11,
     * 12, 13] moving index 2 to 1: removing 13 leaves [11, 12], and inserting at 1 gives [11, 13,
     * 12]. On success the manage dialog reopens with freshly fetched data; the quiz list is not
     * reloaded.
     */
    private void moveQuestion(LecturerQuizBuilderService.QuizDto quiz, List<LecturerQuizBuilderService.QuestionDto> questions, int fromIndex, int toIndex) {
        // Works on a copy, so the list shared by the open cards stays unchanged.
        List<LecturerQuizBuilderService.QuestionDto> reordered = new ArrayList<>(questions);
        LecturerQuizBuilderService.QuestionDto moved = reordered.remove(fromIndex);
        reordered.add(toIndex, moved);
        List<Long> orderedIds = reordered.stream().map(LecturerQuizBuilderService.QuestionDto::id).toList();

        view.setStatus("Saving order...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().reorderQuestions(quiz.id(), orderedIds);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus("Order saved.");
                Platform.runLater(() -> showManageQuestionsDialog(quiz));
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not save order." : "Could not save order.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not save order."));
        new Thread(task, "reorder-questions").start();
    }

    /**
     * Removes one question. On success both the quiz list, whose question count changes, and the
     * manage dialog are refreshed.
     */
    private void deleteQuestion(LecturerQuizBuilderService.QuizDto quiz, LecturerQuizBuilderService.QuestionDto question) {
        view.setStatus("Deleting question...");
        Task<ApiResponse<LecturerQuizBuilderService.ActionResult>> task = new Task<>() {
            @Override
            protected ApiResponse<LecturerQuizBuilderService.ActionResult> call() {
                return LecturerQuizBuilderService.get().deleteQuestion(quiz.id(), question.id());
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<LecturerQuizBuilderService.ActionResult> response = task.getValue();
            if (response.isSuccess()) {
                view.setStatus("Question removed.");
                // load() and the dialog's fetch each run on their own thread; the dialog reopens
                // once its own fetch returns.
                Platform.runLater(() -> { load(); showManageQuestionsDialog(quiz); });
            } else {
                view.setStatus(response.isNetworkError() ? "Offline - could not delete question." : "Could not delete question.");
            }
        });
        task.setOnFailed(e -> view.setStatus("Could not delete question."));
        new Thread(task, "delete-question").start();
    }
}
