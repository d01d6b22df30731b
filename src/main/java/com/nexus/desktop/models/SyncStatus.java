package com.nexus.desktop.models;

import java.time.Instant;

/**
 * Latest known connectivity and outbox state for UI sync indicators.
 */
public record SyncStatus(Instant lastAttemptAt,
                         boolean successful,
                         boolean online,
                         String message,
                         int pendingActionCount) {

    /**
     * Starting state: no attempt time, offline, unsuccessful and an empty outbox.
     */
    public static SyncStatus neverSynced() {
        return new SyncStatus(null, false, false, "Not synced yet.", 0);
    }
}
