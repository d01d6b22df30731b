package com.nexus.desktop.adminconsole;

import static com.nexus.desktop.TestSupport.launchApp;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.signIn;
import static com.nexus.desktop.TestSupport.waitUntil;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.admin.AdminWebConsoleScreen;
import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.desktop.ui.SceneManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** The admin shell for this package's tests, and helpers to drive its console modules and dialogs. */
final class Console {

    static Stage stage;

    private Console() {
    }

    /** Starts the program and signs the admin in to the admin shell. */
    static void start() {
        TestSupport.stub();
        TokenStorage.get().clear();
        stage = launchApp();
        waitUntil("login screen", () -> stage.getScene().getRoot().lookup("#signInButton") != null);
        var result = signIn(TestSupport.ADMIN);
        runFx(() -> SceneManager.get().showShell(result.getRole()));
        waitUntil("admin shell", () -> stage.getScene().getRoot().lookup("#sidebarNav") != null);
    }

    static void stop() {
        runFx(stage::close);
        UserSession.get().clear();
    }

    /** Every node under a root, scroll pane contents included. */
    static <T> List<T> all(Node root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T> void collect(Node node, Class<T> type, List<T> out) {
        if (node == null) {
            return;
        }
        if (type.isInstance(node)) {
            out.add(type.cast(node));
        }
        if (node instanceof ScrollPane sp) {
            collect(sp.getContent(), type, out);
        } else if (node instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(child -> collect(child, type, out));
        }
    }

    /** The texts of the labels and buttons under a root, once each, in order. */
    static String labels(Node root) {
        return String.join(" | ", all(root, javafx.scene.control.Labeled.class).stream()
                .filter(Node::isVisible).map(javafx.scene.control.Labeled::getText).toList());
    }

    static Button button(Node root, String text) {
        return all(root, Button.class).stream().filter(b -> text.equals(b.getText()) && b.isVisible())
                .findFirst().orElseThrow(() -> new AssertionError("No button " + text));
    }

    /** Clicks later on the FX thread, so a dialog the click opens does not block the test. */
    static void click(Button button) {
        Platform.runLater(button::fire);
    }

    /** Clicks a sidebar item or a top-bar button (by fx:id) and waits for the module it opens. */
    static Module open(String navLabelOrId) {
        runFx(() -> (navLabelOrId.startsWith("#") ? (Button) stage.getScene().getRoot().lookup(navLabelOrId)
                : button(stage.getScene().getRoot().lookup("#sidebarNav"), navLabelOrId)).fire());
        waitUntil("module loaded", () -> NavigationController.get().getCurrentScreen() instanceof AdminWebConsoleScreen s
                && "Latest data loaded".equals(status(s).getText()));
        Module m = new Module(onFx(() -> (AdminWebConsoleScreen) NavigationController.get().getCurrentScreen()),
                Collections.synchronizedList(new ArrayList<>()));
        runFx(() -> status(m.screen()).textProperty().addListener((o, a, b) -> m.seen().add(b)));
        return m;
    }

    static Label status(AdminWebConsoleScreen screen) {
        return (Label) screen.lookup(".nexus-toolbar-status");
    }

    /** The showing dialog with this title. */
    static DialogPane dialog(String title) {
        waitUntil("dialog " + title, () -> find(title) != null);
        return onFx(() -> find(title));
    }

    private static DialogPane find(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())) {
                return all(s.getScene().getRoot(), DialogPane.class).stream().findFirst().orElse(null);
            }
        }
        return null;
    }

    /** Fills a dialog on the FX thread, then presses its button with this text. */
    static void answer(String title, String buttonText, Consumer<DialogPane> fill) {
        DialogPane pane = dialog(title);
        runFx(() -> fill.accept(pane));
        ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(buttonText)).findFirst().orElseThrow();
        click((Button) pane.lookupButton(type));
        waitUntil("dialog closed", () -> find(title) == null);
    }

    /** One open console module and every text its status line showed since it opened. */
    record Module(AdminWebConsoleScreen screen, List<String> seen) {

        /** The record card whose title is this text. */
        Node card(String title) {
            return onFx(() -> all(screen, Node.class).stream().filter(n -> n.getStyleClass().contains("nexus-admin-record-card")
                    && !all(n, Label.class).isEmpty() && title.equals(all(n, Label.class).get(0).getText())).findFirst().orElse(null));
        }

        String text(String title) {
            Node card = card(title);
            return card == null ? null : onFx(() -> labels(card));
        }

        /** Presses a button of a record card; a risky one asks first, and that is answered Yes. */
        void act(String title, String label, boolean confirm) {
            click(onFx(() -> button(card(title), label)));
            if (confirm) {
                answer(label, "Yes", p -> { });
            }
        }

        void toolbar(String label) {
            click(onFx(() -> button(screen.getTop(), label)));
        }

        /** Waits until the status line showed a text containing this and the module reloaded. */
        void done(String fragment) {
            waitUntil("status " + fragment, () -> seen.stream().anyMatch(t -> t != null && t.contains(fragment))
                    && "Latest data loaded".equals(status(screen).getText()));
            seen.clear();
        }

        /** Waits until the status line shows a refusal with this text, and sees it stay with no reload. */
        void refused(String fragment) {
            waitUntil("status " + fragment, () -> String.valueOf(status(screen).getText()).contains(fragment));
            TestSupport.sleep(1500);
            if (!onFx(() -> status(screen).getText()).contains(fragment) || seen.contains("Loading latest...")) {
                throw new AssertionError("The refusal was replaced: " + seen);
            }
            seen.clear();
        }
    }
}
