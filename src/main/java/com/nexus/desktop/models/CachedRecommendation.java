/*
 * Cached recommendation row; targetId is a boxed Long, so unlike serverId it can be null.
 */
package com.nexus.desktop.models;

import java.time.Instant;

public record CachedRecommendation(
        long serverId,
        String targetType,
        Long targetId,
        String recommendationType,
        String reason,
        String status,
        Instant createdAt,
        String rawJson,
        Instant cachedAt
) {}
