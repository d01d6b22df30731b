/*
 * Finds users and opens conversations: user search, a direct chat, a new group and the caller's
 * support thread. Each call builds one path, optionally wraps its arguments in a private request
 * record as the body, and returns the client's response decoded into the records at the end. All
 * three creation calls share ConversationResult, so callers read the new or existing conversation
 * from data().
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Directory + conversation-creation service: user search, direct
 * conversations, group creation, and the support conversation. Every call
 * runs over the authenticated API.
 */
public final class MessagingDirectoryService {

    private static final MessagingDirectoryService INSTANCE =
            new MessagingDirectoryService(ApiClient.get());

    private final ApiClient api;

    public MessagingDirectoryService(ApiClient api) {
        this.api = api;
    }

    public static MessagingDirectoryService get() {
        return INSTANCE;
    }

    public ApiResponse<UserSearchEnvelope> searchUsers(String query) {
        // A null query becomes an empty string, so the request sends q= instead of failing inside
        // URLEncoder.
        String q = query == null ? "" : query;
        return api.getAuthenticatedQuiet(
                "/desktop/users/search?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8),
                UserSearchEnvelope.class);
    }

    private record StartRequest(long recipientId) { }

    /** Start a direct conversation with one recipient. */
    public ApiResponse<ConversationResult> startConversation(long recipientId) {
        // This path has no /desktop prefix, unlike the group and support endpoints.
        return api.postAuthenticatedQuiet("/conversations/start",
                new StartRequest(recipientId), ConversationResult.class);
    }

    private record CreateGroupRequest(String name, String description, List<Long> participantIds) { }

    public ApiResponse<ConversationResult> createGroup(String name, String description, List<Long> participantIds) {
        // Name, description and ids are passed through without checks for null, empty or duplicate
        // values.
        return api.postAuthenticatedQuiet("/desktop/group-chats",
                new CreateGroupRequest(name, description, participantIds), ConversationResult.class);
    }

    private record SupportRequest(String content) { }

    /** Start the caller's support conversation without a seed message. */
    public ApiResponse<ConversationResult> startSupportConversation() {
        // The record is built with null content, so the body carries no opening message.
        return api.postAuthenticatedQuiet("/desktop/conversations/support",
                new SupportRequest(null), ConversationResult.class);
    }

    public record UserSearchEnvelope(List<UserDto> data) { }

    public record UserDto(long id, String name, String email) { }

    public record ConversationResult(ConversationDto data) { }

    public record ConversationDto(long id, String type, String name) { }
}
