/*
 * Runs the whole application as a student while two quizzes are due, and checks the shell's
 * due-quiz handling. The sidebar locks on a quiz's detail screen. The queued new-quiz popups show
 * one at a time, newest first. Once an attempt has rendered, the sidebar unlocks and the periodic
 * check leaves the attempt running. windows() gathers the text of every showing window, so popups
 * in their own windows are seen. The test ends by submitting both quizzes.
 */
package com.nexus.desktop.quizzes;

import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.launchApp;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.signIn;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.quizzes.QuizKit.click;
import static com.nexus.desktop.quizzes.QuizKit.quiz;
import static com.nexus.desktop.quizzes.QuizKit.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.controllers.MainShellController;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.services.QuizAttemptService;
import com.nexus.desktop.student.StudentQuizAttemptScreen;
import com.nexus.desktop.student.StudentQuizDetailScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.SceneManager;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** A due quiz locks the student's sidebar, each queued quiz popup shows, and a running attempt is left alone. */
class StudentShellQuizTest {

    /** The text of every showing window; call on the FX thread. */
    private static String windows() {
        // Each window's text is followed by a newline, so the contains checks cannot match across
        // two windows.
        StringBuilder sb = new StringBuilder();
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null) {
                sb.append(TestSupport.textOf(w.getScene().getRoot())).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Before the shell exists there is no active instance, and that case counts as unlocked.
     */
    private static boolean locked() {
        MainShellController shell = MainShellController.getActiveInstance();
        return shell != null && shell.isSidebarLocked();
    }

    @Test
    void aDueQuizLocksTheSidebarAndEachQueuedPopupShows() {
        TestSupport.fx();
        // nanoTime suffixes keep both titles unique, so popup text from earlier runs or tests
        // cannot satisfy the waits.
        String first = "Due first " + System.nanoTime();
        String second = "Due second " + System.nanoTime();
        // Two hours ahead makes both quizzes due, and neither closes while the test runs.
        Instant close = Instant.now().plus(Duration.ofHours(2));
        // Passing true for popups leaves the notifications unread, so each quiz queues a popup
        // when the shell starts.
        long a = quiz(first, close, 20, true, true);
        long b = quiz(second, close, 20, true, true);
        launchApp();
        // The login screen must be showing before the shell replaces it.
        waitUntil("login", () -> windows().contains("Welcome back"));
        signIn(STUDENT);
        // The student is already signed in through the service, so the shell is shown directly,
        // skipping the login form.
        runFx(() -> SceneManager.get().showShell(UserRole.STUDENT));

        waitUntil("locked on the due quiz", () -> locked()
                && NavigationController.get().getCurrentScreen() instanceof StudentQuizDetailScreen);
        // The quiz created second is expected to pop up first. Cancelling it must bring up the
        // other quiz's popup next.
        waitUntil("newest popup", () -> windows().contains("New quiz: " + second));
        click("Cancel");
        waitUntil("next queued popup", () -> windows().contains("New quiz: " + first));
        // Start Quiz in the popup is expected to close every popup and lead to the first quiz's
        // details.
        click("Start Quiz");
        waitUntil("quiz details", () -> !windows().contains("New quiz: ") && text().contains(first));
        click("Take Quiz");
        click("Yes");
        // The sidebar may unlock only once the attempt's questions have rendered, not when Take
        // Quiz is confirmed.
        waitUntil("unlocked once the questions render", () -> !locked()
                && NavigationController.get().getCurrentScreen() instanceof StudentQuizAttemptScreen
                && text().contains("In progress"));
        // The shell checks for due quizzes every 30 s; the second one must not replace the running attempt.
        TestSupport.sleep(33_000);
        // 33 seconds covers at least one 30-second check, and the attempt screen must still be
        // current and unlocked afterwards.
        assertTrue(onFx(() -> !locked() && NavigationController.get().getCurrentScreen() instanceof StudentQuizAttemptScreen
                && text().contains("Quiz in progress")), "the attempt keeps running past the due-quiz check");

        // Nothing stays due, so this shell's pollers leave later tests alone.
        QuizAttemptService.get().submit(a, Map.of());
        // Quiz b was never started from the screens, so it has to be started before it can be
        // submitted. Quiz a already has the attempt opened above.
        QuizAttemptService.get().start(b);
        QuizAttemptService.get().submit(b, Map.of());
    }
}
