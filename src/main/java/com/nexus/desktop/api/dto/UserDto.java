package com.nexus.desktop.api.dto;

public record UserDto(
        long id,
        String name,
        String email,
        String role,
        String profilePhotoUrl,
        String avatar
) {
    /** Prefer a non-blank {@code profilePhotoUrl}; fall back to {@code avatar}. */
    public String avatarUrl() {
        // A blank or whitespace-only URL counts as missing and falls through to avatar.
        if (profilePhotoUrl != null && !profilePhotoUrl.isBlank()) {
            return profilePhotoUrl;
        }
        // Returns null when profilePhotoUrl is missing and avatar is null.
        return avatar;
    }
}
