/*
 * Base class for the admin UI tests. Each test starts from a reset store and a freshly launched
 * app, and signs in as ADMIN through the real login form. It then waits until the admin home
 * screen is the current screen on that stage. A class-wide handler on the FX thread collects
 * uncaught exceptions into a shared list, and teardown fails the test if that list is not empty.
 * The helpers follow one pattern: poll with waitUntil until a control exists, then read or fire it
 * on the FX thread through runFx or onFx.
 */
package com.nexus.desktop.admin;

import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.stub.Store;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.nexus.desktop.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Shared by the admin tests: the admin signed in through the login screen, and helpers to drive screens. */
abstract class AdminSupport {

    /**
     * Copy-on-write because the FX thread appends from the handler while the test thread clears
     * and reads the list.
     */
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    Stage stage;

    @BeforeAll
    static void catchUncaught() {
        fx();
        // The handler is installed from inside runFx, so it belongs to the FX thread and only
        // catches exceptions thrown there; it is set once per class, which is why each test clears
        // the list.
        runFx(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e)));
    }

    @BeforeEach
    void signInAsAdmin() {
        stub().reset();
        // Cleared before launch so that exceptions raised by an earlier test's teardown are not
        // blamed on this one.
        uncaught.clear();
        stage = launchApp();
        // The login screen is built asynchronously, and lookup returns null until the field
        // exists, so the field is filled only after this wait.
        waitUntil("login screen", () -> stage.getScene().getRoot().lookup("#emailField") != null);
        runFx(() -> {
            ((TextField) stage.getScene().getRoot().lookup("#emailField")).setText(ADMIN);
            ((TextField) stage.getScene().getRoot().lookup("#passwordField")).setText(PASSWORD);
            ((Button) stage.getScene().getRoot().lookup("#signInButton")).fire();
        });
        // Both conditions are required: a home screen that has been created but is not yet
        // attached to this stage's scene would satisfy the first check alone.
        waitUntil("admin home", () -> screen() instanceof AdminHomeScreen && screen().getScene() == stage.getScene());
    }

    @AfterEach
    void close() {
        runFx(() -> {
            // toList takes a snapshot first, because hiding a window removes it from the live
            // Window.getWindows() list while it is being iterated.
            Window.getWindows().stream().filter(w -> w != stage).toList().forEach(Window::hide);
            stage.close();
        });
        UserSession.get().clear();
        // Asserted last so that windows and the session are already cleaned up even when this
        // fails.
        assertEquals(List.of(), uncaught, "uncaught exceptions");
    }

    static Store store() {
        return stub().store();
    }

    static Node screen() {
        // Returns null until navigation is ready, so waitUntil predicates can call screen() before
        // any screen exists.
        return NavigationController.isReady() ? NavigationController.get().getCurrentScreen() : null;
    }

    /** What a user does with curl: one JSON request to the stand-in as that user. */
    static String call(String email, String method, String path, String json) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String base = "http://localhost:" + stub().port() + "/api";
        String login = http.send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}"))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        // The regex replaces the whole body with the captured token; if the reply has no "token"
        // field, the body comes back unchanged and is sent as the bearer value.
        String token = login.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token).method(method, HttpRequest.BodyPublishers.ofString(json))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** A reply by a user on a topic, as the topics area stores it. */
    static Store.Row reply(long userId, long topicId, String body) {
        // parent_id null and is_opening false mark the row as a plain reply rather than the
        // topic's opening post.
        return store().table("posts").insert(Store.Row.of("topic_id", topicId, "user_id", userId, "parent_id", null,
                "body", body, "is_opening", false, "created_at", Instant.now(), "updated_at", Instant.now()));
    }

    static void later(Runnable work) {
        // Unlike runFx, this queues the work on the FX thread and returns without waiting for it
        // to run.
        Platform.runLater(work);
    }

    void nav(String item) {
        // Picks the first sidebar button whose text equals the item exactly; orElseThrow fails the
        // test when no such button exists.
        runFx(() -> ((VBox) stage.getScene().getRoot().lookup("#sidebarNav")).getChildren().stream()
                .filter(n -> n instanceof Button b && item.equals(b.getText())).map(n -> (Button) n)
                .findFirst().orElseThrow().fire());
    }

    void topBar(String id) {
        runFx(() -> ((Button) stage.getScene().getRoot().lookup(id)).fire());
    }

    /** Types into the screen's search field and presses Enter. */
    static void search(Node screen, String text) {
        runFx(() -> {
            // Takes the first node with the .text-field style class in lookup order, and the
            // ActionEvent fired below stands in for pressing Enter.
            TextField field = (TextField) screen.lookup(".text-field");
            field.setText(text);
            field.fireEvent(new javafx.event.ActionEvent());
        });
    }

    static boolean hasLabel(Node node, String text) {
        // lookupAll can also match the node itself, so a Labeled node that carries the label class
        // is tested against the text as well.
        return node.lookupAll(".label").stream().anyMatch(l -> l instanceof Labeled x && text.equals(x.getText()));
    }

    /** A button under the node by its text, or an action card by its title. */
    static Button button(Node root, String text) {
        // The wait only reports presence, so the button is looked up again on the FX thread to
        // return it; it matches either the button's own text or a label nested inside it.
        waitUntil("button " + text, () -> root.lookupAll(".button").stream()
                .anyMatch(n -> n instanceof Button b && (text.equals(b.getText()) || hasLabel(b, text))));
        return onFx(() -> root.lookupAll(".button").stream().filter(n -> n instanceof Button b
                && (text.equals(b.getText()) || hasLabel(b, text))).map(n -> (Button) n).findFirst().orElseThrow());
    }

    @SuppressWarnings("unchecked")
    static <T> TableView<T> table(Node root) {
        waitUntil("table", () -> root.lookup(".table-view") != null);
        // The cast is unchecked: T is whatever the caller asks for and is not verified against the
        // table's items.
        return onFx(() -> (TableView<T>) root.lookup(".table-view"));
    }

    /** The showing dialog whose text contains the words. */
    static DialogPane dialog(String words) {
        // Matches any showing window whose scene root is a DialogPane whose collected text
        // contains the words; the first match is returned below.
        waitUntil("dialog " + words, () -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p && textOf(p).contains(words)));
        return onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                        && w.getScene().getRoot() instanceof DialogPane p && textOf(p).contains(words))
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElseThrow());
    }

    static void press(DialogPane pane, String buttonText) {
        // Matches the ButtonType by its text and fires the node that lookupButton returns for it;
        // orElseThrow fails when no button has that text.
        runFx(() -> pane.getButtonTypes().stream().filter(t -> t.getText().equals(buttonText))
                .map(t -> (Button) pane.lookupButton(t)).findFirst().orElseThrow().fire());
    }
}
