/*
 * Drives the admin web-console modules end to end through the Console helpers. A typical step
 * opens a module, acts on a record card's button, answers any dialog, and waits for the expected
 * status text. Results are then checked in the store or in other modules such as the audit and
 * moderation logs. All tests in the class share one console started before them and stopped after
 * them. Some tests hold the store's monitor, either to change data under a dialog that is already
 * showing or to delay the server so that its replies arrive together.
 */
package com.nexus.desktop.adminconsole;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.adminconsole.Console.all;
import static com.nexus.desktop.adminconsole.Console.answer;
import static com.nexus.desktop.adminconsole.Console.button;
import static com.nexus.desktop.adminconsole.Console.click;
import static com.nexus.desktop.adminconsole.Console.dialog;
import static com.nexus.desktop.adminconsole.Console.labels;
import static com.nexus.desktop.adminconsole.Console.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.adminconsole.Console.Module;
import com.nexus.desktop.support.MessageConversationScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.stub.Store;

import java.time.Instant;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin web-console modules: their records, actions, dialogs and filters. */
class AdminConsoleTest {

    @BeforeAll
    static void start() {
        // Started once, so every test in this class runs against the same console stage.
        Console.start();
    }

    @AfterAll
    static void stop() {
        Console.stop();
    }

    private static Store store() {
        return stub().store();
    }

    private static void fill(DialogPane pane, String... texts) {
        // Spinner editors and parentless fields are dropped while text areas are kept, so the
        // index in texts counts only the dialog's form fields; for example, the seventh entry
        // fills the seventh such field.
        List<TextInputControl> fields = all(pane, TextInputControl.class).stream()
                .filter(f -> f instanceof TextArea || f.getParent() != null && !(f.getParent() instanceof Spinner)).toList();
        for (int i = 0; i < texts.length; i++) {
            // A null entry leaves the field at that position untouched, which lets a caller reach
            // a later field without retyping earlier ones.
            if (texts[i] != null) {
                fields.get(i).setText(texts[i]);
            }
        }
    }

    @Test
    void recordActionsRunAfterTheirConfirmationAndTheModuleReloads() {
        Module m = open("Notifications");
        m.act("New reply on your topic", "Mark Read", false);
        m.done("marked read.");
        assertFalse(m.text("New reply on your topic").contains("Mark Read"));

        m = open("Topics");
        m.act("Linked lists versus arrays", "Pin", false);
        m.done("pin applied");
        m.act("Linked lists versus arrays", "Archive", true);
        m.done("archive applied");
        String topic = m.text("Linked lists versus arrays");
        // Pinning turned Pin into Unpin, and archiving turned Archive into Restore, so the card's
        // action list reflects both actions.
        assertTrue(topic.contains("Unpin | Feature | Lock | Hide | Restore"), topic);

        m = open("Recovery Queue");
        m.act("Linked lists versus arrays", "Restore", false);
        m.done("restore applied");
        // The restored topic leaves the recovery queue, so its card no longer exists.
        assertNull(m.card("Linked lists versus arrays"));

        m = open("Quizzes");
        m.act("Generics (draft)", "Publish", false);
        m.done("is now published.");
        assertTrue(m.text("Generics (draft)").contains("Close"));

        m = open("Pending Jobs");
        m.act("ProcessTopicCover", "Run Now", false);
        m.done("ran and completed.");
        assertNull(m.card("ProcessTopicCover"));

        m = open("#analyticsShortcutButton");
        m.act("SendAnnouncementEmails", "Retry", false);
        m.done("queued for another attempt.");
        assertNull(m.card("SendAnnouncementEmails"));

        m = open("Desktop App");
        m.act("Nexus Desktop 1.1.0", "Publish", true);
        m.done("Version 1.1.0 published.");
        assertTrue(m.text("Nexus Desktop 1.1.0").contains("Download Page"));

        m = open("System Overview");
        Module overview = m;
        // The report title is read from the first record card that offers Dismiss, taking that
        // card's first label, rather than being fixed in the test.
        String report = onFx(() -> all(overview.screen(), javafx.scene.Node.class).stream()
                .filter(n -> n.getStyleClass().contains("nexus-admin-record-card") && labels(n).contains("Dismiss"))
                .map(n -> all(n, javafx.scene.control.Label.class).get(0).getText()).findFirst().orElseThrow());
        m.act(report, "Dismiss", false);
        m.done("dismissed.");
        assertFalse(m.text(report).contains("Dismiss"));

        Module auditLog = open("Audit Log");
        String audit = onFx(() -> labels(auditLog.screen()));
        // Each action performed above must have left its audit key in the Audit Log module's text.
        for (String action : List.of("notification.mark_read", "topic.archive", "quiz.publish", "job.run", "job.retry",
                "desktop_release.publish", "report.dismiss")) {
            assertTrue(audit.contains(action), action);
        }
        Module logList = open("Moderation Logs");
        String logs = onFx(() -> labels(logList.screen()));
        // The archive and the restore done earlier each leave their own moderation log line.
        assertTrue(logs.contains("Archived: Linked lists versus arrays") && logs.contains("Restored: Linked lists versus arrays"));
        Module board = open("Participation Leaderboard");
        assertTrue(onFx(() -> labels(board.screen())).contains("Sam Student"));
        assertTrue(open("Reports & Exports").text("Analytics export").contains("Open Export"));
    }

