package com.nexus.desktop.api.dto;

/**
 * One poll of the Google device sign-in: {@code status} is pending, approved, denied or expired;
 * an approved reply carries the token and the user.
 */
public record DevicePollResponseDto(
        String status,
        String token,
        UserDto user,
        String message
) {
    public boolean isPending() {
        return "pending".equalsIgnoreCase(status)
                || "authorization_pending".equalsIgnoreCase(status)
                || "slow_down".equalsIgnoreCase(status);
    }

    /** Approved only with a token and a user, since the sign-in reads both. */
    public boolean isApproved() {
        return token != null && user != null;
    }

    public boolean isDenied() {
        return "denied".equalsIgnoreCase(status) || "access_denied".equalsIgnoreCase(status);
    }
}
