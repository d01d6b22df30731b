/*
 * Keeps one app-wide navigation history over the main shell's content area. navigate pushes the
 * current screen and shows the new one, goBack pops back to the previous screen, and resetTo
 * clears the history. backDepth mirrors the stack size after every change, so bound controls such
 * as the button from wireBack update on their own. init must run before get, which throws
 * otherwise; isReady lets callers such as Dialogs check first, and a second init replaces the
 * instance and drops its history.
 */
package com.nexus.desktop.ui;

import com.nexus.desktop.controllers.MainShellController;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.scene.Node;
import javafx.scene.control.Button;

public final class NavigationController {
    private static NavigationController instance;

    private final MainShellController shell;
    private final Deque<Node> backStack = new ArrayDeque<>();
    private final ReadOnlyIntegerWrapper backDepth = new ReadOnlyIntegerWrapper(0);
    private Node currentScreen;

    private NavigationController(MainShellController shell) {
        this.shell = shell;
    }

    public static void init(MainShellController shell) {
        instance = new NavigationController(shell);
    }

    public static NavigationController get() {
        if (instance == null) {
            throw new IllegalStateException("NavigationController is not initialized.");
        }
        return instance;
    }

    public static boolean isReady() {
        return instance != null;
    }

    /**
     * The first call has no current screen, so nothing is pushed and the depth stays 0; navigating
     * to the screen already shown still pushes it.
     */
    public void navigate(Node nextScreen) {
        if (currentScreen != null) {
            backStack.push(currentScreen);
        }
        currentScreen = nextScreen;
        shell.setContent(nextScreen);
        backDepth.set(backStack.size());
    }

    public void goBack() {
        if (!backStack.isEmpty()) {
            currentScreen = backStack.pop();
            shell.setContent(currentScreen);
            backDepth.set(backStack.size());
        }
    }

    public boolean canGoBack() {
        return !backStack.isEmpty();
    }

    public ReadOnlyIntegerProperty backDepthProperty() {
        return backDepth.getReadOnlyProperty();
    }

    /** Wires a back button's action and shows it only while there is somewhere to go back to. */
    public void wireBack(Button backButton) {
        backButton.setOnAction(e -> goBack());
        backButton.visibleProperty().bind(backDepth.greaterThan(0));
        // Managed follows visible, so a hidden back button also takes no layout space.
        backButton.managedProperty().bind(backButton.visibleProperty());
    }

    public Node getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Replaces the whole shell content and clears the back stack.
     */
    public void resetTo(Node root) {
        backStack.clear();
        currentScreen = root;
        shell.setContent(root);
        backDepth.set(0);
    }
}
