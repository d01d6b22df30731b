/*
 * Answers role questions from the current UserSession and builds a plain fallback view for screens
 * the user may not open; each of the three role checks needs an authenticated session and an exact
 * role match.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Role checks for desktop screens and actions.
 */
public final class RoleGuard {
    private RoleGuard() {}

    public static boolean isStudent() {
        // An unauthenticated session returns false before its role is read.
        return UserSession.get().isAuthenticated() && UserSession.get().getRole() == UserRole.STUDENT;
    }

    public static boolean isLecturer() {
        return UserSession.get().isAuthenticated() && UserSession.get().getRole() == UserRole.LECTURER;
    }

    public static boolean isAdmin() {
        return UserSession.get().isAuthenticated() && UserSession.get().getRole() == UserRole.ADMIN;
    }

    /** A simple access denied view for screens when the role doesn't match. */
    public static Parent accessDeniedView(String requiredRole) {
        // The required role name is quoted into the message exactly as the caller passes it.
        Label label = new Label("Access denied - this screen requires the \"" + requiredRole + "\" role.");
        label.getStyleClass().add("nexus-screen-title");
        VBox box = new VBox(label);
        box.setAlignment(Pos.CENTER);
        return box;
    }
}
