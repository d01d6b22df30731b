/*
 * Exercises the group detail page and the group services against the stub store, signing in as the
 * lecturer or the student as each step needs. The helpers open a page through GroupsUi, read the
 * toolbar status, and fire a button then wait until the page has been rebuilt; each action's
 * message is read that way. The tests cover the owner's tabs and chat link, joining with a key,
 * invitations, settings, member roles, posting topics and announcements, and participation
 * weights. Each compares what the screen shows with what the services return and what the stub's
 * tables hold.
 */
package com.nexus.desktop.groups;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.api.dto.analytics.ParticipationListEnvelope.ParticipationRowDto;
import com.nexus.desktop.services.AnnouncementsService;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.services.GroupAdminService;
import com.nexus.desktop.services.GroupInvitationService;
import com.nexus.desktop.services.GroupManagementService;
import com.nexus.desktop.services.GroupService;
import com.nexus.desktop.services.GroupTopicsService;
import com.nexus.desktop.support.GroupDetailScreen;
import com.nexus.desktop.support.GroupMembersScreen;
import com.nexus.desktop.support.MessagesScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.stub.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import static com.nexus.desktop.TestSupport.LECTURER;
import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.textOf;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The group page, its tabs and its manager actions, as owner and as student. */
class GroupDetailTest {

    /**
     * The stub's in-memory store, read directly to check what the page's actions wrote.
     */
    static Store store() {
        return TestSupport.stub().store();
    }

    /** A new course group owned by the lecturer (who is then signed in). */
    static GroupService.CreateGroupResult newGroup(String policy) {
        // Leaves the lecturer signed in, so callers that act as the student sign in again.
        // System.nanoTime makes each group's name unique within a run.
        GroupsUi.signIn(LECTURER);
        return GroupService.get().create("Group " + System.nanoTime(), "d", "course", "public", policy).getBody();
    }

    static GroupDetailScreen page(long id, String role) {
        // Returns only once the Overview tab exists, so callers can look up tabs right away.
        GroupDetailScreen screen = GroupsUi.open(new GroupDetailScreen(id, role));
        waitUntil("group page", () -> GroupsUi.tab(screen, "Overview") != null);
        return screen;
    }

    /** The toolbar status text (call on the FX thread). */
    static String status(GroupDetailScreen screen) {
        // Takes the first label with the toolbar status class; get(0) throws if the page has no
        // such label.
        return GroupsUi.all(screen, Label.class, l -> l.getStyleClass().contains("nexus-toolbar-status")).get(0).getText();
    }

    /** Fires a button and waits for the page to be rebuilt (the button leaves the scene). */
    static String fireAndReload(GroupDetailScreen screen, Node button) {
        // The page counts as rebuilt when the fired button has left the scene, an Overview tab
        // exists again, and the status no longer ends in an ellipsis. A status still ending in an
        // ellipsis is never returned as the result.
        runFx(() -> ((Button) button).fire());
        waitUntil("reload", () -> button.getScene() == null && GroupsUi.tab(screen, "Overview") != null
                && !status(screen).endsWith("..."));
        return onFx(() -> status(screen));
    }

