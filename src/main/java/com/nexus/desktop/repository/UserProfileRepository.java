package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedUserProfile;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Manages {@link CachedUserProfile} persistence as a single row with {@code id = 1}.
 *
 * <ul>
 *   <li>{@link #save(CachedUserProfile)} uses {@code INSERT ... ON CONFLICT(id) DO UPDATE}
 *       to upsert the single row.</li>
 *   <li>{@link #find()} reads the single row (returns empty if none is stored).</li>
 *   <li>{@link #clear()} deletes the row.</li>
 * </ul>
 */
public final class UserProfileRepository {

    private final SqliteDataSource db;

    public UserProfileRepository(SqliteDataSource db) {
        this.db = db;
    }

    // ── Save (upsert) ─────────────────────────────────────────────────────────

    /**
     * Inserts or updates the single profile row.
     */
    public void save(CachedUserProfile profile) {
        // The fixed id 1 keeps at most one profile row. In SQLite, ON CONFLICT(id) needs a unique
        // or primary-key constraint on id, and excluded.* holds the values this insert tried to
        // write. cachedAt must be non-null.
        db.update("""
                INSERT INTO user_profile (id, server_user_id, name, email, role, cached_at)
                VALUES (1, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    server_user_id = excluded.server_user_id,
                    name = excluded.name,
                    email = excluded.email,
                    role = excluded.role,
                    cached_at = excluded.cached_at
                """,
                profile.serverUserId(),
                profile.name(),
                profile.email(),
                profile.role(),
                profile.cachedAt().toString()
        );
    }

    // ── Find ──────────────────────────────────────────────────────────────────

    /**
     * Returns the cached profile, or empty if none is stored.
     */
    public Optional<CachedUserProfile> find() {
        // The filter on id = 1 yields zero or one row, so findFirst only turns absence into
        // Optional.empty(). A NULL server_user_id reads as 0.
        List<CachedUserProfile> rows = db.query(
                "SELECT server_user_id, name, email, role, cached_at FROM user_profile WHERE id = 1",
                rs -> new CachedUserProfile(
                        rs.getLong("server_user_id"),
                        rs.getString("name"),
                        rs.getString("email"),
                        rs.getString("role"),
                        Instant.parse(rs.getString("cached_at"))
                )
        );
        return rows.stream().findFirst();
    }

    // ── Clear ─────────────────────────────────────────────────────────────────

    /**
     * Deletes the profile row.
     */
    public void clear() {
        // After clear, find returns empty until the next save.
        db.update("DELETE FROM user_profile WHERE id = 1");
    }
}
