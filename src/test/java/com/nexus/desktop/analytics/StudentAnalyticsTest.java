/*
 * Writes a student's activity into the store at chosen ages, signs the student in, and checks the
 * analytics report in the 30-day and 7-day windows. The expected topic counts are computed from
 * the same store. It also checks the export data and the presentation-mode toggle. A second test
 * dismisses and opens Learning Assistant suggestions, then syncs and checks that the open was
 * queued as an action that reached the synced state.
 */
package com.nexus.desktop.analytics;

import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.button;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.cardButton;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.content;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.figure;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.find;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.fire;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.quizTaken;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.reply;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.signInThroughApp;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.store;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.api.dto.analytics.StudentAnalyticsExportDto;
import com.nexus.desktop.models.PendingActionStatus;
import com.nexus.desktop.services.AnalyticsApiService;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.PendingActionService;
import com.nexus.desktop.student.StudentTopicDetailScreen;
import com.nexus.desktop.ui.NavigationController;

import java.time.Duration;
import java.time.Instant;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** My analytics and the Learning Assistant, from the student shell's shortcuts. */
class StudentAnalyticsTest {

    @BeforeAll
    static void startToolkit() {
        TestSupport.fx();
    }

    @Test
    void myAnalyticsFollowWhatTheStudentDidInEachWindowAndPresent() {
        // One instant from the store's clock anchors every row here, so ages such as 120 seconds
        // or 20 days are measured against the store's own now.
        Instant now = store().now();
        topic(1, 3, "Fresh testing topic", now.minusSeconds(120));
        reply(3, 3, now.minusSeconds(60));
        // Twenty days old, so it is inside the 30-day window and outside the 7-day one; its title
        // appearing or vanishing shows which window is on screen.
        topic(1, 3, "Older design topic", now.minus(Duration.ofDays(20)));
        // Scored 3 of 4 and submitted a minute before now, so it counts in both windows and shows
        // as 75%.
        quizTaken(1, 3, "Testing quiz", 3, 4);
        Stage stage = signInThroughApp(STUDENT);

        fire(stage, "#analyticsShortcutButton");
        waitUntil("30-day analytics", () -> content(stage).contains("Older design topic"));
        String month = content(stage);
        // The 30-day and 7-day attempt counts differ by one, so one counted attempt is between 7
        // and 30 days old.
        assertEquals(2, figure(month, "Quiz Attempts"));
        // The expected count comes from the store rather than a fixed number, because the user may
        // already have topics there.
        assertEquals(topicsBy(3, now.minus(Duration.ofDays(30))), figure(month, "Topics Created"));

        runFx(() -> find(stage.getScene().getRoot(), ComboBox.class, c -> c.getItems().contains(90)).setValue(7));
        waitUntil("7-day analytics", () -> content(stage).contains("Fresh testing topic")
                && !content(stage).contains("Older design topic"));
        String week = content(stage);
        assertEquals(1, figure(week, "Quiz Attempts"));
        assertEquals(topicsBy(3, now.minus(Duration.ofDays(7))), figure(week, "Topics Created"));
        // 3 / 4 = 0.75 is shown as 75%.
        assertTrue(week.contains("Testing quiz - 75%"), week);

        // Queried with the same 7-day window, the export must agree with the screen's single
        // attempt.
        StudentAnalyticsExportDto.Data export = AnalyticsApiService.get().getStudentExportData(7).getBody().data();
        assertEquals("Sam Student", export.studentName());
        assertEquals(1, export.summary().quizAttemptsCount());

        // Presentation Mode toggles full screen, so the second fire must bring the stage back to
        // windowed.
        Button present = onFx(() -> button(stage.getScene().getRoot(), "Presentation Mode"));
        runFx(present::fire);
        waitUntil("full screen", stage::isFullScreen);
        runFx(present::fire);
        waitUntil("windowed", () -> !stage.isFullScreen());
        runFx(stage::close);
    }

    @Test
    void learningAssistantOpensAndDismissesThroughTheSync() {
        // Wall-clock start, used below to pick out only the actions created during this test.
        Instant start = Instant.now();
        topic(1, 4, "Ada asks about mocks", store().now());
        Stage stage = signInThroughApp(STUDENT);

        fire(stage, "#assistantShortcutButton");
        waitUntil("panel", () -> content(stage).contains("Ada asks about mocks"));
        String panel = content(stage);
        assertTrue(panel.contains("Discussions to join") && panel.contains("Topics for you")
                && panel.contains("Course groups") && panel.contains("Continue learning"), panel);

        runFx(cardButton(stage, "Ada asks about mocks", "Dismiss")::fire);
        // Waiting for another card as well as for the dismissed one's absence avoids reading a
        // panel that is still rebuilding.
        waitUntil("dismissed and reloaded", () -> content(stage).contains("Welcome to Nexus")
                && !content(stage).contains("Ada asks about mocks"));

        runFx(cardButton(stage, "Welcome to Nexus", "Open")::fire);
        // The check runs right after the FX task, so opening the suggestion must navigate within
        // the fire call.
        assertInstanceOf(StudentTopicDetailScreen.class, onFx(() -> NavigationController.get().getCurrentScreen()));
        // Called off the FX thread; the check follows directly, so the click action must be synced
        // by the time syncNow returns.
        CacheService.get().syncNow();
        assertTrue(PendingActionService.get().getAllActions().stream().anyMatch(a -> a.payloadJson().contains("\"click\"")
                && a.createdAt().isAfter(start) && a.status() == PendingActionStatus.SYNCED));
        runFx(stage::close);
    }

    /** Topics the user created since the instant, as the stand-in holds them. */
    private static double topicsBy(long userId, Instant since) {
        // Counts topics created strictly after since; it returns a double so it compares with
        // figure's value.
        return store().table("topics").where(t -> t.num("user_id") == userId && t.time("created_at").isAfter(since)).size();
    }
}
