package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nexus.desktop.ui.DesktopFeatures;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/**
 * "Minimize to tray" hides the window without ending the FX runtime, and "Show Nexus"
 * brings it back. Needs a tray on the display: the test starts {@code trayer} (Debian package).
 */
class TrayTest {

    @Test
    void theWindowHidesToTheTrayAndComesBack() throws Exception {
        Process trayer = SystemTray.isSupported() ? null
                : new ProcessBuilder("trayer", "--edge", "bottom", "--widthtype", "pixel", "--width", "60").start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!SystemTray.isSupported() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assumeTrue(SystemTray.isSupported(), "no system tray on this display");
        // Another window stays up, so a runtime that would end still leaves this JVM's toolkit alive.
        Stage guard = onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(), 10, 10));
            s.show();
            return s;
        });
        Stage stage = Desk.login();
        try {
            // As in the program, where closing the last window would end the runtime.
            Platform.setImplicitExit(true);
            runFx(() -> DesktopFeatures.minimizeToTray(stage));
            assertFalse(onFx(stage::isShowing));
            assertFalse(Platform.isImplicitExit());
            TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
            assertEquals("Show Nexus", icon.getPopupMenu().getItem(0).getLabel());
            icon.getPopupMenu().getItem(0).getActionListeners()[0]
                    .actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, "Show Nexus"));
            waitUntil("window shown again", stage::isShowing);
            assertTrue(onFx(stage::isShowing));
        } finally {
            Platform.setImplicitExit(false);
            for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
                SystemTray.getSystemTray().remove(icon);
            }
            Desk.close(stage);
            runFx(guard::close);
            if (trayer != null) {
                trayer.destroy();
            }
        }
    }
}