    @Test
    void manageMembersRemovesAMemberAndReportsARefusedRemoval() {
        // Inserts are made while holding the store's monitor so that they do not interleave with
        // the server's use of the store; users 5 and 6 join group 2.
        synchronized (store()) {
            for (long userId : new long[]{5, 6}) {
                store().table("members").insert(Store.Row.of("group_id", 2L, "user_id", userId, "role", "member",
                        "status", "active", "warnings", 0L, "joined_at", Instant.now()));
            }
        }
        Module m = open("Groups");
        m.act("Data Structures", "Manage Members", false);
        DialogPane pane = dialog("Manage Members");
        waitUntil("members listed", () -> labels(pane).contains("Bo Blocked"));
        // The owner's row must not offer Remove, so its joined label text never contains the
        // Remove entry.
        assertFalse(onFx(() -> labels(pane).contains("Dr. Leo Lecturer (lecturer@nexus.test), owner | Remove")));

        // Someone else removed Pat meanwhile: the refusal is reported, not a success.
        synchronized (store()) {
            // Removes user 5 from the store after the dialog has listed them, so the dialog still
            // shows Pat Pending's row when Remove is clicked.
            store().table("members").removeIf(r -> r.num("group_id") == 2 && r.num("user_id") == 5);
        }
        click(onFx(() -> button(all(pane, javafx.scene.layout.HBox.class).stream()
                .filter(row -> labels(row).startsWith("Pat Pending")).findFirst().orElseThrow(), "Remove")));
        // seen() collects the status texts; the refusal must appear and the success message must
        // not.
        waitUntil("refusal shown", () -> m.seen().contains("Member not found."));
        assertFalse(m.seen().contains("Member removed."));
        // After a refusal the dialog stays open, so the next removal can be made from the same
        // list.
        assertTrue(onFx(() -> pane.getScene().getWindow().isShowing()));

        click(onFx(() -> button(all(pane, javafx.scene.layout.HBox.class).stream()
                .filter(row -> labels(row).startsWith("Bo Blocked")).findFirst().orElseThrow(), "Remove")));
        m.done("Member removed.");
        // Two members were added and two removed, so the card's count returns to the two members
        // the group had before.
        assertTrue(m.text("Data Structures").contains("2 members"));
    }

