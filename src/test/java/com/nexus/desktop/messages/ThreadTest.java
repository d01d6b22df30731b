/*
 * Exercises the conversation screen end to end as the signed-in student, while requests sent as
 * other accounts through Chat.as play the other side of each chat. Each test creates a
 * conversation or group through MessagingDirectoryService, opens it, then drives controls on the
 * FX thread and polls the rendered text with waitUntil until the expected state appears. Results
 * are cross-checked by fetching messages or members as another user, so the assertions cover what
 * the server stored and not only what the screen shows. The toolkit and cache are set up once for
 * the class, sign-in happens before each test, and the test's stage is closed after it.
 */
package com.nexus.desktop.messages;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.textOf;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.TestSupport;
import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.models.AuthResult;
import com.nexus.desktop.models.CachedRecentMessage;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.MessagingDirectoryService;
import com.nexus.desktop.support.MessageConversationScreen;
import com.nexus.desktop.support.MessagesScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.SceneManager;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The conversation thread and group chat management, with a second user on the other side. */
class ThreadTest {

    /**
     * Sign-in addresses of the other accounts; requests made as them act as the far side of the
     * conversation.
     */
    private static final String ADA = "ada@nexus.test";
    private static final String PAT = "pending@nexus.test";
    /**
     * Screen under test and the stage showing it, both set by open and used by the helpers; the
     * after-each step closes stage, so a test that skips open must set stage itself, as the
     * leaving test does.
     */
    private MessageConversationScreen thread;
    private Stage stage;

    @BeforeAll
    static void startToolkitAndCache() {
        // The toolkit is started before the cache is initialized, once for every test in the
        // class.
        TestSupport.fx();
        CacheService.get().initialize();
    }

    @BeforeEach
    void signIn() {
        // Every test starts signed in as the student, whose view the opened screens show.
        TestSupport.signIn(TestSupport.STUDENT);
    }

    @AfterEach
    void close() {
        // Stage operations must run on the FX thread, hence runFx.
        runFx(stage::close);
    }

    private void open(long id, String title) {
        // Builds the screen on the FX thread, then shows it in a new stage through Chat.show; the
        // third argument is true in every test here.
        thread = onFx(() -> new MessageConversationScreen(id, title, true));
        stage = Chat.show(thread);
    }

    private void send(String text) {
        // Fills the screen's first text area and fires the send button in one FX task, then blocks
        // until the status reads "Message sent", so the caller can check server state right
        // afterwards.
        runFx(() -> {
            Chat.all(thread, TextArea.class, a -> true).get(0).setText(text);
            Chat.button(thread, "➤").fire();
        });
        waitUntil("sent", () -> textOf(thread).contains("Message sent"));
    }

    private Button lastCaret() {
        return onFx(() -> {
            // Carets follow display order, so the last one belongs to the newest message, which is
            // the one just sent; this throws if no message has a caret.
            List<Button> carets = Chat.all(thread, Button.class, b -> "⌄".equals(b.getText()));
            return carets.get(carets.size() - 1);
        });
    }

    private static JsonNode messagesAs(String email, long id) {
        // Returns the data array of the first page as seen by another account; the read-receipt
        // step relies on this fetch marking the messages read for that user.
        return Chat.as(email, "GET", "/desktop/conversations/" + id + "/messages?page=1", null).path("data");
    }

