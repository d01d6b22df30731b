/*
 * Text badges styled by a class built from a tone, plus a table-cell factory that shows each
 * cell's string as a badge.
 */
package com.nexus.desktop.ui.components;

import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

public class BadgeLabel extends Label {
  public BadgeLabel(String text, String tone) {
    super(text);
    getStyleClass().add("nexus-badge-" + tone);
  }

  /**
   * The resolver maps the cell's string to a tone. Empty or null cells get no graphic, which
   * matters because cells are reused across rows. Text stays null so only the badge shows.
   */
  public static <T> TableCell<T, String> cell(Function<String, String> toneResolver) {
    return new TableCell<>() {
      @Override protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setGraphic(empty || item == null ? null : new BadgeLabel(item, toneResolver.apply(item)));
        setText(null);
      }
    };
  }
}
