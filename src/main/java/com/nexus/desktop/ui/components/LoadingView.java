/*
 * Centred busy placeholder with a spinner capped at 36x36 above a caption, 12px apart. The caption
 * defaults to "Loading..." with the no-argument constructor.
 */
package com.nexus.desktop.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

public class LoadingView extends VBox {
  public LoadingView() {
    this("Loading...");
  }

  public LoadingView(String text) {
    super(12);
    getStyleClass().add("nexus-loading");
    setAlignment(Pos.CENTER);
    ProgressIndicator indicator = new ProgressIndicator();
    indicator.setMaxSize(36, 36);
    indicator.getStyleClass().add("nexus-spinner");
    Label label = new Label(text);
    label.getStyleClass().add("nexus-loading-text");
    getChildren().addAll(indicator, label);
  }
}
