/*
 * Shows a profile image in its own full-screen window. It does nothing for a null or blank URL.
 * Otherwise it loads the image in the background and copies the owner scene's stylesheets so the
 * viewer's style classes resolve the same way. The window closes from the Close button or the
 * Escape key.
 */
package com.nexus.desktop.ui.components;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class ProfilePhotoViewer {
  private ProfilePhotoViewer() {
  }

  public static void show(Node owner, String imageUrl, String title) {
    if (imageUrl == null || imageUrl.isBlank()) {
      return;
    }

    // Loading in the background lets show return at once; the image appears when loading finishes.
    ImageView imageView = new ImageView(new Image(imageUrl, true));
    imageView.setPreserveRatio(true);
    imageView.setSmooth(true);

    Label caption = new Label(title == null || title.isBlank() ? "Profile photo" : title);
    caption.getStyleClass().add("nexus-photo-viewer-caption");

    Button close = new Button("Close");
    close.getStyleClass().add("nexus-photo-viewer-close");

    HBox top = new HBox(caption, close);
    top.setAlignment(Pos.CENTER_RIGHT);
    top.getStyleClass().add("nexus-photo-viewer-topbar");

    BorderPane layout = new BorderPane();
    layout.getStyleClass().add("nexus-photo-viewer");
    layout.setTop(top);
    layout.setCenter(new StackPane(imageView));

    Scene scene = new Scene(layout, 980, 680);
    // The fit size follows the scene minus margins for the top bar and padding. For example, the
    // initial 980x680 scene gives 884x548.
    imageView.fitWidthProperty().bind(scene.widthProperty().subtract(96));
    imageView.fitHeightProperty().bind(scene.heightProperty().subtract(132));
    if (owner != null && owner.getScene() != null) {
      scene.getStylesheets().addAll(owner.getScene().getStylesheets());
    }

    Stage stage = new Stage();
    // The owner is optional: with no node, scene or window, the stage opens without an owner.
    Window ownerWindow = owner == null || owner.getScene() == null ? null : owner.getScene().getWindow();
    if (ownerWindow != null) {
      stage.initOwner(ownerWindow);
    }
    stage.setTitle(caption.getText());
    stage.setScene(scene);
    close.setOnAction(e -> stage.close());
    scene.setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.ESCAPE) {
        stage.close();
      }
    });
    stage.show();
    stage.setMaximized(true);
    // An empty hint suppresses the default full-screen exit message overlay.
    stage.setFullScreenExitHint("");
    stage.setFullScreen(true);
  }
}