    @Test
    void ownerPageTabsAndGroupChat() throws Exception {
        // Group 1 comes from the stub's seeded data; the texts checked below are its seeded
        // topics, resources, member, announcement and quiz.
        GroupsUi.shell(LECTURER);
        GroupDetailScreen screen = page(1, "lecturer");
        // The tab titles show once the tab pane's skin is built, a pulse after the page is.
        List<String> titles = List.of("Discussions", "Group Chat", "Resources", "Quizzes", "Announcements",
                "Participation", "Members", "Analytics", "Settings", "SE101-KEY", "Invite Students");
        // All checks are in one condition because the tabs fill at different times.
        waitUntil("tab contents and titles", () -> {
            String t = textOf(screen);
            return t.contains("Week 1 reading discussion") && t.contains("Course outline") && t.contains("Sam Student")
                    && t.contains("Welcome to SE101") && t.contains("3 questions") && t.contains("Closes")
                    && titles.stream().allMatch(t::contains);
        });

        runFx(() -> GroupsUi.all(screen, Button.class, b -> "Open Chat".equals(b.getText())).get(0).fire());
        // Open Chat navigates away; the new current screen is read on the FX thread.
        Node chat = onFx(() -> NavigationController.get().getCurrentScreen());
        assertTrue(chat instanceof MessagesScreen);
        // The screen keeps the id until its list shows that conversation, then opens it.
        Object opened = field(chat, "initialConversationId") != null
                ? field(chat, "initialConversationId") : field(chat, "openConversationId");
        // The expected value is group 1's conversation_id, read as a Long.
        assertEquals(store().table("groups").get(1).lng("conversation_id"), opened);
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // throws if that class does not declare the field.
        var f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    void joinBannerKeepsTheErrorThenJoins() {
        GroupService.CreateGroupResult g = newGroup("enrollment_key");
        GroupsUi.shell(STUDENT);
        GroupDetailScreen screen = page(g.id(), "student");
        // The key field is found by its prompt text.
        TextField key = onFx(() -> GroupsUi.all(screen, TextField.class, f -> "Enrollment key".equals(f.getPromptText())).get(0));
        runFx(() -> key.setText("wrong"));
        // A wrong key still rebuilds the page, and the status keeps the failure message.
        assertEquals("Could not join group.", fireAndReload(screen, GroupsUi.button(screen, "Join")));

        // Looked up again because the rebuild replaced the earlier field.
        TextField again = onFx(() -> GroupsUi.all(screen, TextField.class, f -> "Enrollment key".equals(f.getPromptText())).get(0));
        runFx(() -> again.setText(g.enrollmentKey()));
        assertEquals("You joined " + g.name() + ".", fireAndReload(screen, GroupsUi.button(screen, "Join")));
        assertTrue(onFx(() -> textOf(screen)).contains("Discussions"));
        // Joining must also add the student, user 3, to the group's conversation.
        long conversation = store().table("groups").get(g.id()).num("conversation_id");
        assertNotNull(store().table("conversation_members").first(m -> m.num("conversation_id") == conversation
                && m.num("user_id") == 3));
    }

    @Test
    void invitationsListCancelAndAcceptFromTheBanner() {
        GroupService.CreateGroupResult g = newGroup("invite_only");
        // The search term matches the peer, whose email must come first.
        var found = GroupAdminService.get().searchStudents(g.id(), "ada").getBody().data();
        assertEquals("ada@nexus.test", found.get(0).email());
        // Invites users 3 and 4 with one message.
        assertTrue(GroupAdminService.get().invite(g.id(), List.of(3L, 4L), "Welcome").isSuccess());
        GroupsUi.shell(LECTURER);
        // Refreshes the cached course groups, so the new group is known before its members screen
        // opens.
        CacheService.get().pullCourseGroupsNow();
        GroupMembersScreen members = GroupsUi.open(new GroupMembersScreen(g.id()));
        waitUntil("pending invitations", () -> textOf(members).contains("Pending Invitations (2)")
                && textOf(members).contains("member(s)"));
        // Cancels the peer's invitation by finding the row whose text starts with the peer's name
        // and email and firing its first button.
        runFx(() -> GroupsUi.all(members, HBox.class, row -> textOf(row).startsWith("Ada Peer (ada@nexus.test)")).get(0)
                .getChildren().stream().filter(n -> n instanceof Button).map(n -> (Button) n).findFirst().orElseThrow().fire());
        waitUntil("cancelled", () -> textOf(members).contains("Pending Invitations (1)")
                && !textOf(members).contains("ada@nexus.test"));
        // After the cancel, the service lists only user 3 as invited.
        assertEquals(List.of(3L), GroupInvitationService.get().list(g.id()).getBody().data().stream()
                .map(GroupInvitationService.InvitationDto::inviteeId).toList());

        GroupsUi.shell(STUDENT);
        GroupDetailScreen screen = page(g.id(), "student");
        // As the invited student, Accept on the page's banner joins the group, and the status
        // greets the student by the group's name.
        assertEquals("Welcome to " + g.name() + "!", fireAndReload(screen, GroupsUi.button(screen, "Accept")));
        assertTrue(onFx(() -> textOf(screen)).contains("You are a member"));
    }

    @Test
    void settingsSaveStaysOnSettingsWithItsMessage() {
        GroupService.CreateGroupResult g = newGroup("enrollment_key");
        GroupsUi.shell(LECTURER);
        GroupDetailScreen screen = page(g.id(), "lecturer");
        select(screen, "Settings");
        // The name field is found by its current text, which still equals the group's name.
        TextField name = onFx(() -> GroupsUi.all(screen, TextField.class, f -> g.name().equals(f.getText())).get(0));
        runFx(() -> name.setText("Renamed " + g.id()));
        assertEquals("Group settings saved.", fireAndReload(screen, GroupsUi.button(screen, "Save changes")));
        // Saving rebuilds the page but keeps the Settings tab selected.
        assertTrue(onFx(() -> GroupsUi.tab(screen, "Settings").isSelected()));
        assertEquals("Renamed " + g.id(), store().table("groups").get(g.id()).str("name"));

        // The rest goes through the services: a regenerated key shows in the detail, archive sets
        // archivedAt, restore succeeds, and after delete the detail request fails.
        String key = GroupAdminService.get().regenerateKey(g.id()).getBody().enrollmentKey();
        assertEquals(key, GroupService.get().detail(g.id()).getBody().data().enrollmentKey());
        assertTrue(GroupAdminService.get().archive(g.id()).isSuccess());
        assertNotNull(GroupService.get().detail(g.id()).getBody().data().archivedAt());
        assertTrue(GroupAdminService.get().restore(g.id()).isSuccess());
        assertTrue(GroupService.get().delete(g.id()).isSuccess());
        assertFalse(GroupService.get().detail(g.id()).isSuccess());
    }

    @Test
    void membersRequestsRolesAndLeave() {
        GroupService.CreateGroupResult g = newGroup("request");
        GroupsUi.signIn(STUDENT);
        // Under the request policy, joining only leaves a pending request.
        assertTrue(GroupService.get().join(g.id(), null).isSuccess());
        assertTrue(GroupService.get().detail(g.id()).getBody().data().hasPendingRequest());
        // The student may not approve their own request, so the call is refused as unauthorized.
        assertTrue(GroupManagementService.get().approve(g.id(), 3).isUnauthorized());

        GroupsUi.shell(LECTURER);
        CacheService.get().pullCourseGroupsNow();
        GroupMembersScreen members = GroupsUi.open(new GroupMembersScreen(g.id()));
        // The members screen must show the pending row with its Approve button.
        waitUntil("pending row", () -> textOf(members).contains("Sam Student") && textOf(members).contains("Approve"));
        runFx(() -> GroupsUi.button(members, "Approve").fire());
        // Make Admin shows once the request has been approved.
        waitUntil("approved", () -> textOf(members).contains("Make Admin"));
        assertTrue(GroupManagementService.get().promoteAdmin(g.id(), 3).isSuccess());
        assertTrue(GroupManagementService.get().warn(g.id(), 3, "Be kind").isSuccess());
        // After ownership passes to user 3, the former owner, user 2, holds the admin role, as the
        // next lines check.
        assertTrue(GroupAdminService.get().transferOwnership(g.id(), 3).isSuccess());
        var roles = GroupManagementService.get().listMembers(g.id()).getBody().data();
        assertEquals("admin", roles.stream().filter(m -> m.id() == 2).findFirst().orElseThrow().role());
        assertTrue(GroupService.get().leave(g.id()).isSuccess());
        // The lecturer's leave removes their membership row from the stub.
        assertTrue(store().membership(g.id(), 2) == null);
    }

    /** The titles of the cards a tab lists, in order (call on the FX thread). */
    static List<String> cards(GroupDetailScreen screen, String tab) {
        // Cards are VBoxes with the message-card class, and each one's first child is its title
        // label; the titles come back in layout order.
        return GroupsUi.all(GroupsUi.tab(screen, tab).getContent(), VBox.class,
                v -> v.getStyleClass().contains("nexus-message-card"))
                .stream().map(v -> ((Label) v.getChildren().get(0)).getText()).toList();
    }

    static void select(GroupDetailScreen screen, String tab) {
        // Selects through the tab's own pane selection model.
        runFx(() -> GroupsUi.tab(screen, tab).getTabPane().getSelectionModel().select(GroupsUi.tab(screen, tab)));
    }

    @Test
    void topicsAndAnnouncementsPostedOnThePageShowOnce() {
        GroupsUi.shell(LECTURER);
        GroupDetailScreen screen = page(1, "lecturer");
        select(screen, "Discussions");
        // The button opens a separate window titled like the button, found among all windows.
        runFx(() -> GroupsUi.button(screen, "Create Graded Discussion Topic").fire());
        Predicate<Window> topicForm = w -> w.isShowing() && w instanceof Stage st
                && "Create Graded Discussion Topic".equals(st.getTitle());
        waitUntil("topic form", () -> Window.getWindows().stream().anyMatch(topicForm));
        Stage form = onFx(() -> (Stage) Window.getWindows().stream().filter(topicForm).findFirst().orElseThrow());
        String topic = "Posted here " + System.nanoTime();
        runFx(() -> {
            Node root = form.getScene().getRoot();
            // Fields are found by prompt text, and the form's first text area is the body.
            GroupsUi.all(root, TextField.class, f -> "Enter a concise, descriptive title".equals(f.getPromptText()))
                    .get(0).setText(topic);
            GroupsUi.all(root, TextArea.class, a -> true).get(0).setText("Discuss.");
            ((Button) GroupsUi.button(root, "Save topic")).fire();
        });
        // The form shows Posted. once saved, and is closed before the checks.
        waitUntil("posted", () -> textOf(form.getScene().getRoot()).contains("Posted."));
        runFx(form::close);
        List<String> topics = GroupTopicsService.get().list(1).getBody().data().stream()
                .map(GroupTopicsService.GroupTopicDto::title).toList();
        assertTrue(topics.contains(topic));
        // List equality checks that each topic shows once and in the service's order.
        waitUntil("each topic once", () -> topics.equals(cards(screen, "Discussions")));

        select(screen, "Announcements");
        runFx(() -> {
            Node tab = GroupsUi.tab(screen, "Announcements").getContent();
            GroupsUi.all(tab, TextField.class, f -> "Title".equals(f.getPromptText())).get(0).setText("Lab moved");
            GroupsUi.all(tab, TextArea.class, a -> "Message".equals(a.getPromptText())).get(0).setText("Room 4 this week.");
            ((Button) GroupsUi.button(tab, "Post announcement")).fire();
        });
        waitUntil("announced", () -> textOf(screen).contains("Posted."));
        List<String> notices = AnnouncementsService.get().groupList(1).getBody().data().stream()
                .map(AnnouncementsService.AnnouncementDto::title).toList();
        assertTrue(notices.contains("Lab moved"));
        // The same check for announcements. Posting must also store an announcement notification
        // for user 3 in group 1.
        waitUntil("each announcement once", () -> notices.equals(cards(screen, "Announcements")));
        assertNotNull(store().table("notifications").first(n -> n.num("user_id") == 3
                && "announcement".equals(n.str("type")) && Long.valueOf(1).equals(n.lng("group_id"))));
    }

    @Test
    void contentAnnouncementsTopicsAndParticipation() throws Exception {
        GroupsUi.shell(LECTURER);
        GroupDetailScreen screen = page(1, "lecturer");

        // Small temp files with .png and .pdf suffixes and short headers, used as the cover and a
        // reference.
        File cover = File.createTempFile("cover", ".png");
        File pdf = File.createTempFile("notes", ".pdf");
        Files.write(cover.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.writeString(pdf.toPath(), "%PDF-1.4");
        var form = GroupTopicsService.GradedTopicForm.builder().title("Graded " + System.nanoTime())
                .content("Discuss.").coverImage(cover).references(List.of(pdf))
                .links(List.<String[]>of(new String[]{"Spec", "https://example.org/spec"})).build();
        assertTrue(GroupTopicsService.get().createRich(1, form).isSuccess());
        // The stored topic must have a cover URL, one reference and one link.
        Store.Row topic = store().table("topics").first(t -> form.title().equals(t.str("title")));
        assertNotNull(topic.str("cover_image_url"));
        assertEquals(1, ((List<?>) topic.get("references")).size());
        assertEquals(1, ((List<?>) topic.get("links")).size());

        // The weights change on the Participation tab; the Analytics tab's Refresh then shows them.
        select(screen, "Analytics");
        // The leaderboard table is taken before the weights change, so the Refresh below must
        // update this same table.
        TableView<?> board = onFx(() -> GroupsUi.all(GroupsUi.tab(screen, "Analytics").getContent(), TableView.class,
                t -> true).get(0));
        waitUntil("leaderboard", () -> !board.getItems().isEmpty());
        select(screen, "Participation");
        runFx(() -> {
            Node tab = GroupsUi.tab(screen, "Participation").getContent();
            // The Post Weight field is the text field whose parent VBox starts with a label
            // reading Post Weight; it is set to 7.
            GroupsUi.all(tab, TextField.class, f -> f.getParent() instanceof VBox v
                    && ((Label) v.getChildren().get(0)).getText().equals("Post Weight")).get(0).setText("7");
            ((Button) GroupsUi.button(tab, "Save participation settings")).fire();
        });
        waitUntil("weights saved", () -> textOf(screen).contains("Participation criteria saved."));
        // The expected posts score is the number of user 3's published topics in group 1 times the
        // weight 7, so 2 topics give 14.0.
        double posts = store().table("topics").where(t -> Long.valueOf(1).equals(t.lng("group_id"))
                && t.num("user_id") == 3 && "published".equals(t.str("status"))).size() * 7.0;
        select(screen, "Analytics");
        runFx(() -> ((Button) GroupsUi.button(GroupsUi.tab(screen, "Analytics").getContent(), "Refresh")).fire());
        // The refreshed student row must equal that score exactly, compared as a Double.
        waitUntil("refreshed leaderboard", () -> board.getItems().stream().map(r -> (ParticipationRowDto) r)
                .anyMatch(r -> "Sam Student".equals(r.userName()) && Double.valueOf(posts).equals(r.postsScore())));
        GroupsUi.signIn(STUDENT);
        // The student reads the same score through their own participation.
        assertEquals(posts, GroupAdminService.get().myParticipation(1).getBody().data().postsScore());
        // The student may not create a graded rich topic in the group.
        assertTrue(GroupTopicsService.get().createRich(1, form).isUnauthorized());
    }
}
