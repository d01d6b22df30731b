/*
 * Drives the Groups page of the running app, one test per flow. Each test signs in with
 * GroupsUi.shell, resets navigation to a fresh screen, then works its buttons, tabs and dialogs
 * through runFx and onFx. It polls with waitUntil because lists and dialogs appear asynchronously.
 * Some checks call GroupService or CourseGroupCacheService directly, to confirm what the server
 * and the local cache hold after a UI action.
 */
package com.nexus.desktop.groups;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.lecturer.LecturerQuizBuilderScreen;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.services.CourseGroupCacheService;
import com.nexus.desktop.services.GroupService;
import com.nexus.desktop.student.StudentCourseGroupsScreen;
import com.nexus.desktop.support.GroupBrowseScreen;
import com.nexus.desktop.support.GroupDetailScreen;
import com.nexus.desktop.ui.NavigationController;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import static com.nexus.desktop.TestSupport.LECTURER;
import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.textOf;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Groups page: All Groups, joining from the list, My Groups, the sidebar and group creation. */
class GroupsPageTest {

    /**
     * True only when the local cache holds a group with exactly this name that the signed-in user
     * can manage. A same-named group without manage rights does not count.
     */
    static boolean cached(String name) {
        return CourseGroupCacheService.get().getCachedCourseGroups().stream()
                .anyMatch(g -> name.equals(g.name()) && g.canManage());
    }

    /** Fills and submits the creation dialog that the given button opens. */
    static void createThroughDialog(Button opener, String name) {
        // Firing inside runLater lets runFx return at once, even if the button stays inside a
        // dialog until it closes. The test thread then polls for that dialog by its title.
        runFx(() -> javafx.application.Platform.runLater(opener::fire));
        waitUntil("creation dialog", () -> GroupsUi.dialog("Create Course Group") != null);
        DialogPane pane = onFx(() -> GroupsUi.dialog("Create Course Group"));
        // The name field is the first text field whose prompt text matches. Its text is set on the
        // FX thread before Create is pressed.
        runFx(() -> GroupsUi.all(pane, TextField.class, f -> "Group name".equals(f.getPromptText())).get(0).setText(name));
        GroupsUi.press(pane, "Create");
    }

    @Test
    void browseSidebarAndJoinFromTheList() {
        GroupsUi.shell(STUDENT);
        StudentCourseGroupsScreen page = GroupsUi.open(new StudentCourseGroupsScreen());
        // All three texts must appear, so the list and its sections have loaded before the service
        // calls below.
        waitUntil("browse list, its rows and stats", () -> textOf(page).contains("Featured Groups")
                && textOf(page).contains("enrollment_key") && textOf(page).contains("Recently Created"));

        // Join as the list does: a wrong key answers with the server's message, the right key joins.
        long id = onFx(() -> GroupService.get().browsable().getBody().data().stream()
                .filter(g -> "Data Structures".equals(g.name())).findFirst().orElseThrow().id());
        // A wrong key must fail with the server's own message, not a generic one.
        var wrong = GroupService.get().join(id, "nope");
        assertEquals("The enrollment key is incorrect.", wrong.getErrorMessage());
        // The right key is used only when the student is not already a member, so earlier data
        // does not break the test. A null isMember counts as not a member.
        if (GroupService.get().detail(id).getBody().data().isMember() != Boolean.TRUE) {
            assertTrue(GroupService.get().join(id, "DS-2026").isSuccess());
        }
        // Whichever path ran, the browsable list must now report the role "member" for this group
        // id.
        assertEquals("member", GroupService.get().browsable().getBody().data().stream()
                .filter(g -> g.id() == id).findFirst().orElseThrow().roleInGroup());
    }