    @Test
    void threadPagesPollsSendsShowsReceiptsCopiesAndDeletes() {
        long id = MessagingDirectoryService.get().startConversation(5).getBody().data().id();
        // Posts 22 messages as the other user, note 101 to note 122, more than the first page
        // holds: that page shows note 122 and Load older but not note 101.
        for (int i = 1; i <= 22; i++) {
            Chat.as(PAT, "POST", "/desktop/conversations/" + id + "/messages", "{\"content\":\"note " + (100 + i) + "\"}");
        }
        open(id, "Pat Pending");
        waitUntil("page 1", () -> textOf(thread).contains("note 122") && textOf(thread).contains("Load older"));
        assertFalse(textOf(thread).contains("note 101"));
        runFx(() -> Chat.button(thread, "Load older").fire());
        // Once the older page is in, note 101 shows and the button is gone, as nothing lies
        // further back.
        waitUntil("the older page", () -> textOf(thread).contains("note 101") && !textOf(thread).contains("Load older"));

        // A message posted after the screen opened must appear with no user action, which shows
        // that the screen polls.
        Chat.as(PAT, "POST", "/desktop/conversations/" + id + "/messages", "{\"content\":\"are you there?\"}");
        waitUntil("the polled message", () -> textOf(thread).contains("are you there?"));

        send("Yes, here");
        // Exactly one message, the one just sent, has the sent-status icon before the other user
        // has read it.
        assertTrue(onFx(() -> Chat.all(thread, SVGPath.class, p -> p.getStyleClass().contains("sent")).size() == 1));
        messagesAs(PAT, id);
        // After the other user reads the thread, that icon should switch to the read style.
        waitUntil("read receipt", () -> Chat.all(thread, SVGPath.class, p -> p.getStyleClass().contains("read")).size() == 1);

        Chat.menu(lastCaret(), "Copy text");
        // The copy action must put the message text on the system clipboard.
        waitUntil("copied", () -> "Yes, here".equals(Clipboard.getSystemClipboard().getString()));

        Chat.menu(lastCaret(), "Delete");
        // Delete asks for confirmation; once confirmed, the bubble is replaced by a placeholder.
        Chat.press(Chat.window("Delete this message?"), ButtonType.YES);
        waitUntil("deleted", () -> textOf(thread).contains("This message was deleted."));
        // The server keeps the message flagged rather than dropping it, and it is the first entry
        // of the page, the newest message.
        assertTrue(messagesAs(PAT, id).get(0).path("is_deleted").asBoolean());
    }

    @Test
    void enterPressedTwiceWhileSendingPostsOnce() {
        long id = MessagingDirectoryService.get().createGroup("Echo check", "", List.of(4L)).getBody().data().id();
        open(id, "Echo check");
        // Enter presses made while the thread is still loading would not exercise the send path,
        // so the test waits for the send button to be enabled.
        waitUntil("loaded", () -> !Chat.button(thread, "➤").isDisabled());
        runFx(() -> {
            TextArea reply = Chat.all(thread, TextArea.class, a -> true).get(0);
            reply.setText("Only once, please");
            // Both Enter presses fire in the same FX task, so the second arrives before the first
            // send can finish and must not post again.
            for (int i = 0; i < 2; i++) {
                reply.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            }
        });
        waitUntil("sent", () -> textOf(thread).contains("Message sent"));
        // Gives any late duplicate time to land; exactly one stored message may then carry the
        // text.
        TestSupport.sleep(1500);
        assertEquals(1, messagesAs(ADA, id).findValuesAsText("content").stream().filter("Only once, please"::equals).count());
    }

    @Test
    void groupAdminExcludesMutesAddsRemovesPinsAndLeaves() {
        long id = MessagingDirectoryService.get().createGroup("Lab crew", "", List.of(4L, 2L)).getBody().data().id();
        open(id, "Lab crew");
        waitUntil("group controls", () -> textOf(thread).contains("Group Info") && textOf(thread).contains("Exclude members…"));

        // The picker is a dialog that the test must reach while it is open, so the button is fired
        // later instead of inside runFx, and the dialog is then found by its prompt text.
        Chat.fireLater(Chat.button(thread, "Exclude members…"));
        Parent picker = Chat.window("should not see your next message");
        runFx(() -> Chat.labeled(picker, CheckBox.class, "Ada Peer").setSelected(true));
        Chat.press(picker, ButtonType.OK);
        // With Ada Peer ticked, one member is excluded; the next message is then hidden from Ada
        // but stored for the lecturer.
        waitUntil("one excluded", () -> textOf(thread).contains("Excluding 1 member(s)"));
        send("Only for Leo");
        assertFalse(messagesAs(ADA, id).toString().contains("Only for Leo"));
        assertTrue(messagesAs("lecturer@nexus.test", id).toString().contains("Only for Leo"));

        // Pinning the newest message shows it in a banner at the top of the thread.
        Chat.menu(lastCaret(), "Pin");
        waitUntil("pinned banner", () -> textOf(thread).contains("Pinned: Only for Leo"));

        Chat.fireLater(Chat.button(thread, "Group Info"));
        Parent info = Chat.window("Add member");
        // Waits for Ada's member row and for Pat among the candidates, whose check box label holds
        // the name, two spaces and the email.
        waitUntil("members", () -> rowOf(info, "Ada Peer") != null && textOf(info).contains("Pat Pending  ("));
        // Muting a member marks the row with "· muted".
        runFx(() -> Chat.button(rowOf(info, "Ada Peer"), "Mute").fire());
        waitUntil("muted", () -> textOf(info).contains("Ada Peer · muted"));
        runFx(() -> {
            Chat.labeled(info, CheckBox.class, "Pat Pending  (pending@nexus.test)").setSelected(true);
            Chat.button(info, "Add selected").fire();
        });
        waitUntil("added", () -> rowOf(info, "Pat Pending") != null);
        // Removing the lecturer must make that member row disappear.
        runFx(() -> Chat.button(rowOf(info, "Dr. Leo Lecturer"), "Remove").fire());
        waitUntil("removed", () -> rowOf(info, "Dr. Leo Lecturer") == null);
        runFx(() -> info.getScene().getWindow().hide());

        JsonNode members = Chat.as(ADA, "GET", "/desktop/group-chats/" + id + "/members", null).path("data");
        // Creator plus two invited makes three, adding Pat makes four and removing the lecturer
        // brings it back to three, seen from Ada's side with a muted_at set.
        assertEquals(3, members.size());
        assertTrue(members.toString().contains("\"muted_at\":\"") && members.toString().contains("Pat Pending"));
    }

