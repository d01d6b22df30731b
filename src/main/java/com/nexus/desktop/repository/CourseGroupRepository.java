/*
 * Caches the user's course groups in SQLite as a full snapshot. replaceAll deletes every row and
 * inserts the new list through insert, all inside one db.inTransaction call, and findAll reads
 * them back through map sorted by name. Timestamps are stored as Instant.toString text and parsed
 * back with Instant.parse.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedCourseGroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/** Persistence for the synced subset of course groups ({@code course_groups} table). */
public final class CourseGroupRepository {

    private final SqliteDataSource db;

    public CourseGroupRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Replaces the entire cached set of groups with the supplied server snapshot. */
    public void replaceAll(List<CachedCourseGroup> groups) {
        // The delete and all inserts share one transaction; an empty list leaves the table empty,
        // and groups missing from the snapshot disappear.
        db.inTransaction(() -> {
            db.update("DELETE FROM course_groups");
            for (CachedCourseGroup group : groups) {
                insert(group);
            }
        });
    }

    /**
     * Only called from within replaceAll's transaction; updatedAt may be null, but cachedAt must
     * be set.
     */
    private void insert(CachedCourseGroup group) {
        db.update("""
                INSERT INTO course_groups (server_id, name, description, role_in_group, raw_json, updated_at, cached_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """,
                group.serverId(),
                group.name(),
                group.description(),
                group.roleInGroup(),
                group.rawJson(),
                group.updatedAt() == null ? null : group.updatedAt().toString(),
                group.cachedAt().toString());
    }

    /** All locally cached groups, ordered by name. */
    public List<CachedCourseGroup> findAll() {
        // Sorted by the name column as stored, not by server id.
        return db.query("""
                SELECT server_id, name, description, role_in_group, raw_json, updated_at, cached_at
                FROM course_groups ORDER BY name
                """, CourseGroupRepository::map);
    }

    /**
     * Columns are read by name, so the order of the SELECT list does not matter here.
     */
    private static CachedCourseGroup map(ResultSet row) throws SQLException {
        String updatedAt = row.getString("updated_at");
        return new CachedCourseGroup(
                row.getLong("server_id"),
                row.getString("name"),
                row.getString("description"),
                row.getString("role_in_group"),
                row.getString("raw_json"),
                updatedAt == null ? null : Instant.parse(updatedAt),
                Instant.parse(row.getString("cached_at")));
    }
}
