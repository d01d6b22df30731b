/*
 * Immutable record of one message and its sender, with delivery, read and creation times kept as
 * unparsed strings.
 */
package com.nexus.desktop.api.dto.messages;

public record MessageDto(
        long id,
        long conversationId,
        ParticipantDto sender,
        String content,
        boolean isDeleted,
        String type,
        String deliveredAt,
        String readAt,
        String createdAt
) {}
