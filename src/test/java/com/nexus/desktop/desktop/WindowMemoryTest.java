/*
 * Checks that a close request saves window bounds and the sidebar divider, and that the next
 * launch restores them. The bounds are read on the login stage, and the divider once a shell is
 * opened. A second test opens the account menu and sends Escape to the scene root, expecting the
 * menu window to close. Each stage is closed in finally or right after use.
 */
package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.launchApp;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;

/** Window bounds and the sidebar divider come back on the next start; Esc closes a popup. */
class WindowMemoryTest {

    @Test
    void boundsAndDividerAreRestoredOnTheNextStart() {
        Stage first = Desk.shell(STUDENT);
        runFx(() -> {
            first.setX(40);
            first.setY(30);
            first.setWidth(1150);
            first.setHeight(720);
            ((SplitPane) Desk.find(first, "#mainSplitPane")).setDividerPositions(0.3);
            // The close request is fired as an event, because stage.close() alone does not fire
            // WINDOW_CLOSE_REQUEST.
            Event.fireEvent(first, new WindowEvent(first, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        Desk.close(first);

        Stage next = launchApp();
        try {
            // The four bounds are compared as one list, so a failure shows all of them together.
            assertEquals(java.util.List.of(40.0, 30.0, 1150.0, 720.0),
                    onFx(() -> java.util.List.of(next.getX(), next.getY(), next.getWidth(), next.getHeight())));
            Stage shell = Desk.shell(STUDENT);
            // A tolerance of 0.01, so a position restored as 0.305 still passes against 0.3.
            assertEquals(0.3, onFx(() -> ((SplitPane) Desk.find(shell, "#mainSplitPane")).getDividerPositions()[0]), 0.01);
            Desk.close(shell);
        } finally {
            Desk.close(next);
        }
    }

    @Test
    void escapeClosesTheOpenAccountMenu() {
        Stage stage = Desk.shell(STUDENT);
        try {
            runFx(() -> ((Button) Desk.find(stage, "#userAvatarButton")).fire());
            assertTrue(onFx(WindowMemoryTest::menuShowing));
            // A key press with ESCAPE, empty character and text, and no modifiers, fired at the
            // scene root.
            runFx(() -> Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED,
                    "", "", KeyCode.ESCAPE, false, false, false, false)));
            waitUntil("menu closed", () -> !menuShowing());
        } finally {
            Desk.close(stage);
        }
    }

    /**
     * Any showing ContextMenu counts. Call on the FX thread: it runs through onFx and inside
     * waitUntil conditions.
     */
    private static boolean menuShowing() {
        return Window.getWindows().stream().anyMatch(w -> w instanceof ContextMenu && w.isShowing());
    }
}
