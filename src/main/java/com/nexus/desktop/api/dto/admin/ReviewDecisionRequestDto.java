/*
 * Immutable request pairing an action string with a reason string.
 */
package com.nexus.desktop.api.dto.admin;

public record ReviewDecisionRequestDto(
        String action,
        String reason
) {
}
