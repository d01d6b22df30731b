package com.nexus.desktop.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nexus.desktop.TestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Helpers for the messaging tests: a second user over HTTP, and finding nodes, dialogs and menus. */
final class Chat {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    private Chat() {
    }

    /** Calls the stand-in server as another signed-in user (the other side of a conversation). */
    static JsonNode as(String email, String method, String path, String body) {
        try {
            String base = "http://localhost:" + TestSupport.stub().port() + "/api";
            String login = "{\"email\":\"" + email + "\",\"password\":\"" + TestSupport.PASSWORD + "\"}";
            String token = JSON.readTree(send(HttpRequest.newBuilder(URI.create(base + "/login"))
                    .POST(HttpRequest.BodyPublishers.ofString(login)))).path("token").asText();
            return JSON.readTree(send(HttpRequest.newBuilder(URI.create(base + path))
                    .header("Authorization", "Bearer " + token)
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.header("Content-Type", "application/json").header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static Stage show(Parent root) {
        return TestSupport.onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            return stage;
        });
    }

    /** Every node of a type under a root, once each (hidden ones too, scroll pane content included). */
    static <T extends Node> List<T> all(Node root, Class<T> type, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        collect(root, type, test, out);
        return out;
    }

    private static <T extends Node> void collect(Node node, Class<T> type, Predicate<T> test, List<T> out) {
        if (type.isInstance(node) && !out.contains(node) && test.test(type.cast(node))) {
            out.add(type.cast(node));
        }
        if (node instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(child -> collect(child, type, test, out));
        }
        if (node instanceof ScrollPane sp && sp.getContent() != null) {
            collect(sp.getContent(), type, test, out);
        }
    }

    /** Runs on the FX thread, directly when already there. */
    static <T> T fx(Callable<T> work) {
        try {
            return Platform.isFxApplicationThread() ? work.call() : TestSupport.onFx(work);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        return fx(() -> all(root, type, l -> text.equals(l.getText())).stream().findFirst().orElse(null));
    }

    static Button button(Node root, String text) {
        return labeled(root, Button.class, text);
    }

    /** Fires later, for actions that open a dialog and wait in it. */
    static void fireLater(Button button) {
        Platform.runLater(button::fire);
    }

    /** The root of the showing window (dialog) whose text contains the given text. */
    static Parent window(String containing) {
        TestSupport.waitUntil("a window with " + containing, () -> find(containing) != null);
        return TestSupport.onFx(() -> find(containing));
    }

    private static Parent find(String containing) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && TestSupport.textOf(w.getScene().getRoot()).contains(containing)) {
                return w.getScene().getRoot();
            }
        }
        return null;
    }

    /** Presses a dialog's button (OK, Yes…) in the window under the root. */
    static void press(Parent root, ButtonType type) {
        TestSupport.runFx(() -> ((Button) all(root, DialogPane.class, d -> true).get(0).lookupButton(type)).fire());
    }

    /** Opens a message's menu from its caret and fires one item (later, as Delete asks to confirm). */
    static void menu(Button caret, String item) {
        TestSupport.runFx(caret::fire);
        MenuItem found = TestSupport.onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream())
                .filter(i -> item.equals(i.getText())).findFirst().orElseThrow());
        Platform.runLater(() -> {
            found.getParentPopup().hide();
            found.fire();
        });
    }
}