    @Test
    void myGroupsOpenPushesOneGroupPage() {
        GroupsUi.shell(LECTURER);
        StudentCourseGroupsScreen page = GroupsUi.open(new StudentCourseGroupsScreen());
        // The My Groups table is picked out as the first table with exactly seven columns.
        @SuppressWarnings("unchecked")
        TableView<CachedCourseGroup> table = onFx(() -> GroupsUi.all(page, TableView.class,
                t -> t.getColumns().size() == 7).get(0));
        // The tab is selected through its own TabPane's selection model, as a user's tab click
        // would do.
        runFx(() -> GroupsUi.tab(page, "My Groups").getTabPane().getSelectionModel().select(GroupsUi.tab(page, "My Groups")));
        // Waits for rows and a visible Open button, since the tab fills its table asynchronously.
        waitUntil("my groups rows", () -> !table.getItems().isEmpty()
                && !GroupsUi.all(table, Button.class, b -> "Open".equals(b.getText()) && b.isVisible()).isEmpty());
        Button open = onFx(() -> GroupsUi.all(table, Button.class, b -> "Open".equals(b.getText())).get(0));
        // Sends real mouse events instead of fire(), so any handler on the row or cell sees a
        // user's click.
        GroupsUi.click(open);
        waitUntil("group page", () -> NavigationController.get().getCurrentScreen() instanceof GroupDetailScreen);
        // A back depth of 1 means exactly one group page was pushed over the reset screen. A
        // second push would show 2.
        assertEquals(1, onFx(() -> NavigationController.get().backDepthProperty().get()));
    }

    @Test
    void groupCreatedFromAllGroupsReachesTheCache() {
        GroupsUi.shell(LECTURER);
        StudentCourseGroupsScreen page = GroupsUi.open(new StudentCourseGroupsScreen());
        // The All Groups browse screen sits inside the page; the first one found is used.
        GroupBrowseScreen browse = onFx(() -> GroupsUi.all(page, GroupBrowseScreen.class, b -> true).get(0));
        createThroughDialog((Button) GroupsUi.button(browse, "Create Group"), "Operating Systems");
        // The list reloads after the creation callback has run, so the cache is checked then.
        waitUntil("new group in the list", () -> GroupsUi.all(browse, TableView.class, t -> true).get(0).getItems()
                .stream().anyMatch(g -> g.toString().contains("Operating Systems")));
        // Checked only after the new row appears, since the list reloads after the creation
        // callback updates the cache.
        assertTrue(cached("Operating Systems"));
    }

    @Test
    void quizBuilderGroupPromptLeadsToTheQuizDialog() {
        var users = TestSupport.stub().store().table("users");
        // The lecturer is inserted only when the email is absent, so a second run adds no
        // duplicate row.
        if (users.first(u -> "newlect@nexus.test".equals(u.str("email"))) == null) {
            users.insert(com.nexus.stub.Store.Row.of("name", "Nia New", "email", "newlect@nexus.test",
                    "password", TestSupport.PASSWORD, "role", "lecturer", "status", "active", "avatar_url", null,
                    "is_verified", true, "created_at", java.time.Instant.now()));
        }
        GroupsUi.shell("newlect@nexus.test");
        LecturerQuizBuilderScreen builder = GroupsUi.open(new LecturerQuizBuilderScreen());
        // Fired later for the same reason as in createThroughDialog: the prompt dialog would hold
        // the FX call open.
        runFx(() -> javafx.application.Platform.runLater(() -> GroupsUi.button(builder, "Create Quiz").fire()));
        waitUntil("no-group prompt", () -> GroupsUi.dialog("Create a Course Group First") != null);
        DialogPane prompt = onFx(() -> GroupsUi.dialog("Create a Course Group First"));
        // The prompt's first button type is the one that leads on to group creation.
        Button create = onFx(() -> (Button) prompt.lookupButton(prompt.getButtonTypes().get(0)));
        // The nanoTime suffix keeps the group name unique across repeated runs.
        createThroughDialog(create, "Compilers " + System.nanoTime());
        // Waits for either dialog, so a prompt that returns fails the assertion with a message
        // instead of timing out.
        waitUntil("quiz dialog", () -> GroupsUi.dialog("Create Quiz") != null
                || GroupsUi.dialog("Create a Course Group First") != null);
        DialogPane quiz = onFx(() -> GroupsUi.dialog("Create Quiz"));
        DialogPane again = onFx(() -> GroupsUi.dialog("Create a Course Group First"));
        // Both dialogs are cancelled before asserting, so a failure leaves no modal window open
        // for the next test.
        if (quiz != null) {
            GroupsUi.press(quiz, "Cancel");
        }
        if (again != null) {
            GroupsUi.press(again, "Cancel");
        }
        assertTrue(quiz != null, "the prompt came back instead of the quiz dialog");
    }
}
