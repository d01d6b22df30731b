/*
 * Launches the real application once for the class. Each test signs in again through the login
 * screen with shell(), then drives the topics feed, topic threads, replies and search by firing
 * buttons, accelerators and synthetic mouse clicks. Actions that open a dialog are fired with
 * Platform.runLater, so the test thread can wait for the DialogPane instead of blocking on it.
 * find and collect walk the whole node tree, including ScrollPane content, and hop to the FX
 * thread when needed. Reads of the stub Store synchronize on it.
 */
package com.nexus.desktop.topics;

import com.nexus.desktop.lecturer.LecturerQuizBuilderScreen;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.TopicCacheService;
import com.nexus.desktop.services.TopicModerationService;
import com.nexus.desktop.services.TopicShareService;
import com.nexus.desktop.student.StudentTopicDetailScreen;
import com.nexus.desktop.support.SearchScreen;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.SceneManager;
import com.nexus.stub.Store;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.nexus.desktop.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** The topics feed, topic threads, replies and search, run from the shell. */
class TopicJobsTest {

    /**
     * Eight copies of a 37-character sentence, trimmed, give 295 characters. That is long enough
     * that the edit dialogs must load the full body rather than a card's preview.
     */
    private static final String LONG_BODY = "A body longer than the feed preview. ".repeat(8).trim();
    /**
     * Shared by every test and by the root and accelerator helpers.
     */
    private static Stage stage;

    @BeforeAll
    static void launch() {
        stage = launchApp();
        // The splash screen is over once either the login form or the shell's sidebar appears,
        // since a saved session may skip the login.
        waitUntil("splash done", () -> root().lookup("#emailField") != null || root().lookup("#sidebarNav") != null);
    }

    @AfterAll
    static void close() {
        // Closing the stage and clearing the session makes later test classes start signed out.
        runFx(stage::close);
        UserSession.get().clear();
    }

    @Test
    void feedTabsFiltersRoleBadgesEmptyCategoryAndRailLinks() {
        // A category with no topics is inserted under the store's lock, so the feed's empty state
        // can be tested.
        synchronized (store()) {
            store().table("categories").insert(Store.Row.of("name", "Empty corner", "slug", "empty-corner"));
        }
        Node feed = shell(STUDENT);
        waitUntil("lecturer role badge on a card", () -> textOf(feed).contains("| Lecturer |"));
        waitUntil("categories", () -> labeled(feed, "Empty corner") != null);

        // Filtering on the empty category must show the empty state while still keeping the
        // compose bar.
        click(labeled(feed, "Empty corner"));
        waitUntil("empty state", () -> textOf(feed).contains("No topics yet"));
        assertTrue(onFx(() -> textOf(feed)).contains("Start a new topic..."), "compose bar stays");
        click(labeled(feed, "All topics"));
        waitUntil("filter cleared", () -> textOf(feed).contains("Welcome to Nexus"));

        // The Archived tab must show an archived topic and hide a live one.
        runFx(button(feed, "Archived")::fire);
        waitUntil("archived tab", () -> textOf(feed).contains("Study plan for the midterm") && !textOf(feed).contains("Welcome to Nexus"));

        Node lecturerFeed = shell(LECTURER);
        // The lecturer's rail link navigates synchronously, so the screen can be checked right
        // after the FX call returns.
        runFx(button(lecturerFeed, "View all quizzes")::fire);
        assertInstanceOf(LecturerQuizBuilderScreen.class, onFx(() -> NavigationController.get().getCurrentScreen()));
    }

