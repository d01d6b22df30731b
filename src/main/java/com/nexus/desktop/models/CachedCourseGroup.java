/*
 * Cached group record: name, description and the user's role are typed fields, while group type,
 * participant count and owner name are read on demand from the stored raw JSON.
 */
package com.nexus.desktop.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.JsonMapper;

import java.time.Instant;

/**
 * Represents a course or study group user has joined.
 */
public record CachedCourseGroup(
        long serverId,
        String name,
        String description,
        String roleInGroup,
        String rawJson,
        Instant updatedAt,
        Instant cachedAt
) {
    public String groupType() {
        return rawJsonField("group_type");
    }

    /**
     * A value that is not an integer yields null instead of throwing; a JSON number such as 12
     * comes back from asText as "12" and parses.
     */
    public Integer participantsCount() {
        String value = rawJsonField("participants_count");
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String ownerName() {
        return rawJsonField("owner_name");
    }

    /**
     * Parses rawJson again on every call; a null rawJson, a missing or JSON-null field, or a parse
     * error all give null.
     */
    private String rawJsonField(String fieldName) {
        if (rawJson == null) return null;
        try {
            JsonNode node = JsonMapper.get().readTree(rawJson);
            JsonNode fieldNode = node.get(fieldName);
            return fieldNode == null || fieldNode.isNull() ? null : fieldNode.asText();
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isCourseGroup() {
        return "course".equals(groupType());
    }

    /**
     * Role matching ignores case; both owners and admins can manage, but only owners pass isOwner.
     */
    public boolean canManage() {
        return "owner".equalsIgnoreCase(roleInGroup) || "admin".equalsIgnoreCase(roleInGroup);
    }

    public boolean isOwner() {
        return "owner".equalsIgnoreCase(roleInGroup);
    }
}
