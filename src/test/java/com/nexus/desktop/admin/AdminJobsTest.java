/*
 * Drives the admin screens from start to finish against the stub server. Each test acts on the
 * running program as a user would, through buttons, context menus, dialogs and key presses. It
 * then checks both the screen's text or tables and the stub store's rows. FreshStart resets the
 * stub only once per class, so the store changes made by one test here are still present in the
 * tests that follow. Expected figures are computed from the store at the time of checking, not
 * hard-coded.
 */
package com.nexus.desktop.admin;

import com.nexus.desktop.api.dto.admin.AdminUserDto;
import com.nexus.desktop.api.dto.admin.ModerationCenterEnvelope.ModerationAiQueueItemDto;
import com.nexus.desktop.api.dto.admin.ModerationCenterEnvelope.ModerationReportDto;
import com.nexus.desktop.api.dto.admin.SystemHealthEnvelope.RecommendationEngineCardDto;
import com.nexus.desktop.services.AdminTopicActionService.AdminTopicDto;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.stub.Store;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import static com.nexus.desktop.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** The admin home, users, moderation centre, system health, live and recommendation analytics, topics. */
class AdminJobsTest extends AdminSupport {

    /**
     * Asserts the very same node instance is shown again, so going back must restore the earlier
     * screen object rather than build a new one.
     */
    private static void back(Node expected) {
        runFx(() -> NavigationController.get().goBack());
        assertSame(expected, screen());
    }

    /**
     * The card label is also the assertion message, so a failure names the card that opened the
     * wrong screen.
     */
    private static void opens(Node from, String card, Class<?> screenClass) {
        Button b = button(from, card);
        runFx(b::fire);
        assertInstanceOf(screenClass, screen(), card);
    }

    @Test
    void homeShowsLiveCountsEveryCardOpensItsScreenAndRecalculationReports() throws Exception {
        // Adds one student topic and one lecturer group topic first, so the home counts include
        // data created after seeding.
        call(STUDENT, "POST", "/topics", "{\"title\":\"Exam swap\",\"content\":\"Swapping notes for the exam.\"}");
        call(LECTURER, "POST", "/course-groups/1/topics", "{\"title\":\"Week 2\",\"content\":\"Read chapter two.\"}");
        nav("Home");
        waitUntil("new home", () -> screen() instanceof AdminHomeScreen);
        Node home = screen();
        // The expected figures are read from the store right now; " | " is textOf's separator.
        // With 7 users and 2 signed in, one label reads "7 users" and the next "2 active now", and
        // the text must contain "7 users | 2 active now".
        long users = store().table("users").all().size();
        long sessions = store().signedInUserIds().size();
        long pending = store().table("flags").where(f -> "pending".equals(f.str("status"))).size();
        waitUntil("live counts", () -> textOf(home).contains(users + " users | " + sessions + " active now")
                && textOf(home).contains(pending + " reports need review"));

        // Each card is opened from home and followed by a return to the same home node, so the
        // order of Map.of does not matter.
        for (Map.Entry<String, Class<?>> card : Map.<String, Class<?>>of("Users", AdminUsersScreen.class, "Topics", AdminTopicsScreen.class,
                "System Health", AdminSystemHealthScreen.class, "Analytics", AdminAnalyticsScreen.class,
                "Moderation Queue", AdminModerationCenterScreen.class,
                "Recommendation Ops", AdminRecommendationAnalyticsScreen.class).entrySet()) {
            opens(home, card.getKey(), card.getValue());
            back(home);
        }
        // Each of these cards is expected to open the web console screen, not a native one.
        for (String card : List.of("Lecturer Approvals", "Support Inbox", "Failed Jobs", "Topic Console", "Course Groups",
                "Quizzes", "New Announcement", "Categories & Keywords", "Audit & Logs", "Moderation Policy",
                "Archive & Recovery", "Desktop Release")) {
            opens(home, card, AdminWebConsoleScreen.class);
            back(home);
        }

        later(button(home, "Recalculate Participation")::fire);
        // Answers the confirmation first and then the result dialog. The store must then hold a
        // participation_score on at least one member.
        press(dialog("Recalculate participation scores"), "Yes");
        press(dialog("Participation recalculated for"), "OK");
        assertFalse(store().table("members").where(m -> m.containsKey("participation_score")).isEmpty());
    }

