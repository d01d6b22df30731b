/*
 * Keeps a SQLite copy of the user's recent conversations so the list can be shown without waiting
 * for the network. getCachedRecentMessages reads the repository directly, while
 * refreshRecentMessages fetches the summary list, turns each conversation into a
 * CachedRecentMessage with a display title, a shortened preview and a parsed timestamp, sorts
 * newest first and replaces the whole table. A failed fetch leaves the cache untouched and is
 * passed back re-typed. Titles depend on the current UserSession role and user id, so the session
 * must be filled in before a refresh.
 */
package com.nexus.desktop.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.api.dto.messages.ConversationListEnvelope;
import com.nexus.desktop.api.dto.messages.ConversationSummaryDto;
import com.nexus.desktop.api.dto.messages.ParticipantDto;
import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedRecentMessage;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.repository.RecentMessageRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Desktop-local cache of recent conversations, refreshed from the
 * {@code /desktop/conversations} summary list and stored in SQLite.
 */
public final class MessageCacheService {

    private static final String RECENT_CONVERSATIONS_ENDPOINT = "/desktop/conversations";

    /**
     * Eager singleton: loading the class touches both ApiClient and SqliteDataSource.
     */
    private static final MessageCacheService INSTANCE =
            new MessageCacheService(ApiClient.get(), new RecentMessageRepository(SqliteDataSource.get()));

    private final ApiClient api;
    private final RecentMessageRepository repository;

    public MessageCacheService(ApiClient api, RecentMessageRepository repository) {
        this.api = api;
        this.repository = repository;
    }

    public static MessageCacheService get() {
        return INSTANCE;
    }

    /** Cache-first read of the last-fetched recent conversation list. */
    public List<CachedRecentMessage> getCachedRecentMessages() {
        return repository.findAll();
    }

    /**
     * Refresh the recent-conversation list from the server and replace the
     * local cache only after a successful response.
     */
    public ApiResponse<List<CachedRecentMessage>> refreshRecentMessages() {
        ApiResponse<ConversationListEnvelope> response =
                api.getAuthenticatedQuiet(RECENT_CONVERSATIONS_ENDPOINT, ConversationListEnvelope.class);
        // Returning before any repository call is what keeps the previous cache intact when the
        // request fails.
        if (!response.isSuccess()) {
            return relayFailure(response);
        }
        // A missing data array counts as an empty list, which then clears the cache through
        // replaceAll.
        List<ConversationSummaryDto> conversations = response.getBody().data() != null
                ? response.getBody().data()
                : List.of();

        List<CachedRecentMessage> recent = new ArrayList<>();
        // Taken once per refresh, so every row from the same batch shares one cachedAt value.
        Instant cachedAt = Instant.now();
        for (ConversationSummaryDto conversation : conversations) {
            recent.add(toCached(conversation, cachedAt));
        }
        // Newest first, with null times last: 10:05, null, 09:00 becomes 10:05, 09:00, null.
        recent.sort(Comparator.comparing(
                CachedRecentMessage::updatedAt,
                Comparator.nullsLast(Comparator.reverseOrder())));
        // Full replacement, so conversations the server no longer returns vanish from the local
        // list.
        repository.replaceAll(recent);
        // The caller gets a synthesised 200 carrying the converted list, not the server's
        // envelope.
        return ApiResponse.success(200, recent);
    }

    private CachedRecentMessage toCached(ConversationSummaryDto conversation, Instant cachedAt) {
        // Prefers the latest message time and falls back to updatedAt only when that is null; a
        // present but unparseable latestMessageCreatedAt yields null without trying updatedAt.
        Instant updatedAt = conversation.latestMessageCreatedAt() != null
                ? parseInstant(conversation.latestMessageCreatedAt())
                : parseInstant(conversation.updatedAt());
        // A null or blank latest message gets a placeholder preview instead of an empty line.
        String preview = conversation.latestMessage() != null && !conversation.latestMessage().isBlank()
                ? truncate(conversation.latestMessage())
                : "No messages yet.";
        // A missing unread count is stored as 0, and the whole summary is kept as JSON beside the
        // extracted fields.
        return new CachedRecentMessage(
                conversation.id(),
                titleFor(conversation),
                conversation.type(),
                conversation.latestMessageSenderName(),
                preview,
                conversation.unreadCount() == null ? 0 : conversation.unreadCount().intValue(),
                updatedAt,
                rawJson(conversation),
                cachedAt);
    }

    private String titleFor(ConversationSummaryDto conversation) {
        // For support threads admins see the conversation's own name, or a generic label when it
        // is blank, while every other role sees one fixed support title whatever the name.
        if ("support".equalsIgnoreCase(conversation.type())) {
            if (UserSession.get().getRole() == UserRole.ADMIN) {
                return conversation.name() != null && !conversation.name().isBlank()
                        ? conversation.name()
                        : "Support request";
            }
            return "NEXUS Support";
        }
        if (conversation.name() != null && !conversation.name().isBlank()) {
            return conversation.name();
        }
        // Reached only for non-support conversations without a usable name.
        Long currentUserId = UserSession.get().getUserId();
        if (conversation.participants() != null) {
            for (ParticipantDto participant : conversation.participants()) {
                // The current user is skipped and the first other participant names the chat; with
                // no known user id the first participant is taken even if it is the user.
                if (currentUserId != null && participant.id() == currentUserId) {
                    continue;
                }
                return participant.name();
            }
        }
        // Used when participants are missing, empty or only the current user, e.g. id 18 gives
        // "Conversation #18".
        return "Conversation #" + conversation.id();
    }

    /**
     * Only text Instant.parse accepts, such as 2024-01-01T10:00:00Z, produces a time; anything
     * else becomes null instead of failing the refresh.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String truncate(String value) {
        // Anything over 140 characters keeps 137 plus three dots, so a 141-character message
        // becomes exactly 140 characters.
        return value.length() > 140 ? value.substring(0, 137) + "..." : value;
    }

    private static String rawJson(ConversationSummaryDto conversation) {
        try {
            // On a serialisation failure the row still gets a stored value, an empty JSON object.
            return JsonMapper.get().writeValueAsString(conversation);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    /**
     * Rebuilds the failure under the caller's type parameter, keeping kind, status and message; a
     * SUCCESS kind passed in is reported as a network error with a fixed message.
     */
    @SuppressWarnings("unchecked")
    private static <T> ApiResponse<T> relayFailure(ApiResponse<?> response) {
        return switch (response.getKind()) {
            case NETWORK_ERROR -> (ApiResponse<T>) ApiResponse.networkError(response.getErrorMessage());
            case UNAUTHORIZED -> (ApiResponse<T>) ApiResponse.unauthorized(response.getStatusCode());
            case HTTP_ERROR -> (ApiResponse<T>) ApiResponse.httpError(response.getStatusCode(), response.getErrorMessage());
            case SUCCESS -> (ApiResponse<T>) ApiResponse.networkError("Unexpected messages response.");
        };
    }
}
