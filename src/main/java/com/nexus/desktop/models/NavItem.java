/*
 * Each sidebar entry either holds a supplier that builds its view, or is a section header made
 * through section() with a blank icon and no supplier. The sectionHeader flag tells callers which
 * kind they have before they ask for content.
 */
package com.nexus.desktop.models;

import java.util.function.Supplier;

import javafx.scene.Node;

/**
 * Represents a sidebar navigation entry and the view supplied to the main content area.
 */
public final class NavItem {

    private final String icon;

    private final String label;

    private final Supplier<Node> contentSupplier;

    private final boolean sectionHeader;

    public NavItem(String icon, String label, Supplier<Node> contentSupplier) {
        this(icon, label, contentSupplier, false);
    }

    private NavItem(String icon, String label, Supplier<Node> contentSupplier, boolean sectionHeader) {
        this.icon = icon;
        this.label = label;
        this.contentSupplier = contentSupplier;
        this.sectionHeader = sectionHeader;
    }

    public static NavItem section(String label) {
        return new NavItem("", label, null, true);
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    /**
     * The supplier runs on every call, so a new node is built each time unless the supplier caches
     * one. Headers throw rather than return null.
     */
    public Node createContent() {
        if (contentSupplier == null) {
            throw new IllegalStateException("Section headers do not create content.");
        }
        return contentSupplier.get();
    }
}
