/*
 * A logo component that places the logo image beside an optional "NEXUS" wordmark, 10 pixels
 * apart. The image is loaded once for the class and shared by every instance. The @NamedArg
 * constructors let FXML set badgeSize and showWordmark, which default to 36 and true.
 */
package com.nexus.desktop.ui.components;

import javafx.beans.NamedArg;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class NexusLogo extends HBox {
  private static final double DEFAULT_BADGE_SIZE = 36;
  private static final Image LOGO_IMAGE =
      new Image(
          NexusLogo.class.getResourceAsStream("/com/nexus/desktop/images/nexus-logo.png"));

  public NexusLogo() {
    this(DEFAULT_BADGE_SIZE, true);
  }

  public NexusLogo(@NamedArg("badgeSize") double badgeSize) {
    this(badgeSize, true);
  }

  public NexusLogo(@NamedArg("badgeSize") double badgeSize, @NamedArg("showWordmark") boolean showWordmark) {
    super(10);
    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("nexus-logo");

    ImageView icon = new ImageView(LOGO_IMAGE);
    icon.setFitWidth(badgeSize);
    icon.setFitHeight(badgeSize);
    // With the ratio preserved, badgeSize bounds both sides, so a non-square image fits inside the
    // badgeSize square rather than being stretched.
    icon.setPreserveRatio(true);
    icon.setSmooth(true);
    getChildren().add(icon);

    if (showWordmark) {
      Label wordmark = new Label("NEXUS");
      wordmark.getStyleClass().add("nexus-logo-wordmark");
      getChildren().add(wordmark);
    }
  }
}
