/*
 * Tests the messages screen shown in its own window. The FX toolkit and the cache start once per
 * class. Each test signs in the student, builds a fresh MessagesScreen in a new stage, waits for
 * the inbox to list a conversation, and closes the stage afterwards. The other side of a
 * conversation acts over HTTP through Chat.as. Buttons that open dialogs are fired later, and the
 * dialogs are then found by their text.
 */
package com.nexus.desktop.messages;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.textOf;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.realtime.Channel;
import com.nexus.desktop.realtime.ReverbClient;
import com.nexus.desktop.support.MessagesScreen;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The inbox, a new direct message, a new group chat, contact support, the web inbox. */
class InboxTest {

    /**
     * Replaced before every test, so no test sees another's screen or window.
     */
    private MessagesScreen screen;
    private Stage stage;

    @BeforeAll
    static void startToolkitAndCache() {
        TestSupport.fx();
        // The cache is initialized before any screen is built.
        CacheService.get().initialize();
    }

    @BeforeEach
    void open() {
        TestSupport.signIn(TestSupport.STUDENT);
        screen = onFx(MessagesScreen::new);
        stage = Chat.show(screen);
        // The inbox is ready once this contact's conversation has loaded.
        waitUntil("the inbox", () -> textOf(screen).contains("Dr. Leo Lecturer"));
    }

    @AfterEach
    void close() {
        runFx(stage::close);
    }

    @Test
    void inboxRefreshesOnNewMessagesAndLeavingKeepsTheShellsChannel() {
        // The shell listens on the user's private channel for its badges.
        Channel shell = ReverbClient.get().privateChannel("user." + UserSession.get().getUserId());
        // The lecturer posts over HTTP, outside the app, so the screen learns of it only when it
        // reloads.
        Chat.as("lecturer@nexus.test", "POST", "/desktop/conversations/1/messages", "{\"content\":\"Room moved to B12\"}");
        runFx(() -> Chat.button(screen, "Refresh").fire());
        waitUntil("the new message", () -> textOf(screen).contains("Room moved to B12"));
        // A message badge reading 2 means the direct conversation now counts two unread messages.
        assertFalse(onFx(() -> Chat.all(screen, Label.class, l -> l.getStyleClass().contains("nexus-message-badge")
                && "2".equals(l.getText())).isEmpty()), "two unread in the direct conversation");

        // Replacing the scene root takes the screen out of its window, as leaving the page does.
        runFx(() -> stage.getScene().setRoot(new Label("Topics")));
        // The same Channel object must come back, so leaving the messages screen keeps the channel
        // the shell listens on.
        assertSame(shell, ReverbClient.get().privateChannel("user." + UserSession.get().getUserId()));
    }

    @Test
    void newMessageSearchesUsersAndOpensTheConversation() {
        // Fired later because the dialog waits until it is closed.
        Chat.fireLater(Chat.button(screen, "New Message"));
        // Waits for the dialog whose user list contains this entry.
        Parent dialog = Chat.window("Pat Pending (pending@nexus.test)");
        runFx(() -> {
            Chat.all(dialog, TextField.class, f -> true).get(0).setText("pat");
            Chat.button(dialog, "Search").fire();
        });
        // The search has narrowed the list once the other user is gone.
        waitUntil("only Pat", () -> !textOf(dialog).contains("Ada Peer"));
        runFx(() -> Chat.button(dialog, "Message").fire());
        waitUntil("the conversation", () -> textOf(screen).contains("Pat Pending")
                && textOf(screen).contains("No messages in this conversation yet."));
    }

    @Test
    void newGroupNeedsParticipantsThenOpensTheGroup() {
        Chat.fireLater(Chat.button(screen, "New Group"));
        Parent dialog = Chat.window("GROUP NAME");
        runFx(() -> {
            Chat.all(dialog, TextField.class, f -> "e.g. CS 2025 Study Group".equals(f.getPromptText())).get(0).setText("Revision crew");
            Chat.button(dialog, "Create Group").fire();
        });
        // Checked right after the click, so the validation message must appear without any server
        // call.
        assertTrue(textOf(dialog).contains("Tick at least one other participant."));
        // The checkbox label must match exactly, including the double space before the email.
        waitUntil("people", () -> Chat.labeled(dialog, CheckBox.class, "Ada Peer  (ada@nexus.test)") != null);
        runFx(() -> {
            Chat.labeled(dialog, CheckBox.class, "Ada Peer  (ada@nexus.test)").setSelected(true);
            Chat.button(dialog, "Create Group").fire();
        });
        waitUntil("the group", () -> textOf(screen).contains("Sam Student created the group \"Revision crew\".")
                && textOf(screen).contains("Group Info"));
    }

    @Test
    void contactSupportOpensTheSupportThreadButNotForAdmins() {
        runFx(() -> Chat.button(screen, "Contact Support").fire());
        waitUntil("support", () -> textOf(screen).contains("NEXUS Support")
                && textOf(screen).contains("No messages in this conversation yet."));

        // Signs in as admin and builds a second screen without showing it.
        TestSupport.signIn(TestSupport.ADMIN);
        MessagesScreen admin = onFx(MessagesScreen::new);
        // For admins the button is present but hidden.
        assertFalse(onFx(() -> Chat.button(admin, "Contact Support").isVisible()));
    }

    @Test
    void openWebInboxHandsOverToTheBrowser() {
        runFx(() -> Chat.button(screen, "Open web inbox").fire());
        // Looked up again after firing; the text around it must mention the browser.
        Button open = Chat.button(screen, "Open web inbox");
        assertTrue(onFx(() -> textOf(open.getParent()).toLowerCase().contains("browser")));
    }
}