    @Test
    void createTopicLiveWithLinksQueuedWithoutAndRefusedWithoutTitle() {
        shell(STUDENT);
        // runLater keeps the dialog's wait off this call, so dialog() can poll for the pane.
        Platform.runLater(((Button) root().lookup("#sidebarNewTopicButton"))::fire);
        DialogPane dialog = dialog();
        Node feed = currentScreen();
        runFx(() -> {
            input(dialog, "Title").setText("Live topic with a link");
            input(dialog, "Write your content here...").setText("See the link.");
            // + Add link creates the link row. Its fields are filled in a separate FX call after
            // the row has been added.
            button(dialog, "+ Add link").fire();
        });
        runFx(() -> {
            input(dialog, "Link title").setText("Docs");
            input(dialog, "https://example.com/resource").setText("https://docs.example.org");
        });
        press(dialog, "Post");
        waitUntil("posted live and the feed pulled again", () -> textOf(feed).contains("Live topic with a link"));

        // Ctrl+N opens the same dialog. A missing accelerator gives null, and the ::run reference
        // then throws NullPointerException.
        runFx(accelerator(KeyCode.N)::run);
        DialogPane blank = dialog();
        runFx(() -> input(blank, "Write your content here...").setText("Content without a title"));
        press(blank, "Post");
        // Posting without a title closes the dialog anyway, and the store check at the end proves
        // that nothing was created.
        waitUntil("dialog closed", () -> pane() == null);

        runFx(accelerator(KeyCode.N)::run);
        DialogPane queued = dialog();
        runFx(() -> {
            input(queued, "Title").setText("Queued topic");
            input(queued, "Write your content here...").setText("Sent by the next sync.");
        });
        press(queued, "Post");
        // No link is attached this time, and the topic is expected to appear only after the next
        // sync.
        waitUntil("queued topic synced", () -> textOf(currentScreen()).contains("Queued topic"));
        assertNull(topic(t -> "Content without a title".equals(t.str("body"))), "a blank title posts nothing");
    }

    @Test
    void ownerActsOnTopicFromCardAndHero() {
        Node feed = shell(STUDENT);
        waitUntil("feed pulled", () -> textOf(feed).contains("- live"));
        // The topic is created through the service with the long body and one link attachment.
        // Ctrl+R then refreshes the feed to show it.
        assertTrue(TopicModerationService.get().createTopicWithAttachments("Owner actions", LONG_BODY, null, "", "published",
                null, List.<String[]>of(new String[]{"Spec", "https://spec.example.org"})).isSuccess());
        long id = topic(t -> "Owner actions".equals(t.str("title"))).id();
        runFx(accelerator(KeyCode.R)::run);
        waitUntil("card", () -> textOf(feed).contains("Owner actions"));

        // The card is taken as the title label's grandparent, so this depends on how the card is
        // laid out.
        Node card = onFx(() -> labeled(feed, "Owner actions").getParent().getParent());
        // The edit control has no text, so it is found by its tooltip, which Tooltip.install
        // stores in the node's properties under this key.
        Node edit = find(card, Node.class, n -> n.getProperties().get("javafx.scene.control.Tooltip") instanceof
                javafx.scene.control.Tooltip t && "Edit".equals(t.getText()));
        Platform.runLater(() -> Event.fireEvent(edit, mouseClick()));
        DialogPane cardEdit = dialog();
        assertEquals(LONG_BODY, onFx(() -> find(cardEdit, TextArea.class, a -> true).getText()), "prefilled from the body");
        runFx(() -> find(cardEdit, TextField.class, f -> "Owner actions".equals(f.getText())).setText("Owner actions renamed"));
        press(cardEdit, "Save changes");
        waitUntil("renamed", () -> textOf(feed).contains("Owner actions renamed"));
        // Renaming from the card must leave the stored body intact.
        assertEquals(LONG_BODY, topic(t -> t.id() == id).str("body"), "renaming keeps the body");

        click(labeled(feed, "Owner actions renamed"));
        Node detail = currentScreen();
        // The detail hero is ready once its upvote button shows a count of 0.
        waitUntil("hero", () -> textOf(detail).contains("▲ Upvote (0)"));
        Platform.runLater(button(detail, "Edit")::fire);
        DialogPane heroEdit = dialog();
        assertEquals(LONG_BODY, onFx(() -> find(heroEdit, TextArea.class, a -> true).getText()));
        press(heroEdit, "Cancel");

        // Each action updates the hero in place: the upvote goes from 0 to 1, Archive shows the
        // read-only banner, and Restore removes it again.
        runFx(button(detail, "▲ Upvote (0)")::fire);
        waitUntil("upvoted", () -> textOf(detail).contains("▲ Upvoted (1)"));
        runFx(button(detail, "Archive")::fire);
        waitUntil("archived banner", () -> textOf(detail).contains("This topic is archived and read-only."));
        runFx(button(detail, "Restore")::fire);
        waitUntil("restored", () -> !textOf(detail).contains("archived and read-only") && textOf(detail).contains("Archive"));

        // Only the first five bytes are decoded to check for the PDF signature.
        assertTrue(new String(TopicShareService.get().exportPdf(id).getBody(), 0, 5).startsWith("%PDF"));
        // The shared web URL is built from the stub's port, and the Facebook share link must carry
        // it URL-encoded.
        String webUrl = "http://localhost:" + stub().port() + "/topics/" + id;
        assertEquals(webUrl, TopicShareService.get().logCopyLink(id).getBody().url());
        assertTrue(TopicShareService.get().share(id, "facebook").getBody().url().contains(java.net.URLEncoder.encode(webUrl,
                java.nio.charset.StandardCharsets.UTF_8)));
    }

