/*
 * Immutable summary of one conversation, with its timestamps kept as unparsed strings.
 */
package com.nexus.desktop.api.dto.messages;

import java.util.List;

/**
 * The boxed unreadCount can hold null, which is distinct from zero.
 */
public record ConversationSummaryDto(
        long id,
        String type,
        String name,
        List<ParticipantDto> participants,
        String latestMessage,
        String latestMessageSenderName,
        String latestMessageCreatedAt,
        Integer unreadCount,
        String updatedAt
) {}
