/*
 * Shows the details of one quiz from the locally cached copy of its group's quizzes, and for
 * students adds the buttons that fit the quiz's live attempt status. The constructor checks the
 * role, attaches the shared shell, wires the back and refresh buttons and calls load(). load()
 * fills the summary rows from the cache and, for students, starts a background status request
 * whose result adds the Take/Continue and result buttons. Refresh runs a background sync and then
 * calls load() again. All steps share the one view and the fixed groupId and quizId.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.models.CachedQuiz;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.QuizAttemptService;
import com.nexus.desktop.support.DetailScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.NavigationController;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;

/**
 * Quiz {@code detail} screen. Composes the shared {@link DetailScreenView} shell
 * (back button, title, refresh button and summary area).
 * <p>
 * Students get the quiz's live attempt status from {@link QuizAttemptService#status}
 * and, depending on it, a button to take or continue the quiz in
 * {@link StudentQuizAttemptScreen}, plus a link to their result.
 */
public final class StudentQuizDetailScreen extends BorderPane {

    /**
     * Shared shell; every summary row and every button on this screen is added to its summary box.
     */
    private final DetailScreenView<Void> view = new DetailScreenView<>("Quiz Details", false);
    /**
     * Nullable: when null, the cache lookup is skipped and refresh falls back to a full sync.
     */
    private final Long groupId;
    private final long quizId;

    public StudentQuizDetailScreen(Long groupId, long quizId) {
        this.groupId = groupId;
        this.quizId = quizId;
        // Returns early, so the shell is never attached and no cache read or status request
        // happens for other roles.
        if (!RoleGuard.isStudent() && !RoleGuard.isLecturer()) {
            setCenter(RoleGuard.accessDeniedView("student or lecturer"));
            return;
        }
        setCenter(view.getRoot());

        NavigationController.get().wireBack(view.getBackButton());
        view.getRefreshButton().setOnAction(e -> syncAndRefresh());

        load();
    }

    private void load() {
        CachedQuiz q = findQuizInCache();
        // Cleared first so that a load after a refresh does not pile new rows onto the ones from
        // the previous load.
        view.clearSummary();
        if (q != null) {
            view.addSummaryRow("Title", q.title());
            view.addSummaryRow("Status", q.status());
            // A missing due date is shown as text rather than left out, so this row always appears
            // when the quiz is cached.
            view.addSummaryRow("Due Date", q.dueAt() != null ? q.dueAt().toString() : "No Due Date");

            if (q.description() != null && !q.description().isBlank()) {
                view.addSummaryRow("Description", q.description());
            }
            if (q.instructions() != null && !q.instructions().isBlank()) {
                view.addSummaryRow("Instructions", q.instructions());
            }
            // Duration and attempt limit are optional, and their rows only appear when the cached
            // quiz has a value.
            if (q.durationMinutes() != null) {
                view.addSummaryRow("Duration", q.durationMinutes() + " minute(s) once started");
            }
            if (q.attemptsAllowed() != null) {
                view.addSummaryRow("Attempts Allowed", String.valueOf(q.attemptsAllowed()));
            }
            if (q.shuffleQuestions()) {
                view.addSummaryRow("Note", "Question order is shuffled for each attempt.");
            }
            view.addSummaryRow("Connection Required",
                    "Taking this quiz requires an active connection the whole time - "
                    + "if you go offline mid-quiz, it locks until you reconnect.");
        } else {
            // A cache miss (no groupId, or no cached quiz with this id) shows only the id. The
            // status check below still runs for students.
            view.addSummaryRow("Quiz ID", String.valueOf(quizId));
        }

        // Only students get the live status check and action buttons; lecturers see the cached
        // summary with status "Loaded".
        if (RoleGuard.isStudent()) {
            view.setStatus("Checking status...");
            checkStatusAndShowActions();
        } else {
            view.setStatus("Loaded");
        }
    }

