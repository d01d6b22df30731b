/*
 * Drives the running app for the groups tests. One stage, held in a static field, is launched on
 * first use and reused while it is showing. signIn authenticates, and shell shows the role's
 * shell, then waits for a new NavigationController. Node lookups walk children, scroll pane
 * content and tab content, and return distinct matches in encounter order.
 */
package com.nexus.desktop.groups;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.models.AuthResult;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.SceneManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.waitUntil;

/** Drives the program as the groups tests need: one app window, signed in per test. */
final class GroupsUi {

    /**
     * Shared by every test; relaunched only when it is null or no longer showing.
     */
    private static Stage stage;

    private GroupsUi() {
    }

    /** Signs in and shows the role's shell, as the login screen does. */
    static void shell(String email) {
        AuthResult result = signIn(email);
        // The old controller, or null, is captured so the wait below can tell the new shell's
        // controller from the previous one.
        Object before = onFx(() -> NavigationController.isReady() ? NavigationController.get() : null);
        TestSupport.runFx(() -> SceneManager.get().showShell(result.getRole()));
        waitUntil("shell", () -> NavigationController.isReady() && NavigationController.get() != before);
    }

    /** Signs in through the program's service once the program (and its cache) has started. */
    static AuthResult signIn(String email) {
        // isShowing is read on the FX thread through onFx.
        if (stage == null || !onFx(stage::isShowing)) {
            stage = TestSupport.launchApp();
        }
        AuthResult result = TestSupport.signIn(email);
        // A failed sign-in ends the test here with the service's message.
        if (!result.isSuccess()) {
            throw new AssertionError("sign-in failed: " + result.getMessage());
        }
        return result;
    }

    static <T extends Node> T open(T screen) {
        // The screen becomes the navigation root on the FX thread, and the same instance is
        // returned for querying.
        TestSupport.runFx(() -> NavigationController.get().resetTo(screen));
        return screen;
    }

    /** Each matching node once, in order: a scroll pane's or tab's content is met again under its skin. */
    @SuppressWarnings("unchecked")
    static <T> List<T> all(Node root, Class<T> type, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        // The result list is reused as a List<Node>. Only nodes that pass type.isInstance are
        // added, so each element really is a T.
        collect(root, n -> type.isInstance(n) && test.test((T) n), (List<Node>) (List<?>) out);
        // distinct drops a node met twice, such as scroll pane content found under the skin and
        // again through getContent. The first position is kept.
        return out.stream().distinct().toList();
    }

    private static void collect(Node node, Predicate<Node> test, List<Node> out) {
        if (node == null) {
            return;
        }
        if (test.test(node)) {
            out.add(node);
        }
        if (node instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> collect(c, test, out));
        }
        // Content is reached directly, even before a skin has added it to the children.
        if (node instanceof ScrollPane sp) {
            collect(sp.getContent(), test, out);
        }
        // Covers the content of every tab, including unselected ones.
        if (node instanceof TabPane tp) {
            tp.getTabs().forEach(t -> collect(t.getContent(), test, out));
        }
    }

    static ButtonBase button(Node root, String text) {
        // Only off the FX thread can it poll until the button shows; on the FX thread it looks
        // once.
        if (!javafx.application.Platform.isFxApplicationThread()) {
            waitUntil("button " + text, () -> !all(root, ButtonBase.class, b -> text.equals(b.getText()) && shown(b)).isEmpty());
        }
        List<ButtonBase> found = all(root, ButtonBase.class, b -> text.equals(b.getText()) && shown(b));
        if (found.isEmpty()) {
            throw new AssertionError("no button " + text + " in " + TestSupport.textOf(root));
        }
        return found.get(0);
    }

    /**
     * Shown means every ancestor up to the root is visible and the node is attached to a scene. A
     * visible button under a hidden pane is not shown.
     */
    static boolean shown(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return node.getScene() != null;
    }

    /**
     * Returns the first tab with this text across all tab panes under the root, or null.
     */
    static Tab tab(Node root, String text) {
        for (TabPane tp : all(root, TabPane.class, x -> true)) {
            for (Tab t : tp.getTabs()) {
                if (text.equals(t.getText())) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The showing dialog with this title, or null (call on the FX thread). */
    static DialogPane dialog(String title) {
        // Matches a showing stage by exact title, and only when its scene root is a DialogPane.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof javafx.stage.Stage st && title.equals(st.getTitle())
                    && w.getScene().getRoot() instanceof DialogPane pane) {
                return pane;
            }
        }
        return null;
    }

    /** Presses a dialog's button by its text. */
    static void press(DialogPane pane, String text) {
        // Throws when the dialog has no button type with this text.
        TestSupport.runFx(() -> pane.getButtonTypes().stream().filter(t -> text.equals(t.getText())).findFirst()
                .map(t -> (Button) pane.lookupButton(t)).orElseThrow().fire());
    }

    /** A mouse click on a node: press, release and click, which bubble up to its parents as a user's do. */
    static void click(Node node) {
        TestSupport.runFx(() -> {
            // The event position is the center of the node's bounds in scene coordinates.
            Bounds b = node.localToScene(node.getBoundsInLocal());
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                // Screen coordinates are 0 and the click count is 1. Only the press reports the
                // primary button down. Each event is marked synthesized and still-since-press,
                // with no pick result.
                Event.fireEvent(node, new MouseEvent(type, b.getCenterX(), b.getCenterY(), 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, true, false, true, null));
            }
        });
    }
}
