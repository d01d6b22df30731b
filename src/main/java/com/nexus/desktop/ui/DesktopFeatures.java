/*
 * Adds desktop behaviour around one JavaFX scene and stage: keyboard accelerators, hover and press
 * scaling on buttons, faster wheel scrolling, window geometry kept in user preferences, hiding to
 * the system tray, and opening web pages in the browser. Shortcuts only queue the Runnables last
 * passed to registerFeedActions onto the FX thread, so screens can swap their handlers without
 * touching the scene. Static state is shared across calls: the registered actions, a weak set of
 * buttons that already have their animations, and one lazily created tray icon. Geometry written
 * by saveWindow is read back by restoreWindow on the next launch.
 */
package com.nexus.desktop.ui;

import com.nexus.desktop.config.AppConfig;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;

import javafx.animation.Interpolator;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public final class DesktopFeatures {
    /**
     * Node keyed by this class's package; ThemeManager lives in the same package and uses the same
     * node, so its keys and the "window.*" and "sidebar.divider" keys here must not collide.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(DesktopFeatures.class);
    private static final String APP_ICON_RESOURCE = "/com/nexus/desktop/images/nexus-app-icon.png";
    /**
     * Used only when no size was saved; they match the scene size SceneManager creates.
     */
    private static final double DEFAULT_WIDTH = 1200;
    private static final double DEFAULT_HEIGHT = 760;

    /**
     * The actions start as no-ops, so a shortcut pressed before registerFeedActions runs does
     * nothing instead of throwing.
     */
    private static Runnable createPostAction = () -> {};
    private static Runnable refreshFeedAction = () -> {};
    private static Runnable focusSearchAction = () -> {};
    /**
     * Weak keys let buttons dropped from the UI be collected, and membership stops
     * installButtonFeel from stacking duplicate handlers on one button.
     */
    private static final Set<ButtonBase> INSTALLED_BUTTONS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Created by the first successful minimizeToTray and reused afterwards; its menu listeners
     * capture the stage passed that first time.
     */
    private static TrayIcon trayIcon;
    /**
     * Each pixel of wheel delta moves the view this many pixels of content.
     */
    private static final double SCROLL_SPEED_MULTIPLIER = 6.0;

    private DesktopFeatures() {}

    public static void installSceneShortcuts(Scene scene) {
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN),
                DesktopFeatures::openCreatePost);
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN),
                DesktopFeatures::refreshFeed);
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.K, KeyCombination.CONTROL_DOWN),
                DesktopFeatures::focusSearch);
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.ESCAPE),
                DesktopFeatures::closeModal);
        // MOUSE_ENTERED_TARGET reaches a scene filter for every node entered, including nodes
        // inside a button, so buttonFrom walks up to the enclosing button; buttons added later get
        // their scaling with no per-button setup.
        scene.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_ENTERED_TARGET, event -> {
            ButtonBase button = buttonFrom(event.getTarget());
            if (button != null) {
                installButtonFeel(button);
            }
        });
        installFastScrolling(scene);
    }

    /**
     * The filter runs before the ScrollPane sees the event, moves the pane itself and then
     * consumes the event, which replaces the pane's built-in wheel step.
     */
    private static void installFastScrolling(Scene scene) {
        scene.addEventFilter(ScrollEvent.SCROLL, event -> {
            ScrollPane scrollPane = scrollPaneFrom(
                    event.getTarget(),
                    event.getDeltaX(),
                    event.getDeltaY());
            // When no pane can move in the wheel's direction, the event is left alone so default
            // handling still runs.
            if (scrollPane == null || scrollPane.getContent() == null) {
                return;
            }

            double contentHeight = scrollPane.getContent().getBoundsInLocal().getHeight();
            double viewportHeight = scrollPane.getViewportBounds().getHeight();
            // Treats Vvalue as running from 0 to 1 across the part of the content that does not
            // fit, so a pixel distance divided by scrollableHeight gives a Vvalue step.
            double scrollableHeight = contentHeight - viewportHeight;
            if (scrollableHeight > 0 && event.getDeltaY() != 0) {
                // Wheel up gives a positive deltaY and lowers Vvalue. With 2000 px of content in a
                // 600 px viewport there are 1400 px to scroll, so deltaY 40 shifts Vvalue by
                // 40*6/1400 ≈ 0.171, which is about 240 px, and the result is clamped to 0..1.
                double newVvalue = scrollPane.getVvalue()
                        - event.getDeltaY() * SCROLL_SPEED_MULTIPLIER / scrollableHeight;
                scrollPane.setVvalue(Math.max(0, Math.min(1, newVvalue)));
            }

            double contentWidth = scrollPane.getContent().getBoundsInLocal().getWidth();
            double viewportWidth = scrollPane.getViewportBounds().getWidth();
            double scrollableWidth = contentWidth - viewportWidth;
            if (scrollableWidth > 0 && event.getDeltaX() != 0) {
                double newHvalue = scrollPane.getHvalue()
                        - event.getDeltaX() * SCROLL_SPEED_MULTIPLIER / scrollableWidth;
                scrollPane.setHvalue(Math.max(0, Math.min(1, newHvalue)));
            }

            // Consumed so the ScrollPane's own handler does not scroll the same event a second
            // time.
            event.consume();
        });
    }

    /**
     * Returns the nearest ancestor ScrollPane that can still move in the wheel's direction, so a
     * nested pane already at its end hands the scroll to an outer one; null when the target is not
     * a Node or no ancestor qualifies.
     */
    private static ScrollPane scrollPaneFrom(Object target, double deltaX, double deltaY) {
        Node node = target instanceof Node ? (Node) target : null;
        while (node != null) {
            if (node instanceof ScrollPane scrollPane
                    && canScroll(scrollPane, deltaX, deltaY)) {
                return scrollPane;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Content must overflow by more than 1 px on an axis whose delta is non-zero. A positive delta
     * needs room toward 0 and a negative one needs room toward 1, and the 0.001 and 0.999 margins
     * count near-edge values as at the edge. A failed vertical check falls through to the
     * horizontal one, but horizontal overflow alone decides the result.
     */
    private static boolean canScroll(ScrollPane scrollPane, double deltaX, double deltaY) {
        if (scrollPane.getContent() == null) {
            return false;
        }

        if (deltaY != 0) {
            double contentHeight = scrollPane.getContent().getBoundsInLocal().getHeight();
            double viewportHeight = scrollPane.getViewportBounds().getHeight();
            if (contentHeight - viewportHeight > 1
                    && ((deltaY > 0 && scrollPane.getVvalue() > 0.001)
                    || (deltaY < 0 && scrollPane.getVvalue() < 0.999))) {
                return true;
            }
        }

        if (deltaX != 0) {
            double contentWidth = scrollPane.getContent().getBoundsInLocal().getWidth();
            double viewportWidth = scrollPane.getViewportBounds().getWidth();
            if (contentWidth - viewportWidth > 1) {
                return (deltaX > 0 && scrollPane.getHvalue() > 0.001)
                        || (deltaX < 0 && scrollPane.getHvalue() < 0.999);
            }
        }

        return false;
    }

    /**
     * Null arguments become no-ops, so the stored actions are never null; each call replaces all
     * three, so a caller must pass every handler it wants to keep.
     */
    public static void registerFeedActions(Runnable createPost,
                                           Runnable refreshFeed,
                                           Runnable focusSearch) {
        createPostAction = createPost != null ? createPost : () -> {};
        refreshFeedAction = refreshFeed != null ? refreshFeed : () -> {};
        focusSearchAction = focusSearch != null ? focusSearch : () -> {};
    }

    /**
     * Platform.runLater hands the action to the FX thread from any caller thread and runs it after
     * the current event has finished.
     */
    public static void openCreatePost() {
        Platform.runLater(createPostAction);
    }

    public static void refreshFeed() {
        Platform.runLater(refreshFeedAction);
    }

    public static void focusSearch() {
        Platform.runLater(focusSearchAction);
    }

    /**
     * Hides the first showing window that is either not a Stage, such as a popup, or a Stage with
     * an owner, such as a dialog; ownerless top-level stages stay open, and at most one window
     * closes per press.
     */
    public static void closeModal() {
        Platform.runLater(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && (!(window instanceof Stage stage) || stage.getOwner() != null)) {
                    window.hide();
                    return;
                }
            }
        });
    }

    /**
     * Size falls back to the defaults, but position is applied only when both x and y were saved,
     * with NaN marking a missing key; otherwise the platform places the window.
     */
    public static void restoreWindow(Stage stage) {
        stage.setWidth(PREFS.getDouble("window.width", DEFAULT_WIDTH));
        stage.setHeight(PREFS.getDouble("window.height", DEFAULT_HEIGHT));

        double x = PREFS.getDouble("window.x", Double.NaN);
        double y = PREFS.getDouble("window.y", Double.NaN);
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
            stage.setX(x);
            stage.setY(y);
        }
    }

    /**
     * Skipped while iconified so a minimized window's bounds do not overwrite the last normal
     * geometry.
     */
    public static void saveWindow(Stage stage) {
        if (stage.isIconified()) {
            return;
        }
        PREFS.putDouble("window.width", stage.getWidth());
        PREFS.putDouble("window.height", stage.getHeight());
        PREFS.putDouble("window.x", stage.getX());
        PREFS.putDouble("window.y", stage.getY());
    }

    /**
     * Defaults to 0.20 when nothing is saved. Saved values are clamped to 0.12–0.42, so 0.5 is
     * stored as 0.42 and 0.05 as 0.12.
     */
    public static double sidebarDividerPosition() {
        return PREFS.getDouble("sidebar.divider", 0.20);
    }

    public static void saveSidebarDividerPosition(double position) {
        PREFS.putDouble("sidebar.divider", Math.max(0.12, Math.min(0.42, position)));
    }

    /**
     * Falls back to plain iconifying when the platform has no system tray or any tray step throws.
     * Otherwise the icon is added once, implicit exit is turned off and the stage is hidden. The
     * Show item and the icon's own action bring the stage back, and Exit saves geometry, removes
     * the icon and exits JavaFX.
     */
    public static void minimizeToTray(Stage stage) {
        if (!SystemTray.isSupported()) {
            stage.setIconified(true);
            return;
        }

        try {
            SystemTray tray = SystemTray.getSystemTray();
            if (trayIcon == null) {
                // AWT listeners run on the AWT event thread, so each one moves to the FX thread
                // with Platform.runLater before it touches the stage.
                trayIcon = new TrayIcon(loadTrayImage(), "Nexus");
                trayIcon.setImageAutoSize(true);

                PopupMenu menu = new PopupMenu();
                MenuItem show = new MenuItem("Show Nexus");
                show.addActionListener(e -> Platform.runLater(() -> restoreFromTray(stage)));
                MenuItem exit = new MenuItem("Exit");
                exit.addActionListener(e -> Platform.runLater(() -> {
                    saveWindow(stage);
                    // The icon keeps AWT, and so the process, alive until it is removed.
                    tray.remove(trayIcon);
                    Platform.exit();
                }));
                menu.add(show);
                menu.add(exit);
                trayIcon.setPopupMenu(menu);
                trayIcon.addActionListener(e -> Platform.runLater(() -> restoreFromTray(stage)));
            }

            // Show does not remove the icon, so on a later minimize it is already in the tray and
            // is not added twice.
            if (!Arrays.asList(tray.getTrayIcons()).contains(trayIcon)) {
                tray.add(trayIcon);
            }
            // Hiding the only window must not end the FX runtime, or "Show Nexus" has nothing left.
            Platform.setImplicitExit(false);
            stage.hide();
        } catch (AWTException | IOException | RuntimeException e) {
            stage.setIconified(true);
        }
    }

    /**
     * Set.add returns false for a button that is already present, so repeated hover events install
     * the four handlers only once. Hover grows the button to 1.015, press shrinks it to 0.97,
     * release returns it to the hover size and exit returns it to 1.0.
     */
    public static void installButtonFeel(ButtonBase button) {
        if (!INSTALLED_BUTTONS.add(button)) {
            return;
        }
        button.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_ENTERED,
                e -> animateScale(button, 1.015));
        button.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_EXITED,
                e -> animateScale(button, 1.0));
        button.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_PRESSED,
                e -> animateScale(button, 0.97));
        button.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_RELEASED,
                e -> animateScale(button, 1.015));
    }

    /**
     * Show, bring to front, then focus, so a window hidden to the tray returns on top and ready
     * for input.
     */
    private static void restoreFromTray(Stage stage) {
        stage.show();
        stage.toFront();
        stage.requestFocus();
    }

    /**
     * Reads the bundled app icon; when that resource is absent, it draws a 16×16 white rounded
     * square with a coloured dot instead.
     */
    private static java.awt.Image loadTrayImage() throws IOException {
        try (InputStream stream = DesktopFeatures.class.getResourceAsStream(APP_ICON_RESOURCE)) {
            if (stream != null) {
                return ImageIO.read(stream);
            }
        }

        BufferedImage fallback = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = fallback.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRoundRect(0, 0, 16, 16, 4, 4);
        graphics.setColor(new Color(20, 184, 166));
        graphics.fillOval(4, 4, 8, 8);
        graphics.dispose();
        return fallback;
    }

    /**
     * Each call starts a new 110 ms ease-out transition with no start value, so it begins from the
     * button's current scale and a quick enter-then-press continues from wherever the last
     * animation left off.
     */
    private static void animateScale(ButtonBase button, double scale) {
        ScaleTransition transition = new ScaleTransition(Duration.millis(110), button);
        transition.setToX(scale);
        transition.setToY(scale);
        transition.setInterpolator(Interpolator.EASE_OUT);
        transition.play();
    }

    /**
     * Returns the nearest ButtonBase at or above the target, or null when the target is not a Node
     * or no ancestor is a button.
     */
    private static ButtonBase buttonFrom(Object target) {
        Node node = target instanceof Node ? (Node) target : null;
        while (node != null) {
            if (node instanceof ButtonBase button) {
                return button;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Open a path relative to the web app (or an absolute URL) in the user's
     * default browser. Returns false when the browser cannot be opened.
     */
    public static boolean openWebPath(String path) {
        // Absolute http(s) URLs pass through unchanged; anything else is appended to the
        // configured web URL after its trailing slashes are removed, so a base ending "/app//"
        // plus "/posts/7" gives ".../app/posts/7". The path must start with "/" because none is
        // inserted.
        String url = path.startsWith("http://") || path.startsWith("https://")
                ? path
                : AppConfig.get().getWebUrl().replaceAll("/+$", "") + path;
        try {
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            // URI.create throws IllegalArgumentException on malformed text; the catch below logs
            // it as a RuntimeException, so callers only see false.
            Desktop.getDesktop().browse(URI.create(url));
            return true;
        } catch (IOException | RuntimeException e) {
            System.getLogger(DesktopFeatures.class.getName())
                    .log(System.Logger.Level.WARNING, "Failed to open " + url, e);
            return false;
        }
    }
}
