/*
 * Caches resources per course group in the SQLite resources table: replaceForGroup deletes one
 * group's rows and inserts the given list inside a single db.inTransaction block, and
 * findByGroupId reads them back, sorted by title, through map. Timestamps are written with
 * Instant.toString and parsed back with Instant.parse.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedResource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/**
 * Local SQLite cache for API-sourced resources.
 * Bulk writes are wrapped in transactions; reads return records only.
 */
public final class ResourceRepository {

    private final SqliteDataSource db;

    public ResourceRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Atomically clear a group's cached resources and re-seed from an API response. */
    public void replaceForGroup(long groupId, List<CachedResource> resources) {
        db.inTransaction(() -> {
            // The delete is scoped to groupId, so other groups' cached resources survive a
            // refresh.
            db.update("DELETE FROM resources WHERE group_id = ?", groupId);
            for (CachedResource r : resources) {
                insert(r);
            }
        });
    }

    /**
     * Arguments bind in the listed column order. A null updatedAt is stored as SQL NULL, while
     * cachedAt must be non-null because toString is called on it.
     */
    private void insert(CachedResource r) {
        db.update("""
                INSERT INTO resources (server_id, group_id, title, file_type, url, raw_json, updated_at, cached_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """,
                r.serverId(), r.groupId(), r.title(), r.fileType(), r.url(), r.rawJson(),
                r.updatedAt() == null ? null : r.updatedAt().toString(), r.cachedAt().toString());
    }

    /** Cached resources for a group ordered by title. Empty list if nothing cached. */
    public List<CachedResource> findByGroupId(long groupId) {
        return db.query("""
                SELECT server_id, group_id, title, file_type, url, raw_json, updated_at, cached_at
                FROM resources WHERE group_id = ? ORDER BY title
                """,
                ResourceRepository::map, groupId);
    }

    private static CachedResource map(ResultSet rs) throws SQLException {
        // Only updated_at is null-checked before Instant.parse. A row with a NULL cached_at would
        // make Instant.parse throw, so every insert must supply that column.
        String updatedAt = rs.getString("updated_at");
        return new CachedResource(
                rs.getLong("server_id"),
                rs.getLong("group_id"),
                rs.getString("title"),
                rs.getString("file_type"),
                rs.getString("url"),
                rs.getString("raw_json"),
                updatedAt == null ? null : Instant.parse(updatedAt),
                Instant.parse(rs.getString("cached_at")));
    }
}