    @Test
    void threadKeepsDetailHeroAndSortsReplies() {
        shell(STUDENT);
        TopicModerationService topics = TopicModerationService.get();
        topics.createTopicWithAttachments("Read-only thread", "Opening post.", null, "", "published", null,
                List.<String[]>of(new String[]{"Course notes", "https://notes.example.org"}));
        long id = topic(t -> "Read-only thread".equals(t.str("title"))).id();
        // The first reply's id becomes the parent of the next reply, giving one nested answer and
        // two top-level replies.
        long first = topics.createReply(id, "First reply", null).getBody().data().id();
        topics.createReply(id, "Answer to the first", first);
        topics.createReply(id, "Second reply", null);
        // The topic is archived before it is opened, so the detail screen has to show a topic that
        // the feed no longer lists.
        topics.archiveTopic(id);

        runFx(() -> NavigationController.get().navigate(new StudentTopicDetailScreen(0L, id)));
        Node detail = currentScreen();
        waitUntil("detail hero", () -> textOf(detail).contains("archived and read-only") && textOf(detail).contains("Course notes"));
        // The feed cache drops the archived topic, while the detail screen keeps the hero and
        // attachment it fetched itself.
        waitUntil("feed pull dropped the archived row", () -> TopicCacheService.get().findTopicById(id) == null);

        // In Newest order the second reply's text comes before the first's. In Threaded order the
        // answer nests under its parent behind a Hide 1 reply toggle.
        runFx(button(detail, "Newest")::fire);
        String text = onFx(() -> textOf(detail));
        assertTrue(text.contains("archived and read-only") && text.contains("Read-only thread") && text.contains("Course notes"), text);
        assertTrue(text.indexOf("Second reply") < text.indexOf("First reply"), "newest first");
        runFx(button(detail, "Threaded")::fire);
        assertTrue(onFx(() -> textOf(detail)).contains("Hide 1 reply"), "the answer nests under its parent");
    }