    /**
     * Calls {@link QuizAttemptService#status} to decide which button(s) to show
     * (Take Quiz / Continue Quiz / View My Result / unavailable message). If the
     * status can't be fetched, only "View My Result" is shown.
     */
    private void checkStatusAndShowActions() {
        // The status request runs off the JavaFX thread. Task delivers the succeeded and failed
        // handlers back on the JavaFX thread, so they can change the view directly.
        Task<ApiResponse<QuizAttemptService.StatusResult>> task = new Task<>() {
            @Override protected ApiResponse<QuizAttemptService.StatusResult> call() {
                return QuizAttemptService.get().status(quizId);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<QuizAttemptService.StatusResult> resp = task.getValue();
            if (resp.isSuccess() && resp.getBody() != null) {
                view.setStatus("Loaded");
                // The server's status string picks the actions. For example, "in_progress" adds
                // "Continue Quiz" with isResume true, which skips the confirmation dialog. Unknown
                // strings fall to the default branch.
                switch (resp.getBody().status()) {
                    case "can_start" -> addStartButton("Take Quiz", false);
                    case "in_progress" -> addStartButton("Continue Quiz", true);
                    case "no_attempts_left" -> {
                        view.addSummaryRow("Attempts", "You have used all your allowed attempts for this quiz.");
                        addViewResultButton();
                    }
                    default -> {
                        // any other status
                        view.addSummaryRow("Availability", "This quiz isn't available to attempt right now.");
                        addViewResultButton();
                    }
                }
            } else {
                // A response that is unsuccessful or has no body still adds the result button, so
                // a student can reach an earlier result while the status is unknown.
                view.setStatus(resp.isNetworkError()
                        ? "Offline - quiz status requires a connection."
                        : "Could not check quiz status.");
                addViewResultButton();
            }
        });
        // Reached when the status call throws rather than returning an error response.
        task.setOnFailed(e -> {
            view.setStatus("Could not check quiz status.");
            addViewResultButton();
        });
        new Thread(task, "quiz-detail-status-check").start();
    }

    /**
     * Always appends "View My Result" after the start button, so the result link follows the
     * primary action.
     */
    private void addStartButton(String label, boolean isResume) {
        Button startBtn = new Button(label);
        startBtn.getStyleClass().add("nexus-btn-primary");
        startBtn.setOnAction(e -> {
            if (isResume) {
                // Resume: re-open the in-progress attempt without re-confirmation.
                NavigationController.get().navigate(new StudentQuizAttemptScreen(quizId));
            } else {
                confirmAndStart();
            }
        });
        view.getSummaryBox().getChildren().add(startBtn);
        addViewResultButton();
    }

    private void confirmAndStart() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Starting this quiz uses one of your allowed attempts and begins the timer immediately. Continue?",
                ButtonType.YES, ButtonType.NO);
        // A null header leaves only the content text in the dialog.
        confirm.setHeaderText(null);
        Dialogs.theme(confirm);
        // showAndWait blocks until the dialog closes. Only YES navigates; NO or closing the dialog
        // leaves the screen as it is.
        confirm.showAndWait()
                .filter(choice -> choice == ButtonType.YES)
                .ifPresent(choice -> NavigationController.get()
                        .navigate(new StudentQuizAttemptScreen(quizId)));
    }

    private void addViewResultButton() {
        Button resultBtn = new Button("View My Result");
        resultBtn.getStyleClass().add("nexus-btn-secondary");
        resultBtn.setOnAction(e -> NavigationController.get().navigate(new StudentQuizResultScreen(quizId)));
        view.getSummaryBox().getChildren().add(resultBtn);
    }

    /**
     * Looks the quiz up in the local cache of the group's quizzes.
     * {@link #checkStatusAndShowActions()} separately asks the server for the
     * live attempt status.
     */
    private CachedQuiz findQuizInCache() {
        // Without a group there is no cache list to search, so the caller falls back to showing
        // the quiz id.
        if (groupId == null) return null;
        return CacheService.get().getCachedQuizzes(groupId).stream()
                .filter(q -> q.serverId() == quizId)
                .findFirst()
                .orElse(null);
    }

    private void syncAndRefresh() {
        view.setStatus("Syncing...");
        // Disabled so a second sync can't start while one is running. Both handlers enable it
        // again.
        view.getRefreshButton().setDisable(true);
        Task<Boolean> task = new Task<>() {
            @Override protected Boolean call() {
                return groupId == null ? CacheService.get().syncNow().successful()
                        : CacheService.get().pullQuizzesForGroup(groupId);
            }
        };
        task.setOnSucceeded(e -> {
            view.getRefreshButton().setDisable(false);
            // load() runs before the sync message is set because load() writes its own status. For
            // a student, the status check started by load() can finish later and replace the
            // message with its own status text.
            load();
            view.setStatus(Boolean.TRUE.equals(task.getValue())
                    ? "Quiz up to date."
                    : "Sync failed.");
        });
        task.setOnFailed(e -> {
            view.getRefreshButton().setDisable(false);
            // On failure the screen is not reloaded, so the previous summary stays in place.
            view.setStatus("Sync failed.");
        });
        new Thread(task, "sync-quiz-details").start();
    }
}
