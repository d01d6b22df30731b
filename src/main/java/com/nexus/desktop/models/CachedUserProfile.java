package com.nexus.desktop.models;

import java.time.Instant;

/** Lightweight cache of the logged-in user's profile for offline use. */
public record CachedUserProfile(
        long serverUserId,
        String name,
        String email,
        String role,
        Instant cachedAt
) {}
