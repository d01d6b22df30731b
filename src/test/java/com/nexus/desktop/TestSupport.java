package com.nexus.desktop;

import com.nexus.desktop.models.AuthResult;
import com.nexus.desktop.services.AuthService;
import com.nexus.stub.StubServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Shared by the tests: one stand-in server for the whole test JVM (the client reads its base URL
 * once), the JavaFX toolkit, and small helpers to drive and read the program's screens.
 */
public final class TestSupport {

    public static final String PASSWORD = "password123";
    public static final String STUDENT = "student@nexus.test";
    public static final String LECTURER = "lecturer@nexus.test";
    public static final String ADMIN = "admin@nexus.test";

    private static StubServer stub;
    private static boolean fxStarted;

    private TestSupport() {
    }

    /** Starts the stand-in server once, on free ports, and points the client at it. */
    public static synchronized StubServer stub() {
        if (stub == null) {
            try {
                stub = new StubServer(0, 0).start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("api.base_url", "http://localhost:" + stub.port() + "/api");
        }
        return stub;
    }

    /** Starts a new stand-in server on the port of a stopped one (state seeded anew). */
    public static synchronized void restartStub(int port) {
        try {
            stub = new StubServer(port, 0).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the JavaFX toolkit once; it stays up when windows close. */
    public static synchronized void fx() {
        stub();
        if (!fxStarted) {
            CompletableFuture<Void> started = new CompletableFuture<>();
            Platform.startup(() -> started.complete(null));
            started.join();
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
    }

    /** Runs on the FX thread and waits for the result; exceptions are rethrown here. */
    public static <T> T onFx(Callable<T> work) {
        fx();
        if (Platform.isFxApplicationThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void runFx(Runnable work) {
        onFx(() -> {
            work.run();
            return null;
        });
    }

    /** Waits (up to 40 s) until the condition, checked on the FX thread, holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < deadline) {
            if (onFx(condition::getAsBoolean)) {
                return;
            }
            sleep(100);
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Signs in through the program's own service, as the login screen does. */
    public static AuthResult signIn(String email) {
        stub();
        return AuthService.get().login(email, PASSWORD, false);
    }

    /** Starts the program on a new stage, as {@code App} does, and waits until the splash is gone. */
    public static Stage launchApp() {
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            new App().start(s);
            return s;
        });
        Parent splash = onFx(() -> stage.getScene().getRoot());
        waitUntil("splash to finish", () -> stage.getScene().getRoot() != splash);
        return stage;
    }

    /** Every text shown under a node: labels, buttons, text nodes and input values. */
    public static String textOf(Node node) {
        List<String> parts = new ArrayList<>();
        collect(node, parts);
        return String.join(" | ", parts);
    }

    private static void collect(Node node, List<String> parts) {
        if (node == null || !node.isVisible()) {
            return;
        }
        if (node instanceof Labeled l && l.getText() != null) {
            parts.add(l.getText());
        } else if (node instanceof Text t && t.getText() != null) {
            parts.add(t.getText());
        } else if (node instanceof TextInputControl c && c.getText() != null) {
            parts.add(c.getText());
        }
        if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                collect(child, parts);
            }
        }
        if (node instanceof javafx.scene.control.ScrollPane sp) {
            collect(sp.getContent(), parts);
        }
        if (node instanceof javafx.scene.control.TabPane tp) {
            tp.getTabs().forEach(tab -> collect(tab.getContent(), parts));
        }
    }

    /** The text of every showing window (dialogs and popups included). */
    public static String allWindowsText() {
        return onFx(() -> {
            StringBuilder sb = new StringBuilder();
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null) {
                    sb.append(textOf(w.getScene().getRoot())).append('\n');
                }
            }
            return sb.toString();
        });
    }

    /** Clicks the first row whose item passes the test, as a mouse click would. */
    @SuppressWarnings("unchecked")
    public static <T> void clickRow(TableView<T> table, Predicate<T> which) {
        waitUntil("row", () -> table.lookupAll(".table-row-cell").stream()
                .anyMatch(r -> ((TableRow<T>) r).getItem() != null && which.test(((TableRow<T>) r).getItem())));
        Platform.runLater(() -> table.lookupAll(".table-row-cell").stream().map(n -> (TableRow<T>) n)
                .filter(r -> r.getItem() != null && which.test(r.getItem()))
                .findFirst().orElseThrow().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                        MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** Picks an entry of the context menu that is showing. */
    public static void menu(String item) {
        waitUntil("menu item " + item, () -> Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu m
                && w.isShowing() && m.getItems().stream().anyMatch(i -> item.equals(i.getText()))));
        MenuItem target = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> item.equals(i.getText()))
                .reduce((a, b) -> b).orElseThrow());
        runFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu).toList().forEach(Window::hide));
        Platform.runLater(target::fire);
    }
}
