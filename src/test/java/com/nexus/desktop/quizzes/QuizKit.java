package com.nexus.desktop.quizzes;

import static com.nexus.desktop.TestSupport.LECTURER;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.signIn;
import static com.nexus.desktop.TestSupport.waitUntil;

import com.nexus.desktop.TestSupport;
import com.nexus.desktop.controllers.MainShellController;
import com.nexus.desktop.services.LecturerQuizBuilderService;
import com.nexus.desktop.services.LecturerQuizBuilderService.OptionInput;
import com.nexus.desktop.ui.NavigationController;
import com.nexus.stub.Store;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Quiz data made through the lecturer's own service, and small helpers to drive the screens. */
final class QuizKit {

    private QuizKit() {
    }

    /**
     * As the lecturer, creates a quiz in "Software Engineering 101" with a single-choice question
     * (2+2: 3 or 4, 2 marks) and a text question (3 marks), and publishes it when asked. Without a
     * close time the quiz is never due, so no due-quiz lock is involved. The students' popup
     * notifications are marked read unless {@code popups}.
     */
    static long quiz(String title, Instant close, int minutes, boolean publish, boolean popups) {
        signIn(LECTURER);
        var builder = LecturerQuizBuilderService.get();
        long id = builder.create(new LecturerQuizBuilderService.CreateQuizRequest(1, title, "About " + title,
                "Answer all.", minutes, 1, 0, null, close == null ? null : close.toString(), false, false,
                "manual", "auto")).getBody().data().id();
        builder.addQuestion(id, new LecturerQuizBuilderService.AddQuestionRequest("2+2?", "single_choice", 2, 1,
                List.of(new OptionInput("3", false), new OptionInput("4", true))));
        builder.addQuestion(id, new LecturerQuizBuilderService.AddQuestionRequest("Why?", "text", 3, null, List.of()));
        if (publish) {
            builder.publish(id);
        }
        if (!popups) {
            Store store = TestSupport.stub().store();
            synchronized (store) {
                store.table("notifications").where(n -> Long.valueOf(id).equals(n.get("quiz_id")))
                        .forEach(n -> n.set("read", true));
            }
        }
        return id;
    }

    /** The program's main shell without a role's pollers, on its own stage, ready to navigate. */
    static MainShellController shell() {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(QuizKit.class.getResource("/com/nexus/desktop/views/MainShell.fxml"));
            Parent root = loader.load();
            MainShellController controller = loader.getController();
            NavigationController.init(controller);
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 760));
            stage.show();
            return controller;
        });
    }

    static void show(Node screen) {
        onFx(() -> {
            NavigationController.get().navigate(screen);
            return null;
        });
    }

    static Node current() {
        return onFx(() -> NavigationController.get().getCurrentScreen());
    }

    /** A showing, enabled button (in any window) whose text is {@code text}; call on the FX thread. */
    static Optional<ButtonBase> button(String text) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null) {
                Optional<ButtonBase> b = find(w.getScene().getRoot(), text);
                if (b.isPresent()) {
                    return b;
                }
            }
        }
        return Optional.empty();
    }

    private static Optional<ButtonBase> find(Node node, String text) {
        if (node instanceof ButtonBase b && text.equals(((Labeled) b).getText()) && b.isVisible() && !b.isDisabled()) {
            return Optional.of(b);
        }
        if (node instanceof javafx.scene.control.ScrollPane sp && sp.getContent() != null) {
            return find(sp.getContent(), text);
        }
        if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                Optional<ButtonBase> b = find(child, text);
                if (b.isPresent()) {
                    return b;
                }
            }
        }
        return Optional.empty();
    }

    /** Waits for the button and fires it on a later pulse, so a dialog it opens does not block. */
    static void click(String text) {
        waitUntil("button " + text, () -> button(text).isPresent());
        ButtonBase b = onFx(() -> button(text).orElseThrow());
        Platform.runLater(b::fire);
    }

    /** The text of the current screen; call on the FX thread. */
    static String text() {
        return TestSupport.textOf(NavigationController.get().getCurrentScreen());
    }
}
