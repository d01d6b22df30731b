/*
 * Lists and creates topics for a group over /course-groups/{id}/topics. create posts a bare title
 * and body. createRich takes a GradedTopicForm built through its Builder and chooses the wire
 * format from it. With no cover image and no reference file it sends the form's own toJsonPayload.
 * Otherwise it sends a multipart body whose text fields apply the same defaults and link rules.
 * Both create paths return the created topic in a TopicEnvelope.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Group Topics tab — list + create. When the user attaches a cover image
 * or reference files the create call uses multipart; otherwise it posts
 * the lightweight JSON form path.
 *
 * GET  /course-groups/{id}/topics
 * POST /course-groups/{id}/topics      (JSON)
 * POST /course-groups/{id}/topics      (multipart — cover/refs/links)
 */
public final class GroupTopicsService {

    private static final GroupTopicsService INSTANCE = new GroupTopicsService(ApiClient.get());

    private final ApiClient api;

    public GroupTopicsService(ApiClient api) {
        this.api = api;
    }

    public static GroupTopicsService get() {
        return INSTANCE;
    }

    public ApiResponse<TopicListEnvelope> list(long groupId) {
        return api.getAuthenticatedQuiet(
                "/course-groups/" + groupId + "/topics",
                TopicListEnvelope.class);
    }

    /**
     * The request record names its text field body, whereas the rich path uses content.
     */
    public ApiResponse<TopicEnvelope> create(long groupId, String title, String body) {
        return api.postAuthenticatedQuiet(
                "/course-groups/" + groupId + "/topics",
                new CreateTopicRequest(title, body),
                TopicEnvelope.class);
    }

    /**
     * Richer create path — supports category, tags, status, link list, cover
     * image and reference files. References are sent as extra multipart parts.
     *
     * <p>If neither cover image nor references are present, the call uses
     * the JSON path.
     */
    public ApiResponse<TopicEnvelope> createRich(long groupId, GradedTopicForm form) {
        // Links alone never force multipart; only a cover image or at least one reference file
        // does.
        boolean hasCover = form.coverImage() != null;
        // The form hands back an empty list when no references were set, so emptiness is what
        // decides here.
        boolean hasReferences = form.references() != null && !form.references().isEmpty();
        // A link counts only if it has at least two entries and a non-blank URL in slot 1; this
        // flag is read only when building the multipart fields below.
        boolean hasLinks = form.links() != null
                && form.links().stream().anyMatch(l -> l != null && l.length >= 2
                        && l[1] != null && !l[1].isBlank());

        // With no attachments, the JSON payload carries the links itself, so hasLinks is not
        // consulted on this path.
        if (!hasCover && !hasReferences) {
            return api.postAuthenticatedQuiet(
                    "/course-groups/" + groupId + "/topics",
                    form.toJsonPayload(),
                    TopicEnvelope.class);
        }

        // LinkedHashMap keeps insertion order, so the fields are handed over in the order built
        // here.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("title", form.title());
        // Mirrors toJsonPayload's defaults, null content becoming empty and null status becoming
        // published, so both paths send the same values.
        fields.put("content", form.content() == null ? "" : form.content());
        if (form.categoryId() != null) fields.put("category_id", String.valueOf(form.categoryId()));
        if (form.tags() != null && !form.tags().isBlank()) fields.put("tags", form.tags());
        fields.put("status", form.status() == null ? "published" : form.status());
        if (hasLinks) {
            // idx advances only for pairs that are kept, so indexes stay contiguous. For example,
            // pairs {"Docs","u1"}, {"a"," "}, {"","u2"} yield links[0] as Docs/u1 and links[1] as
            // u2/u2, with the blank label falling back to the URL.
            int idx = 0;
            for (String[] pair : form.links()) {
                if (pair == null || pair.length < 2) continue;
                if (pair[1] == null || pair[1].isBlank()) continue;
                String label = (pair[0] == null || pair[0].isBlank()) ? pair[1] : pair[0];
                fields.put("links[" + idx + "][title]", label);
                fields.put("links[" + idx + "][url]",   pair[1]);
                idx++;
            }
        }

        // Each reference becomes its own part under the repeated name references[], alongside the
        // single cover part.
        List<ApiClient.FilePart> extras = new ArrayList<>();
        if (hasReferences) {
            for (File ref : form.references()) {
                if (ref == null) continue;
                extras.add(new ApiClient.FilePart("references[]", ref));
            }
        }

        // The cover goes under cover_image and is null when only references were attached; in that
        // case the extras list carries the files.
        return api.postMultipartAuthenticatedQuiet(
                "/course-groups/" + groupId + "/topics",
                fields,
                "cover_image",
                form.coverImage(),
                extras,
                TopicEnvelope.class);
    }

