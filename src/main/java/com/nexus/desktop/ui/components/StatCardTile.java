/*
 * Builds a dashboard statistic tile: an icon chip beside an uppercase caption and a value row,
 * with an optional trend badge and an optional list of example lines below. The constructor lays
 * out the fixed structure once, and the public setters only change text, style classes and
 * visibility afterwards. setLoading marks the tile with a loading style class and a neutral trend,
 * and setValue removes that class again. The icon is chosen once, at construction, from keywords
 * in the icon name and caption.
 */
package com.nexus.desktop.ui.components;

import java.util.List;
import java.util.Locale;

import javafx.animation.ScaleTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

public final class StatCardTile extends VBox {

    private final Label valueLabel = new Label();
    private final Label trendLabel = new Label();
    private final VBox examplesBox = new VBox(5);
    private final String label;

    public StatCardTile(String icon, String tone, String label) {
        super(8);
        // A null caption becomes an empty string so that the later toUpperCase call and the
        // toLowerCase call in setLoading cannot throw.
        this.label = label == null ? "" : label;
        getStyleClass().add("nexus-stat-card");
        setPrefWidth(232);
        setMinWidth(216);

        HBox body = new HBox(14);
        body.getStyleClass().add("nexus-stat-body");
        body.setAlignment(Pos.CENTER_LEFT);

        StackPane iconChip = new StackPane();
        iconChip.getStyleClass().addAll("nexus-stat-icon", "nexus-stat-icon-" + tone);
        iconChip.setAlignment(Pos.CENTER);
        SVGPath iconShape = new SVGPath();
        iconShape.setContent(glyphFor(icon, label));
        iconShape.getStyleClass().add("nexus-stat-glyph");
        iconChip.getChildren().add(iconShape);

        valueLabel.getStyleClass().add("nexus-stat-value");
        valueLabel.setText("-");

        Label labelLabel = new Label(this.label.toUpperCase(Locale.ROOT));
        labelLabel.getStyleClass().add("nexus-stat-label");

        // The trend badge starts hidden and unmanaged, so it takes no space in the value row until
        // setTrend gives it text.
        trendLabel.setVisible(false);
        trendLabel.setManaged(false);

        HBox valueRow = new HBox(8, valueLabel, trendLabel);
        valueRow.getStyleClass().add("nexus-stat-value-row");
        valueRow.setAlignment(Pos.CENTER_LEFT);

        VBox copy = new VBox(3, labelLabel, valueRow);
        copy.getStyleClass().add("nexus-stat-copy");
        copy.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(copy, Priority.ALWAYS);

        body.getChildren().addAll(iconChip, copy);

        // The examples box is likewise hidden and unmanaged until setExamples receives a non-empty
        // list.
        examplesBox.setVisible(false);
        examplesBox.setManaged(false);
        getChildren().addAll(body, examplesBox);

        setPadding(new Insets(0));
        installHoverMotion();
    }

    private void installHoverMotion() {
        // The card grows slightly while the pointer is over it and returns to its normal size when
        // the pointer leaves.
        setOnMouseEntered(event -> animateScale(1.012));
        setOnMouseExited(event -> animateScale(1.0));
    }

    /**
     * A new transition is built on each call and only its end scale is set, so it starts from
     * whatever scale the card currently has; leaving mid-grow shrinks from that partial size.
     */
    private void animateScale(double scale) {
        ScaleTransition transition = new ScaleTransition(Duration.millis(120), this);
        transition.setToX(scale);
        transition.setToY(scale);
        transition.play();
    }

