/*
 * Stores the offline action queue in SQLite, where each row moves through statuses written by the
 * mark methods. insert enqueues a PENDING row with zero attempts and returns its generated id.
 * findOutstanding and countOutstanding cover only PENDING and FAILED rows, so failed actions come
 * back for retry while SYNCING, SYNCED and CONFLICT rows do not. markFailed is the only method
 * that raises attempt_count, and pruneSynced removes SYNCED rows last updated before a cutoff.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.PendingAction;
import com.nexus.desktop.models.PendingActionStatus;
import com.nexus.desktop.models.PendingActionType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/** Persistence for the offline action queue ({@code pending_actions} table). */
public final class PendingActionRepository {

    private final SqliteDataSource db;

    public PendingActionRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Enqueues a new, pending action carrying the supplied serialized payload. */
    public long insert(PendingActionType type, String payloadJson) {
        // One timestamp is used for both created_at and updated_at, so a new row shows both equal.
        String now = Instant.now().toString();
        return db.insertAndGetId("""
                INSERT INTO pending_actions (action_type, payload_json, status, attempt_count, last_error, created_at, updated_at)
                VALUES (?, ?, 'PENDING', 0, NULL, ?, ?)
                """, type.name(), payloadJson, now, now);
    }

    /** Returns all queued actions, oldest first. */
    public List<PendingAction> findAll() {
        // Ordered by the created_at text written by insert.
        return db.query("""
                SELECT id, action_type, payload_json, status, attempt_count, last_error, created_at, updated_at
                FROM pending_actions ORDER BY created_at
                """, PendingActionRepository::map);
    }

    /** Returns actions still waiting to be retried, oldest first. */
    public List<PendingAction> findOutstanding() {
        return db.query("""
                SELECT id, action_type, payload_json, status, attempt_count, last_error, created_at, updated_at
                FROM pending_actions WHERE status IN ('PENDING', 'FAILED') ORDER BY created_at
                """, PendingActionRepository::map);
    }

    /** Counts actions still waiting to be retried (pending or failed). */
    public int countOutstanding() {
        List<Integer> result = db.query(
                "SELECT COUNT(*) AS c FROM pending_actions WHERE status IN ('PENDING', 'FAILED')",
                row -> row.getInt("c"));
        // COUNT(*) yields exactly one row, holding 0 when nothing matches.
        return result.get(0);
    }

    public void markSyncing(long id) {
        // Passing null clears any last_error left by an earlier failed attempt.
        updateStatus(id, PendingActionStatus.SYNCING, null);
    }

    public void markSynced(long id) {
        updateStatus(id, PendingActionStatus.SYNCED, null);
    }

    /**
     * Example: an action that fails twice has attempt_count 2 and the second error text; FAILED
     * keeps it in the outstanding set.
     */
    public void markFailed(long id, String error) {
        db.update("""
                UPDATE pending_actions
                SET status = 'FAILED', attempt_count = attempt_count + 1, last_error = ?, updated_at = ?
                WHERE id = ?
                """, error, Instant.now().toString(), id);
    }

    public void markConflict(long id, String reason) {
        // CONFLICT rows fall outside findOutstanding, so they are not retried; the reason is kept
        // in last_error.
        updateStatus(id, PendingActionStatus.CONFLICT, reason);
    }

    /**
     * Overwrites last_error and updated_at but leaves attempt_count unchanged.
     */
    private void updateStatus(long id, PendingActionStatus status, String lastError) {
        db.update(
                "UPDATE pending_actions SET status = ?, last_error = ?, updated_at = ? WHERE id = ?",
                status.name(), lastError, Instant.now().toString(), id);
    }

    /** Removes already-synced actions older than the supplied retention cutoff. */
    public void pruneSynced(Instant olderThan) {
        // updated_at is rewritten by every status change, so the cutoff is compared against when
        // the row was marked SYNCED.
        db.update(
                "DELETE FROM pending_actions WHERE status = 'SYNCED' AND updated_at < ?",
                olderThan.toString());
    }

    /**
     * valueOf throws IllegalArgumentException if a stored type or status name is not a constant of
     * its enum.
     */
    private static PendingAction map(ResultSet row) throws SQLException {
        return new PendingAction(
                row.getLong("id"),
                PendingActionType.valueOf(row.getString("action_type")),
                row.getString("payload_json"),
                PendingActionStatus.valueOf(row.getString("status")),
                row.getInt("attempt_count"),
                row.getString("last_error"),
                Instant.parse(row.getString("created_at")),
                Instant.parse(row.getString("updated_at")));
    }
}
