/*
 * Label reading "Never synced" until given a timestamp, then a coarse relative age such as "Last
 * synced 5 minutes ago". The age is computed when update runs, so the text changes only on another
 * update call.
 */
package com.nexus.desktop.ui.components;

import java.time.Duration;
import java.time.Instant;

import javafx.scene.control.Label;

public class LastSyncedLabel extends Label {
  public LastSyncedLabel() {
    getStyleClass().add("nexus-text-secondary");
    update(null);
  }

  public void update(Instant instant) {
    String relative = instant == null ? null : relativeTime(instant);
    setText(relative == null ? "Never synced"
        : "Last synced " + relative + ("just now".equals(relative) ? "" : " ago"));
  }

  /**
   * Units are floored: 90 seconds gives "1 minute", and 3,700 seconds gives 61 minutes and so "1
   * hour". A future instant, or one under 5 seconds old, reads "just now", which gets no " ago"
   * suffix.
   */
  private static String relativeTime(Instant instant) {
    Duration duration = Duration.between(instant, Instant.now());
    if (duration.isNegative() || duration.getSeconds() < 5) return "just now";
    long seconds = duration.getSeconds();
    if (seconds < 60) return seconds + "s";
    long minutes = seconds / 60;
    if (minutes < 60) return minutes + (minutes == 1 ? " minute" : " minutes");
    long hours = minutes / 60;
    if (hours < 24) return hours + (hours == 1 ? " hour" : " hours");
    long days = hours / 24;
    return days + (days == 1 ? " day" : " days");
  }
}
