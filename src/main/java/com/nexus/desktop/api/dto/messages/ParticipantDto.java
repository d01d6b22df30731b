/*
 * Immutable record of one participant: id, name, avatar and role.
 */
package com.nexus.desktop.api.dto.messages;

public record ParticipantDto(long id, String name, String avatar, String role) {}
