package com.nexus.desktop.ui.components;

import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

// Builds avatar nodes for hero, dashboard, topic, profile, message and
// conversation surfaces. An initials label is shown by default; when an avatar
// URL is given, the photo is loaded, centre-cropped and clipped to a circle or
// rounded square, and clicking it opens the photo via ProfilePhotoViewer. If the
// photo fails to load, the initials label is shown again.
public final class AvatarNodes {
    // Flat palette for the topic tiles - deterministic per seed.
    private static final String[] TOPIC_PALETTE = {
        "#1d4ed8", "#0891b2", "#7c3aed", "#059669", "#dc2626", "#d97706"
    };

    // Decode the source at several times the on-screen size so the visible
    // centre-crop stays crisp at high display scales.
    private static final double DECODE_SCALE = 4.0;
    /**
     * Sentinel corner radius meaning "clip to a circle" rather than a rounded square. build
     * compares it with ==, so callers must pass this constant; any other value, including 0, gives
     * a rounded square.
     */
    private static final double CIRCLE = -1.0;

    private AvatarNodes() {}

    public static Node hero(String initials, String avatarUrl) {
        return build(initials, avatarUrl, 44, 13, "nexus-hero-avatar", "nexus-hero-avatar-initials");
    }

    public static Node dashboard(String initials, String avatarUrl) {
        return build(initials, avatarUrl, 74, 18, "nexus-dashboard-avatar", "nexus-dashboard-avatar-initials");
    }

    public static Node topic(String initials, String avatarUrl) {
        return build(initials, avatarUrl, 36, CIRCLE, "nexus-topic-avatar", "nexus-topic-avatar-initials");
    }

    /** Topic tile whose flat colour is deterministic per seed. */
    public static Node topic(String initials, String avatarUrl, String colorSeed) {
        Node avatar = build(initials, avatarUrl, 36, CIRCLE, "nexus-topic-avatar", "nexus-topic-avatar-initials");
        if (colorSeed != null && !colorSeed.isBlank()) {
            // floorMod keeps the index within 0..5 even when hashCode is negative. Lowercasing
            // with Locale.ROOT gives "Math" and "math" the same colour. This inline style
            // overrides the class's CSS background.
            String color = TOPIC_PALETTE[Math.floorMod(
                    colorSeed.toLowerCase(Locale.ROOT).hashCode(), TOPIC_PALETTE.length)];
            avatar.setStyle("-fx-background-color: " + color + ";");
        }
        return avatar;
    }

    public static Node profile(String initials, String avatarUrl) {
        return build(initials, avatarUrl, 72, CIRCLE, "nexus-profile-avatar", "nexus-profile-avatar-initials");
    }

    public static Node message(String initials, String avatarUrl) {
        return build(initials, avatarUrl, 28, CIRCLE, "nexus-message-avatar", "nexus-message-avatar-initials");
    }

    public static Node conversation(String initials, String avatarUrl) {
        return build(initials, avatarUrl, 40, CIRCLE, "nexus-conv-avatar", "nexus-conv-avatar-initials");
    }