    // Picks an SVG icon by matching keywords in the icon name and label.
    private String glyphFor(String icon, String label) {
        // The icon name and caption are joined and lowercased, and the branches below are tested
        // in order, so the first match wins. For example, "Total attempts" hits the quiz branch
        // before the archive/total branch, and "Failed jobs" hits the report branch before the
        // "ai" branch. Matching is by substring, so "email" also matches "ai".
        String key = ((icon == null ? "" : icon) + " " + (label == null ? "" : label)).toLowerCase(Locale.ROOT);
        if (containsAny(key, "user", "session", "admin login", "active", "blocked")) {
            return "M8 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M2 21c0-4 3-7 6-7s6 3 6 7z M17 11a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M15 21c0-2-1-4-2-5 1-1 2-2 4-2 3 0 5 2 5 5v2z";
        }
        if (containsAny(key, "message", "reply", "notice", "alert")) {
            return "M4 5h16v11H8l-4 4z M8 9h8v2H8z M8 13h6v2H8z";
        }
        if (containsAny(key, "topic", "post", "content")) {
            return "M5 4h14v16H5z M8 8h8v2H8z M8 12h8v2H8z M8 16h5v2H8z";
        }
        if (containsAny(key, "quiz", "score", "pass", "attempt")) {
            return "M7 3h10l3 3v15H4V3z M9 8h6v2H9z M9 12h7v2H9z M9 16h4v2H9z M16 4v4h4z";
        }
        if (containsAny(key, "participation", "engagement")) {
            return "M4 18h3v3H4z M9 13h3v8H9z M14 9h3v12h-3z M19 5h3v16h-3z";
        }
        if (containsAny(key, "report", "review", "moderation", "hidden", "failed", "risk")) {
            return "M12 2l9 4v6c0 5-4 9-9 10-5-1-9-5-9-10V6z M11 7h2v7h-2z M11 16h2v2h-2z";
        }
        if (containsAny(key, "ai", "recommendation")) {
            return "M12 3l2 5 5 2-5 2-2 5-2-5-5-2 5-2z M5 15l1 3 3 1-3 1-1 3-1-3-3-1 3-1z M18 14l1 2 2 1-2 1-1 2-1-2-2-1 2-1z";
        }
        if (containsAny(key, "db", "database")) {
            return "M4 6c0-2 4-4 8-4s8 2 8 4-4 4-8 4-8-2-8-4z M4 9c0 2 4 4 8 4s8-2 8-4v4c0 2-4 4-8 4s-8-2-8-4z M4 16c0 2 4 4 8 4s8-2 8-4v2c0 2-4 4-8 4s-8-2-8-4z";
        }
        if (containsAny(key, "queue", "sync", "processing", "retrying")) {
            return "M7 7h10v4H7z M4 13h10v4H4z M10 3h10v4H10z M17 14l4 3-4 3z";
        }
        if (containsAny(key, "system", "status", "ok", "health")) {
            return "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20z M10.5 15.5l-3-3 1.4-1.4 1.6 1.6 4.6-5 1.5 1.3z";
        }
        if (containsAny(key, "group", "course")) {
            return "M7 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M17 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M3 20c0-4 2-7 5-7s5 3 5 7z M13 20c0-4 2-7 5-7s5 3 5 7z";
        }
        if (containsAny(key, "resource", "file")) {
            return "M6 2h8l5 5v15H6z M13 3v5h5z M8 12h8v2H8z M8 16h6v2H8z";
        }
        if (containsAny(key, "archive", "total")) {
            return "M4 5h16v4H4z M6 10h12v10H6z M9 13h6v2H9z";
        }
        if (containsAny(key, "featured", "pinned")) {
            return "M12 2l3 7h7l-5.5 4.5L18.5 21 12 16.8 5.5 21l2-7.5L2 9h7z";
        }
        return "M12 2l8 4v12l-8 4-8-4V6z M12 5L7 7.5v7l5 2.5 5-2.5v-7z";
    }

    /**
     * Returns true as soon as any needle occurs anywhere in the text. The check is case-sensitive,
     * which is why glyphFor lowercases its key first.
     */
    private boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    public void setValue(String value) {
        // Clears the loading marker set by setLoading. The trend text that setLoading set stays in
        // place until setTrend is called again.
        getStyleClass().remove("nexus-stat-card-loading");
        valueLabel.setText(value);
    }

    public void setExamples(List<String> examples) {
        // Old lines are cleared first, so each call replaces the list. A null or empty list hides
        // the box again.
        examplesBox.getChildren().clear();
        if (examples == null || examples.isEmpty()) {
            examplesBox.setVisible(false);
            examplesBox.setManaged(false);
            return;
        }
        // At most four lines are shown; given six examples, only the first four appear.
        for (String example : examples.stream().limit(4).toList()) {
            Label line = new Label(example);
            line.setWrapText(false);
            line.setStyle("-fx-font-size: 10.5px; -fx-font-weight: 700; -fx-text-fill: #64748b;");
            examplesBox.getChildren().add(line);
        }
        examplesBox.setPadding(new Insets(8, 12, 0, 12));
        examplesBox.setVisible(true);
        examplesBox.setManaged(true);
    }

    public void setLoading() {
        // The style class list accepts duplicates, so the class is added only when it is absent.
        // Repeated loading calls therefore leave a single entry for setValue to remove.
        if (!getStyleClass().contains("nexus-stat-card-loading")) {
            getStyleClass().add("nexus-stat-card-loading");
        }
        valueLabel.setText("Loading");
        // With the caption "Active Users", the trend reads "Fetching live active users".
        setTrend("Fetching live " + label.toLowerCase(Locale.ROOT), "neutral");
    }

    public void setTrend(String text, String tone) {
        // All four tone classes are removed first, so exactly one tone class remains after a
        // non-null call.
        trendLabel.getStyleClass().removeAll("nexus-trend-up", "nexus-trend-down", "nexus-trend-warning", "nexus-trend-neutral");
        // Null text hides the badge and drops it from layout; the tone is then ignored.
        if (text == null) {
            trendLabel.setVisible(false);
            trendLabel.setManaged(false);
            return;
        }
        trendLabel.setText(text);
        trendLabel.getStyleClass().add("nexus-trend-" + tone);
        trendLabel.setVisible(true);
        trendLabel.setManaged(true);
    }
}
