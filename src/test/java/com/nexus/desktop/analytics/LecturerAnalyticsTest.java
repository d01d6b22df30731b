/*
 * Signs a lecturer in through the login screen and checks the live analytics report as its
 * course-group and day-window filters change. It then checks the export data from the analytics
 * service, and that the reports screen shows the summary to a lecturer but refuses an admin. A
 * second test writes an unanswered topic into the store, refreshes the Teaching Assistant and
 * watches its suggestion text change after a reply. It then dismisses that suggestion. Every test
 * opens and closes its own stage and also relies on rows already in the stub's store.
 */
package com.nexus.desktop.analytics;

import static com.nexus.desktop.TestSupport.ADMIN;
import static com.nexus.desktop.TestSupport.LECTURER;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.signIn;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.textOf;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.button;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.cardButton;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.content;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.figure;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.find;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.fire;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.reply;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.signInThroughApp;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.store;
import static com.nexus.desktop.analytics.AnalyticsTestSupport.topic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.api.dto.analytics.LecturerAnalyticsExportDto;
import com.nexus.desktop.lecturer.LecturerAnalyticsSummaryScreen;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.services.AnalyticsApiService;
import com.nexus.desktop.support.ReportsScreen;

import java.time.Duration;
import java.time.Instant;

import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The lecturer reports and their export, and the Teaching Assistant, from the lecturer shell. */
class LecturerAnalyticsTest {

    @BeforeAll
    static void startToolkit() {
        // Starts the JavaFX toolkit once for the class, before any stage is made.
        TestSupport.fx();
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportsForAllGroupsAndOneGroupInEachWindowAndTheirExport() {
        // A topic ten days old falls inside the 30-day window but outside the 7-day one, which is
        // why Discussions drops from 2 to 1 below.
        topic(2, 4, "Ada on hash maps", store().now().minus(Duration.ofDays(10)));
        Stage stage = signInThroughApp(LECTURER);

        fire(stage, "#analyticsShortcutButton");
        waitUntil("all groups", () -> content(stage).contains("Lecturer Live Analytics"));
        // With no group chosen, the report covers two course groups.
        assertEquals(2, figure(content(stage), "Course Groups"));

        // The group picker is told apart by its prompt text; matching the raw ComboBox type is why
        // the method suppresses unchecked warnings.
        ComboBox<CachedCourseGroup> groups = onFx(() -> find(stage.getScene().getRoot(), ComboBox.class,
                c -> "All Course Groups".equals(c.getPromptText())));
        CachedCourseGroup dataStructures = onFx(() -> groups.getItems().stream()
                .filter(g -> g.name().equals("Data Structures")).findFirst().orElseThrow());
        runFx(() -> groups.setValue(dataStructures));
        // The " | " on both sides keeps a count such as 10 from matching the one-group figure.
        waitUntil("one group, 30 days", () -> content(stage).contains("| Course Groups | 1 |"));
        System.out.println("DEBUG " + content(stage));
        assertEquals(2, figure(content(stage), "Discussions"));

        // The window picker is the combo box whose items include 90; its "last 7 days" text marks
        // that the report reloaded for the new window.
        runFx(() -> find(stage.getScene().getRoot(), ComboBox.class, c -> c.getItems().contains(90)).setValue(7));
        waitUntil("one group, 7 days", () -> content(stage).contains("last 7 days"));
        assertEquals(1, figure(content(stage), "Discussions"));

        // Queried with the group's server id and the same 7 days, so the export is checked against
        // the same filter as the screen.
        LecturerAnalyticsExportDto.Data export = AnalyticsApiService.get()
                .getLecturerExportData(dataStructures.serverId(), 7).getBody().data();
        assertEquals("Dr. Leo Lecturer", export.lecturerName());
        assertEquals(1, export.summary().courseGroups());
        assertEquals("Ada Peer", export.topStudents().get(0).studentName());

        // A ReportsScreen built while the lecturer's session holds puts the summary screen in its
        // center.
        assertInstanceOf(LecturerAnalyticsSummaryScreen.class, onFx(() -> new ReportsScreen().getCenter()));
        runFx(stage::close);
        // The admin signs in without the login screen, so the next ReportsScreen is built under
        // the admin session.
        signIn(ADMIN);
        assertTrue(onFx(() -> textOf(new ReportsScreen())).contains("Access denied"));
    }

    @Test
    void teachingAssistantRefreshesAndForgetsADismissedSuggestion() {
        Stage stage = signInThroughApp(LECTURER);
        fire(stage, "#assistantShortcutButton");
        waitUntil("assistant", () -> content(stage).contains("Course health"));

        // Written after the assistant loaded, so the next assertion shows the panel does not pick
        // it up until Refresh.
        long topicId = topic(1, 4, "Ada cannot get Maven to run", store().now()).id();
        assertFalse(content(stage).contains("Ada cannot get Maven to run"));
        // The button is found in one FX task and fired in a second.
        runFx(onFx(() -> button(stage.getScene().getRoot(), "Refresh"))::fire);
        waitUntil("refreshed", () -> content(stage).contains("Ada cannot get Maven to run"));
        assertTrue(content(stage).contains("Nobody has replied to this topic yet."));

        // A reply by another user changes the suggestion's reason text rather than removing the
        // card.
        reply(topicId, 3, store().now());
        runFx(onFx(() -> button(stage.getScene().getRoot(), "Refresh"))::fire);
        waitUntil("figures updated", () -> content(stage).contains("1 recent reply and no answer from a lecturer yet."));

        runFx(cardButton(stage, "Ada cannot get Maven to run", "Dismiss")::fire);
        // Also waiting for "Course health" shows the panel rebuilt, rather than being empty in the
        // middle of a reload.
        waitUntil("dismissed", () -> content(stage).contains("Course health")
                && !content(stage).contains("Ada cannot get Maven to run"));
        runFx(stage::close);
    }
}
