package com.nexus.desktop.models;

import java.time.Instant;

/**
 * Cached admin analytics summary.
 */
public record CachedAdminAnalyticsSummary(
        String rawJson,
        Instant updatedAt,
        Instant cachedAt
) {
}
