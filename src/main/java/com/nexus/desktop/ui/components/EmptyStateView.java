/*
 * Centred placeholder for screens with nothing to show: an optional icon chip, a title, a wrapped
 * subtitle and an optional action button, stacked 10px apart. The icon string is never displayed.
 * It only decides whether a glyph appears and, together with the title, which inline SVG glyph
 * glyphFor picks.
 */
package com.nexus.desktop.ui.components;

import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

public class EmptyStateView extends VBox {
  public EmptyStateView(String icon, String title, String subtitle) {
    this(icon, title, subtitle, null, null);
  }

  public EmptyStateView(String icon, String title, String subtitle, String actionText, Runnable action) {
    super(10);
    getStyleClass().add("nexus-empty-state");
    setAlignment(Pos.CENTER);

    Label titleLabel = new Label(title);
    titleLabel.getStyleClass().add("nexus-empty-state-title");

    Label subtitleLabel = new Label(subtitle);
    subtitleLabel.getStyleClass().add("nexus-empty-state-subtitle");
    subtitleLabel.setWrapText(true);
    subtitleLabel.setMaxWidth(320);

    // A null or blank icon drops the chip entirely, so the title becomes the first child.
    if (icon != null && !icon.isBlank()) {
      StackPane iconChip = new StackPane();
      iconChip.getStyleClass().add("nexus-empty-state-icon");

      SVGPath iconShape = new SVGPath();
      // The title also feeds the keyword match, so "No topics yet" gets the topic glyph even with
      // an unrecognised icon code.
      iconShape.setContent(glyphFor(icon, title));
      iconShape.getStyleClass().add("nexus-empty-state-glyph");
      iconChip.getChildren().add(iconShape);
      getChildren().addAll(iconChip, titleLabel, subtitleLabel);
    } else {
      getChildren().addAll(titleLabel, subtitleLabel);
    }

    // Both the text and the callback are required; if either is null, no button is added.
    if (actionText != null && action != null) {
      Button actionButton = new Button(actionText);
      actionButton.getStyleClass().add("nexus-btn-secondary");
      actionButton.setOnAction(event -> action.run());
      getChildren().add(actionButton);
    }
  }

  // Resolve a small inline SVG path glyph (24x24 coordinates) for an empty state,
  // matched by icon code or by keywords in the icon and title.
  private String glyphFor(String icon, String title) {
    // iconCode is used for exact two-letter codes. key joins icon and title for keyword matching,
    // with null parts read as empty.
    String iconCode = icon == null ? "" : icon.toLowerCase(Locale.ROOT);
    // Keyword matching works on the icon and title together, lowercased with Locale.ROOT so that
    // letter case or the default locale can't change the match.
    String key = ((icon == null ? "" : icon) + " " + (title == null ? "" : title))
      .toLowerCase(Locale.ROOT);

    // Checks run in order and the first hit wins. A title like "No course files" returns the
    // resource glyph, because "file" is tested before "course". Codes match case-insensitively, so
    // "AL" works too.
    if (iconCode.equals("al") || containsAny(key, "alert", "notification")) {
      return "M12 22a2.5 2.5 0 0 0 2.5-2.5h-5A2.5 2.5 0 0 0 12 22z "
        + "M5 18h14l-2-3v-5a5 5 0 0 0-10 0v5z";
    }
    if (iconCode.equals("rs") || containsAny(key, "resource", "file")) {
      return "M6 2h8l5 5v15H6z M13 3v5h5z "
        + "M8 12h8v2H8z M8 16h6v2H8z";
    }
    if (iconCode.equals("cg") || containsAny(key, "course", "group")) {
      return "M7 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6z M17 10a3 3 0 1 0 0-6 3 3 0 0 0 0 6z "
        + "M3 20c0-4 2-7 5-7s5 3 5 7z M13 20c0-4 2-7 5-7s5 3 5 7z";
    }
    if (iconCode.equals("tp") || containsAny(key, "topic")) {
      return "M5 4h14v16H5z M8 8h8v2H8z M8 12h8v2H8z M8 16h5v2H8z";
    }
    if (iconCode.equals("fy") || containsAny(key, "recommendation")) {
      return "M12 3l2 5 5 2-5 2-2 5-2-5-5-2 5-2z "
        + "M5 15l1 3 3 1-3 1-1 3-1-3-3-1 3-1z "
        + "M18 14l1 2 2 1-2 1-1 2-1-2-2-1 2-1z";
    }
    if (iconCode.equals("qz") || containsAny(key, "quiz")) {
      return "M7 3h10l3 3v15H4V3z M9 8h6v2H9z M9 12h7v2H9z M9 16h4v2H9z "
        + "M16 4v4h4z";
    }
    if (iconCode.equals("pt") || containsAny(key, "participation")) {
      return "M4 18h3v3H4z M9 13h3v8H9z M14 9h3v12h-3z M19 5h3v16h-3z";
    }
    if (iconCode.equals("ok") || containsAny(key, "caught up", "sync")) {
      return "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20z "
        + "M10.5 15.5l-3-3 1.4-1.4 1.6 1.6 4.6-5 1.5 1.3z";
    }
    // Messages have no two-letter code; only the words "message" or "conversation" select this
    // glyph.
    if (containsAny(key, "message", "conversation")) {
      return "M4 5h16v11H8l-4 4z M8 9h8v2H8z M8 13h6v2H8z";
    }
    // Default glyph.
    return "M12 2l8 4v12l-8 4-8-4V6z M12 5L7 7.5v7l5 2.5 5-2.5v-7z";
  }

  /**
   * Plain substring test, so "groups" or "files" also match "group" and "file". The haystack is
   * never null here, because glyphFor builds it from non-null parts.
   */
  private boolean containsAny(String haystack, String... needles) {
    for (String needle : needles) {
      if (haystack.contains(needle)) return true;
    }
    return false;
  }
}
