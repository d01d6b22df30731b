/*
 * Drives the student's quiz screens against the stub store. In each test the lecturer builds a
 * quiz through QuizKit.quiz, then the student signs in and a fresh shell without pollers opens,
 * and screens are navigated directly with QuizKit.show. Controls are changed on the FX thread
 * through runFx and onFx, while waitUntil polls the rendered text until the screen reaches the
 * expected state. The first test lists, starts, autosaves, resumes and submits a quiz. The other
 * two expect an automatic submission, once when another window takes the focus and once when the
 * close time passes.
 */
package com.nexus.desktop.quizzes;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.QuizAttemptService;
import com.nexus.desktop.services.QuizResultService;
import com.nexus.desktop.student.StudentMyQuizzesScreen;
import com.nexus.desktop.student.StudentQuizAttemptScreen;
import com.nexus.desktop.student.StudentQuizDetailScreen;
import com.nexus.desktop.student.StudentQuizResultScreen;
import com.nexus.desktop.ui.NavigationController;

import java.time.Instant;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The student's quiz list, details, attempts (resume, submit, deadline, switching away) and result. */
class StudentQuizzesTest {

    /**
     * Runs once before any test: prepares JavaFX through TestSupport and initializes the cache
     * service before any screen is built.
     */
    @BeforeAll
    static void fx() {
        TestSupport.fx();
        CacheService.get().initialize();
    }

    /**
     * Reads NavigationController state, so like QuizKit.text() it is used inside waitUntil
     * conditions.
     */
    private static boolean onScreen(Class<?> type) {
        return type.isInstance(NavigationController.get().getCurrentScreen());
    }

    /** A node of the current screen; call on the FX thread. */
    private static <T extends Node> T node(Class<T> type, String text) {
        // lookupAll("*") yields the root and every descendant. A node matches on its type alone
        // when text is null, otherwise it must be a Labeled whose text equals text exactly. The
        // first match in lookup order is returned, and orElseThrow fails the test when none
        // exists.
        return NavigationController.get().getCurrentScreen().lookupAll("*").stream()
                .filter(n -> type.isInstance(n) && (text == null || n instanceof javafx.scene.control.Labeled l
                        && text.equals(l.getText())))
                .map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void listsStartsResumesAndSubmitsAQuiz() {
        // The nanoTime suffix keeps the title unique, so the contains(title) check cannot match a
        // quiz left in the shared store by another test.
        String title = "Resume me " + System.nanoTime();
        // Passing no close time means the quiz is never due. Passing false for popups marks its
        // notifications read, so no popup window covers the screens.
        long id = quiz(title, null, 30, true, false);
        signIn(STUDENT);
        QuizKit.shell();
        show(onFx(StudentMyQuizzesScreen::new));
        // The list counts as loaded only once the Available section and this quiz's title are both
        // rendered.
        waitUntil("my quizzes", () -> text().contains("Available (") && text().contains(title));

        show(onFx(() -> new StudentQuizDetailScreen(1L, id)));
        // Take Quiz opens a confirmation. Because click fires on a later pulse, the test thread
        // can go on to find Yes in that dialog's window.
        click("Take Quiz");
        click("Yes");
        waitUntil("questions", () -> onScreen(StudentQuizAttemptScreen.class) && text().contains("In progress"));
        // Chooses the correct option and fills the text question in one FX call, so both edits
        // reach the screen before autosave is awaited.
        runFx(() -> {
            node(RadioButton.class, "4").setSelected(true);
            node(TextArea.class, null).setText("Because it adds up.");
        });
        // Waiting for Saved ensures the answers are stored before the screen is replaced.
        // Otherwise the resume check below would have nothing to restore.
        waitUntil("autosave", () -> text().contains("Saved"));

        // A fresh detail screen for a quiz with an attempt in progress is expected to offer
        // Continue Quiz instead of Take Quiz.
        show(onFx(() -> new StudentQuizDetailScreen(1L, id)));
        click("Continue Quiz");
        waitUntil("resumed", () -> onScreen(StudentQuizAttemptScreen.class) && text().contains("In progress"));
        // The resumed screen must restore both autosaved answers: option 4 selected and the exact
        // text typed earlier.
        assertTrue(onFx(() -> node(RadioButton.class, "4").isSelected()));
        assertEquals("Because it adds up.", onFx(() -> node(TextArea.class, null).getText()));

        click("Submit Quiz");
        // Once OK is showing, the confirmation is open but the attempt has not been submitted yet.
        waitUntil("confirmation", () -> button("OK").isPresent());
        // The screen's own confirmation takes the focus, but is not switching away.
        assertEquals("in_progress", QuizAttemptService.get().status(id).getBody().status());
        click("OK");
        // After confirming, the result screen shows Grading Pending rather than a score, as the
        // test expects for a submission that contains a text answer.
        waitUntil("pending result", () -> onScreen(StudentQuizResultScreen.class) && text().contains("Grading Pending"));
    }

    @Test
    void switchingToAnotherWindowAutoSubmits() {
        // The quiz is never due and its popups are read, so only the focus change can end the
        // attempt.
        long id = quiz("Stay here " + System.nanoTime(), null, 30, true, false);
        signIn(STUDENT);
        QuizKit.shell();
        // Opening the attempt screen directly skips the detail screen and its Take Quiz
        // confirmation.
        show(onFx(() -> new StudentQuizAttemptScreen(id)));
        waitUntil("questions", () -> text().contains("In progress"));
        // A second stage that shows and requests focus draws the focus away from the shell window,
        // which the attempt screen treats as leaving the quiz.
        Stage other = onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new Label("Another application"), 200, 100));
            stage.show();
            stage.requestFocus();
            return stage;
        });
        waitUntil("auto-submitted", () -> onScreen(StudentQuizResultScreen.class));
        // The extra stage is closed so it stays out of later window searches.
        runFx(other::close);
        assertTrue(QuizResultService.get().getResult(id).getBody().isAutoSubmitted());
    }

    @Test
    void theDeadlineAutoSubmits() {
        // The close time is 6 seconds away, far earlier than the 30-minute limit, so the close
        // time is what ends the attempt. The pollerless shell from QuizKit.shell runs no due-quiz
        // check that could interfere.
        long id = quiz("Short " + System.nanoTime(), Instant.now().plusSeconds(6), 30, true, false);
        signIn(STUDENT);
        QuizKit.shell();
        show(onFx(() -> new StudentQuizAttemptScreen(id)));
        waitUntil("timer ran out", () -> onScreen(StudentQuizResultScreen.class)
                && text().contains("auto-submitted when the timer ran out"));
    }
}
