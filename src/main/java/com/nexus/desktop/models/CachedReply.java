/*
 * Cached reply row, tied to its topic by topicId, with raw JSON kept.
 */
package com.nexus.desktop.models;

import java.time.Instant;

public record CachedReply(
        long serverId,
        long topicId,
        String body,
        String authorName,
        String rawJson,
        Instant updatedAt,
        Instant cachedAt
) {}