    @Test
    void replyQuoteEditDeleteAndReport() {
        shell(STUDENT);
        long topicId = topic(t -> "How do I structure a Java project?".equals(t.str("title"))).id();
        runFx(() -> NavigationController.get().navigate(new StudentTopicDetailScreen(1L, topicId)));
        Node detail = currentScreen();
        waitUntil("replies", () -> textOf(detail).contains("I group by layer first"));
        TextArea composer = onFx(() -> input(detail, "Write a reply..."));
        ButtonBase post = button(detail, "Post Reply");

        // " ok " has 4 characters but only 2 once trimmed, and the screen rejects it with the
        // 3-character minimum message.
        runFx(() -> { composer.setText(" ok "); post.fire(); });
        assertTrue(onFx(() -> textOf(detail)).contains("Reply must be at least 3 characters."));
        runFx(() -> {
            // Quote fills the composer before the test appends its own words, so the stored body
            // ends with them and gets a parent_id.
            button(replyCard(detail, "Start with one package"), "Quote").fire();
            composer.appendText("Agreed, one way only.");
            post.fire();
        });
        waitUntil("quoted reply", () -> replyCard(detail, "Agreed, one way only.") != null);
        assertNotNull(post(p -> p.str("body").endsWith("Agreed, one way only.")).get("parent_id"), "a quote answers the quoted reply");

        runFx(() -> {
            Node card = replyCard(detail, "Agreed, one way only.");
            button(card, "Edit").fire();
            // The inline editor is the first visible TextArea in the card, and Save changes
            // replaces the reply text.
            find(card, TextArea.class, Node::isVisible).setText("Edited reply text");
            button(card, "Save changes").fire();
        });
        waitUntil("edited", () -> replyCard(detail, "Edited reply text") != null);
        // Delete and Report open dialogs, so they are fired with runLater and then answered with
        // press.
        Platform.runLater(button(replyCard(detail, "Edited reply text"), "Delete")::fire);
        press(dialog(), "Yes");
        waitUntil("deleted", () -> !textOf(detail).contains("Edited reply text"));

        Platform.runLater(button(replyCard(detail, "I group by layer first"), "Report")::fire);
        press(dialog(), "OK");
        waitUntil("reported", () -> textOf(detail).contains("Report submitted. Thank you."));
        // The report must leave a pending post flag filed by the signed-in user.
        synchronized (store()) {
            assertNotNull(store().table("flags").first(f -> "post".equals(f.str("target_type")) && "pending".equals(f.str("status"))
                    && f.num("reporter_id") == UserSession.get().getUserId()));
        }
    }

    @Test
    void lecturerTogglesParticipationOnGroupTopic() {
        shell(LECTURER);
        runFx(() -> NavigationController.get().navigate(new StudentTopicDetailScreen(1L, 3L)));
        Node detail = currentScreen();
        waitUntil("participation button", () -> labeled(detail, "Toggle Participation") != null);
        // The flag is read before the toggle, so the wait succeeds whichever value the topic
        // starts with.
        boolean before = topic(t -> t.id() == 3L).bool("counts_for_participation");
        runFx(button(detail, "Toggle Participation")::fire);
        waitUntil("toggled", () -> topic(t -> t.id() == 3L).bool("counts_for_participation") != before);
    }

    @Test
    void searchFromTopBarOpensTopicAndShortcutFocusesIt() {
        shell(STUDENT);
        TextField search = onFx(() -> (TextField) root().lookup("#topbarSearchField"));
        // Focus is moved onto another control first, so focusing the search field through Ctrl+K
        // is a real change.
        runFx(() -> ((Button) root().lookup("#sidebarNewTopicButton")).requestFocus());
        runFx(accelerator(KeyCode.K)::run);
        waitUntil("search focused", () -> stage.getScene().getFocusOwner() == search);

        runFx(() -> {
            search.setText("reading discussion");
            // An ActionEvent on the field runs the search as Enter would, and SearchScreen is
            // current as soon as the FX call returns.
            search.fireEvent(new ActionEvent());
        });
        assertInstanceOf(SearchScreen.class, currentScreen());
        // A TableView fills its viewport with rows whose item is null, so only a row with an item
        // counts as a result.
        waitUntil("result row", () -> find(currentScreen(), TableRow.class, r -> r.getItem() != null) != null);
        click(onFx(() -> find(currentScreen(), TableRow.class, r -> r.getItem() != null)));
        Node detail = currentScreen();
        assertInstanceOf(StudentTopicDetailScreen.class, detail);
        waitUntil("topic opened", () -> textOf(detail).contains("Week 1 reading discussion"));
    }

    // ---- helpers ----

    private static Parent root() {
        return stage.getScene().getRoot();
    }

    private static Store store() {
        return stub().store();
    }

    private static Node currentScreen() {
        // On the FX thread the screen is read directly. Otherwise the method calls itself again
        // through onFx.
        return Platform.isFxApplicationThread() ? NavigationController.get().getCurrentScreen() : onFx(TopicJobsTest::currentScreen);
    }

