/*
 * Immutable request carrying a single status string for a user.
 */
package com.nexus.desktop.api.dto.admin;

public record UpdateUserStatusRequestDto(
        String status
) {
}
