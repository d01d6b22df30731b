/*
 * Builds a fixed-size clickable card whose graphic is a row of a tone-coloured accent strip, an
 * icon chip, a text column and a trailing chip. The icon glyph is picked once, in the constructor,
 * by keyword matching over the icon, title and subtitle text. setSubtitle runs during construction
 * and can be called again later: it either shows a plain subtitle or switches to a two-chip
 * preview row. Mouse enter, exit, press and release each start a short scale animation on the
 * whole card.
 */
package com.nexus.desktop.ui.components;

import java.util.Locale;

import javafx.animation.ScaleTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

/**
 * Reusable quick-action card.
 */
public final class ActionCardButton extends Button {

    /**
     * Card width and height are written to min, pref and max size alike, so layouts can neither
     * stretch nor shrink the card.
     */
    private static final double CARD_WIDTH = 344;
    private static final double CARD_HEIGHT = 104;
    private static final double CARD_PADDING = 16;
    private static final double ACCENT_WIDTH = 5;
    private static final double ICON_SIZE = 52;
    private static final double ARROW_SIZE = 30;
    private static final double CONTENT_SPACING = 11;
    /**
     * Width of the text column; each preview chip gets (192 - 6) / 2 = 93, where 6 is the
     * previewRow spacing, so both chips fit the column.
     */
    private static final double COPY_WIDTH = 192;

    /**
     * Kept as fields, unlike the title label, because setSubtitle rewrites their text and
     * visibility after construction.
     */
    private final Label subtitleLabel = new Label();
    private final HBox previewRow = new HBox(6);
    private final Label primaryPreview = new Label();
    private final Label secondaryPreview = new Label();

    /**
     * Delegates with the default "indigo" tone.
     */
    public ActionCardButton(String icon, String title, String subtitle, Runnable action) {
        this(icon, title, subtitle, "indigo", action);
    }

    /**
     * The tone is appended to the accent and icon-chip style classes (for example
     * "nexus-action-accent-indigo"), so colours come from the stylesheet.
     */
    public ActionCardButton(String icon, String title, String subtitle, String tone, Runnable action) {
        getStyleClass().add("nexus-action-card");
        setMinSize(CARD_WIDTH, CARD_HEIGHT);
        setPrefSize(CARD_WIDTH, CARD_HEIGHT);
        setMaxSize(CARD_WIDTH, CARD_HEIGHT);
        setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("nexus-action-title");
        titleLabel.setMaxWidth(COPY_WIDTH);
        titleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        subtitleLabel.getStyleClass().add("nexus-action-subtitle");
        subtitleLabel.setMaxWidth(COPY_WIDTH);
        subtitleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        previewRow.getStyleClass().add("nexus-action-preview-row");
        primaryPreview.getStyleClass().addAll("nexus-action-preview-chip", "nexus-action-preview-chip-primary");
        secondaryPreview.getStyleClass().addAll("nexus-action-preview-chip", "nexus-action-preview-chip-secondary");
        primaryPreview.setTextOverrun(OverrunStyle.ELLIPSIS);
        secondaryPreview.setTextOverrun(OverrunStyle.ELLIPSIS);
        primaryPreview.setMaxWidth((COPY_WIDTH - 6) / 2);
        secondaryPreview.setMaxWidth((COPY_WIDTH - 6) / 2);
        previewRow.getChildren().addAll(primaryPreview, secondaryPreview);
        // Hidden and unmanaged together, so the row takes no layout space until setSubtitle finds
        // a two-part preview.
        previewRow.setVisible(false);
        previewRow.setManaged(false);

        VBox copy = new VBox(5, titleLabel, subtitleLabel, previewRow);
        copy.getStyleClass().add("nexus-action-copy");
        copy.setAlignment(Pos.CENTER_LEFT);
        copy.setMinWidth(COPY_WIDTH);
        copy.setPrefWidth(COPY_WIDTH);
        copy.setMaxWidth(COPY_WIDTH);
        // Grow is requested, but the fixed min, pref and max widths keep the column at exactly
        // COPY_WIDTH.
        HBox.setHgrow(copy, Priority.ALWAYS);

        HBox content = new HBox(CONTENT_SPACING);
        content.getStyleClass().add("nexus-action-content");
        Region accent = new Region();
        accent.getStyleClass().addAll("nexus-action-accent", "nexus-action-accent-" + normalizeTone(tone));
        content.getChildren().add(accent);

        StackPane iconChip = new StackPane();
        iconChip.getStyleClass().addAll("nexus-action-icon", "nexus-action-icon-" + normalizeTone(tone));
        SVGPath glyph = new SVGPath();
        glyph.setContent(glyphFor(icon, title, subtitle));
        glyph.getStyleClass().add("nexus-action-glyph");
        iconChip.getChildren().add(glyph);

        StackPane arrowChip = new StackPane();
        arrowChip.getStyleClass().add("nexus-action-arrow-chip");
        SVGPath arrowGlyph = new SVGPath();
        arrowGlyph.setContent("M13.2 5.3l6 6c.4.4.4 1 0 1.4l-6 6-1.4-1.4 3.6-3.6H5v-2h10.4l-3.6-3.6z");
        arrowGlyph.getStyleClass().add("nexus-action-arrow-glyph");
        arrowChip.getChildren().add(arrowGlyph);

        content.getChildren().add(iconChip);
        content.getChildren().add(copy);
        content.getChildren().add(arrowChip);
        content.setAlignment(Pos.CENTER_LEFT);

        setGraphic(content);
        // Must run after previewRow and subtitleLabel are configured, since it sets their text and
        // toggles the row's visibility.
        setSubtitle(subtitle);

        // With a null action no handler is set, so clicks only trigger the scale animation.
        if (action != null) {
            setOnAction(e -> action.run());
        }
        installPointerMotion();
    }

