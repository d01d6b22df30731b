package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;

import java.time.Instant;
import java.util.List;

/**
 * Append-only log of sync attempts. {@link #findRecentMessages(int)} renders
 * the most recent entries as single display lines.
 */
public final class SyncLogRepository {

    private final SqliteDataSource db;

    public SyncLogRepository(SqliteDataSource db) {
        this.db = db;
    }

    /**
     * startedAt must be non-null. A null finishedAt is stored as NULL.
     */
    public void record(String entity, String direction, String outcome,
                       String message, Instant startedAt, Instant finishedAt) {
        db.update("""
                INSERT INTO sync_logs (entity, direction, outcome, message, started_at, finished_at)
                VALUES (?, ?, ?, ?, ?, ?)
                """,
                entity, direction, outcome, message,
                startedAt.toString(), finishedAt == null ? null : finishedAt.toString());
    }

    /** Up to {@code limit} most recent human-readable messages, newest first. */
    public List<String> findRecentMessages(int limit) {
        // A NULL entity, direction or outcome makes the whole line null, since || with NULL gives
        // NULL; only message is guarded. Example: "topics [pull] ok — 3 rows", or "topics [pull]
        // ok" with no message. Sorting by id keeps insertion order.
        return db.query("""
                SELECT entity || ' [' || direction || '] ' || outcome
                    || (CASE WHEN message IS NOT NULL THEN ' — ' || message ELSE '' END) AS line
                FROM sync_logs ORDER BY id DESC LIMIT ?
                """,
                rs -> rs.getString("line"), limit);
    }
}
