package com.nexus.desktop.models;

import java.time.Instant;

/**
 * Represents a group post from the activity feed.
 */
public record CachedPost(
        long serverId,
        long groupId,
        String groupName,
        String title,
        String body,
        String authorName,
        String authorAvatarUrl,
        String imageUrl,
        int likesCount,
        int commentsCount,
        boolean likedByMe,
        boolean mine,
        String rawJson,
        Instant updatedAt,
        Instant cachedAt
) {}
