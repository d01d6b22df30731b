/*
 * Cached topic row within a group, keeping author, status and raw JSON beside the typed fields.
 */
package com.nexus.desktop.models;

import java.time.Instant;

public record CachedTopic(
        long serverId,
        long groupId,
        String title,
        String body,
        String authorName,
        String status,
        String rawJson,
        Instant updatedAt,
        Instant cachedAt
) {}
