/*
 * Builds a dashboard diagram of five moderation stages placed left to right between an input chip
 * and an output chip, with a colour legend underneath. build turns the caller's counts and flags
 * into each stage's status text and health, stage draws each card, connector puts an animated dot
 * between neighbouring items, and format writes every count with US digit grouping. No state is
 * kept. Each call builds a new node tree whose numbers stay fixed until build is called again,
 * while every connector's animation runs on by itself.
 */
package com.nexus.desktop.ui.components;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * Animated, health-aware pipeline diagram. Each stage shows a status badge
 * (green when healthy, amber otherwise) and is joined to the next stage by a
 * pulsing connector.
 */
public final class ModerationPipelineFlow {
  /**
   * Only the static build method is used; no instances are created.
   */
  private ModerationPipelineFlow() {}

  /**
   * Health rules: submission and audit are always healthy, AI analysis only when hasAi is set, the
   * decision engine only when totalDecisions > 0, and human review only when pendingCount is zero.
   * For example, pendingCount 3 gives an amber "Partial" badge that shows "3". Counts are shown
   * exactly as passed in.
   */
  public static Node build(
      long postsToday,
      long analysesToday,
      boolean hasAi,
      long totalDecisions,
      long pendingCount,
      long logsToday) {
    VBox wrap = new VBox(14);
    wrap.getStyleClass().add("nexus-visual-card");
    wrap.setPadding(new Insets(18));

    Label heading = new Label("MODERATION PIPELINE REAL TIME FLOW");
    heading.getStyleClass().add("nexus-dashboard-section");

    HBox row = new HBox(0);
    row.setAlignment(Pos.CENTER_LEFT);

    // The row order matters. It runs input chip, connector and stage repeated five times, then the
    // output chip, and each connector takes the colour of the stage that follows it.
    row.getChildren().add(ioChip("Input", "New\nContent", true));
    row.getChildren().add(connector("#3b82f6"));
    row.getChildren().add(stage("1", "#3b82f6", "file", "Content\nSubmission", "Active", true,
        "Incoming Data", format(postsToday), "today"));

    row.getChildren().add(connector("#a855f7"));
    row.getChildren().add(stage("2", "#a855f7", "brain", "AI Analysis\n(Groq)",
        hasAi ? "Active" : "Awaiting", hasAi, "Analysed Today", format(analysesToday), null));

    row.getChildren().add(connector("#f97316"));
    row.getChildren().add(stage("3", "#f97316", "gear", "Decision\nEngine",
        totalDecisions > 0 ? "Active" : "Standby", totalDecisions > 0, "Applying Rules",
        format(totalDecisions), "total"));

    row.getChildren().add(connector("#06b6d4"));
    row.getChildren().add(stage("4", "#06b6d4", "users", "Human Review\n& Reports",
        pendingCount > 0 ? "Partial" : "Active", pendingCount == 0, "Pending Items",
        format(pendingCount), null));

    row.getChildren().add(connector("#22c55e"));
    row.getChildren().add(stage("5", "#22c55e", "shield", "Audit\nLogs",
        "Active", true, "Events Today", format(logsToday), null));

    Region growLeft = new Region();
    HBox.setHgrow(growLeft, Priority.NEVER);
    row.getChildren().add(ioChip("Output", "Action\nTaken", false));

    HBox legend = new HBox(18,
        legendItem("#22c55e", "Active & Healthy"),
        legendItem("#f59e0b", "Partial / Attention"),
        legendItem("#ef4444", "Down / Error"),
        legendItem("#94a3b8", "Not Installed"));
    legend.setAlignment(Pos.CENTER_LEFT);

    wrap.getChildren().add(new VBox(14, heading, row, legend));
    return wrap;
  }

  /**
   * Builds an end cap of the row. It stacks an outlined circle holding an arrow icon (input) or a
   * check icon (output), an upper-case kicker and a grey rounded chip whose text breaks at the
   * embedded newline.
   */
  private static Node ioChip(String label, String text, boolean input) {
    Circle arrowDot = new Circle(11);
    arrowDot.setFill(Color.TRANSPARENT);
    arrowDot.setStroke(Color.web("#94a3b8"));
    Node arrow = Icons.node(input ? "arrow" : "check", 12, "#64748b", 2.2);
    StackPane arrowWrap = new StackPane(arrowDot, arrow);

    // Locale.ROOT keeps the upper-casing the same whatever the user's default locale is.
    Label kicker = new Label(label.toUpperCase(Locale.ROOT));
    kicker.setStyle("-fx-font-size: 9px; -fx-font-weight: 700; -fx-text-fill: #94a3b8;");

    Label chip = new Label(text);
    chip.setWrapText(true);
    chip.setTextAlignment(TextAlignment.CENTER);
    chip.setStyle(
        "-fx-font-size: 10px; -fx-font-weight: 700; -fx-padding: 6 10;"
            + " -fx-background-color: #f1f5f9; -fx-background-radius: 8; -fx-text-fill: #334155;");

    VBox box = new VBox(4, arrowWrap, kicker, chip);
    box.setAlignment(Pos.CENTER);
    return box;
  }

