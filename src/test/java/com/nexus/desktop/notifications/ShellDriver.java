package com.nexus.desktop.notifications;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.services.AuthService;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.ui.ShellFactory;
import com.nexus.stub.Store;

import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.waitUntil;

/** Drives the role shells and screens of issue 8's jobs the way a user does. */
public final class ShellDriver {

    private ShellDriver() {
    }

    /** A fresh account of its own (password {@link TestSupport#PASSWORD}), so tests own their data. */
    public static Store.Row newUser(String email, String role) {
        Store.Row user = Store.Row.of("name", "Test " + role, "email", email, "username", email.split("@")[0],
                "password", TestSupport.PASSWORD, "role", role, "status", "active", "avatar_url", null,
                "timezone", "UTC", "locale", "en", "email_verified", true, "is_verified", true,
                "created_at", Instant.now(), "last_active_at", Instant.now());
        return TestSupport.stub().store().table("users").insert(user);
    }

    /** Signs in, runs the first sync and shows the role's shell, as the program does after sign-in. */
    public static Parent signInToShell(String email, UserRole role) {
        TestSupport.stub();
        CacheService.get().initialize();
        if (!AuthService.get().login(email, TestSupport.PASSWORD, false).isSuccess()) {
            throw new AssertionError("sign-in failed for " + email);
        }
        CacheService.get().syncNow();
        return show(() -> ShellFactory.buildShell(role).root());
    }

    public static Parent show(java.util.function.Supplier<Parent> build) {
        return onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(build.get(), 1300, 900));
            stage.show();
            return stage.getScene().getRoot();
        });
    }

    /** The first visible button under the node with exactly this text. */
    public static Button button(Node root, String text) {
        return onFx(() -> root.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && text.equals(b.getText()) && b.isVisible())
                .map(n -> (Button) n).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text)));
    }

    /** Waits for the button to appear, then clicks it. */
    public static void click(Node root, String text) {
        waitUntil("button " + text, () -> root.lookupAll(".button").stream()
                .anyMatch(n -> n instanceof Button b && text.equals(b.getText()) && b.isVisible()));
        Button b = button(root, text);
        runFx(b::fire);
    }

    /** The button of the card (resource row) whose title is shown. */
    public static Button inRow(Node root, String title, String text) {
        Node card = onFx(() -> {
            Node n = root.lookupAll(".label").stream()
                    .filter(l -> title.equals(((Labeled) l).getText())).findFirst().orElseThrow();
            while (!n.getStyleClass().contains("nexus-card")) {
                n = n.getParent();
            }
            return n;
        });
        return button(card, text);
    }

    /** The button in the table row that shows this text, once the row is laid out for the current items. */
    public static Button inTableRow(Node root, String text, String button) {
        Supplier<Optional<Node>> row = () -> root.lookupAll(".table-row-cell").stream()
                .filter(r -> r instanceof TableRow<?> tr && tr.getIndex() < tr.getTableView().getItems().size()
                        && tr.getItem() == tr.getTableView().getItems().get(tr.getIndex())
                        && TestSupport.textOf(r).contains(text)).findFirst();
        waitUntil("row " + text, () -> row.get().isPresent());
        return button(onFx(() -> row.get().orElseThrow()), button);
    }

    /** Clicks a button that opens a confirmation, then answers Yes. */
    public static void clickAndConfirm(Button button) {
        javafx.application.Platform.runLater(button::fire);
        waitUntil("confirmation", () -> confirmation() != null);
        runFx(() -> ((Button) confirmation().lookupButton(ButtonType.YES)).fire());
    }

    private static DialogPane confirmation() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane) {
                return pane;
            }
        }
        return null;
    }

    public static boolean shows(Node root, String text) {
        return TestSupport.textOf(root).contains(text);
    }
}
