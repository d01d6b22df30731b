/*
 * A label that shows "Online" with a success badge or "Offline" with a danger badge; it starts as
 * online until update says otherwise.
 */
package com.nexus.desktop.ui.components;

import javafx.scene.control.Label;

public class OfflineStatusBadge extends Label {
  public OfflineStatusBadge() {
    update(true);
  }

  public void update(boolean online) {
    // Both classes are removed first so that repeated calls never leave the success and danger
    // styles applied together.
    getStyleClass().removeAll("nexus-badge-success", "nexus-badge-danger");
    if (online) {
      setText("Online");
      getStyleClass().add("nexus-badge-success");
    } else {
      setText("Offline");
      getStyleClass().add("nexus-badge-danger");
    }
  }
}