    @Test
    void categoriesTagsAndKeywordsAreAddedEditedAndDuplicatesRefused() {
        Module m = open("Keywords");
        m.toolbar("Add Category");
        answer("Add Category", "Add", p -> fill(p, "Robotics", "Builds and bots"));
        m.done("Category \"Robotics\" added.");
        m.toolbar("Add Category");
        // The duplicate check ignores case: "robotics" is refused because "Robotics" already
        // exists.
        answer("Add Category", "Add", p -> fill(p, "robotics"));
        m.refused("The category \"robotics\" already exists.");
        m.act("Robotics", "Edit", false);
        answer("Edit Category", "Save", p -> fill(p, "Robotics Club"));
        m.done("Category \"Robotics Club\" updated.");
        // Only the name was filled in the edit, so the description typed at creation survives.
        assertTrue(m.text("Robotics Club").contains("Builds and bots"));

        m.toolbar("Add Tag");
        answer("Add Tag", "OK", p -> fill(p, "java"));
        // "java" is refused because a tag with that name already exists.
        m.refused("The tag \"java\" already exists.");
        m.toolbar("Add Tag");
        answer("Add Tag", "OK", p -> fill(p, "ai-ethics"));
        m.done("Tag \"ai-ethics\" added.");
        // Tag cards are titled with a leading "#", so the tag is found as "#ai-ethics".
        m.act("#ai-ethics", "Rename", false);
        answer("Edit Value", "OK", p -> fill(p, "ethics"));
        m.done("renamed to \"ethics\"");
        assertTrue(m.card("#ethics") != null && m.card("#ai-ethics") == null);

        m.toolbar("Add Keyword");
        answer("Add Blacklisted Keyword", "OK", p -> fill(p, "Free Essays"));
        // The keyword is stored in lower case: "Free Essays" is listed as "free essays".
        m.done("\"free essays\" is now blacklisted.");
        m.act("free essays", "Remove", true);
        m.done("is no longer blacklisted.");
        assertNull(m.card("free essays"));
    }

    @Test
    void announcementsAreComposedFromTheShortcutTheNavItemAndTheToolbar() {
        open("#messagesShortcutButton");
        DialogPane pane = dialog("New Announcement");
        // The shortcut opens the dialog directly, so no Module comes back from open; one is built
        // by hand from the current screen, with a synchronized list that done() reads.
        Module m = new Module((com.nexus.desktop.admin.AdminWebConsoleScreen) onFx(() -> NavigationController.get().getCurrentScreen()),
                java.util.Collections.synchronizedList(new java.util.ArrayList<>()));
        // Every change of the status text is recorded, so done() can later match the message sent
        // after Send.
        runFx(() -> Console.status(m.screen()).textProperty().addListener((o, a, b) -> m.seen().add(b)));
        runFx(() -> {
            fill(pane, "Lab closed", "The lab is closed on Friday.");
            // Choosing "specific" uses the dialog's second text field as a recipient search, and
            // the ActionEvent runs it as Enter would.
            all(pane, ComboBox.class).get(0).getSelectionModel().select("specific");
            TextField search = all(pane, TextField.class).get(1);
            search.setText("ada");
            search.fireEvent(new javafx.event.ActionEvent());
        });
        waitUntil("recipient found", () -> all(pane, CheckBox.class).stream().anyMatch(c -> c.getText().startsWith("Ada Peer")));
        answer("New Announcement", "Send", p -> all(p, CheckBox.class).get(0).setSelected(true));
        m.done("Announcement sent to 1 recipient(s).");
        // Exactly one recipient was ticked, so exactly one notification with this title exists,
        // and it belongs to user 4.
        assertTrue(store().table("notifications").where(n -> n.num("user_id") == 4 && "Lab closed".equals(n.str("title"))).size() == 1);

        m.toolbar("New Announcement");
        answer("New Announcement", "Send", p -> {
            fill(p, "Exam week", "Good luck to everyone.");
            all(p, ComboBox.class).get(0).getSelectionModel().select("lecturers");
        });
        m.done("Announcement sent to");
        // Non-emptiness is checked first so that the following allMatch cannot pass on an empty
        // list.
        assertFalse(store().table("notifications").where(n -> "Exam week".equals(n.str("title"))).isEmpty());
        assertTrue(store().table("notifications").where(n -> "Exam week".equals(n.str("title"))).stream()
                .allMatch(n -> "lecturer".equals(store().user(n.num("user_id")).str("role"))));

        // Clicked just after a frame, as a user's click between two frames is: the scroll-wrapped module
        // joins the scene only at the next frame.
        runFx(() -> new AnimationTimer() {
            @Override
            public void handle(long now) {
                // The timer stops itself on its first frame, and the click is posted with runLater
                // so that it runs just after that frame's pulse.
                stop();
                Platform.runLater(() -> button(Console.stage.getScene().getRoot().lookup("#sidebarNav"), "New Announcement").fire());
            }
        }.start());
        DialogPane composed = dialog("New Announcement");
        assertTrue(onFx(() -> ((javafx.stage.Stage) composed.getScene().getWindow()).getOwner() == Console.stage
                && !composed.getStylesheets().isEmpty()), "themed and owned by the main window");
        answer("New Announcement", "Send", p -> fill(p, "Welcome week", "Events all week."));
        waitUntil("announcement listed", () -> NavigationController.get().getCurrentScreen() instanceof com.nexus.desktop.admin.AdminWebConsoleScreen s
                && labels(s).contains("Welcome week"));
        // With no audience chosen, the count of notifications must equal the number of active
        // users other than id 1.
        assertEquals(store().table("users").where(u -> u.num("id") != 1 && "active".equals(u.str("status"))).size(),
                store().table("notifications").where(n -> "Welcome week".equals(n.str("title"))).size());
    }