    @Test
    void leavingAGroupChatClosesItsMembersAndReturnsToTheInbox() {
        long id = MessagingDirectoryService.get().createGroup("Study pod", "", List.of(4L)).getBody().data().id();
        // Clears stored tokens so the launched app does not resume a saved session; the test then
        // signs in and shows the role shell itself.
        TokenStorage.get().clear();
        stage = TestSupport.launchApp();
        AuthResult result = TestSupport.signIn(TestSupport.STUDENT);
        runFx(() -> SceneManager.get().showShell(result.getRole()));
        waitUntil("shell", () -> stage.getScene().getRoot().lookup("#messagesShortcutButton") != null);
        runFx(() -> ((Button) stage.getScene().getRoot().lookup("#messagesShortcutButton")).fire());
        waitUntil("the chat listed", () -> cell(stage.getScene().getRoot(), "Study pod") != null);
        // A primary single click on the inbox row opens the group chat inside the shell.
        runFx(() -> cell(stage.getScene().getRoot(), "Study pod").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
        waitUntil("group controls", () -> Chat.button(stage.getScene().getRoot(), "Group Info") != null);

        Chat.fireLater(Chat.button(stage.getScene().getRoot(), "Group Info"));
        Parent info = Chat.window("Add member");
        waitUntil("members", () -> rowOf(info, "Sam Student") != null);
        // Leaving as the current user must close the dialog and return to the inbox, where other
        // conversations still show but this group does not, and no window may report a failure to
        // load members.
        runFx(() -> Chat.button(rowOf(info, "Sam Student"), "Leave").fire());
        waitUntil("back in the inbox", () -> !info.getScene().getWindow().isShowing()
                && NavigationController.get().getCurrentScreen() instanceof MessagesScreen s
                && textOf(s).contains("Dr. Leo Lecturer") && cell(s, "Study pod") == null);
        assertFalse(TestSupport.allWindowsText().contains("Could not load members"));
    }

    /** The inbox row whose title is this text. */
    private static ListCell<?> cell(Parent root, String title) {
        // Searches on the FX thread and returns null when no row matches, so callers can poll for
        // a row to appear or vanish.
        return Chat.fx(() -> Chat.all(root, ListCell.class, c -> c.getItem() instanceof CachedRecentMessage m
                && title.equals(m.conversationTitle())).stream().findFirst().orElse(null));
    }

    /** A member row of the Group Info dialog (candidates are plain check boxes). */
    private static HBox rowOf(Parent root, String name) {
        // An HBox counts only when its first child is a Label starting with the name, so a
        // candidate check box for the same person never matches; returns null when absent.
        return Chat.fx(() -> Chat.all(root, HBox.class, h -> !h.getChildren().isEmpty()
                && h.getChildren().get(0) instanceof Label l && l.getText().startsWith(name)).stream().findFirst().orElse(null));
    }
}
