package com.nexus.desktop.models;

/**
 * Lifecycle status of a {@link PendingAction}.
 */
public enum PendingActionStatus {
    PENDING,
    SYNCING,
    SYNCED,
    FAILED,
    CONFLICT
}
