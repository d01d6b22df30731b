package com.nexus.desktop.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.css.Styleable;
import javafx.scene.Scene;

/**
 * Single source of truth for the desktop client's light/dark theme.
 *
 * <p>The active theme is just a {@code dark-theme} style class toggled on the
 * scene root (and on every registered popup root). The choice is persisted
 * across launches.
 */
public final class ThemeManager {
    private static final String DARK_STYLE_CLASS = "dark-theme";
    private static final String PREF_KEY = "dark_mode_enabled";
    /**
     * Created eagerly, so the saved preference is read once, when the class loads.
     */
    private static final ThemeManager INSTANCE = new ThemeManager();

    private final Preferences prefs = Preferences.userNodeForPackage(ThemeManager.class);
    /**
     * Registered popups are kept for the manager's lifetime; nothing removes them.
     */
    private final List<Styleable> registeredPopups = new ArrayList<>();

    private boolean dark;
    private Scene scene;

    private ThemeManager() {
        dark = prefs.getBoolean(PREF_KEY, false);
    }

    public static ThemeManager get() {
        return INSTANCE;
    }

    public boolean isDark() {
        return dark;
    }

    /**
     * Hooks a scene so its theme-class root always reflects the current theme,
     * tracking root swaps (e.g. when the app moves between splash/login/shell).
     */
    public void attach(Scene scene) {
        // Only the last attached scene is updated on toggle.
        this.scene = scene;
        // Only the new root is themed; the old root keeps whatever class it had.
        scene.rootProperty().addListener((obs, oldRoot, newRoot) -> applyTo(newRoot));
        applyTo(scene.getRoot());
    }

    /**
     * Registers a popup root so it always shows the active theme.
     *
     * @param popupRoot The root {@link Styleable} of the popup to theme.
     */
    public void register(Styleable popupRoot) {
        registeredPopups.add(popupRoot);
        applyTo(popupRoot);
    }

    public void toggle() {
        setDark(!dark);
    }

    private void setDark(boolean value) {
        dark = value;
        // The choice is persisted on every change, not only at exit.
        prefs.putBoolean(PREF_KEY, dark);
        if (scene != null) {
            applyTo(scene.getRoot());
        }
        for (Styleable popup : registeredPopups) {
            applyTo(popup);
        }
    }

    private void applyTo(Styleable styleable) {
        if (styleable == null) {
            return;
        }
        if (dark) {
            // Checking first keeps at most one copy of the class, so a single remove clears it.
            if (!styleable.getStyleClass().contains(DARK_STYLE_CLASS)) {
                styleable.getStyleClass().add(DARK_STYLE_CLASS);
            }
        } else {
            styleable.getStyleClass().remove(DARK_STYLE_CLASS);
        }
    }
}
