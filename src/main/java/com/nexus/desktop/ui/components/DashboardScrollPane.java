/*
 * Vertical-only scroll container for dashboard content: the content is stretched to the viewport
 * width, the vertical bar appears only when needed, and the view can be dragged to pan.
 */
package com.nexus.desktop.ui.components;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

public final class DashboardScrollPane extends ScrollPane {
    public DashboardScrollPane(Node content) {
        super(content);
        setFitToWidth(true);
        setFitToHeight(false);
        setPannable(true);
        setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        getStyleClass().add("nexus-dashboard-scroll");
    }
}