    @Test
    void editDialogsSaveWordingRetentionPolicyAndRecommendationConfig() {
        Module m = open("Action Settings");
        m.act("Suspend author", "Edit Wording", false);
        // Only the first and seventh form fields are set; the seventh, "14", shows up on the card
        // as "14 days".
        answer("Edit Action Wording", "Save", p -> fill(p, "Suspend for a while", null, null, null, null, null, "14"));
        m.done("Wording for \"suspend\" saved.");
        assertTrue(m.text("Suspend for a while").contains("14 days"));

        m = open("Retention Settings");
        m.act("Retention period", "Edit Retention", false);
        answer("Edit Value", "OK", p -> fill(p, "5"));
        // The server refuses a retention of 5, and the same dialog flow then accepts 120.
        m.refused("Update failed.");
        m.act("Retention period", "Edit Retention", false);
        answer("Edit Value", "OK", p -> fill(p, "120"));
        m.done("kept 120 days.");
        assertTrue(m.text("Retention period").contains("120 days"));

        m = open("AI Settings");
        m.toolbar("Edit Policy");
        answer("Edit Moderation Policy", "Save", p -> {
            ((Spinner<Integer>) all(p, Spinner.class).get(2)).getValueFactory().setValue(5);
            all(p, CheckBox.class).stream().filter(c -> "Lecturer".equals(c.getText())).findFirst().orElseThrow().setSelected(true);
        });
        m.done("Moderation policy saved.");
        // The labels are read from the whole stage root, not from one module's screen.
        String policy = onFx(() -> labels(Console.stage.getScene().getRoot()));
        assertTrue(policy.contains("5 retries") && policy.contains("Exempt roles: lecturer, administrator"), policy);

        m = open("Recommendations");
        m.toolbar("Configure");
        answer("Recommendation Operations Configuration", "Save",
                p -> ((Spinner<Integer>) all(p, Spinner.class).get(3)).getValueFactory().setValue(30));
        m.done("Recommendation configuration saved.");
        // The fourth spinner maps to recommendation_expiration_days in config row 1, so 30 is
        // stored there.
        assertEquals(30L, store().table("recommendation_config").get(1).num("recommendation_expiration_days"));
    }

