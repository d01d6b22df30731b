/*
 * Caches recommendations in the SQLite recommendations table: replaceAll deletes every row and
 * inserts the given list inside one db.inTransaction block, and findAll reads them back through
 * map. Timestamps are stored as Instant.toString text and rebuilt with Instant.parse, so the write
 * and read sides must agree on that format.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedRecommendation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/**
 * Local SQLite cache for API-sourced recommendations.
 * Bulk writes are wrapped in transactions; reads return records only.
 */
public final class RecommendationRepository {

    private final SqliteDataSource db;

    public RecommendationRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Atomically clear and re-seed the recommendations table from an API response. */
    public void replaceAll(List<CachedRecommendation> recommendations) {
        db.inTransaction(() -> {
            db.update("DELETE FROM recommendations");
            for (CachedRecommendation r : recommendations) {
                insert(r);
            }
        });
    }

    /**
     * Each record field binds in column order. A null createdAt is stored as SQL NULL, but
     * toString is called on cachedAt, so it must be non-null.
     */
    private void insert(CachedRecommendation r) {
        db.update("""
                INSERT INTO recommendations
                    (server_id, target_type, target_id, recommendation_type, reason, status, created_at, raw_json, cached_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                r.serverId(), r.targetType(), r.targetId(), r.recommendationType(), r.reason(),
                r.status(), r.createdAt() == null ? null : r.createdAt().toString(),
                r.rawJson(), r.cachedAt().toString());
    }

    /** All cached recommendations, newest first. Empty list if nothing cached. */
    public List<CachedRecommendation> findAll() {
        // SQLite sorts NULL as the lowest value, so rows without a created_at come last under
        // DESC.
        return db.query("""
                SELECT server_id, target_type, target_id, recommendation_type, reason, status, created_at, raw_json, cached_at
                FROM recommendations ORDER BY created_at DESC
                """,
                RecommendationRepository::map);
    }

    private static CachedRecommendation map(ResultSet rs) throws SQLException {
        String createdAt = rs.getString("created_at");
        // getLong returns 0 for SQL NULL, so wasNull must be checked straight after it and before
        // any other getter: a NULL target_id gives raw 0, then wasNull is true and targetId
        // becomes null.
        long raw = rs.getLong("target_id");
        Long targetId = rs.wasNull() ? null : raw;
        return new CachedRecommendation(
                rs.getLong("server_id"),
                rs.getString("target_type"),
                targetId,
                rs.getString("recommendation_type"),
                rs.getString("reason"),
                rs.getString("status"),
                createdAt == null ? null : Instant.parse(createdAt),
                rs.getString("raw_json"),
                Instant.parse(rs.getString("cached_at")));
    }
}
