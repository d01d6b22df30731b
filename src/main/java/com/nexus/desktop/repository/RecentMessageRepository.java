/*
 * Caches conversation summaries in SQLite as a full snapshot. replaceAll deletes every row and
 * inserts the new list through insert within one db.inTransaction call, and findAll reads them
 * back through map, most recently updated first. Timestamps are stored as Instant.toString text
 * and parsed back with Instant.parse.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedRecentMessage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/** Persistence for the synced subset of recent conversations ({@code recent_messages} table). */
public final class RecentMessageRepository {

    private final SqliteDataSource db;

    public RecentMessageRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Replaces the entire cached set with the supplied server snapshot. */
    public void replaceAll(List<CachedRecentMessage> messages) {
        // An empty list leaves the table empty, and conversations missing from the snapshot
        // disappear.
        db.inTransaction(() -> {
            db.update("DELETE FROM recent_messages");
            for (CachedRecentMessage message : messages) {
                insert(message);
            }
        });
    }

    private void insert(CachedRecentMessage message) {
        // The nine placeholders follow the column list order, which differs from the record's
        // order of updated_at and raw_json.
        db.update("""
                INSERT INTO recent_messages (
                    conversation_id, conversation_title, conversation_type, sender_name,
                    preview, unread_count, updated_at, raw_json, cached_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                message.conversationId(),
                message.conversationTitle(),
                message.conversationType(),
                message.senderName(),
                message.preview(),
                message.unreadCount(),
                message.updatedAt() == null ? null : message.updatedAt().toString(),
                message.rawJson(),
                message.cachedAt().toString());
    }

    /** All locally cached conversation summaries, most-recently-updated first. */
    public List<CachedRecentMessage> findAll() {
        // Under DESC, SQLite puts rows with a NULL updated_at last.
        return db.query("""
                SELECT conversation_id, conversation_title, conversation_type, sender_name,
                       preview, unread_count, updated_at, raw_json, cached_at
                FROM recent_messages
                ORDER BY updated_at DESC
                """, RecentMessageRepository::map);
    }

    /**
     * unread_count is read as an int; NULL updated_at becomes a null Instant, while cached_at must
     * be present.
     */
    private static CachedRecentMessage map(ResultSet row) throws SQLException {
        String updatedAt = row.getString("updated_at");
        return new CachedRecentMessage(
                row.getLong("conversation_id"),
                row.getString("conversation_title"),
                row.getString("conversation_type"),
                row.getString("sender_name"),
                row.getString("preview"),
                row.getInt("unread_count"),
                updatedAt == null ? null : Instant.parse(updatedAt),
                row.getString("raw_json"),
                Instant.parse(row.getString("cached_at")));
    }
}
