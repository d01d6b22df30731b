/*
 * Cached resource row tied to its group by groupId, with file type, URL and raw JSON.
 */
package com.nexus.desktop.models;

import java.time.Instant;

public record CachedResource(
        long serverId,
        long groupId,
        String title,
        String fileType,
        String url,
        String rawJson,
        Instant updatedAt,
        Instant cachedAt
) {}
