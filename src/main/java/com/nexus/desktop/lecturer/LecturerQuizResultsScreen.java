/*
 * Shows a lecturer one quiz's submitted attempts as a searchable table, one page at a time. The
 * constructor builds the columns and adds the search field and paging controls to the toolbar of
 * ListScreenView. It then calls load(), which fetches one page on a background thread. The search,
 * Prev, Next and Refresh controls all change or keep currentPage and then call load(). The
 * loadGeneration counter lets only the newest request update the screen. A Grade button opens the
 * quiz detail screen with its grading dialog.
 */
package com.nexus.desktop.lecturer;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.services.LecturerQuizBuilderService;
import com.nexus.desktop.support.ListScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;

import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Paginated, searchable list of submitted attempts for a quiz.
 */
public final class LecturerQuizResultsScreen extends BorderPane {

    private final ListScreenView<LecturerQuizBuilderService.AttemptResultDto> view =
            new ListScreenView<>("Quiz Results", true);
    private final TextField searchField = new TextField();
    private final Label pageLabel = new Label();
    private final long quizId;
    private final String quizTitle;
    /**
     * This is a 1-based page number. After each successful load it is replaced by the page the
     * server reports.
     */
    private int currentPage = 1;
    /**
     * Never below 1. It caps the Next button.
     */
    private int lastPage = 1;
    /**
     * Increases by one on each load(). The response handlers compare it to their own captured
     * value and drop any outdated result.
     */
    private int loadGeneration;

    public LecturerQuizResultsScreen(long quizId, String quizTitle) {
        // Both final fields are assigned before the role check, because the denied branch returns
        // early.
        this.quizId = quizId;
        this.quizTitle = quizTitle;
        if (!RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("lecturer")); return;
        }

        setCenter(view.getRoot());
        buildColumns();

        searchField.setPromptText("Search by student name or email…");
        searchField.setPrefWidth(220);
        // Pressing Enter starts the new search at page 1, since the filtered results may have
        // fewer pages than the current one.
        searchField.setOnAction(e -> { currentPage = 1; load(); });

        Button prev = new Button("← Prev");
        // Prev stops at page 1 and Next stops at lastPage. For example, with lastPage 3 and
        // currentPage 3, Next does nothing and no request is sent.
        prev.setOnAction(e -> { if (currentPage > 1) { currentPage--; load(); } });
        Button next = new Button("Next →");
        next.setOnAction(e -> { if (currentPage < lastPage) { currentPage++; load(); } });

        // The cast requires the top of the view's root to be an HBox. The search field goes in
        // right after the toolbar's first child, and the paging controls go at the end.
        HBox toolbar = (HBox) view.getRoot().getTop();
        toolbar.getChildren().addAll(1, java.util.List.of(searchField));
        toolbar.getChildren().addAll(pageLabel, prev, next);

