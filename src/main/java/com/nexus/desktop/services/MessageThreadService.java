/*
 * Reads and writes one conversation's messages, building every path from endpoint(conversationId)
 * plus one query parameter per call style: page for history, since for a timestamp cursor and
 * after for a message-id cursor. Sending posts a small private request record and decodes the
 * reply as a MessageDto. No cursor is stored here; callers keep the last timestamp or id and pass
 * it to the next poll.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.messages.MessageDto;
import com.nexus.desktop.api.dto.messages.MessageListEnvelope;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Message thread service: paged history, cursor-based polling and sending,
 * all over the authenticated {@code /desktop/conversations/{id}/messages}
 * endpoint.
 */
public final class MessageThreadService {

    private static final MessageThreadService INSTANCE = new MessageThreadService(ApiClient.get());

    private final ApiClient api;

    public MessageThreadService(ApiClient api) {
        this.api = api;
    }

    public static MessageThreadService get() {
        return INSTANCE;
    }

    private static String endpoint(long conversationId) {
        return "/desktop/conversations/" + conversationId + "/messages";
    }

    /** Paged history. {@code page} is 1-based; lower values are clamped to 1. */
    public ApiResponse<MessageListEnvelope> getMessages(long conversationId, int page) {
        // Page 0 or -3 both request page=1.
        return api.getAuthenticatedQuiet(
                endpoint(conversationId) + "?page=" + Math.max(1, page),
                MessageListEnvelope.class);
    }

    /** Poll for messages newer than an ISO timestamp cursor. */
    public ApiResponse<MessageListEnvelope> getSince(long conversationId, String sinceIso) {
        // Encoding keeps a + in an offset from being read as a space; sinceIso must not be null,
        // since URLEncoder.encode rejects null.
        String query = "?since=" + URLEncoder.encode(sinceIso, StandardCharsets.UTF_8);
        return api.getAuthenticatedQuiet(endpoint(conversationId) + query, MessageListEnvelope.class);
    }

    /** Poll for messages after a message-id cursor. */
    public ApiResponse<MessageListEnvelope> getAfter(long conversationId, long afterMessageId) {
        // Negative ids are clamped, so -5 sends after=0.
        return api.getAuthenticatedQuiet(
                endpoint(conversationId) + "?after=" + Math.max(0L, afterMessageId),
                MessageListEnvelope.class);
    }

    public ApiResponse<MessageDto> sendMessage(long conversationId, String content) {
        // The empty list becomes null in the overload below, so this sends no exclusions.
        return sendMessage(conversationId, content, List.of());
    }

    public ApiResponse<MessageDto> sendMessage(long conversationId, String content, List<Long> excludedUserIds) {
        // Null and empty exclusion lists both become null, so the server sees one form for
        // excluding nobody.
        return api.postAuthenticatedQuiet(
                endpoint(conversationId),
                new SendMessageRequest(content, excludedUserIds == null || excludedUserIds.isEmpty() ? null : excludedUserIds),
                MessageDto.class);
    }

    private record SendMessageRequest(String content, List<Long> excludedUserIds) { }
}
