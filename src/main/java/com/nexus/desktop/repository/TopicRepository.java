package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedTopic;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/**
 * Local SQLite cache for API-sourced topics.
 * Bulk writes are wrapped in transactions; reads return records only.
 */
public final class TopicRepository {

    private final SqliteDataSource db;

    public TopicRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Atomically clear and re-seed the whole topics table from an API response. */
    public void replaceAll(List<CachedTopic> topics) {
        // This clears every group, not just one, so an empty list leaves no cached topics at all.
        db.inTransaction(() -> {
            db.update("DELETE FROM topics");
            for (CachedTopic t : topics) {
                insert(t);
            }
        });
    }

    /** All cached topics, newest first. Empty list if nothing cached. */
    public List<CachedTopic> findAll() {
        return db.query("""
                SELECT server_id, group_id, title, body, author_name, status, raw_json, updated_at, cached_at
                FROM topics ORDER BY updated_at DESC
                """,
                TopicRepository::map);
    }

    /**
     * Lookup a single cached topic by server ID.
     * @return matching topic or {@code null}
     */
    public CachedTopic findById(long serverId) {
        // server_id is not assumed unique here. If several rows match, the first row returned
        // wins.
        List<CachedTopic> rows = db.query("""
                SELECT server_id, group_id, title, body, author_name, status, raw_json, updated_at, cached_at
                FROM topics WHERE server_id = ?
                """,
                TopicRepository::map, serverId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Atomically clear a group's cached topics and re-seed from an API response. */
    public void replaceForGroup(long groupId, List<CachedTopic> topics) {
        // Only groupId's rows are deleted, while each topic is inserted with its own groupId. All
        // topics should therefore belong to groupId. An empty list clears the group.
        db.inTransaction(() -> {
            db.update("DELETE FROM topics WHERE group_id = ?", groupId);
            for (CachedTopic t : topics) {
                insert(t);
            }
        });
    }

    /**
     * Insert or replace a single topic by server ID so the local cache stays coherent.
     */
    public void upsert(CachedTopic topic) {
        // Delete-then-insert in one transaction needs no unique index on server_id. It also
        // collapses any duplicates for that ID into a single row.
        db.inTransaction(() -> {
            db.update("DELETE FROM topics WHERE server_id = ?", topic.serverId());
            insert(topic);
        });
    }

    private void insert(CachedTopic t) {
        // cachedAt must be non-null. A null updatedAt is stored as NULL, and those rows sort last
        // in the DESC queries.
        db.update("""
                INSERT INTO topics (server_id, group_id, title, body, author_name, status, raw_json, updated_at, cached_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                t.serverId(), t.groupId(), t.title(), t.body(), t.authorName(), t.status(),
                t.rawJson(), t.updatedAt() == null ? null : t.updatedAt().toString(),
                t.cachedAt().toString());
    }

    /** Cached topics for a group ordered by updated_at desc. Empty list if nothing cached. */
    public List<CachedTopic> findByGroupId(long groupId) {
        return db.query("""
                SELECT server_id, group_id, title, body, author_name, status, raw_json, updated_at, cached_at
                FROM topics WHERE group_id = ? ORDER BY updated_at DESC
                """,
                TopicRepository::map, groupId);
    }

    /**
     * A NULL group_id reads back as 0 through getLong.
     */
    private static CachedTopic map(ResultSet rs) throws SQLException {
        String updatedAt = rs.getString("updated_at");
        return new CachedTopic(
                rs.getLong("server_id"),
                rs.getLong("group_id"),
                rs.getString("title"),
                rs.getString("body"),
                rs.getString("author_name"),
                rs.getString("status"),
                rs.getString("raw_json"),
                updatedAt == null ? null : Instant.parse(updatedAt),
                Instant.parse(rs.getString("cached_at")));
    }
}
