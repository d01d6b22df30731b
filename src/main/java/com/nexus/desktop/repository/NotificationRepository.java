/*
 * Caches notifications in SQLite as a full snapshot while keeping read flags set on this device.
 * replaceAll, inside one transaction, first collects the ids of rows already marked read, then
 * deletes every row and inserts each new notification with its read flag merged. markReadLocally
 * sets the flag on one cached row, and findAll reads rows back newest first through map.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Persistence for the synced subset of notifications ({@code notifications} table). */
public final class NotificationRepository {

    private final SqliteDataSource db;

    public NotificationRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Replaces the entire cached set with the supplied server snapshot, keeping locally read flags. */
    public void replaceAll(List<CachedNotification> notifications) {
        db.inTransaction(() -> {
            // Read ids must be gathered before the delete, which would otherwise lose them.
            Set<Long> locallyRead = new HashSet<>(findLocallyReadIds());
            db.update("DELETE FROM notifications");
            for (CachedNotification notification : notifications) {
                // Example: the server reports notification 7 as unread, but the cached row 7 had
                // is_read = 1, so it is inserted as read. A sync never turns a read flag back off.
                boolean read = notification.read() || locallyRead.contains(notification.serverId());
                insert(notification.withRead(read));
            }
        });
    }

    private List<Long> findLocallyReadIds() {
        return db.query(
                "SELECT server_id FROM notifications WHERE is_read = 1",
                row -> row.getLong("server_id"));
    }

    private void insert(CachedNotification notification) {
        db.update("""
                INSERT INTO notifications (server_id, title, body, is_read, raw_json, created_at, cached_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """,
                notification.serverId(),
                notification.title(),
                notification.body(),
                notification.read() ? 1 : 0,
                notification.rawJson(),
                notification.createdAt() == null ? null : notification.createdAt().toString(),
                notification.cachedAt().toString());
    }

    /** All locally cached notifications, newest first. */
    public List<CachedNotification> findAll() {
        // created_at is ISO text, so newest-first comes from text ordering; rows with a NULL
        // created_at sort last under DESC in SQLite.
        return db.query("""
                SELECT server_id, title, body, is_read, raw_json, created_at, cached_at
                FROM notifications ORDER BY created_at DESC
                """, NotificationRepository::map);
    }

    /** Marks the notification as read in the local cache only. */
    public void markReadLocally(long serverId) {
        // Changes only the cached row; replaceAll carries the flag into the next snapshot.
        db.update("UPDATE notifications SET is_read = 1 WHERE server_id = ?", serverId);
    }

    /**
     * Any non-zero is_read is taken as read.
     */
    private static CachedNotification map(ResultSet row) throws SQLException {
        String createdAt = row.getString("created_at");
        return new CachedNotification(
                row.getLong("server_id"),
                row.getString("title"),
                row.getString("body"),
                row.getInt("is_read") != 0,
                row.getString("raw_json"),
                createdAt == null ? null : Instant.parse(createdAt),
                Instant.parse(row.getString("cached_at")));
    }
}
