/*
 * Cached quiz with typed title, status and due date; other settings are read from the raw JSON on
 * demand. Every accessor parses rawJson again on each call, and a null rawJson or parse error
 * gives null, or false for shuffleQuestions.
 */
package com.nexus.desktop.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.JsonMapper;

import java.time.Instant;

public record CachedQuiz(
        long serverId,
        long groupId,
        String title,
        String status,
        Instant dueAt,
        String rawJson,
        Instant updatedAt,
        Instant cachedAt
) {
    /**
     * Same lookup as rawJsonTextField written inline; a missing or JSON-null student_bucket gives
     * null.
     */
    public String studentBucket() {
        if (rawJson == null) return null;
        try {
            JsonNode node = JsonMapper.get().readTree(rawJson);
            JsonNode field = node.get("student_bucket");
            return field == null || field.isNull() ? null : field.asText();
        } catch (Exception e) {
            return null;
        }
    }

    public String description() {
        return rawJsonTextField("description");
    }

    public String instructions() {
        return rawJsonTextField("instructions");
    }

    public Integer durationMinutes() {
        return rawJsonIntField("duration_minutes");
    }

    public Integer attemptsAllowed() {
        return rawJsonIntField("attempts_allowed");
    }

    /**
     * A missing field gives false; otherwise Jackson's asBoolean decides, with false as the
     * default for values it cannot read as a boolean.
     */
    public boolean shuffleQuestions() {
        if (rawJson == null) return false;
        try {
            JsonNode node = JsonMapper.get().readTree(rawJson);
            JsonNode field = node.get("shuffle_questions");
            return field != null && field.asBoolean(false);
        } catch (Exception e) {
            return false;
        }
    }

    private String rawJsonTextField(String fieldName) {
        if (rawJson == null) return null;
        try {
            JsonNode node = JsonMapper.get().readTree(rawJson);
            JsonNode field = node.get(fieldName);
            return field == null || field.isNull() ? null : field.asText();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * asInt converts numbers and numeric text and returns 0 for anything it cannot convert, so
     * only a missing or JSON-null field gives null; e.g. "abc" gives 0.
     */
    private Integer rawJsonIntField(String fieldName) {
        if (rawJson == null) return null;
        try {
            JsonNode node = JsonMapper.get().readTree(rawJson);
            JsonNode field = node.get(fieldName);
            return field == null || field.isNull() ? null : field.asInt();
        } catch (Exception e) {
            return null;
        }
    }
}
