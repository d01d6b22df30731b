/*
 * Drives StudentResourcesScreen for group 1 through ShellDriver, once as the lecturer and once as
 * the student. The lecturer sees a link rejected and then accepted, uploads a PDF through the
 * service and fetches it back from its stored URL, then removes both entries. The student sees the
 * overview, gets no management controls, is refused by addLink, and finds a bookmark queued until
 * CacheService.syncNow. Reads of the stub Store check what the server holds.
 */
package com.nexus.desktop.resources;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.notifications.ShellDriver;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.ResourceManagementService;
import com.nexus.desktop.student.StudentResourcesScreen;
import com.nexus.stub.Store;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collection;

import javafx.scene.Parent;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.waitUntil;
import static com.nexus.desktop.notifications.ShellDriver.click;
import static com.nexus.desktop.notifications.ShellDriver.clickAndConfirm;
import static com.nexus.desktop.notifications.ShellDriver.inRow;
import static com.nexus.desktop.notifications.ShellDriver.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The resources overview and a course group's Resources tab. */
class ResourcesTest {

    private static final long GROUP = 1; // "Software Engineering 101": the lecturer owns it, the student is a member

    @Test
    void lecturerAddsALinkUploadsAFileAndRemovesThem() throws Exception {
        ShellDriver.signInToShell(TestSupport.LECTURER, UserRole.LECTURER);
        Parent tab = ShellDriver.show(() -> new StudentResourcesScreen(GROUP));
        // Waiting for both the upload form and the listed resource Course outline shows the
        // lecturer's view has finished loading.
        waitUntil("form and list", () -> shows(tab, "Upload a resource") && shows(tab, "Course outline"));

        runFx(() -> {
            field(tab, "Resource title").setText("Algorithms visualised");
            // An ftp URL is rejected, and the test expects the server's own message to appear on
            // the tab.
            field(tab, "https://...").setText("ftp://example.org/algo");
        });
        click(tab, "Upload");
        waitUntil("the server's message", () -> shows(tab, "The link must be a valid http(s) URL."));
        // The same form is reused with an https URL, and only this second Upload lists the link.
        runFx(() -> field(tab, "https://...").setText("https://visualgo.net/"));
        click(tab, "Upload");
        waitUntil("link listed", () -> shows(tab, "Algorithms visualised") && shows(tab, "Open link"));

        // The temp file gets a .pdf suffix. Its text starts with a PDF header, so the download can
        // be compared as a plain string.
        File pdf = File.createTempFile("week-2-", ".pdf");
        Files.writeString(pdf.toPath(), "%PDF-1.4 week two");
        // The file is uploaded through the service rather than the form, so the tab only shows it
        // after Refresh.
        assertTrue(ResourceManagementService.get().uploadFile(GROUP, "Week 2 slides", "", "slides", pdf).isSuccess());
        click(tab, "Refresh");
        waitUntil("file listed", () -> shows(tab, "Week 2 slides") && shows(tab, "Slides"));
        inRow(tab, "Week 2 slides", "View");
        // The stored row's url field is what the View action uses. Fetching it with a plain HTTP
        // GET checks that the server returns the uploaded content unchanged.
        Store.Row file = TestSupport.stub().store().table("resources").first(r -> "Week 2 slides".equals(r.str("title")));
        HttpResponse<String> served = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(file.str("url"))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("%PDF-1.4 week two", served.body());

        // Each Remove needs confirming. Both rows must then disappear from the list.
        clickAndConfirm(inRow(tab, "Algorithms visualised", "Remove"));
        clickAndConfirm(inRow(tab, "Week 2 slides", "Remove"));
        waitUntil("both removed", () -> !shows(tab, "Algorithms visualised") && !shows(tab, "Week 2 slides"));
    }

    @Test
    void studentSeesTheOverviewAndBookmarksWithoutManaging() {
        Parent shell = ShellDriver.signInToShell(TestSupport.STUDENT, UserRole.STUDENT);
        // The sidebar's Resources entry opens the overview, which lists the group together with
        // resources from the seed data.
        click(shell, "Resources");
        waitUntil("overview", () -> shows(shell, "Software Engineering 101") && shows(shell, "Course outline")
                && shows(shell, "Java language reference"));

        Parent tab = ShellDriver.show(() -> new StudentResourcesScreen(GROUP));
        waitUntil("list", () -> shows(tab, "Resources up to date."));
        // A student gets neither the upload form nor any Remove control, and the service refuses
        // addLink for the student as well.
        assertFalse(onFx(() -> shows(tab, "Upload a resource") || shows(tab, "Remove")));
        assertFalse(ResourceManagementService.get().addLink(GROUP, "Mine", "", "https://example.org").isSuccess());

        Store.Row outline = TestSupport.stub().store().table("resources").first(r -> "Course outline".equals(r.str("title")));
        // The same collection object is read before and after, so the assertions see any change
        // made to it in place.
        Collection<?> bookmarks = (Collection<?>) outline.get("bookmarked_by");
        boolean before = bookmarks.contains(3L);
        runFx(inRow(tab, "Course outline", "Bookmark")::fire);
        // Firing Bookmark only queues the change. The store stays as it was until syncNow sends
        // it, and then the membership of id 3 has flipped whichever state it started in.
        assertEquals(before, bookmarks.contains(3L), "queued until the next sync");
        CacheService.get().syncNow();
        assertNotEquals(before, bookmarks.contains(3L));
    }

    /**
     * Matches text fields by prompt, the only label the form gives them. The first match is
     * returned, and orElseThrow fails the test if none exists.
     */
    private static TextField field(Parent root, String prompt) {
        return root.lookupAll(".text-field").stream().map(n -> (TextField) n)
                .filter(f -> prompt.equals(f.getPromptText())).findFirst().orElseThrow();
    }
}
