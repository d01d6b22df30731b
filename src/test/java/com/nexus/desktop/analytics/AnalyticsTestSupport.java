/*
 * Signs users in through the program's login screen and reads the shell's content area as text. It
 * also writes discussion and quiz rows straight into the stub server's store, so the analytics
 * screens have activity to report. The finder walks the scene graph depth first and adds a scroll
 * pane's content to the nodes it visits, so that content is searched whether or not the pane's
 * skin lists it among its children. figure then pulls numbers out of text shaped like "Label |
 * value". Store writes hold the store's monitor, so a topic and its opening post are inserted
 * under one lock.
 */
package com.nexus.desktop.analytics;

import static com.nexus.desktop.TestSupport.PASSWORD;
import static com.nexus.desktop.TestSupport.launchApp;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.textOf;
import static com.nexus.desktop.TestSupport.waitUntil;

import com.nexus.stub.Store;
import com.nexus.stub.Store.Row;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** Helpers of the analytics tests: sign in through the program, write activity, read figures. */
final class AnalyticsTestSupport {

    private AnalyticsTestSupport() {
    }

    /** Starts the program and signs in on its login screen; returns once the shell shows. */
    static Stage signInThroughApp(String email) {
        Stage stage = launchApp();
        // Polls for the email field before typing, so the fill-in never runs against a scene that
        // lacks the login form.
        waitUntil("login screen", () -> stage.getScene().lookup("#emailField") != null);
        // All three steps run in one FX task, so both fields are set before sign-in fires.
        runFx(() -> {
            ((TextField) stage.getScene().lookup("#emailField")).setText(email);
            ((TextField) stage.getScene().lookup("#passwordField")).setText(PASSWORD);
            ((Button) stage.getScene().lookup("#signInButton")).fire();
        });
        // The shell's content stack appearing is taken as sign-in having finished.
        waitUntil("shell", () -> stage.getScene().lookup("#contentStack") != null);
        return stage;
    }

    static void fire(Stage stage, String selector) {
        // A selector that matches nothing makes the lookup null and the fire call fail; a
        // non-button match fails the cast.
        runFx(() -> ((Button) stage.getScene().lookup(selector)).fire());
    }

    /** The text of the shell's content area (callable on the FX thread, e.g. in waitUntil, or off it). */
    static String content(Stage stage) {
        // waitUntil may poll on the FX thread, so the text is read directly there and through onFx
        // from any other thread.
        return Platform.isFxApplicationThread() ? textOf(stage.getScene().lookup("#contentStack"))
                : onFx(() -> textOf(stage.getScene().lookup("#contentStack")));
    }

    /** The first node of the type that passes the test under the node (depth first), or null. */
    static <T> T find(Node node, Class<T> type, Predicate<T> test) {
        // The node itself is tested before its children, giving a pre-order search; the predicate
        // only sees nodes of the requested type.
        if (type.isInstance(node) && test.test(type.cast(node))) {
            return type.cast(node);
        }
        List<Node> children = new ArrayList<>();
        if (node instanceof Parent p) {
            children.addAll(p.getChildrenUnmodifiable());
        }
        // With a skin, the content may also be reachable through the skin's children; the first
        // match found is still the one returned.
        if (node instanceof ScrollPane sp && sp.getContent() != null) {
            children.add(sp.getContent());
        }
        // Returns on the first hit, so a match in an earlier child wins over any later sibling
        // branch.
        for (Node child : children) {
            T found = find(child, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Button button(Node node, String text) {
        // Matches the exact text only and returns null when no button has it, so a caller that
        // chains fire gets a NullPointerException.
        return find(node, Button.class, b -> text.equals(b.getText()));
    }

    /** The button with this text on the recommendation card that shows the title. */
    static Button cardButton(Stage stage, String title, String text) {
        // The card is the first VBox with the recommendation style whose text contains the title
        // anywhere. The button is then sought only inside that card.
        return onFx(() -> button(find(stage.getScene().getRoot(), VBox.class,
                v -> v.getStyleClass().contains("nexus-recommendation-card") && textOf(v).contains(title)), text));
    }

    /** The number shown right after a label, e.g. "Quiz Attempts | 2". */
    static double figure(String text, String label) {
        // The "(^|\| )" anchor stops a label matching the tail of a longer one. In "Course Groups
        // | 2 | Discussions | 5" the label Discussions yields group 2 = "5" and so 5.0, while
        // "Attempts" would not match inside "Quiz Attempts | 2". Only the first occurrence counts.
        Matcher m = Pattern.compile("(^|\\| )" + Pattern.quote(label) + " \\| ([0-9.]+)").matcher(text);
        if (!m.find()) {
            throw new AssertionError("No figure for " + label + " in: " + text);
        }
        // Returns a double, so callers compare it with int literals that widen, as in
        // assertEquals(2, figure(...)).
        return Double.parseDouble(m.group(2));
    }

    static Store store() {
        return stub().store();
    }

    /**
     * Inserts a published, unlocked, visible topic and its opening post, both stamped with the
     * given instant, so tests can place activity inside or outside a time window. Callers use the
     * returned row's id to attach replies.
     */
    static Row topic(long groupId, long userId, String title, Instant at) {
        Store s = store();
        synchronized (s) {
            Row t = s.table("topics").insert(Row.of("group_id", groupId, "user_id", userId, "title", title, "body", title,
                    "category_id", 2L, "tags", new ArrayList<>(), "status", "published", "is_locked", false,
                    "is_hidden", false, "is_pinned", false, "is_featured", false, "counts_for_participation", true,
                    "cover_image_url", null, "links", new ArrayList<>(), "references", new ArrayList<>(),
                    "upvoters", new LinkedHashSet<Long>(), "views_count", 0L, "shares_count", 0L, "exports_count", 0L,
                    "created_at", at, "updated_at", at));
            // The opening post is marked is_opening true; reply writes false for the posts it
            // adds.
            s.table("posts").insert(Row.of("topic_id", t.id(), "user_id", userId, "parent_id", null, "body", title,
                    "is_opening", true, "created_at", at, "updated_at", at));
            return t;
        }
    }

    /**
     * Adds a top-level reply with no parent; the topic id is not checked against existing topics.
     */
    static void reply(long topicId, long userId, Instant at) {
        Store s = store();
        synchronized (s) {
            s.table("posts").insert(Row.of("topic_id", topicId, "user_id", userId, "parent_id", null, "body", "A reply",
                    "is_opening", false, "created_at", at, "updated_at", at));
        }
    }

    /** A published quiz of the group, open now, with one graded attempt of the student. */
    static void quizTaken(long groupId, long studentId, String title, double score, double max) {
        Store s = store();
        // Takes the store's clock rather than the system clock, so the quiz window and attempt
        // times line up with the store's idea of now.
        Instant now = s.now();
        synchronized (s) {
            // The quiz opens a day before now and is due three days after, so it is current at
            // now.
            Row q = s.table("quizzes").insert(Row.of("group_id", groupId, "user_id", 2L, "title", title,
                    "status", "published", "start_at", now.minus(Duration.ofDays(1)), "due_at", now.plus(Duration.ofDays(3)),
                    "created_at", now, "updated_at", now));
            // The graded attempt starts 900 seconds and is submitted 60 seconds before now. A
            // score of 3 over max 4 becomes the 75% the student test reads.
            s.table("attempts").insert(Row.of("quiz_id", q.id(), "user_id", studentId, "status", "graded",
                    "score", score, "max_score", max, "started_at", now.minusSeconds(900), "submitted_at", now.minusSeconds(60)));
        }
    }
}
