/*
 * Covers the lecturer's quiz tools through the builder service and through the screens. Each test
 * creates its own quiz with QuizKit.quiz, which has a choice question first and a text question
 * "Why?" second, and reads it back through detail. Tests switch between lecturer and student
 * sessions with signIn to check permissions, quiz notifications, submitted attempts and the
 * student's review, and the service calls run as whoever is signed in at that moment.
 */
package com.nexus.desktop.quizzes;

import static com.nexus.desktop.TestSupport.LECTURER;
import static com.nexus.desktop.TestSupport.clickRow;
import static com.nexus.desktop.TestSupport.menu;
import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.signIn;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.quizzes.QuizKit.button;
import static com.nexus.desktop.quizzes.QuizKit.click;
import static com.nexus.desktop.quizzes.QuizKit.quiz;
import static com.nexus.desktop.quizzes.QuizKit.show;
import static com.nexus.desktop.quizzes.QuizKit.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.lecturer.LecturerQuizAnalyticsScreen;
import com.nexus.desktop.lecturer.LecturerQuizBuilderScreen;
import com.nexus.desktop.lecturer.LecturerQuizDetailScreen;
import com.nexus.desktop.lecturer.LecturerQuizResultsScreen;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.LecturerQuizBuilderService;
import com.nexus.desktop.services.LecturerQuizBuilderService.OptionInput;
import com.nexus.desktop.services.LecturerQuizBuilderService.QuestionDto;
import com.nexus.desktop.services.NotificationApiService;
import com.nexus.desktop.services.QuizAttemptService;
import com.nexus.desktop.student.StudentQuizResultScreen;
import com.nexus.desktop.ui.NavigationController;

import java.util.List;
import java.util.Map;

import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The lecturer's quiz builder, lifecycle, questions, grading, results, analytics and export. */
class LecturerQuizzesTest {

    /**
     * Set once in fx() and used by every test.
     */
    private static LecturerQuizBuilderService builder;

    @BeforeAll
    static void fx() {
        TestSupport.fx();
        CacheService.get().initialize();
        builder = LecturerQuizBuilderService.get();
    }

    private static LecturerQuizBuilderService.QuizDetailDto detail(long id) {
        // Reads the quiz as the signed-in user and unwraps its data.
        return builder.show(id).getBody().data();
    }

    @Test
    void theBuilderListsMyQuizzes() {
        // nanoTime keeps titles distinct between tests and runs that share the stub's store.
        String title = "Listed " + System.nanoTime();
        quiz(title, null, 20, false, false);
        QuizKit.shell();
        show(onFx(() -> new LecturerQuizBuilderScreen()));
        // Passes once any table on the builder screen lists the new quiz as a draft.
        waitUntil("list", () -> ((LecturerQuizBuilderScreen) NavigationController.get().getCurrentScreen())
                .lookupAll(".table-view").stream().map(t -> (javafx.scene.control.TableView<?>) t)
                .anyMatch(t -> t.getItems().stream().anyMatch(q -> q instanceof LecturerQuizBuilderService.QuizDto d
                        && title.equals(d.title()) && "draft".equals(d.status()))));
    }

