/*
 * Holds one cached admin analytics snapshot in SQLite as the row with id 1. replace upserts that
 * row from a CachedAdminAnalyticsSummary, and find reads it back through map, with timestamps
 * stored as Instant.toString text and read with Instant.parse.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedAdminAnalyticsSummary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** Persistence for the synced subset of admin analytics ({@code admin_analytics_summary} table). */
public final class AdminAnalyticsSummaryRepository {

    private final SqliteDataSource db;

    public AdminAnalyticsSummaryRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Replaces the singleton analytics row. */
    public void replace(CachedAdminAnalyticsSummary summary) {
        // ON CONFLICT on id turns a second insert into an overwrite, so this class keeps at most
        // one row. updatedAt may be null and is stored as NULL; cachedAt is always converted, so
        // it must be non-null.
        db.update("""
                INSERT INTO admin_analytics_summary (id, raw_json, updated_at, cached_at)
                VALUES (1, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET raw_json = excluded.raw_json,
                                              updated_at = excluded.updated_at,
                                              cached_at = excluded.cached_at
                """,
                summary.rawJson(),
                summary.updatedAt() == null ? null : summary.updatedAt().toString(),
                summary.cachedAt().toString());
    }

    /** Returns the cached analytics snapshot, or empty when the app has not synced yet. */
    public Optional<CachedAdminAnalyticsSummary> find() {
        List<CachedAdminAnalyticsSummary> rows = db.query("""
                SELECT raw_json, updated_at, cached_at FROM admin_analytics_summary WHERE id = 1
                """, AdminAnalyticsSummaryRepository::map);
        // The id = 1 filter allows at most one row, so only the first element is ever used.
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    /**
     * updated_at is nullable, but cached_at is parsed without a null check, matching replace,
     * which always writes it.
     */
    private static CachedAdminAnalyticsSummary map(ResultSet row) throws SQLException {
        String updatedAt = row.getString("updated_at");
        return new CachedAdminAnalyticsSummary(
                row.getString("raw_json"),
                updatedAt == null ? null : Instant.parse(updatedAt),
                Instant.parse(row.getString("cached_at")));
    }
}