    @Test
    void logAndRecommendationFiltersListEachOptionOnceAndNarrowTheRecords() {
        // Repeated eight times because the load-then-options race need not happen on every open;
        // each time, every option must appear exactly once and in this order.
        for (int i = 0; i < 8; i++) {
            assertEquals(List.of("Admin action", "AI moderation", "User report"), optionsAfterBusyOpen("Moderation Logs", 1));
            assertEquals(List.of("Active", "Clicked", "Dismissed", "Expired"), optionsAfterBusyOpen("Recommendations", 1));
        }
        Module logs = open("Moderation Logs");
        // The second combo box is the log-type filter; picking "AI moderation" must hide
        // admin-action lines once the filters are applied.
        runFx(() -> all(logs.screen(), ComboBox.class).get(1).setValue("AI moderation"));
        click(onFx(() -> button(logs.screen(), "Apply Filters")));
        waitUntil("filtered", () -> labels(logs.screen()).contains("AI moderation - topic #3")
                && !labels(logs.screen()).contains("Admin action by"));
        Module m = open("Recommendations");
        ComboBox<String> algorithms = onFx(() -> all(m.screen(), ComboBox.class).get(0));
        // The value is set only once all three algorithm options have loaded.
        waitUntil("options", () -> algorithms.getItems().size() == 3);
        runFx(() -> algorithms.setValue("Active discussion (rule)"));
        click(onFx(() -> button(m.screen(), "Apply Filters")));
        // Every record card must mention the chosen algorithm, and its score line must be shown.
        waitUntil("filtered", () -> all(m.screen(), javafx.scene.Node.class).stream()
                .filter(n -> n.getStyleClass().contains("nexus-admin-record-card"))
                .allMatch(n -> labels(n).contains("Active discussion (rule)")) && labels(m.screen()).contains("Active discussion (rule) - score"));
    }

    /**
     * Opens a filtered module while the server is held, so the module and its filter options are
     * answered together and the rebuild after the load can run before the options arrive.
     */
    private static List<String> optionsAfterBusyOpen(String nav, int combo) {
        synchronized (store()) {
            runFx(() -> button(Console.stage.getScene().getRoot().lookup("#sidebarNav"), nav).fire());
            // Holding the monitor for 200 ms keeps the server from answering while the module's
            // load and its option requests queue up, so they are answered together once it is
            // released.
            com.nexus.desktop.TestSupport.sleep(200);
        }
        // "Latest data loaded" in the status marks the end of the module load.
        waitUntil("loaded", () -> NavigationController.get().getCurrentScreen() instanceof com.nexus.desktop.admin.AdminWebConsoleScreen s
                && "Latest data loaded".equals(Console.status(s).getText()));
        ComboBox<String> box = onFx(() -> all(NavigationController.get().getCurrentScreen(), ComboBox.class).get(combo));
        waitUntil("options", () -> !box.getItems().isEmpty());
        // The extra wait gives any late second fill of the options time to land, so duplicate
        // entries would show up in the copy.
        com.nexus.desktop.TestSupport.sleep(500);
        return onFx(() -> List.copyOf(box.getItems()));
    }

    @Test
    void supportInboxOpensTheConversation() {
        Module m = open("#groupsShortcutButton");
        // Open & Reply on a support card navigates away from the console to the conversation
        // screen.
        m.act("Support: Ada Peer", "Open & Reply", false);
        waitUntil("conversation", () -> NavigationController.get().getCurrentScreen() instanceof MessageConversationScreen);
    }

    /** Approve and Reject go through the admin users endpoints. */
    @Test
    void lecturerApplicationsAreApprovedOrRejected() {
        long quinn;
        long rae;
        // Two unverified lecturer accounts are created under the store's monitor, and their ids
        // are kept to check them afterwards.
        synchronized (store()) {
            quinn = store().table("users").insert(Store.Row.of("name", "Quinn Applicant", "email", "quinn@nexus.test",
                    "role", "lecturer", "status", "active", "is_verified", false, "email_verified", true, "created_at", Instant.now())).id();
            rae = store().table("users").insert(Store.Row.of("name", "Rae Applicant", "email", "rae@nexus.test",
                    "role", "lecturer", "status", "active", "is_verified", false, "email_verified", true, "created_at", Instant.now())).id();
        }
        Module m = open("#resourcesShortcutButton");
        m.act("Quinn Applicant", "Approve", false);
        m.done("verified lecturer");
        assertNull(m.card("Quinn Applicant"));
        // Approving sets is_verified on the account and removes its card.
        assertTrue(store().user(quinn).bool("is_verified"));
        m.act("Rae Applicant", "Reject", false);
        answer("Confirmation", "Yes", p -> { });
        m.done("application was rejected");
        assertNull(m.card("Rae Applicant"));
        // Reject first asks for confirmation, and a rejected applicant's role is set back to
        // student.
        assertEquals("student", store().user(rae).str("role"));
    }
}
