/*
 * Maps role strings from the backend onto three roles, each with a label for display.
 */
package com.nexus.desktop.models;

import java.util.Locale;
import java.util.Optional;

/**
 * User roles as reported by the backend API.
 */
public enum UserRole {
    STUDENT("Student"),
    LECTURER("Lecturer"),
    ADMIN("Administrator");

    private final String displayName;

    UserRole(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static Optional<UserRole> fromApiValue(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        // Input is trimmed and lowercased with Locale.ROOT, so " Admin " and "ADMINISTRATOR" both
        // give ADMIN. Unknown, null or blank input gives an empty Optional instead of throwing.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "student" -> Optional.of(STUDENT);
            case "lecturer" -> Optional.of(LECTURER);
            case "administrator", "admin" -> Optional.of(ADMIN);
            default -> Optional.empty();
        };
    }
}
