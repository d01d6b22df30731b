/*
 * SQLite-backed queue of actions made while offline, moved through statuses by a later sync step.
 * saveOfflineDraft inserts a row and returns its id, the getters read all or only outstanding
 * rows, and the mark methods move one action by that id. Each method is a single repository call,
 * so the order of status transitions is up to the caller.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.PendingAction;
import com.nexus.desktop.models.PendingActionType;
import com.nexus.desktop.repository.PendingActionRepository;

import java.time.Instant;
import java.util.List;

/**
 * Desktop-local queue of outstanding offline actions, stored in SQLite.
 * Quiz submissions are rejected and never queued.
 */
public final class PendingActionService {

    private static final PendingActionService INSTANCE =
            new PendingActionService(SqliteDataSource.get());

    private final PendingActionRepository repository;

    public PendingActionService(SqliteDataSource db) {
        this.repository = new PendingActionRepository(db);
    }

    public static PendingActionService get() {
        return INSTANCE;
    }

    /** Persist a new outstanding offline action and return its id. */
    public long saveOfflineDraft(PendingActionType type, String payloadJson) {
        // Checked before any insert, so no row is ever written for a quiz submission; callers must
        // handle UnsupportedOperationException.
        if (type == PendingActionType.QUIZ_SUBMISSION) {
            throw new UnsupportedOperationException(
                    "Offline quiz submission isn't supported yet — no backend contract exists. "
                    + "See docs/offline-cache-sync.md.");
        }
        // The returned id is the key the mark methods below expect.
        return repository.insert(type, payloadJson);
    }

    public List<PendingAction> getAllActions() {
        return repository.findAll();
    }

    public List<PendingAction> getOutstandingActions() {
        return repository.findOutstanding();
    }

    /** Badge count for every not-yet-successfully-synced action. */
    public int getPendingCount() {
        return repository.countOutstanding();
    }

    // --- Status transitions ---

    public void markSyncing(long id) {
        repository.markSyncing(id);
    }

    public void markSynced(long id) {
        repository.markSynced(id);
    }

    public void markFailed(long id, String error) {
        repository.markFailed(id, error);
    }

    public void markConflict(long id, String reason) {
        repository.markConflict(id, reason);
    }

    /** Prune successfully-synced history older than 7 days. */
    public void pruneOldSyncedActions() {
        // Cutoff is now minus 604800 seconds, recomputed on each call.
        repository.pruneSynced(Instant.now().minusSeconds(7L * 24 * 60 * 60));
    }
}