    @Test
    void usersAreListedFilteredAndEachActionChangesTheAccount() throws Exception {
        // Signs Ada in, so that blacklisting her later can be seen to end her session.
        call("ada@nexus.test", "GET", "/user", "");
        nav("Users");
        waitUntil("users screen", () -> screen() instanceof AdminUsersScreen);
        Node screen = screen();
        TableView<AdminUserDto> table = table(screen);
        waitUntil("all users", () -> table.getItems().size() == store().table("users").all().size());
        // The status label is found by its "user(s)" suffix. The listener records every text it
        // shows, because action messages are soon replaced by the reloaded count.
        Label status = onFx(() -> screen.lookupAll(".label").stream().map(n -> (Label) n)
                .filter(l -> l.getText() != null && l.getText().endsWith("user(s)")).findFirst().orElseThrow());
        List<String> messages = new ArrayList<>();
        runFx(() -> status.textProperty().addListener((o, was, now) -> messages.add(now)));

        search(screen, "ada");
        // Searching "ada" must leave only user 4.
        waitUntil("search", () -> table.getItems().size() == 1 && table.getItems().get(0).id() == 4);
        search(screen, "");
        waitUntil("search cleared", () -> table.getItems().size() == store().table("users").all().size());
        @SuppressWarnings("unchecked")
        ComboBox<String> statusFilter = onFx(() -> (ComboBox<String>) screen.lookup(".combo-box"));
        runFx(() -> statusFilter.setValue("blacklisted"));
        // The non-empty check keeps allMatch from passing on an empty table.
        waitUntil("status filter", () -> !table.getItems().isEmpty()
                && table.getItems().stream().allMatch(u -> "blacklisted".equals(u.status())));
        runFx(() -> statusFilter.setValue("All statuses"));
        waitUntil("unfiltered", () -> table.getItems().size() == store().table("users").all().size());

        clickRow(table, u -> u.id() == 4);
        menu("Change Status");
        DialogPane change = dialog("currently active");
        // The third status option is expected to be blacklisted, as the next wait checks.
        runFx(() -> ((ComboBox<?>) change.lookup(".combo-box")).getSelectionModel().select(2));
        press(change, "Save");
        waitUntil("blacklisted in list", () -> table.getItems().stream().anyMatch(u -> u.id() == 4 && "blacklisted".equals(u.status())));
        // Blacklisting must drop Ada's session on the server, and her token then gets
        // "Unauthenticated".
        assertFalse(store().signedInUserIds().contains(4L));
        assertTrue(call("ada@nexus.test", "GET", "/user", "").contains("Unauthenticated"));

        String[][] lecturerSteps = {{"Resend Verification Email", "Verification email sent to pending@nexus.test."},
                {"Verify Lecturer", "Pat Pending is now a verified lecturer."},
                {"Revoke Lecturer Verification", "Lecturer verification revoked for Pat Pending."}};
        // The steps act on user 5 in this order: resend, then verify, then revoke, since revoking
        // needs a verified lecturer.
        for (String[] step : lecturerSteps) {
            clickRow(table, u -> u.id() == 5);
            menu(step[0]);
            waitUntil(step[1], () -> messages.contains(step[1]));
            // Waits for the reload before the next click, so a row is not clicked while the table
            // refills.
            waitUntil("reloaded", () -> status.getText().endsWith("user(s)"));
        }
        clickRow(table, u -> u.id() == 5);
        menu("Reject Lecturer Application");
        press(dialog("demoted to student"), "Yes");
        waitUntil("demoted", () -> table.getItems().stream().anyMatch(u -> u.id() == 5 && "student".equals(u.role())));

        // Ada must start with an avatar for the removal to be observable.
        assertNotNull(store().user(4).str("avatar_url"));
        clickRow(table, u -> u.id() == 4);
        menu("Delete Profile Picture");
        press(dialog("profile picture"), "Yes");
        waitUntil("picture removed", () -> messages.contains("Profile picture removed for Ada Peer."));
        assertNull(store().user(4).str("avatar_url"));

        clickRow(table, u -> u.id() == 6);
        menu("Delete User Account");
        press(dialog("Permanently delete"), "Yes");
        waitUntil("deleted", () -> messages.contains("User Bo Blocked deleted.")
                && table.getItems().stream().noneMatch(u -> u.id() == 6));
        // Deletion must both remove the row from the table and remove user 6 from the store.
        assertNull(store().user(6));
    }

