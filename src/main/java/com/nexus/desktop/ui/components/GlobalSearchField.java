/*
 * Top-bar text field that, when Enter fires its action, opens a search screen for the typed query
 * through the navigation controller, then empties itself.
 */
package com.nexus.desktop.ui.components;

import com.nexus.desktop.support.SearchScreen;
import com.nexus.desktop.ui.NavigationController;

import javafx.scene.control.TextField;

public final class GlobalSearchField extends TextField {
    public GlobalSearchField() {
        setPromptText("Search users, topics, groups, reports...");
        getStyleClass().add("nexus-topbar-search");
        setOnAction(event -> {
            String query = getText();
            // Null or whitespace-only input is ignored, and the text is left in place.
            if (query == null || query.isBlank()) return;
            NavigationController.get().navigate(new SearchScreen(query));
            clear();
        });
    }
}
