/*
 * Cached notification row; because records are immutable, withRead returns a copy with only the
 * read flag changed.
 */
package com.nexus.desktop.models;

import java.time.Instant;

/** Notification inbox row from the Nexus API. */
public record CachedNotification(
        long serverId,
        String title,
        String body,
        boolean read,
        String rawJson,
        Instant createdAt,
        Instant cachedAt
) {
    public CachedNotification withRead(boolean read) {
        return new CachedNotification(serverId, title, body, read, rawJson, createdAt, cachedAt);
    }
}