        NavigationController.get().wireBack(view.getBackButton());
        // Refresh reloads the current page using whatever text is in the search field at that
        // moment.
        view.getRefreshButton().setOnAction(e -> load());
        load();
    }

    private void buildColumns() {
        TableColumn<LecturerQuizBuilderService.AttemptResultDto, String> student = new TableColumn<>("Student");
        student.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().studentName()));
        student.setPrefWidth(200);

        TableColumn<LecturerQuizBuilderService.AttemptResultDto, String> score = new TableColumn<>("Score");
        // Every cell that can be null shows "-" instead, so the table never prints "null".
        score.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().score() == null ? "-" : String.valueOf(c.getValue().score())));
        score.setPrefWidth(90);

        TableColumn<LecturerQuizBuilderService.AttemptResultDto, String> pct = new TableColumn<>("%");
        pct.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().percentage() == null ? "-" : String.format("%.1f%%", c.getValue().percentage())));
        pct.setPrefWidth(80);

        TableColumn<LecturerQuizBuilderService.AttemptResultDto, String> correct = new TableColumn<>("Correct / Total");
        // Each side is checked for null on its own, so 7 correct with an unknown total shows "7 /
        // -".
        correct.setCellValueFactory(c -> new SimpleStringProperty(
                (c.getValue().correctCount() == null ? "-" : String.valueOf(c.getValue().correctCount()))
                + " / " + (c.getValue().totalQuestions() == null ? "-" : String.valueOf(c.getValue().totalQuestions()))));
        correct.setPrefWidth(120);

        TableColumn<LecturerQuizBuilderService.AttemptResultDto, String> time = new TableColumn<>("Time");
        time.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().timeTakenHuman() == null ? "-" : c.getValue().timeTakenHuman()));
        time.setPrefWidth(100);

        TableColumn<LecturerQuizBuilderService.AttemptResultDto, String> submitted = new TableColumn<>("Submitted");
        submitted.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().submittedAt() == null ? "-" : c.getValue().submittedAt()));
        submitted.setPrefWidth(180);

        TableColumn<LecturerQuizBuilderService.AttemptResultDto, String> auto = new TableColumn<>("Auto");
        // Both null and false show "No".
        auto.setCellValueFactory(c -> new SimpleStringProperty(Boolean.TRUE.equals(c.getValue().isAutoSubmitted()) ? "Yes" : "No"));
        auto.setPrefWidth(70);

        // Action: Grade button, shown only for attempts that need manual grading.
        TableColumn<LecturerQuizBuilderService.AttemptResultDto, Void> action = new TableColumn<>("");
        action.setPrefWidth(100);
        // The table reuses cell instances across rows, so one Grade button is created per cell and
        // rebound in updateItem.
        action.setCellFactory(col -> new TableCell<>() {
            private final Button grade = new Button("Grade");
            {
                grade.getStyleClass().add("nexus-btn-secondary");
                // Opens the quiz's detail screen and its grading of the pending attempts.
                grade.setOnAction(e -> {
                    // The handler uses only the screen's quiz id and title, not the clicked row.
                    // It opens grading for the whole quiz, and the dialog opens only after
                    // navigation to the detail screen.
                    LecturerQuizDetailScreen detail = new LecturerQuizDetailScreen(quizId, quizTitle);
                    NavigationController.get().navigate(detail);
                    detail.showGradingDialog();
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells that fall on an empty row must drop their button, or a stale one
                // would stay visible.
                if (empty) { setGraphic(null); return; }
                // This column's type is Void, so the cell has no item. The row's data is looked up
                // by index in the table's items.
                var row = getTableView().getItems().get(getIndex());
                // Turning off both visible and managed makes the hidden button take no layout
                // space.
                grade.setVisible(Boolean.TRUE.equals(row.needsManualGrading()));
                grade.setManaged(Boolean.TRUE.equals(row.needsManualGrading()));
                setGraphic(grade);
            }
        });

        view.getTable().getColumns().addAll(student, score, pct, correct, time, submitted, auto, action);
    }

    private void load() {
        view.setStatus("Loading results...");
        // Refresh stays disabled until a handler from the newest generation turns it back on.
        view.getRefreshButton().setDisable(true);
        // The search text and page are copied into finals so that edits made while the request
        // runs do not change it.
        final String search = searchField.getText();
        final int page = currentPage;
        // If two quick clicks start generations 1 and 2, and generation 1 finishes last, its
        // handler returns early and the screen keeps the data from generation 2.
        final int generation = ++loadGeneration;
        Task<ApiResponse<LecturerQuizBuilderService.ResultsEnvelope>> task = new Task<>() {
            @Override protected ApiResponse<LecturerQuizBuilderService.ResultsEnvelope> call() {
                // Results are requested newest first, sorted by submission time.
                return LecturerQuizBuilderService.get().results(quizId, search, "submitted_at", "desc", page);
            }
        };
        // Only the most recent load may apply its response.
        task.setOnSucceeded(e -> {
            if (generation != loadGeneration) return;
            view.getRefreshButton().setDisable(false);
            ApiResponse<LecturerQuizBuilderService.ResultsEnvelope> r = task.getValue();
            if (r.isSuccess() && r.getBody() != null) {
                view.showTable();
                view.getTable().getItems().setAll(r.getBody().data());
                // A server value of 0 when there are no attempts is raised to 1, so the label
                // reads "Page 1 / 1".
                lastPage = Math.max(1, r.getBody().lastPage());
                // The server's page number replaces the one requested, so currentPage follows
                // whatever page was actually returned.
                currentPage = r.getBody().currentPage();
                // For example, this gives "Page 2 / 5 (93 total)".
                pageLabel.setText("Page " + currentPage + " / " + lastPage + " ("
                        + r.getBody().total() + " total)");
                view.setStatus(r.getBody().data().isEmpty()
                        ? "No submitted attempts yet"
                        : r.getBody().data().size() + " attempt(s) on this page");
            } else {
                // On failure, the table rows and the page label keep their previous contents; only
                // the status text changes.
                view.setStatus(r.isNetworkError()
                        ? "Offline - results require a connection."
                        : "Could not load results.");
            }
        });
        // This drops an outdated failure the same way the success handler drops an outdated
        // response, so an old error never overwrites newer results.
        task.setOnFailed(e -> { if (generation != loadGeneration) return;
            view.getRefreshButton().setDisable(false);
            view.setStatus("Could not load results."); });
        // Each load starts its own thread; earlier requests are not cancelled, only ignored when
        // they finish.
        new Thread(task, "load-quiz-results").start();
    }
}
