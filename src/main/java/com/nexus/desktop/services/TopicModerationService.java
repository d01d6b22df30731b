package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CRUD and moderation operations for the forum domain: topic lifecycle
 * ({@code /topics}), replies ({@code /posts}), flag submission
 * ({@code /flags}), and the category / tag lists ({@code /categories},
 * {@code /tags}).
 *
 * <p>All calls use the quiet authenticated {@link ApiClient} methods so the
 * caller owns user-facing error presentation.
 */
public final class TopicModerationService {

    private static final TopicModerationService INSTANCE =
            new TopicModerationService(ApiClient.get());

    private final ApiClient api;

    public TopicModerationService(ApiClient api) {
        this.api = api;
    }

    public static TopicModerationService get() {
        return INSTANCE;
    }

    public ApiResponse<Void> updateTopic(long topicId, String title, String content,
                                         Long categoryId, String tags, String status) {
        // HashMap accepts null values here. Only category_id is omitted when null; title, content,
        // tags and status are always put, even when null.
        java.util.Map<String, Object> payload = new java.util.HashMap<>();
        payload.put("title", title);
        payload.put("content", content);
        if (categoryId != null) payload.put("category_id", categoryId);
        payload.put("tags", tags);
        payload.put("status", status);
        return api.putAuthenticatedQuiet("/topics/%d".formatted(topicId), payload, Void.class);
    }

    public ApiResponse<Void> archiveTopic(long topicId) {
        // Archiving uses POST with no body, while unarchiving uses PATCH.
        return api.postAuthenticatedQuiet("/topics/%d/archive".formatted(topicId), null, Void.class);
    }

    /** PATCH {@code /topics/{id}/unarchive}. */
    public ApiResponse<Void> unarchiveTopic(long topicId) {
        return api.patchAuthenticatedQuiet("/topics/%d/unarchive".formatted(topicId), null, Void.class);
    }

    /** Response body of {@code PATCH /topics/{id}/participation}. */
    public record ParticipationResult(boolean countsForParticipation) {}

    /** PATCH {@code /topics/{id}/participation}. */
    public ApiResponse<ParticipationResult> toggleParticipation(long topicId) {
        // Sends no body, so the server decides the new state. Read countsForParticipation from the
        // result instead of flipping local state.
        return api.patchAuthenticatedQuiet(
                "/topics/%d/participation".formatted(topicId),
                null,
                ParticipationResult.class);
    }

    /**
     * POST {@code /topics} with multipart attachments: cover image file plus link rows
     * encoded as {@code links[i][title]} / {@code links[i][url]} bracket-array fields.
     * Rows without a URL are skipped; a missing title falls back to the URL.
     */
    public ApiResponse<Void> createTopicWithAttachments(
            String title, String content, Long categoryId, String tags, String status,
            File coverImage, List<String[]> links) {
        // Multipart fields are strings. content defaults to "", status defaults to "published",
        // and blank tags are left out.
        Map<String, String> fields = new HashMap<>();
        fields.put("title", title);
        fields.put("content", content == null ? "" : content);
        if (categoryId != null) fields.put("category_id", String.valueOf(categoryId));
        if (tags != null && !tags.isBlank()) fields.put("tags", tags);
        fields.put("status", status == null ? "published" : status);
        // The index is the position in the input list, so skipped rows leave gaps. If rows 0 and 2
        // have URLs and row 1 does not, the fields are links[0] and links[2].
        for (int i = 0; i < links.size(); i++) {
            String[] pair = links.get(i);
            // Each entry is read as [title, url], so it needs at least two elements. links itself
            // must not be null.
            if (pair[1] == null || pair[1].isBlank()) continue;
            // Only a null title falls back to the URL; a blank title is sent as is.
            String label = pair[0] == null ? pair[1] : pair[0];
            fields.put("links[" + i + "][title]", label);
            fields.put("links[" + i + "][url]", pair[1]);
        }
        return api.postMultipartAuthenticatedQuiet("/topics", fields, "cover_image",
                coverImage, Void.class);
    }

