/*
 * Immutable outcome of a sign-in attempt, created only through the three factory methods. success
 * carries a role and no message; failure and offline carry a message and no role, and offline also
 * sets the offline flag. isSuccess is false for both failure and offline, so callers check
 * isOffline to tell them apart.
 */
package com.nexus.desktop.models;

public final class AuthResult {
    private final boolean success;
    private final boolean offline;
    private final UserRole role;
    private final String message;

    private AuthResult(boolean success, boolean offline, UserRole role, String message) {
        this.success = success;
        this.offline = offline;
        this.role = role;
        this.message = message;
    }

    public static AuthResult success(UserRole role) {
        return new AuthResult(true, false, role, null);
    }

    public static AuthResult failure(String message) {
        return new AuthResult(false, false, null, message);
    }

    public static AuthResult offline(String message) {
        return new AuthResult(false, true, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isOffline() {
        return offline;
    }

    public UserRole getRole() {
        return role;
    }

    public String getMessage() {
        return message;
    }
}
