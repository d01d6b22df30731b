package com.nexus.desktop.models;

import java.time.Instant;

/** Cached messaging preview row for the messages surface. */
public record CachedRecentMessage(
        long conversationId,
        String conversationTitle,
        String conversationType,
        String senderName,
        String preview,
        int unreadCount,
        Instant updatedAt,
        String rawJson,
        Instant cachedAt
) {
}