    private record CreateTopicRequest(String title, String body) {}

    public record TopicListEnvelope(List<GroupTopicDto> data) {}

    public record TopicEnvelope(GroupTopicDto data) {}

    public record GroupTopicDto(
            long id,
            Long groupId,
            String title,
            String preview,
            String authorName,
            String authorAvatarUrl,
            String status,
            String category,
            List<String> tags,
            Integer postsCount,
            Integer replyCount,
            Integer upvotesCount,
            boolean upvoted,
            String coverImageUrl,
            String updatedAt
    ) {}

    /**
     * Rich topic form payload. Pure value holder — UI code populates it via
     * the builder, the wire layer decides JSON vs multipart based on whether
     * attachments are present.
     */
    public static final class GradedTopicForm {

        private final String        title;
        private final String        content;
        private final Long          categoryId;
        private final String        tags;
        private final String        status;
        private final File          coverImage;
        private final List<String[]> links;
        private final List<File>    references;

        private GradedTopicForm(Builder b) {
            this.title      = b.title;
            this.content    = b.content;
            this.categoryId = b.categoryId;
            this.tags       = b.tags;
            this.status     = b.status;
            this.coverImage = b.coverImage;
            // List.copyOf takes a snapshot and rejects null elements, so a links or references
            // list that contains null fails when build() runs, while a null list becomes empty.
            // The String[] pairs inside are shared, not copied.
            this.links      = b.links == null ? List.of() : List.copyOf(b.links);
            this.references = b.references == null ? List.of() : List.copyOf(b.references);
        }

        public String  title()       { return title; }
        public String  content()     { return content; }
        public Long    categoryId()  { return categoryId; }
        public String  tags()        { return tags; }
        public String  status()      { return status; }
        public File    coverImage()  { return coverImage; }
        public List<String[]> links() { return links; }
        public List<File>     references() { return references; }

        /**
         * Builds the JSON body as follows: title as given, content defaulting to empty, category
         * and tags only when set, and status defaulting to published. Links are mapped to {title,
         * url} objects using the same skip and label rules as the multipart path, and the links
         * key is left out when no pair survives.
         */
        public Map<String, Object> toJsonPayload() {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("title", title);
            body.put("content", content == null ? "" : content);
            if (categoryId != null) body.put("category_id", categoryId);
            if (tags != null && !tags.isBlank()) body.put("tags", tags);
            body.put("status", status == null ? "published" : status);
            if (links != null && !links.isEmpty()) {
                List<Map<String, String>> mapped = new ArrayList<>();
                for (String[] pair : links) {
                    if (pair == null || pair.length < 2) continue;
                    if (pair[1] == null || pair[1].isBlank()) continue;
                    String label = (pair[0] == null || pair[0].isBlank()) ? pair[1] : pair[0];
                    mapped.add(Map.of("title", label, "url", pair[1]));
                }
                if (!mapped.isEmpty()) body.put("links", mapped);
            }
            return body;
        }

        public static Builder builder() { return new Builder(); }

        /**
         * Setters overwrite the field and return this for chaining; nothing is checked until
         * build().
         */
        public static final class Builder {
            private String        title;
            private String        content;
            private Long          categoryId;
            private String        tags;
            /**
             * Defaults to published; an explicit null status is still turned into published when
             * either payload is built.
             */
            private String        status = "published";
            private File          coverImage;
            private List<String[]> links;
            private List<File>    references;

            public Builder title(String           v) { this.title      = v; return this; }
            public Builder content(String         v) { this.content    = v; return this; }
            public Builder categoryId(Long        v) { this.categoryId = v; return this; }
            public Builder tags(String            v) { this.tags       = v; return this; }
            public Builder status(String          v) { this.status     = v; return this; }
            public Builder coverImage(File        v) { this.coverImage = v; return this; }
            public Builder links(List<String[]>   v) { this.links      = v; return this; }
            public Builder references(List<File>  v) { this.references = v; return this; }

            /**
             * A null or blank title fails here with IllegalArgumentException, and a null content
             * is replaced by an empty string on the builder before the form copies it.
             */
            public GradedTopicForm build() {
                if (title == null || title.isBlank()) {
                    throw new IllegalArgumentException("title is required");
                }
                if (content == null) content = "";
                return new GradedTopicForm(this);
            }
        }
    }
}