  /**
   * Each call starts its own endless 1.4-second linear animation as soon as the node is built,
   * even before it is shown. The dot slides from the left end of the track to the right end, then
   * jumps back to the left.
   */
  private static Node connector(String colorHex) {
    // Connector width 34 sets the animation range (half each side) and the pane's min and pref width.
    // Change them together.
    Rectangle track = new Rectangle(34, 2);
    // The track is drawn at 35% opacity so the solid dot stands out as it moves along it.
    track.setFill(Color.web(colorHex, 0.35));
    Circle dot = new Circle(3, Color.web(colorHex));
    // The dot is placed at the left end before the first frame, so it does not flash at the
    // centre.
    dot.setTranslateX(-17);
    TranslateTransition flow = new TranslateTransition(Duration.seconds(1.4), dot);
    flow.setFromX(-17);
    flow.setToX(17);
    flow.setCycleCount(Animation.INDEFINITE);
    flow.setInterpolator(Interpolator.LINEAR);
    flow.play();
    StackPane pane = new StackPane(track, dot);
    pane.setPrefWidth(34);
    pane.setMinWidth(34);
    return pane;
  }

  /**
   * Builds one fixed-width card: number, tinted icon tile, name, status badge and a metric. Two
   * hex alpha digits are appended to colorHex in CSS, so colorHex must be a six-digit #rrggbb
   * value. For example, "#3b82f6" + "22" fills the tile at about 13% opacity, and "55" on the
   * border gives about 33%.
   */
  private static Node stage(
      String number,
      String colorHex,
      String iconName,
      String name,
      String statusLabel,
      boolean healthy,
      String metaLabel,
      String metaValue,
      String metaSuffix) {
    Label numberLabel = new Label(number);
    numberLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: #94a3b8; -fx-font-weight: 700;");

    StackPane iconWrap = new StackPane(Icons.node(iconName, 20, colorHex, 1.8));
    iconWrap.setMinSize(42, 42);
    iconWrap.setPrefSize(42, 42);
    iconWrap.setMaxSize(42, 42);
    iconWrap.setStyle(
        "-fx-background-color: " + colorHex + "22; -fx-background-radius: 12;");

    Label nameLabel = new Label(name);
    nameLabel.setWrapText(true);
    nameLabel.setTextAlignment(TextAlignment.CENTER);
    nameLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: 700; -fx-text-fill: #1e293b;");

    // Only two badge colours are used: green for healthy and amber otherwise, matching the first
    // two legend entries.
    String badgeColor = healthy ? "#22c55e" : "#f59e0b";
    Circle statusDot = new Circle(3, Color.web(badgeColor));
    Label statusText = new Label(statusLabel);
    statusText.setStyle(
        "-fx-font-size: 9px; -fx-font-weight: 700; -fx-text-fill: " + badgeColor + ";");
    HBox statusBadge = new HBox(4, statusDot, statusText);
    statusBadge.setAlignment(Pos.CENTER);
    statusBadge.setStyle(
        "-fx-background-color: " + badgeColor + "18; -fx-background-radius: 999; -fx-padding: 2 8;");

    Label metaLabelNode = new Label(metaLabel);
    metaLabelNode.setStyle("-fx-font-size: 9px; -fx-text-fill: #94a3b8;");
    // A null suffix shows only the value. Otherwise a space is added, e.g. "1,204" + " today"
    // gives "1,204 today".
    Label metaValueNode = new Label(metaValue + (metaSuffix != null ? " " + metaSuffix : ""));
    metaValueNode.setStyle("-fx-font-size: 13px; -fx-font-weight: 800; -fx-text-fill: #1e293b;");
    VBox meta = new VBox(1, metaLabelNode, metaValueNode);
    meta.setAlignment(Pos.CENTER);

    VBox card = new VBox(6, numberLabel, iconWrap, nameLabel, statusBadge, meta);
    card.setAlignment(Pos.CENTER);
    card.setPadding(new Insets(12, 10, 12, 10));
    // Setting the minimum width to the preferred 128 keeps cards from shrinking when the row is
    // narrower than its content.
    card.setPrefWidth(128);
    card.setMinWidth(128);
    card.getStyleClass().add("nexus-card");
    card.setStyle(
        "-fx-border-color: " + colorHex + "55; -fx-border-width: 1.5;"
            + " -fx-border-radius: 14; -fx-background-radius: 14;");
    return card;
  }

  private static Node legendItem(String colorHex, String label) {
    Circle dot = new Circle(4, Color.web(colorHex));
    Label text = new Label(label);
    text.setStyle("-fx-font-size: 11px; -fx-text-fill: #64748b;");
    HBox item = new HBox(6, dot, text);
    item.setAlignment(Pos.CENTER_LEFT);
    return item;
  }

  /**
   * Uses US grouping whatever the user's locale, so 1234567 becomes "1,234,567".
   */
  private static String format(long value) {
    return NumberFormat.getIntegerInstance(Locale.US).format(value);
  }
}