    @Test
    void moderationCenterShowsStudentReportsAndEachReviewActsOnContentOrAuthor() throws Exception {
        // Signs the student in, so the later suspend can be seen removing that session.
        call(STUDENT, "GET", "/user", "");
        // Adds a pending harassment report by user 3 against topic 4. The report table must show
        // Sam Student reporting Ada Peer.
        store().table("flags").insert(Store.Row.of("reporter_id", 3L, "target_type", "topic", "target_id", 4L,
                "reason", "harassment", "details", "Rude replies.", "status", "pending", "created_at", Instant.now()));
        List<Store.Row> posts = new ArrayList<>();
        // Five replies by user 3, one for each review action below. Each is expected to get its
        // own ai_reviews row.
        for (int i = 0; i < 5; i++) {
            posts.add(reply(3, 2, "Reply " + i + ": who wants to cheat on the quiz?"));
        }
        // For an admin this top bar shortcut leads to the moderation centre, as the wait checks.
        topBar("#quizzesShortcutButton");
        waitUntil("moderation center", () -> screen() instanceof AdminModerationCenterScreen);
        Node screen = screen();
        waitUntil("tables", () -> screen.lookupAll(".table-view").size() == 2);
        List<Node> tables = onFx(() -> List.copyOf(screen.lookupAll(".table-view")));
        // The two tables are told apart by the first column header: "Reporter" marks the reports
        // table, and the other is the AI queue.
        Predicate<Node> reportsTable = n -> "Reporter".equals(((TableView<?>) n).getColumns().get(0).getText());
        @SuppressWarnings("unchecked")
        TableView<ModerationReportDto> reports = (TableView<ModerationReportDto>) tables.stream().filter(reportsTable).findFirst().orElseThrow();
        waitUntil("student report", () -> reports.getItems().stream().anyMatch(r -> "Sam Student".equals(r.reporter().name())
                && "Ada Peer".equals(r.reportedUser().name()) && "harassment".equals(r.reasonCategory())));
        // Selects the AI queue tab before clicking rows, because clickRow finds rendered row
        // cells.
        runFx(() -> ((TabPane) screen.lookup(".tab-pane")).getSelectionModel().select(1));
        @SuppressWarnings("unchecked")
        TableView<ModerationAiQueueItemDto> queue = (TableView<ModerationAiQueueItemDto>) tables.stream().filter(reportsTable.negate()).findFirst().orElseThrow();

        // Index i picks both the post and the action, and the combo is set by the action's
        // position in this list. The dialog's options must therefore come in the same order.
        List<String> actions = List.of("approve", "hide", "delete", "warn", "suspend");
        for (int i = 0; i < actions.size(); i++) {
            long postId = posts.get(i).id();
            Store.Row review = store().table("ai_reviews").first(x -> x.num("post_id") == postId);
            clickRow(queue, item -> item.id() == review.id());
            DialogPane dialog = dialog("AI decision: flagged");
            String action = actions.get(i);
            runFx(() -> ((ComboBox<?>) dialog.lookup(".combo-box")).getSelectionModel().select(actions.indexOf(action)));
            press(dialog, "Apply");
            // The review row is read live from the store. Its status must leave "pending", and its
            // item must disappear from the queue.
            waitUntil(action + " applied", () -> !"pending".equals(review.str("status"))
                    && queue.getItems().stream().noneMatch(item -> item.id() == review.id()));
        }
        // Post 0 was approved and stays visible, post 1 is hidden, and post 2 is removed from the
        // store. The warn and suspend steps act on the author, user 3.
        assertFalse(posts.get(0).bool("is_hidden"));
        assertTrue(posts.get(1).bool("is_hidden"));
        assertNull(store().table("posts").get(posts.get(2).id()));
        assertNotNull(store().table("notifications").first(n -> n.num("user_id") == 3 && "Moderation warning".equals(n.str("title"))));
        assertEquals("warned", store().user(3).str("status"));
        assertFalse(store().signedInUserIds().contains(3L));
    }

