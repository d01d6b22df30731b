/*
 * Starts the JavaFX desktop client and prepares its main window. start loads the bundled font,
 * initialises SceneManager and the cache, and registers a handler that sends the user to the login
 * screen when a session expires. It then sets the window title and minimum size, restores saved
 * window geometry, attaches icons, and arranges for geometry to be saved on close. Finally it
 * shows the splash scene. SceneManager.init runs before every SceneManager.get() call made here,
 * including the one inside the session handler.
 */
package com.nexus.desktop;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.services.CacheService;
import com.nexus.desktop.ui.DesktopFeatures;
import com.nexus.desktop.ui.SceneManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/** Entry point and application shell for the Nexus Desktop. */
public class App extends Application {

    private static final String APP_ICON_RESOURCE      = "/com/nexus/desktop/images/nexus-app-icon.png";
    private static final String FALLBACK_LOGO_RESOURCE = "/com/nexus/desktop/images/nexus-logo.png";
    private static final String SPACE_GROTESK_RESOURCE = "/com/nexus/desktop/fonts/SpaceGrotesk.ttf";

    @Override
    public void start(Stage primaryStage) {
        loadBrandFont();
        SceneManager.init(primaryStage);
        CacheService.get().initialize();

        // Send the user back to the login screen when the API reports an expired session.
        ApiClient.get().setSessionExpiredHandler(() ->
                SceneManager.get().showLoginWithNotice("Your session expired. Please sign in again."));

        primaryStage.setTitle("Nexus");
        primaryStage.setMinWidth(1100);
        primaryStage.setMinHeight(700);

        DesktopFeatures.restoreWindow(primaryStage);
        primaryStage.getIcons().addAll(loadWindowIcons());
        // Geometry is saved only on a close request, so it reflects the window as it was at that
        // moment.
        primaryStage.setOnCloseRequest(e -> DesktopFeatures.saveWindow(primaryStage));

        SceneManager.get().showSplash();
        primaryStage.show();
    }

    private static void loadBrandFont() {
        try (InputStream in = App.class.getResourceAsStream(SPACE_GROTESK_RESOURCE)) {
            if (in != null) Font.loadFont(in, 12);
        } catch (Exception ignored) {
            // The bundled font is optional; failures are ignored.
        }
    }

    private static List<Image> loadWindowIcons() {
        List<Image> icons = new ArrayList<>();
        // The same source is decoded once per size, so the list holds seven scaled copies.
        for (int size : new int[]{16, 24, 32, 48, 64, 128, 256}) {
            // A fresh stream is opened on each pass because decoding an Image consumes its stream.
            // If neither resource exists, that size is skipped; with both missing the list is
            // empty.
            InputStream stream = App.class.getResourceAsStream(APP_ICON_RESOURCE);
            if (stream == null) stream = App.class.getResourceAsStream(FALLBACK_LOGO_RESOURCE);
            if (stream != null) {
                try (InputStream in = stream) {
                    // Because preserveRatio is true, a non-square source fits within size by size
                    // rather than being stretched. The last flag turns on smooth filtering.
                    icons.add(new Image(in, size, size, true, true));
                } catch (IOException ignored) {
                    // A failed close does not affect the icon already added.
                }
            }
        }
        return icons;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