    // Shows the photo as a circular graphic on the labeled control; falls back to
    // its text when there is no URL or the photo fails to load.
    public static void applyPhoto(Labeled target, String avatarUrl, double size) {
        // A null target is ignored.
        if (target == null) return;
        if (avatarUrl != null && !avatarUrl.isBlank()) {
            Image image = load(avatarUrl, size);
            ImageView view = coverView(image, size);
            view.setClip(new Circle(size / 2, size / 2, size / 2));
            target.setGraphic(view);
            target.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            // Undoes the photo if loading fails. runLater defers the change onto the FX
            // application thread.
            image.errorProperty().addListener((obs, wasError, isError) -> {
                if (isError) {
                    Platform.runLater(() -> {
                        target.setGraphic(null);
                        target.setContentDisplay(ContentDisplay.TEXT_ONLY);
                    });
                }
            });
            return;
        }
        // With no URL, any graphic set by an earlier call is cleared, so a reused control goes
        // back to its text.
        target.setGraphic(null);
        target.setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    private static Node build(
            String initials,
            String avatarUrl,
            double size,
            double cornerRadius,
            String avatarClass,
            String initialsClass
    ) {
        StackPane avatar = new StackPane();
        avatar.getStyleClass().add(avatarClass);
        avatar.setMinSize(size, size);
        avatar.setPrefSize(size, size);
        avatar.setMaxSize(size, size);

        // Null or blank initials show "?" so the tile is never empty.
        Label fallback = new Label(initials == null || initials.isBlank() ? "?" : initials);
        fallback.getStyleClass().add(initialsClass);
        // The same label instance is kept so the error listener can put it back.
        avatar.getChildren().setAll(fallback);

        // Without an avatar URL only the initials tile is shown.
        if (avatarUrl == null || avatarUrl.isBlank()) {
            return avatar;
        }

        // The cursor becomes a hand, and clicking opens the photo viewer.
        avatar.setCursor(Cursor.HAND);
        // Only the primary button opens the viewer and consumes the event; other buttons
        // propagate.
        avatar.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                ProfilePhotoViewer.show(avatar, avatarUrl, "Profile photo");
                event.consume();
            }
        });

        Image image = load(avatarUrl, size);
        ImageView view = coverView(image, size);
        // Arcs take a diameter, so they are twice the radius: a hero radius of 13 gives 26.
        if (cornerRadius == CIRCLE) {
            view.setClip(new Circle(size / 2, size / 2, size / 2));
        } else {
            Rectangle clip = new Rectangle(size, size);
            clip.setArcWidth(cornerRadius * 2);
            clip.setArcHeight(cornerRadius * 2);
            view.setClip(clip);
        }
        // The view replaces the initials at once, so the tile shows the photo area, not initials,
        // while the photo loads.
        avatar.getChildren().setAll(view);
        // Unreachable URL / undecodable bytes -> fall back to initials.
        image.errorProperty().addListener((obs, wasError, isError) -> {
            if (isError) {
                Platform.runLater(() -> avatar.getChildren().setAll(fallback));
            }
        });
        return avatar;
    }

    private static Image load(String avatarUrl, double size) {
        // Example: a 44 px hero avatar is decoded to fit a 176x176 box. The ratio is preserved and
        // loading runs in the background.
        double box = size * DECODE_SCALE;
        return new Image(avatarUrl, box, box, true, true, true);
    }

    // CSS `background-size: cover` equivalent: centre-crop the source to a
    // square region and draw it into the avatar square, so any photo shape
    // (portrait/landscape) fills the tile without stretching.
    private static ImageView coverView(Image image, double size) {
        ImageView view = new ImageView(image);
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setPreserveRatio(false);
        view.setSmooth(true);
        // Sizes are already known only when the image finished loading during construction;
        // otherwise they read 0.
        if (image.getWidth() > 0 && image.getHeight() > 0) {
            view.setViewport(coverViewport(image.getWidth(), image.getHeight()));
        } else {
            // Dimensions arrive async for remote contents - crop once known.
            view.setViewport(new Rectangle2D(0, 0, 0, 0));
            image.progressProperty().addListener((obs, oldVal, progress) -> {
                // On a failed load the width stays 0, so no crop is applied.
                if (progress.doubleValue() >= 1.0 && image.getWidth() > 0 && image.getHeight() > 0) {
                    Platform.runLater(() -> view.setViewport(
                            coverViewport(image.getWidth(), image.getHeight())));
                }
            });
        }
        return view;
    }

    /**
     * Largest centred square of the source. Example: 800x600 gives side 600 at (100, 0); 300x500
     * gives side 300 at (0, 100).
     */
    static Rectangle2D coverViewport(double width, double height) {
        double side = Math.min(width, height);
        return new Rectangle2D((width - side) / 2, (height - side) / 2, side, side);
    }
}
