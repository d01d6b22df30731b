package com.nexus.desktop.models;

import java.time.Instant;

/**
 * A queued offline action together with its sync state.
 */
public record PendingAction(
        long id,
        PendingActionType type,
        String payloadJson,
        PendingActionStatus status,
        int attemptCount,
        String lastError,
        Instant createdAt,
        Instant updatedAt
) {
}