    /** Signs in through the login screen and returns the landing screen (the Topics feed). */
    private static Node shell(String email) {
        // The login screen is shown even when a user is signed in, so each test signs in as the
        // user it needs.
        runFx(() -> SceneManager.get().showLogin());
        waitUntil("login screen", () -> root().lookup("#emailField") != null);
        runFx(() -> {
            ((TextField) root().lookup("#emailField")).setText(email);
            ((TextField) root().lookup("#passwordField")).setText(PASSWORD);
            ((Button) root().lookup("#signInButton")).fire();
        });
        // The shell counts as ready once the sidebar exists and holds entries.
        waitUntil("shell", () -> root().lookup("#sidebarNav") instanceof Parent nav && !nav.getChildrenUnmodifiable().isEmpty());
        return currentScreen();
    }

    private static Store.Row topic(Predicate<Store.Row> test) {
        synchronized (store()) {
            return store().table("topics").first(test);
        }
    }

    private static Store.Row post(Predicate<Store.Row> test) {
        synchronized (store()) {
            return store().table("posts").first(test);
        }
    }

    private static Runnable accelerator(KeyCode key) {
        // Looks up the scene's Ctrl+key accelerator, and returns null when none is registered.
        return stage.getScene().getAccelerators().get(new KeyCodeCombination(key, KeyCombination.CONTROL_DOWN));
    }

    private static DialogPane pane() {
        // Returns the first showing window whose scene root is a DialogPane, in
        // Window.getWindows() order, or null.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p) {
                return p;
            }
        }
        return null;
    }

    private static DialogPane dialog() {
        waitUntil("dialog", () -> pane() != null);
        return onFx(TopicJobsTest::pane);
    }

    private static void press(DialogPane pane, String button) {
        // Finds the dialog's ButtonType by its exact text and fires the button bound to it. An
        // unknown text fails through orElseThrow.
        runFx(() -> ((Button) pane.lookupButton(pane.getButtonTypes().stream()
                .filter(b -> b.getText().equals(button)).findFirst().orElseThrow())).fire());
    }

    /** The body column of the reply card whose text contains the given words. */
    private static Node replyCard(Node screen, String words) {
        // Only labels with the nexus-reply-body style class count, so words in the composer or the
        // topic body are not matched.
        Labeled body = find(screen, Labeled.class, l -> l.getText() != null && l.getText().contains(words)
                && l.getStyleClass().contains("nexus-reply-body"));
        return body == null ? null : body.getParent();
    }

    private static MouseEvent mouseClick() {
        // A single primary-button click at 0,0 with no modifiers, marked synthesized and without a
        // pick result.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    private static void click(Node node) {
        runFx(() -> Event.fireEvent(node, mouseClick()));
    }

    private static Labeled labeled(Node root, String text) {
        return find(root, Labeled.class, l -> text.equals(l.getText()));
    }

    private static ButtonBase button(Node root, String text) {
        return find(root, ButtonBase.class, b -> text.equals(b.getText()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextInputControl> T input(Node root, String prompt) {
        // The caller picks the control type, for example TextArea for the reply composer. A wrong
        // choice fails at the assignment with a ClassCastException.
        return (T) find(root, TextInputControl.class, c -> prompt.equals(c.getPromptText()));
    }

    /** The first node of a type that passes the test, searched on the FX thread. */
    private static <T extends Node> T find(Node root, Class<T> type, Predicate<T> test) {
        // Node trees must be read on the FX thread, so calls from the test thread run the search
        // there and wait.
        if (!Platform.isFxApplicationThread()) {
            return onFx(() -> find(root, type, test));
        }
        // The tree is flattened in depth-first pre-order, so the first match is the one met first
        // from the top of the tree.
        List<Node> nodes = new ArrayList<>();
        collect(root, nodes);
        for (Node n : nodes) {
            if (type.isInstance(n) && test.test(type.cast(n))) {
                return type.cast(n);
            }
        }
        return null;
    }

    private static void collect(Node node, List<Node> out) {
        // A ScrollPane without content passes null here.
        if (node == null) {
            return;
        }
        out.add(node);
        // A ScrollPane's content is searched directly, so it is found whether or not it is
        // reachable through the children.
        if (node instanceof ScrollPane sp) {
            collect(sp.getContent(), out);
        }
        if (node instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> collect(c, out));
        }
    }
}
