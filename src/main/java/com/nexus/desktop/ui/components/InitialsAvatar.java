/*
 * Round 28px badge showing a name's first letter, coloured from the name's hash, so the same name,
 * ignoring case and surrounding spaces, gets the same colour.
 */
package com.nexus.desktop.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Small colored circle avatar showing the first initial of a name.
 */
public final class InitialsAvatar extends StackPane {
  private static final String[] PALETTE = {
      "#635BFF", "#0EA5E9", "#10B981", "#F59E0B",
      "#EF4444", "#8B5CF6", "#EC4899", "#14B8A6",
  };

  public InitialsAvatar(String name) {
    // Null or blank names fall back to "?"; trimming keeps a leading space from becoming the
    // initial.
    String safe = name == null || name.isBlank() ? "?" : name.trim();
    String initial = safe.substring(0, 1).toUpperCase();
    // floorMod keeps the index in 0..7 even for negative hash codes; lowercasing first makes "Ana"
    // and "ana" share a colour.
    String color = PALETTE[Math.floorMod(safe.toLowerCase().hashCode(), PALETTE.length)];
    setMinSize(28, 28);
    setMaxSize(28, 28);
    setAlignment(Pos.CENTER);
    setStyle("-fx-background-color: " + color + "; -fx-background-radius: 999px;");
    Label label = new Label(initial);
    label.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;");
    getChildren().add(label);
  }
}