    @Test
    void settingsAndQuestionsCanBeEditedReorderedAndRemoved() {
        long id = quiz("Draft " + System.nanoTime(), null, 20, false, false);
        var settings = new LecturerQuizBuilderService.UpdateQuizRequest("Renamed", "d", "i", 15, 2, null, null,
                true, false, "immediately", "manual");
        // The new settings include the title Renamed and two allowed attempts, both read back
        // below.
        assertTrue(builder.update(id, settings).isSuccess());
        List<QuestionDto> questions = detail(id).questions();
        QuestionDto choice = questions.get(0);
        // Turns the first question into a multiple-choice question with two correct options out of
        // three.
        assertTrue(builder.updateQuestion(id, choice.id(), new LecturerQuizBuilderService.AddQuestionRequest(
                "Pick evens", "multiple_choice", 4, null,
                List.of(new OptionInput("2", true), new OptionInput("3", false), new OptionInput("4", true)))).isSuccess());
        // Putting the second question's id first swaps them, so the list reads "Why?" then "Pick
        // evens".
        assertTrue(builder.reorderQuestions(id, List.of(questions.get(1).id(), choice.id())).isSuccess());

        var quiz = detail(id);
        assertEquals("Renamed", quiz.title());
        assertEquals(2, quiz.attemptsAllowed());
        assertEquals(List.of("Why?", "Pick evens"), quiz.questions().stream().map(QuestionDto::text).toList());
        assertEquals(2, quiz.questions().get(1).options().stream().filter(LecturerQuizBuilderService.OptionDto::isCorrect).count());
        // Deleting the edited question leaves one question.
        assertTrue(builder.deleteQuestion(id, choice.id()).isSuccess());
        assertEquals(1, detail(id).questionsCount());
        var invalid = builder.addQuestion(id, new LecturerQuizBuilderService.AddQuestionRequest("One option", "single_choice",
                1, 0, List.of(new OptionInput("only", true))));
        // A choice question with a single option is refused with this exact message.
        assertEquals("A choice question needs at least two options.", invalid.getErrorMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aQuestionIsEditedFromManageQuestions() {
        String title = "Managed " + System.nanoTime();
        long id = quiz(title, null, 20, false, false);
        QuizKit.shell();
        show(onFx(() -> new LecturerQuizBuilderScreen()));
        TableView<LecturerQuizBuilderService.QuizDto> quizzes =
                onFx(() -> (TableView<LecturerQuizBuilderService.QuizDto>) QuizKit.current().lookup(".table-view"));
        // Selects the quiz row, opens Manage Questions and presses Edit on its question.
        clickRow(quizzes, q -> q.id() == id);
        menu("Manage Questions");
        click("Edit");
        // The question dialog opens once the list has closed, and the program keeps answering.
        waitUntil("question dialog", () -> button("Save").isPresent());
        // The first text area in the dialog's scene holds the question text.
        runFx(() -> ((TextArea) button("Save").orElseThrow().getScene().lookup(".text-area")).setText("2+2, edited?"));
        click("Save");
        waitUntil("saved", () -> List.of("2+2, edited?", "Why?").equals(detail(id).questions().stream()
                .map(QuestionDto::text).toList()));
        clickRow(quizzes, q -> q.id() == id);
        menu("Manage Questions");
        // Reopening the list must show the edited text; Close then dismisses it.
        waitUntil("edited question listed", () -> TestSupport.allWindowsText().contains("2+2, edited?"));
        click("Close");
    }

    @Test
    void theLifecycleRunsFromDraftToDeleted() {
        String title = "Lifecycle " + System.nanoTime();
        // This quiz is active at once, so the student's next poll carries a popup naming it.
        long id = quiz(title, null, 20, true, true);
        assertEquals("active", detail(id).status());
        signIn(STUDENT);
        assertTrue(NotificationApiService.get().poll().getBody().data().quizPopups().stream()
                .anyMatch(p -> ("New quiz: " + title).equals(p.title()) && p.quizId() == id));
        // Only the quiz's group managers may change it.
        var denied = builder.close(id);
        // The refusal counts as unauthorized and carries status 403.
        assertTrue(denied.isUnauthorized());
        assertEquals(403, denied.getStatusCode());

        signIn(LECTURER);
        // The lifecycle runs close, release results, archive, then delete, after which the quiz
        // can no longer be shown.
        assertEquals("Quiz closed.", builder.close(id).getBody().message());
        assertEquals("closed", detail(id).status());
        assertTrue(builder.releaseResults(id).isSuccess());
        builder.archive(id);
        assertEquals("archived", detail(id).status());
        assertTrue(builder.delete(id).isSuccess());
        assertFalse(builder.show(id).isSuccess());
    }

    @Test
    void gradingFromTheResultsListThenAnalyticsExportAndTheStudentsReview() {
        String title = "Graded " + System.nanoTime();
        long id = quiz(title, null, 20, true, false);
        List<QuestionDto> questions = detail(id).questions();
        signIn(STUDENT);
        QuizAttemptService.get().start(id);
        // The student picks the first question's second option and answers "Why?" with free text.
        QuizAttemptService.get().submit(id, Map.<String, Object>of(String.valueOf(questions.get(0).id()),
                questions.get(0).options().get(1).id(), String.valueOf(questions.get(1).id()), "Counting."));

        signIn(LECTURER);
        QuizKit.shell();
        show(onFx(() -> new LecturerQuizResultsScreen(id, title)));
        click("Grade");
        // Grade opens the quiz's detail screen along with a dialog that holds Save Grade.
        waitUntil("grading dialog", () -> NavigationController.get().getCurrentScreen() instanceof LecturerQuizDetailScreen
                && button("Save Grade").isPresent());
        assertEquals(title, onFx(() -> ((Labeled) QuizKit.current().lookup(".nexus-screen-title")).getText()));
        // Two score spinners: the choice answer keeps its automatic 2 marks, the text one gets 2.5.
        runFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                        && w.getScene().getRoot().lookupAll(".spinner").size() == 2).findFirst().orElseThrow()
                .getScene().getRoot().lookupAll(".spinner").stream().skip(1)
                .forEach(s -> ((Spinner<?>) s).increment(5)));
        click("Save Grade");
        waitUntil("graded", () -> text().contains("Grade saved for Sam Student."));
        // Once saved, no attempt of this quiz waits for grading.
        assertTrue(builder.pendingGrading(id).getBody().data().isEmpty());

        var row = builder.results(id, "sam", "submitted_at", "desc", 1).getBody().data().get(0);
        // 4.5 is the automatic 2 plus the manual 2.5, out of 5 total marks, which analytics and
        // the review show as 90.0%.
        assertEquals(4.5, row.score());
        assertFalse(row.needsManualGrading());
        var export = builder.exportData(id).getBody();
        assertEquals(5, export.totalMarks());
        assertEquals("student@nexus.test", export.data().get(0).studentEmail());
        show(onFx(() -> new LecturerQuizAnalyticsScreen(id, title)));
        waitUntil("analytics", () -> text().contains("90.0%") && text().contains("Why?"));

        // Releasing results lets the student open the review of the graded attempt.
        builder.releaseResults(id);
        signIn(STUDENT);
        show(onFx(() -> new StudentQuizResultScreen(id)));
        waitUntil("review", () -> text().contains("Question Review") && text().contains("90.0%"));
    }
}
