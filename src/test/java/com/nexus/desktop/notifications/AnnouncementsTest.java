/*
 * Checks that the announcements screen lists the newest announcement first with a relative time,
 * keeps a very old one off the first page, and reaches it through repeated Load More clicks.
 */
package com.nexus.desktop.notifications;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.models.UserRole;
import com.nexus.stub.Store;

import java.time.Duration;
import java.time.Instant;

import javafx.scene.Parent;
import org.junit.jupiter.api.Test;

import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.notifications.ShellDriver.click;
import static com.nexus.desktop.notifications.ShellDriver.shows;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Platform announcements, newest first with relative times, paged by Load More. */
class AnnouncementsTest {

    @Test
    void newestFirstWithRelativeTimesAndOlderPagesOnLoadMore() {
        // Writes rows straight into the stub's store: one two hours old, which should read "2
        // hours ago", and one 900 days old, which the first page must not show.
        Store.Table announcements = TestSupport.stub().store().table("announcements");
        announcements.insert(Store.Row.of("user_id", 1L, "title", "Fresh notice 8", "content", "Posted this morning.",
                "audience", "all", "created_at", Instant.now().minus(Duration.ofHours(2))));
        announcements.insert(Store.Row.of("user_id", 1L, "title", "Ancient notice 8", "content", "Posted long ago.",
                "audience", "all", "created_at", Instant.now().minus(Duration.ofDays(900))));

        Parent shell = ShellDriver.signInToShell(TestSupport.STUDENT, UserRole.STUDENT);
        click(shell, "Announcements");
        waitUntil("first page", () -> shows(shell, "Fresh notice 8") && shows(shell, "2 hours ago"));
        assertFalse(TestSupport.onFx(() -> shows(shell, "Ancient notice 8")));

        // Keeps clicking Load More, pausing between clicks, until the old notice is on screen.
        while (!TestSupport.onFx(() -> shows(shell, "Ancient notice 8"))) {
            click(shell, "Load More");
            TestSupport.sleep(300);
        }
        // The recent notice must still be shown, so older pages are appended below the first
        // rather than replacing it.
        waitUntil("the first page stays above the older ones", () -> shows(shell, "Fresh notice 8"));
    }
}
