/*
 * Centred error panel stacking a "!" icon, the message wrapped at 320px, and a Retry button that
 * runs the given callback when one is supplied.
 */
package com.nexus.desktop.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ErrorStateView extends VBox {
  public ErrorStateView(String message) {
    this(message, null);
  }

  public ErrorStateView(String message, Runnable retry) {
    super(10);
    getStyleClass().add("nexus-error-state");
    setAlignment(Pos.CENTER);

    Label iconLabel = new Label("!");
    iconLabel.getStyleClass().add("nexus-error-state-icon");

    // A null message becomes "Something went wrong."; an empty string is shown as is.
    Label messageLabel = new Label(message == null ? "Something went wrong." : message);
    messageLabel.getStyleClass().add("nexus-error-state-message");
    messageLabel.setWrapText(true);
    messageLabel.setMaxWidth(320);

    Button retryButton = new Button("Retry");
    retryButton.getStyleClass().add("nexus-btn-primary");
    if (retry != null) {
      retryButton.setOnAction(event -> retry.run());
    }

    getChildren().addAll(iconLabel, messageLabel, retryButton);
  }
}
