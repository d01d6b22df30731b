/*
 * Fetches a student's result for one quiz in the background and renders it into the shared detail
 * shell. load() clears the summary and requests the result, and render() then decides how much to
 * show. An unsubmitted attempt gets only a message. A submitted one gets a header card with score
 * circle, stats, submission meta and feedback, then stops if grading is pending or the detailed
 * review is hidden, and otherwise gets one card per question. Each question card turns the raw
 * stored answer into option ids and compares them with the options flagged correct to mark it
 * Correct, Incorrect or Skipped.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.quizzes.QuizResultDto;
import com.nexus.desktop.api.dto.quizzes.QuizResultOptionDto;
import com.nexus.desktop.api.dto.quizzes.QuizResultQuestionDto;
import com.nexus.desktop.services.QuizResultService;
import com.nexus.desktop.support.DetailScreenView;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public final class StudentQuizResultScreen extends BorderPane {

    /**
     * Every node built here is appended to this shell's summary box, which load() clears on each
     * refresh.
     */
    private final DetailScreenView<Void> view = new DetailScreenView<>("Quiz Result", false);
    private final long quizId;

    public StudentQuizResultScreen(long quizId) {
        this.quizId = quizId;
        // Only students may see a result; lecturers get the access-denied view and nothing is
        // loaded.
        if (!RoleGuard.isStudent()) {
            setCenter(RoleGuard.accessDeniedView("student"));
            return;
        }
        setCenter(view.getRoot());
        NavigationController.get().wireBack(view.getBackButton());
        // Refresh reruns the whole fetch and rebuild rather than updating nodes in place.
        view.getRefreshButton().setOnAction(e -> load());
        load();
    }

    private void load() {
        view.clearSummary();
        view.setStatus("Loading result...");
        // Kept disabled while the request is in flight; each handler enables it again before
        // writing anything.
        view.getRefreshButton().setDisable(true);
        Task<ApiResponse<QuizResultDto>> task = new Task<>() {
            @Override
            protected ApiResponse<QuizResultDto> call() {
                return QuizResultService.get().getResult(quizId);
            }
        };
        task.setOnSucceeded(e -> {
            view.getRefreshButton().setDisable(false);
            ApiResponse<QuizResultDto> resp = task.getValue();
            // A network error and any other failure get different row and status text; nothing
            // else is rendered.
            if (!resp.isSuccess()) {
                view.addSummaryRow("Status", resp.isNetworkError()
                        ? "You're offline — quiz results need a live connection."
                        : "Could not load your result.");
                view.setStatus(resp.isNetworkError() ? "Offline" : "Error");
                return;
            }
            render(resp.getBody());
        });
        task.setOnFailed(e -> {
            view.getRefreshButton().setDisable(false);
            view.addSummaryRow("Status", "Could not load your result.");
            view.setStatus("Error");
        });
        Thread th = new Thread(task, "load-quiz-result");
        // A daemon thread does not keep the JVM running if the app exits while the request is
        // still pending.
        th.setDaemon(true);
        th.start();
    }

    // ════════════════════════════════════════════════════════════════
    //  Rendering
    // ════════════════════════════════════════════════════════════════

    private void render(QuizResultDto r) {
        // A successful response with no body is shown as an error rather than rendered.
        if (r == null) {
            view.addSummaryRow("Status", "No result data returned.");
            view.setStatus("Error");
            return;
        }
        // The server's message is preferred over the fixed fallback text.
        if (!r.submitted()) {
            view.addSummaryRow("Status", r.message() != null
                    ? r.message()
                    : "You have not submitted this quiz yet.");
            view.setStatus("Not submitted");
            return;
        }

        // Boolean.TRUE.equals treats a null flag as not pending.
        boolean pendingGrade = Boolean.TRUE.equals(r.isPendingGrade());

        // Result header card — score circle, stats grid, submission meta,
        // manual feedback callout.
        view.getSummaryBox().getChildren().add(buildResultHeaderCard(r, pendingGrade));

        // While grading is pending only the header card is shown; the score there reads "Pending"
        // instead of a percentage.
        if (pendingGrade) {
            view.setStatus("Submitted — grading pending");
            return;
        }

        // resultsVisible=false means the lecturer hasn't released the
        // detailed review yet — the score above is already shown, but
        // the per-question breakdown stays hidden until they release it.
        if (Boolean.FALSE.equals(r.resultsVisible())) {
            view.getSummaryBox().getChildren().add(emptyStateCard(
                    "Detailed Review Not Available Yet",
                    "Your lecturer hasn't released the detailed review for this quiz yet."));
            view.setStatus("Submitted — review pending");
            return;
        }

        // With no questions, no review section is added, but the status still ends as "Loaded".
        if (r.questions() != null && !r.questions().isEmpty()) {
            Label sectionLabel = new Label("Question Review");
            sectionLabel.getStyleClass().add("nexus-card-title");
            view.getSummaryBox().getChildren().add(sectionLabel);

            VBox qBox = new VBox(12);
            qBox.setPadding(new Insets(4, 0, 0, 0));
            // Badges are numbered from 1 in the order the server lists the questions.
            int idx = 1;
            for (QuizResultQuestionDto q : r.questions()) {
                qBox.getChildren().add(questionCard(idx, q));
                idx++;
            }
            view.getSummaryBox().getChildren().add(qBox);
        }

        view.setStatus("Loaded");
    }

    private VBox buildResultHeaderCard(QuizResultDto r, boolean pendingGrade) {
        VBox card = new VBox(16);
        card.setPadding(new Insets(20));
        card.getStyleClass().add("nexus-quiz-card");

        if (Boolean.TRUE.equals(r.isAutoSubmitted())) {
            Label autoSubmit = new Label("This quiz was auto-submitted when the timer ran out.");
            autoSubmit.setWrapText(true);
            autoSubmit.getStyleClass().add("nexus-quiz-notice-warning");
            card.getChildren().add(autoSubmit);
        }

        // A null percentage counts as 0.0 and shows as Failed. The pass mark is inclusive: 50.0
        // gives "Passed" and 49.9 gives "Failed".
        double pct = r.percentage() != null ? r.percentage().doubleValue() : 0.0;
        boolean pass = pct >= 50;
        String scoreVariant = pendingGrade ? "nexus-quiz-score-pending"
                : pass ? "nexus-quiz-score-pass" : "nexus-quiz-score-fail";
        // One decimal place, for example 87.5 shows as "87.5%".
        Label scoreValue = new Label(pendingGrade ? "Pending" : String.format("%.1f%%", pct));
        scoreValue.getStyleClass().add("nexus-quiz-score-value");
        Label scoreLabel = new Label(pendingGrade ? "Grading" : pass ? "Passed" : "Failed");
        scoreLabel.getStyleClass().add("nexus-quiz-score-caption");

        VBox circle = new VBox(2, scoreValue, scoreLabel);
        circle.setAlignment(Pos.CENTER);
        circle.getStyleClass().addAll("nexus-quiz-score-circle", scoreVariant);

        HBox circleWrap = new HBox(circle);
        circleWrap.setAlignment(Pos.CENTER);
        card.getChildren().add(circleWrap);

        // When pending, the stats row is replaced by a message, since the counts are not final
        // yet.
        if (pendingGrade) {
            Label pendingMsg = new Label(
                    "Your lecturer hasn't finished manually grading this attempt yet.");
            pendingMsg.setWrapText(true);
            pendingMsg.setTextAlignment(TextAlignment.CENTER);
            pendingMsg.getStyleClass().add("nexus-inline-muted");
            HBox msgWrap = new HBox(pendingMsg);
            msgWrap.setAlignment(Pos.CENTER);
            card.getChildren().add(msgWrap);
        } else {
            // nz shows a missing count as "-" instead of "null"; the Score tile uses formatScore
            // and has no colour variant.
            HBox stats = new HBox(28,
                    statTile(nz(r.correctCount()), "Correct", "nexus-quiz-stat-success"),
                    statTile(nz(r.incorrectCount()), "Incorrect", "nexus-quiz-stat-danger"),
                    statTile(nz(r.unansweredCount()), "Skipped", "nexus-quiz-stat-neutral"),
                    statTile(formatScore(r), "Score", null));
            stats.setAlignment(Pos.CENTER);
            card.getChildren().add(stats);
        }

        VBox meta = new VBox(8);
        meta.getStyleClass().add("nexus-quiz-meta");
        meta.getChildren().add(metaRow("Submitted",
                r.submittedAt() != null ? r.submittedAt() : "Not submitted"));
        // Precedence is pending, then auto-submitted, then plain submitted, and the pill's style
        // class follows the same order.
        Label statusPill = new Label(pendingGrade
                ? "Grading Pending"
                : Boolean.TRUE.equals(r.isAutoSubmitted()) ? "Auto-submitted" : "Submitted");
        statusPill.getStyleClass().add(pendingGrade ? "nexus-quiz-pill-info"
                : Boolean.TRUE.equals(r.isAutoSubmitted())
                ? "nexus-quiz-pill-warning" : "nexus-quiz-pill-success");
        meta.getChildren().add(metaRowNode("Status", statusPill));
        card.getChildren().add(meta);

        // A blank feedback string is treated like a missing one, and no callout is added.
        if (r.manualFeedback() != null && !r.manualFeedback().isBlank()) {
            VBox feedbackBox = new VBox(4);
            feedbackBox.setPadding(new Insets(14));
            feedbackBox.getStyleClass().add("nexus-quiz-feedback-box");
            Label feedbackLabel = new Label("Lecturer Feedback");
            feedbackLabel.getStyleClass().add("nexus-quiz-feedback-label");
            Label feedbackText = new Label(r.manualFeedback());
            feedbackText.setWrapText(true);
            feedbackText.getStyleClass().add("nexus-quiz-feedback-text");
            feedbackBox.getChildren().addAll(feedbackLabel, feedbackText);
            card.getChildren().add(feedbackBox);
        }

        return card;
    }

    /**
     * A null cssVariant leaves only the base value class, as used for the Score tile.
     */
    private VBox statTile(String value, String label, String cssVariant) {
        Label v = new Label(value);
        v.getStyleClass().add("nexus-quiz-stat-value");
        if (cssVariant != null) {
            v.getStyleClass().add(cssVariant);
        }
        Label l = new Label(label);
        l.getStyleClass().add("nexus-quiz-stat-caption");
        VBox t = new VBox(2, v, l);
        t.setAlignment(Pos.CENTER);
        return t;
    }

    private HBox metaRow(String key, String value) {
        Label v = new Label(value);
        v.getStyleClass().add("nexus-quiz-meta-value");
        return metaRowNode(key, v);
    }

    private HBox metaRowNode(String key, Node valueNode) {
        Label k = new Label(key);
        k.getStyleClass().add("nexus-quiz-meta-key");
        Region spacer = new Region();
        // The growing spacer pushes the value node to the right edge of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(8, k, spacer, valueNode);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private VBox emptyStateCard(String title, String message) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(28));
        card.setAlignment(Pos.CENTER);
        card.getStyleClass().add("nexus-quiz-card");

        Label titleLbl = new Label(title);
        titleLbl.getStyleClass().add("nexus-quiz-question-text");

        Label msgLbl = new Label(message);
        msgLbl.setWrapText(true);
        msgLbl.setTextAlignment(TextAlignment.CENTER);
        msgLbl.getStyleClass().add("nexus-inline-muted");

        card.getChildren().addAll(titleLbl, msgLbl);
        return card;
    }

    private VBox questionCard(int index, QuizResultQuestionDto q) {
        VBox card = new VBox(12);
        card.setPadding(new Insets(18));
        card.getStyleClass().add("nexus-quiz-card");

        // A "text" question is shown as an essay: its raw answer is printed, and it is never
        // marked correct or incorrect.
        boolean isText = "text".equals(q.type());

        // Ids of the options flagged correct; null options give an empty list.
        List<Long> correctIds = q.options() == null ? List.of()
                : q.options().stream().filter(QuizResultOptionDto::isCorrect)
                .map(QuizResultOptionDto::id).toList();
        List<Long> selectedIds = extractSelectedIds(q.yourAnswer());
        boolean skipped = selectedIds.isEmpty();
        // Compared as sets, so order and duplicates don't matter. Selected [3, 1] against correct
        // [1, 3] is Correct. Selected [1] against correct [1, 3] is Incorrect. An answer with no
        // numeric ids is Skipped, never Incorrect.
        boolean correct = !skipped && new HashSet<>(selectedIds).equals(new HashSet<>(correctIds));

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label badge = new Label("Q" + index);
        badge.getStyleClass().add("nexus-quiz-index-badge");
        Label qText = new Label(q.prompt() == null ? "(question)" : q.prompt());
        qText.setWrapText(true);
        qText.getStyleClass().add("nexus-quiz-question-text");
        HBox.setHgrow(qText, Priority.ALWAYS);

        Label status = new Label(isText ? "Essay"
                : skipped ? "Skipped" : correct ? "Correct" : "Incorrect");
        status.getStyleClass().add(isText || skipped
                ? "nexus-quiz-pill-neutral"
                : correct ? "nexus-quiz-pill-success" : "nexus-quiz-pill-danger");

        header.getChildren().addAll(badge, qText, status);
        card.getChildren().add(header);

        if (isText) {
            // Returns before the option list, so essay cards show only the answer text.
            Label answer = new Label(q.yourAnswer() == null
                    ? "No answer provided." : String.valueOf(q.yourAnswer()));
            answer.setWrapText(true);
            answer.getStyleClass().add("nexus-quiz-text-answer");
            card.getChildren().add(answer);
            return card;
        }

        if (q.options() != null) {
            VBox optBox = new VBox(8);
            for (QuizResultOptionDto opt : q.options()) {
                boolean selected = selectedIds.contains(opt.id());
                HBox row = new HBox(10);
                row.setPadding(new Insets(10, 14, 10, 14));
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("nexus-quiz-option-row");

                // Unselected wrong options keep only the base row class.
                if (opt.isCorrect() && selected) {
                    row.getStyleClass().add("nexus-quiz-option-correct-selected");
                } else if (opt.isCorrect()) {
                    row.getStyleClass().add("nexus-quiz-option-correct");
                } else if (selected) {
                    row.getStyleClass().add("nexus-quiz-option-wrong-selected");
                }

                // A correct option always shows the tick, whether or not it was chosen; only wrong
                // chosen options show the cross.
                Label icon = new Label(opt.isCorrect() ? "✓" : selected ? "✕" : "○");
                icon.getStyleClass().add(opt.isCorrect() ? "nexus-inline-success"
                        : selected ? "nexus-inline-danger" : "nexus-inline-muted");

                Label text = new Label(opt.text());
                text.setWrapText(true);
                text.getStyleClass().add(opt.isCorrect()
                        ? "nexus-quiz-option-text-strong" : "nexus-quiz-option-text");
                HBox.setHgrow(text, Priority.ALWAYS);

                row.getChildren().addAll(icon, text);
                // The tag marks correct options the student missed, since a chosen correct option
                // is already set apart by its row style.
                if (opt.isCorrect() && !selected) {
                    Label tag = new Label("Correct answer");
                    tag.getStyleClass().add("nexus-quiz-pill-success-subtle");
                    row.getChildren().add(tag);
                }
                optBox.getChildren().add(row);
            }
            card.getChildren().add(optBox);
        }
        return card;
    }

    /**
     * Turns the stored answer (a single option id or a list of ids) into a
     * list of option ids; values that aren't numbers are dropped.
     */
    private static java.util.List<Long> extractSelectedIds(Object yourAnswer) {
        // A null answer gives an empty list, which makes the question count as Skipped. In a list,
        // each element is converted and unconvertible ones are dropped, for example ["2", 5, "x"]
        // becomes [2, 5]. A single value "7" becomes [7].
        if (yourAnswer == null) return java.util.List.of();
        if (yourAnswer instanceof java.util.List<?> list) {
            return list.stream().map(StudentQuizResultScreen::toLong)
                    .filter(java.util.Objects::nonNull).toList();
        }
        Long single = toLong(yourAnswer);
        return single == null ? java.util.List.of() : java.util.List.of(single);
    }

    private static Long toLong(Object o) {
        // A Number is truncated by longValue, so 3.9 becomes 3. Anything else is parsed from its
        // string form, and a null object becomes the text "null", which fails to parse and gives
        // null.
        if (o instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String formatScore(QuizResultDto r) {
        // The score is shown as "-" when missing. Otherwise the percentage is appended, rounded to
        // a whole number, when present: a percentage of 66.7 adds " (67%)".
        if (r.score() == null) return "-";
        String pct = r.percentage() != null ? String.format(" (%.0f%%)", r.percentage()) : "";
        return r.score() + pct;
    }

    private static String nz(Integer n) {
        // Shows a missing count as "-".
        return n == null ? "-" : String.valueOf(n);
    }
}