    @Test
    void systemHealthShowsServerTilesTablesAndTheLocalClientChecks() {
        // For an admin this shortcut leads to system health.
        topBar("#assistantShortcutButton");
        waitUntil("system health", () -> screen() instanceof AdminSystemHealthScreen);
        Node screen = screen();
        // "Updated " appears only once the data is in, along with all three tables.
        waitUntil("loaded", () -> textOf(screen).contains("Updated ") && screen.lookupAll(".table-view").size() == 3);
        @SuppressWarnings("unchecked")
        List<TableView<RecommendationEngineCardDto>> tables = onFx(() -> screen.lookupAll(".table-view").stream()
                .map(n -> (TableView<RecommendationEngineCardDto>) n).toList());
        assertTrue(tables.get(0).getItems().stream().anyMatch(c -> c.name().equals("In-memory store")));
        assertTrue(tables.get(1).getItems().stream().anyMatch(c -> c.name().equals("Rule engine")));
        List<RecommendationEngineCardDto> client = tables.get(2).getItems();
        // The client checks come in this fixed order. The API card's detail must name the stub's
        // base URL, which TestSupport set as api.base_url.
        assertEquals(List.of("Local Cache (SQLite)", "JavaFX Runtime", "API (Laravel)"),
                client.stream().map(RecommendationEngineCardDto::name).toList());
        assertEquals("healthy", client.get(0).status());
        assertTrue(client.get(2).detail().contains("localhost:" + stub().port() + "/api"));
    }