    /**
     * Null or blank tones fall back to "indigo"; any other value is used unchanged as a
     * style-class suffix.
     */
    private String normalizeTone(String tone) {
        return tone == null || tone.isBlank() ? "indigo" : tone;
    }

    /**
     * Splits on a "|" with whitespace on both sides: "12 users | 3 pending" fills the two chips
     * and replaces the subtitle with fixed text, while "a|b" stays one part and a third part is
     * dropped. Null or blank input shows the fallback sentence as a plain subtitle.
     */
    public void setSubtitle(String subtitle) {
        String preview = subtitle == null || subtitle.isBlank()
                ? "No preview available yet."
                : subtitle.trim();
        String[] parts = preview.split("\\s+\\|\\s+");
        if (parts.length > 1) {
            subtitleLabel.setText("Live snapshot. Open for full details and actions.");
            primaryPreview.setText(parts[0]);
            secondaryPreview.setText(parts[1]);
            previewRow.setVisible(true);
            previewRow.setManaged(true);
        } else {
            subtitleLabel.setText(parts[0]);
            previewRow.setVisible(false);
            previewRow.setManaged(false);
        }
    }

    /**
     * Hover enlarges to 1.014 and press shrinks to 0.985; on release the card returns to 1.014 if
     * the pointer is still over it, otherwise to 1.0.
     */
    private void installPointerMotion() {
        setOnMouseEntered(event -> animateScale(1.014));
        setOnMouseExited(event -> animateScale(1.0));
        setOnMousePressed(event -> animateScale(0.985));
        setOnMouseReleased(event -> animateScale(isHover() ? 1.014 : 1.0));
    }

    /**
     * Only the end scale is set, so each transition starts from whatever scale the card has when
     * it begins playing.
     */
    private void animateScale(double scale) {
        ScaleTransition transition = new ScaleTransition(Duration.millis(110), this);
        transition.setToX(scale);
        transition.setToY(scale);
        transition.play();
    }

    /**
     * Joins icon, title and subtitle (nulls become empty) into one lower-case key and tests
     * keyword groups in a fixed order; the first match wins and anything unmatched gets the last
     * path. Matching is by substring, so "user groups" hits the first group before "group", and
     * any word containing "ai", such as "detail", picks the "recommendation" glyph unless an
     * earlier group matched.
     */
    private String glyphFor(String icon, String title, String subtitle) {
        String key = ((icon == null ? "" : icon) + " "
                + (title == null ? "" : title) + " "
                + (subtitle == null ? "" : subtitle))
                .toLowerCase(Locale.ROOT);

        if (containsAny(key, "user", "account", "lecturer", "student")) {
            return "M8 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M2 21c0-4 3-7 6-7s6 3 6 7z "
                    + "M17 11a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M15 21c0-2-1-4-2-5 1-1 2-2 4-2 3 0 5 2 5 5v2z";
        }
        if (containsAny(key, "topic", "content", "discussion")) {
            return "M5 4h14v16H5z M8 8h8v2H8z M8 12h8v2H8z M8 16h5v2H8z";
        }
        if (containsAny(key, "moderation", "report", "policy", "risk", "audit")) {
            return "M12 2l9 4v6c0 5-4 9-9 10-5-1-9-5-9-10V6z M11 7h2v7h-2z M11 16h2v2h-2z";
        }
        if (containsAny(key, "health", "system", "operations")) {
            return "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20z M10.5 15.5l-3-3 1.4-1.4 1.6 1.6 4.6-5 1.5 1.3z";
        }
        if (containsAny(key, "analytics", "chart", "insight")) {
            return "M4 18h3v3H4z M9 13h3v8H9z M14 9h3v12h-3z M19 5h3v16h-3z";
        }
        if (containsAny(key, "group", "course")) {
            return "M7 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M17 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6z "
                    + "M3 20c0-4 2-7 5-7s5 3 5 7z M13 20c0-4 2-7 5-7s5 3 5 7z";
        }
        if (containsAny(key, "quiz", "assessment")) {
            return "M7 3h10l3 3v15H4V3z M9 8h6v2H9z M9 12h7v2H9z M9 16h4v2H9z M16 4v4h4z";
        }
        if (containsAny(key, "notice", "announce", "message")) {
            return "M4 5h16v11H8l-4 4z M8 9h8v2H8z M8 13h6v2H8z";
        }
        if (containsAny(key, "recommendation", "ai")) {
            return "M12 3l2 5 5 2-5 2-2 5-2-5-5-2 5-2z M5 15l1 3 3 1-3 1-1 3-1-3-3-1 3-1z "
                    + "M18 14l1 2 2 1-2 1-1 2-1-2-2-1 2-1z";
        }
        if (containsAny(key, "archive", "recover")) {
            return "M4 5h16v4H4z M6 10h12v10H6z M9 13h6v2H9z";
        }
        return "M12 2l8 4v12l-8 4-8-4V6z M12 5L7 7.5v7l5 2.5 5-2.5v-7z";
    }

    /**
     * Returns on the first needle found anywhere in the text; with no needles it returns false.
     */
    private boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