    /** Response shape of POST {@code /topics/{topic}/replies}. */
    public record CreatedReplyEnvelope(CreatedReply data) { }

    public record CreatedReply(long id,
                               long topicId,
                               Long parentId,
                               String body,
                               String authorName,
                               String authorAvatarUrl,
                               String updatedAt) { }

    /** POST {@code /topics/{id}/replies}. Bodies shorter than 3 characters (trimmed) are rejected. */
    public ApiResponse<CreatedReplyEnvelope> createReply(long topicId, String body, Long parentId) {
        // The length test uses the trimmed body, so "  ab  " is rejected. The body is still sent
        // untrimmed.
        if (body == null || body.trim().length() < 3) {
            throw new IllegalArgumentException("Reply body must be at least 3 characters (server enforces min:3).");
        }
        java.util.Map<String, Object> payload = new java.util.HashMap<>();
        payload.put("body", body);
        if (parentId != null) payload.put("parent_id", parentId);
        return api.postAuthenticatedQuiet(
                "/topics/%d/replies".formatted(topicId),
                payload,
                CreatedReplyEnvelope.class);
    }

    /** PUT {@code /posts/{id}}. */
    public ApiResponse<Void> updateReply(long postId, String body) {
        // Map.of throws NullPointerException on a null body before any request is made.
        return api.putAuthenticatedQuiet("/posts/%d".formatted(postId),
                java.util.Map.of("body", body), Void.class);
    }

    /** DELETE {@code /posts/{id}}. */
    public ApiResponse<Void> deleteReply(long postId) {
        return api.deleteAuthenticatedQuiet("/posts/%d".formatted(postId), Void.class);
    }

    /**
     * Set.of is immutable and rejects a null lookup, so a null contentType throws
     * NullPointerException instead of IllegalArgumentException.
     */
    private static final java.util.Set<String> ALLOWED_CONTENT_TYPES =
            java.util.Set.of("topic", "post");

    /**
     * POST {@code /flags}: {@code contentType} must be {@code "topic"} or
     * {@code "post"} (other values raise {@link IllegalArgumentException}
     * before any request), {@code reasonText} is optional.
     */
    public ApiResponse<Void> report(String contentType, long contentId,
                                    String reasonCategory, String reasonText) {
        if (!ALLOWED_CONTENT_TYPES.contains(contentType)) {
            throw new IllegalArgumentException(
                    "contentType must be one of " + ALLOWED_CONTENT_TYPES
                            + ", got: " + contentType);
        }
        java.util.Map<String, Object> payload = new java.util.HashMap<>();
        payload.put("content_type", contentType);
        payload.put("content_id", contentId);
        payload.put("reason_category", reasonCategory);
        // A null or blank reason is left out of the payload entirely.
        if (reasonText != null && !reasonText.isBlank()) {
            payload.put("reason_text", reasonText);
        }
        return api.postAuthenticatedQuiet("/flags", payload, Void.class);
    }

    public ApiResponse<CategoryListEnvelope> listCategories() {
        return api.getAuthenticatedQuiet("/categories", CategoryListEnvelope.class);
    }

    public ApiResponse<TagListEnvelope> listTags() {
        return api.getAuthenticatedQuiet("/tags", TagListEnvelope.class);
    }

    public record CategoryListEnvelope(List<Category> data) { }

    public record Category(long id, String name, Long topicsCount) {
        /**
         * Returning name lets controls that render items through toString show the category name.
         */
        @Override public String toString() { return name; }
    }

    public record TagListEnvelope(List<Tag> data) { }

    public record Tag(long id, String name, String slug, Long topicsCount) {
        /**
         * Returning name lets controls that render items through toString show the tag name.
         */
        @Override public String toString() { return name; }
    }
}
