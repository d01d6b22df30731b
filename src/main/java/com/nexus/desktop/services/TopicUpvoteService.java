/*
 * Sends a bodiless authenticated POST to a topic's upvote path through one ApiClient and decodes
 * the reply into an UpvoteResult.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

/**
 * POST {@code /topics/{id}/upvote} toggles the upvote; the response carries
 * {@code {upvoted, count}}.
 */
public final class TopicUpvoteService {

    private static final TopicUpvoteService INSTANCE =
            new TopicUpvoteService(ApiClient.get());

    private final ApiClient api;

    public TopicUpvoteService(ApiClient api) {
        this.api = api;
    }

    public static TopicUpvoteService get() {
        return INSTANCE;
    }

    public record UpvoteResult(boolean upvoted, int count) { }

    /**
     * The topic id is joined straight into the path, so topicId 42 posts to /topics/42/upvote.
     */
    public ApiResponse<UpvoteResult> toggle(long topicId) {
        return api.postAuthenticatedQuiet(
                "/topics/" + topicId + "/upvote", null, UpvoteResult.class);
    }
}