    @Test
    void liveAnalyticsSyncsQuickActionsNavigateAndPresentationModeGoesInAndOut() throws Exception {
        Node home = screen();
        opens(home, "Analytics", AdminAnalyticsScreen.class);
        Node screen = screen();
        // Uses a 30-day window, as the live snapshot does. If 12 stored topics fall in the window,
        // the text must contain "12 | new discussions".
        Instant since = Instant.now().minus(30, ChronoUnit.DAYS);
        Predicate<Store.Row> recent = t -> t.time("created_at").isAfter(since);
        waitUntil("live snapshot", () -> textOf(screen).contains("pending action(s), pulled") && textOf(screen).contains("LIVE")
                && textOf(screen).contains(store().table("topics").where(recent).size() + " | new discussions"));
        // A new topic followed by Refresh must raise that count by one.
        call(STUDENT, "POST", "/topics", "{\"title\":\"Fresh topic\",\"content\":\"Hello\"}");
        runFx(button(screen, "Refresh")::fire);
        waitUntil("refreshed", () -> textOf(screen).contains(store().table("topics").where(recent).size() + " | new discussions"));
        // The workspace cards keep their figure lines and web buttons; only bare spacers are left out.
        assertTrue(onFx(() -> textOf(screen).contains("Groups tracked")
                && textOf(screen).contains("Quiz oversight")), onFx(() -> textOf(screen)));

        for (Map.Entry<String, Class<?>> action : Map.<String, Class<?>>of("Moderation Queue", AdminModerationCenterScreen.class,
                "System Health", AdminSystemHealthScreen.class, "Recommendation Center", AdminRecommendationAnalyticsScreen.class,
                "Send Notice", AdminWebConsoleScreen.class, "Approve Lecturers", AdminWebConsoleScreen.class).entrySet()) {
            opens(screen, action.getKey(), action.getValue());
            back(screen);
        }

        Button presentation = button(screen, "Presentation Mode");
        Button backButton = button(screen, "Back");
        assertTrue(onFx(backButton::isVisible));
        // Presentation mode relabels the button, hides Back and marks exactly one focused card.
        runFx(presentation::fire);
        assertEquals("Exit Presentation", onFx(presentation::getText));
        assertFalse(onFx(backButton::isVisible));
        assertEquals(1, onFx(() -> screen.lookupAll(".nexus-presentation-focus").size()));
        Node first = onFx(() -> screen.lookup(".nexus-presentation-focus"));
        // RIGHT moves the focus to another card, and ESCAPE leaves the mode, with full screen off.
        runFx(() -> screen.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, false, false, false)));
        assertNotSame(first, onFx(() -> screen.lookup(".nexus-presentation-focus")));
        runFx(() -> screen.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        assertEquals("Presentation Mode", onFx(presentation::getText));
        assertTrue(onFx(backButton::isVisible));
        assertFalse(onFx(() -> stage.isFullScreen()));
        // Enters and leaves once by button. The third press enters again, so the quick action
        // below can be seen to end the mode.
        runFx(presentation::fire);
        runFx(presentation::fire);
        // A quick action taken during the presentation leaves it, full screen included.
        runFx(presentation::fire);
        opens(screen, "System Health", AdminSystemHealthScreen.class);
        assertFalse(onFx(() -> stage.isFullScreen()));
        back(screen);
        assertEquals("Presentation Mode", onFx(presentation::getText));
        // Back from analytics must return to the home node the test started on.
        runFx(backButton::fire);
        assertSame(home, screen());
    }

    @Test
    void recommendationAnalyticsReadsEachWindow() {
        Instant now = Instant.now();
        // Adds four recommendations: clicked 1 day old, dismissed 2 days old, active 3 days old,
        // and clicked 20 days old. Each window therefore gets a different click rate.
        for (Object[] rec : new Object[][]{{"clicked", 1L}, {"dismissed", 2L}, {"active", 3L}, {"clicked", 20L}}) {
            store().table("recommendations").insert(Store.Row.of("user_id", 3L, "target_type", "group", "target_id", 2L,
                    "recommendation_type", "group_suggestion", "reason", "Peers joined.", "status", rec[0], "score", 0.5,
                    "created_at", now.minus((Long) rec[1], ChronoUnit.DAYS)));
        }
        opens(screen(), "Recommendation Ops", AdminRecommendationAnalyticsScreen.class);
        Node screen = screen();
        waitUntil("30 days", () -> textOf(screen).contains("PIPELINE (LAST 30 DAYS)") && textOf(screen).contains(ctr(30)));
        @SuppressWarnings("unchecked")
        ComboBox<Integer> days = onFx(() -> (ComboBox<Integer>) screen.lookup(".combo-box"));
        runFx(() -> days.setValue(7));
        waitUntil("7 days", () -> textOf(screen).contains("PIPELINE (LAST 7 DAYS)") && textOf(screen).contains(ctr(7)));
        runFx(() -> days.setValue(90));
        waitUntil("90 days", () -> textOf(screen).contains("PIPELINE (LAST 90 DAYS)") && textOf(screen).contains(ctr(90)));
    }

    /** The click-through rate over a window, as the screen shows it. */
    private static String ctr(int days) {
        // Rounds to one decimal place: 1 clicked out of 3 gives round(333.33) = 333, which becomes
        // "33.3%". An empty window gives NaN, which Math.round turns into 0, giving "0.0%".
        Instant since = Instant.now().minus(days, ChronoUnit.DAYS);
        List<Store.Row> recs = store().table("recommendations").where(x -> x.time("created_at").isAfter(since));
        long clicked = recs.stream().filter(x -> "clicked".equals(x.str("status"))).count();
        return Math.round(clicked * 1000.0 / recs.size()) / 10.0 + "%";
    }

    @Test
    void adminTopicsAreSearchedAndEachActionIsAppliedAndUndone() throws Exception {
        // A unique title lets the search below narrow the table to this one topic.
        call(STUDENT, "POST", "/topics", "{\"title\":\"Zebra crossing notes\",\"content\":\"Road safety.\"}");
        Store.Row topic = store().table("topics").first(t -> t.str("title").startsWith("Zebra"));
        opens(screen(), "Topics", AdminTopicsScreen.class);
        Node screen = screen();
        TableView<AdminTopicDto> table = table(screen);
        waitUntil("topics", () -> table.getItems().size() > 1);
        search(screen, "zebra");
        waitUntil("search", () -> table.getItems().size() == 1 && table.getItems().get(0).id() == topic.id());

        // The insertion order is kept, so both passes run Lock, Hide, Pin, Feature, Archive.
        Map<String, Predicate<AdminTopicDto>> steps = new java.util.LinkedHashMap<>();
        steps.put("Lock", AdminTopicDto::isLocked);
        steps.put("Hide", AdminTopicDto::isHidden);
        steps.put("Pin", AdminTopicDto::isPinned);
        steps.put("Feature", AdminTopicDto::isFeatured);
        steps.put("Archive", AdminTopicDto::isArchived);
        for (boolean undo : new boolean[]{false, true}) {
            for (Map.Entry<String, Predicate<AdminTopicDto>> step : steps.entrySet()) {
                // Undo labels are "Unlock" and "Restore", and otherwise "Un" plus the lower-case
                // action, so "Hide" becomes "Unhide" and "Feature" becomes "Unfeature".
                String label = undo ? Map.of("Lock", "Unlock", "Archive", "Restore").getOrDefault(step.getKey(),
                        "Un" + step.getKey().toLowerCase()) : step.getKey();
                clickRow(table, t -> t.id() == topic.id());
                menu(label);
                press(dialog(label + " \"Zebra"), "Yes");
                // Comparing with != undo makes the first pass expect the flag set and the second
                // pass expect it cleared.
                waitUntil(label, () -> table.getItems().size() == 1 && step.getValue().test(table.getItems().get(0)) != undo);
            }
        }
        // The topic row is read live from the store. After every undo, it must be back to
        // published with every flag off.
        assertEquals("published", topic.str("status"));
        assertFalse(topic.bool("is_locked") || topic.bool("is_hidden") || topic.bool("is_pinned") || topic.bool("is_featured"));
    }
}
