/*
 * One shared instance, reached through get(), holds the signed-in user's token, identity, role and
 * the time populate last ran. Writes are synchronized, so populate and clear never interleave with
 * each other. Volatile fields let getters read without locking, so each getter sees the latest
 * single value, but several reads in a row are not one snapshot. isAuthenticated needs both a
 * token and a role, so a token set alone does not count as signed in.
 */
package com.nexus.desktop.models;

import java.time.Instant;

/**
 * Thread-safe holder for the authenticated user's session details.
 */
public final class UserSession {

    private static final UserSession INSTANCE = new UserSession();

    private volatile String token;

    private volatile Long userId;

    private volatile String name;

    private volatile String email;

    private volatile String avatarUrl;

    private volatile UserRole role;

    private volatile Instant issuedAt;

    private UserSession() {
    }

    public static UserSession get() {
        return INSTANCE;
    }

    /**
     * Only the token changes; role, identity and issuedAt keep their previous values.
     */
    public synchronized void setTokenOnly(String token) {
        this.token = token;
    }

    public synchronized void populate(String token, long userId, String name, String email, String avatarUrl, UserRole role) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.role = role;
        // issuedAt records the local clock when populate runs, not any time carried by the token.
        this.issuedAt = Instant.now();
    }

    public synchronized void populate(String token, long userId, String name, String email, UserRole role) {
        // This overload sets avatarUrl to null, replacing any avatar stored earlier.
        populate(token, userId, name, email, null, role);
    }

    public synchronized void clear() {
        token = null;
        userId = null;
        name = null;
        email = null;
        avatarUrl = null;
        role = null;
        issuedAt = null;
    }

    public boolean isAuthenticated() {
        return token != null && role != null;
    }

    public String getToken() {
        return token;
    }

    public Long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public synchronized void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public UserRole getRole() {
        return role;
    }

    public Instant getIssuedAt() {
        return issuedAt;
    }

    @Override
    public String toString() {
        // Only email and role are printed; the token is always masked.
        return "UserSession{email=" + email + ", role=" + role + ", token=[REDACTED]}";
    }
}
