/*
 * Checks that actions in the notification centre reach the stub's store and that the bell count
 * from a fresh poll follows them. A new user gets three notifications of known ages; the test
 * signs in, opens the centre from the sidebar, then marks one read, marks all read, deletes one
 * and clears the rest, waiting each time on both the stored rows and the screen.
 */
package com.nexus.desktop.notifications;

import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.services.NotificationApiService;
import com.nexus.stub.Store;

import java.time.Duration;
import java.time.Instant;

import javafx.scene.Parent;
import org.junit.jupiter.api.Test;

import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.notifications.ShellDriver.click;
import static com.nexus.desktop.notifications.ShellDriver.clickAndConfirm;
import static com.nexus.desktop.notifications.ShellDriver.button;
import static com.nexus.desktop.notifications.ShellDriver.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The notification centre, reached from the sidebar, and the bell count that follows it. */
class NotificationCentreTest {

    @Test
    void readMarkAllDeleteAndClearFollowTheServer() {
        Store store = stub().store();
        // A user of its own keeps the counts exact whatever notifications other tests create.
        Store.Row me = ShellDriver.newUser("bell8@nexus.test", "student");
        Store.Row oldest = store.notify(me.id(), "reply", "Reply on your topic", "Ada replied.", null);
        Store.Row middle = store.notify(me.id(), "system", "Welcome", "Your account is ready.", null);
        Store.Row newest = store.notify(me.id(), "announcement", "Exam moved", "The exam is on Friday.", null);
        // Backdating two rows fixes their order: oldest three hours back, middle two, newest now.
        oldest.set("created_at", Instant.now().minus(Duration.ofHours(3)));
        middle.set("created_at", Instant.now().minus(Duration.ofHours(2)));

        Parent shell = ShellDriver.signInToShell("bell8@nexus.test", UserRole.STUDENT);
        click(shell, "Notifications");
        waitUntil("three notifications listed", () -> shows(shell, "3 notification(s)") && shows(shell, "Exam moved"));
        // All three start unread, so the bell reads 3, then 2 after one is read and 0 after Mark
        // All Read.
        assertEquals(3, bell());

        // Marking one read is queued and pushed by the sync.
        runFx(ShellDriver.inTableRow(shell, "Exam moved", "Mark as Read")::fire);
        // The read flag reaches the store only once the sync has pushed the queued change.
        waitUntil("read synced", () -> newest.bool("read"));
        assertEquals(2, bell());

        click(shell, "Mark All Read");
        waitUntil("all read", () -> oldest.bool("read") && middle.bool("read"));
        assertEquals(0, bell());

        runFx(ShellDriver.inTableRow(shell, "Exam moved", "Delete")::fire);
        // Deleting removes the stored row as well as the table row.
        waitUntil("deleted", () -> store.table("notifications").get(newest.id()) == null && !shows(shell, "Exam moved"));

        // Clear All asks for confirmation; afterwards no notification of this user may remain in
        // the store.
        clickAndConfirm(button(shell, "Clear All"));
        waitUntil("cleared", () -> shows(shell, "No notifications"));
        assertEquals(0, store.table("notifications").where(n -> n.num("user_id") == me.id()).size());
    }

    private static int bell() {
        // Polls as the signed-in user; the count falls as notifications are read.
        return NotificationApiService.get().poll().getBody().data().count();
    }
}
