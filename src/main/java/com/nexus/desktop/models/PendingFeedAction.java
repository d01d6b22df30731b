/*
 * A stored request with its id, method, path, JSON payload and creation time.
 */
package com.nexus.desktop.models;

import java.time.Instant;

public record PendingFeedAction(
        long id,
        String method,
        String path,
        String payloadJson,
        Instant createdAt
) {
}
