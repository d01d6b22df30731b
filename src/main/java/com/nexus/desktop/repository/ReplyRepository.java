/*
 * Caches replies per topic in the SQLite replies table: replaceForTopic deletes one topic's rows
 * and inserts the given list inside a single db.inTransaction block, and findByTopicId reads them
 * back through map. The delete is scoped to topicId, so other topics' cached rows are left
 * untouched.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedReply;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/**
 * Local SQLite cache for API-sourced replies.
 * Bulk writes are wrapped in transactions; reads return records only.
 */
public final class ReplyRepository {

    private final SqliteDataSource db;

    public ReplyRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Atomically clear a topic's cached replies and re-seed from an API response. */
    public void replaceForTopic(long topicId, List<CachedReply> replies) {
        db.inTransaction(() -> {
            db.update("DELETE FROM replies WHERE topic_id = ?", topicId);
            for (CachedReply r : replies) {
                insert(r);
            }
        });
    }

    /**
     * A null updatedAt is stored as SQL NULL; cachedAt is required, since toString is called on
     * it.
     */
    private void insert(CachedReply reply) {
        db.update("""
                INSERT INTO replies (server_id, topic_id, body, author_name, raw_json, updated_at, cached_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """,
                reply.serverId(), reply.topicId(), reply.body(), reply.authorName(),
                reply.rawJson(), reply.updatedAt() == null ? null : reply.updatedAt().toString(),
                reply.cachedAt().toString());
    }

    /** Cached replies for a topic in chronological order. Empty list if nothing cached. */
    public List<CachedReply> findByTopicId(long topicId) {
        // Ascending order on the stored ISO-8601 text; SQLite puts rows with a NULL updated_at
        // first.
        return db.query("""
                SELECT server_id, topic_id, body, author_name, raw_json, updated_at, cached_at
                FROM replies WHERE topic_id = ? ORDER BY updated_at
                """,
                ReplyRepository::map, topicId);
    }

    private static CachedReply map(ResultSet rs) throws SQLException {
        // updated_at is read as text so that a NULL stays null instead of reaching Instant.parse,
        // which throws on null. cached_at gets no such check and must be present.
        String updatedAt = rs.getString("updated_at");
        return new CachedReply(
                rs.getLong("server_id"),
                rs.getLong("topic_id"),
                rs.getString("body"),
                rs.getString("author_name"),
                rs.getString("raw_json"),
                updatedAt == null ? null : Instant.parse(updatedAt),
                Instant.parse(rs.getString("cached_at")));
    }
}
