/*
 * Wraps the group-chat endpoints under /desktop/group-chats/{conversationId}, covering member
 * lists, membership, mute state, message pins and typing signals, plus a message delete under
 * /desktop/messages. Paired operations share one path, using POST to set and DELETE to clear, as
 * with mute/unmute and pin/unpin. Most methods return the client's response unchanged.
 * getGroupDetail is the one that unwraps the {data:…} envelope, and sendTyping is the one that
 * runs on its own thread and returns nothing.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.util.List;
import java.util.Map;

/** Controls for group-chat members, pinned messages and typing state. */
public final class GroupChatService {

    private static final GroupChatService INSTANCE = new GroupChatService(ApiClient.get());

    private final ApiClient api;

    public GroupChatService(ApiClient api) {
        this.api = api;
    }

    public static GroupChatService get() {
        return INSTANCE;
    }

    public ApiResponse<MemberListEnvelope> listMembers(long conversationId) {
        return api.getAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId + "/members", MemberListEnvelope.class);
    }

    /**
     * Fetches the envelope, then re-wraps the result so callers get the DTO directly. A failed
     * response cannot be returned as is, because its type parameter differs, so each failure kind
     * is rebuilt with the same status code and message.
     */
    public ApiResponse<GroupDetailDto> getGroupDetail(long conversationId) {
        ApiResponse<GroupDetailEnvelope> response = api.getAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId,
                GroupDetailEnvelope.class
        );
        if (!response.isSuccess()) {
            return switch (response.getKind()) {
                case NETWORK_ERROR -> ApiResponse.networkError(response.getErrorMessage());
                case UNAUTHORIZED -> ApiResponse.unauthorized(response.getStatusCode());
                case HTTP_ERROR -> ApiResponse.httpError(response.getStatusCode(), response.getErrorMessage());
                // The switch expression has no default, so every kind needs an arm; a SUCCESS kind
                // on a response that reports failure is turned into a network error.
                case SUCCESS -> ApiResponse.networkError("Unexpected group response.");
            };
        }
        // Keeps the original status code and hands back only the inner data object.
        return ApiResponse.success(response.getStatusCode(), response.getBody().data());
    }

    public ApiResponse<Void> addMember(long conversationId, long userId) {
        // Here the user id goes in a {user_id: …} body, while removal and mute carry it in the
        // path.
        return api.postAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId + "/members",
                Map.of("user_id", userId), Void.class);
    }

    public ApiResponse<Void> removeMember(long conversationId, long userId) {
        return api.deleteAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId + "/members/" + userId, Void.class);
    }

    public ApiResponse<Void> muteMember(long conversationId, long userId) {
        return api.postAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId + "/members/" + userId + "/mute",
                null, Void.class);
    }

    public ApiResponse<Void> unmuteMember(long conversationId, long userId) {
        return api.deleteAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId + "/members/" + userId + "/mute",
                Void.class);
    }

    public ApiResponse<Void> pinMessage(long conversationId, long messageId) {
        return api.postAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId + "/messages/" + messageId + "/pin",
                null, Void.class);
    }

    public ApiResponse<Void> unpinMessage(long conversationId, long messageId) {
        return api.deleteAuthenticatedQuiet(
                "/desktop/group-chats/" + conversationId + "/messages/" + messageId + "/pin",
                Void.class);
    }

    public void sendTyping(long conversationId, boolean typing) {
        // Each call starts a new thread, so the caller is not blocked by the request; the response
        // is discarded.
        Thread thread = new Thread(
                () -> api.postAuthenticatedQuiet(
                        "/desktop/group-chats/" + conversationId + "/typing",
                        Map.of("typing", typing), Void.class),
                "send-typing");
        // Daemon, so a pending typing request never keeps the JVM running at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    public ApiResponse<Void> deleteMessage(long messageId) {
        return api.deleteAuthenticatedQuiet("/desktop/messages/" + messageId, Void.class);
    }

    // ── Response records ───────────────────────────────────────────────────────

    /** Member list envelope — {@code {data:[…]}}. */
    public record MemberListEnvelope(List<MemberDto> data) {}

    public record GroupDetailDto(long id, String name, List<PinnedMessageDto> pinnedMessages) {}

    public record PinnedMessageDto(long messageId, String content, String senderName,
            String pinnedBy, String pinnedAt) {}

    /** Group detail envelope — {@code {data:{…}}}. */
    private record GroupDetailEnvelope(GroupDetailDto data) {}

    public record MemberDto(long id, String name, String avatar, String role,
            String joinedAt, String mutedAt, boolean isOnline) {

        /**
         * A member counts as muted whenever the server sent any mutedAt value.
         */
        public boolean isMuted() { return mutedAt != null; }

        /**
         * Owners count as admins too; the match ignores case, and a null role yields false.
         */
        public boolean isAdmin() {
            return "admin".equalsIgnoreCase(role) || "owner".equalsIgnoreCase(role);
        }
    }
}
