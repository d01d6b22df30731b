/*
 * Manages a course group's resources on the server: adding a link as a JSON request, uploading a
 * file as a multipart form, and deleting by resource id. Every call is synchronous, goes through
 * the authenticated quiet ApiClient methods, and returns the ApiResponse wrapping the small result
 * records declared below.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ResourceManagementService {
    private static final ResourceManagementService INSTANCE = new ResourceManagementService(ApiClient.get());

    private final ApiClient api;

    public ResourceManagementService(ApiClient api) {
        this.api = api;
    }

    public static ResourceManagementService get() {
        return INSTANCE;
    }

    public ApiResponse<ResourceResult> addLink(long groupId, String title, String description, String externalUrl) {
        return api.postAuthenticatedQuiet(
                "/course-groups/" + groupId + "/resources/link",
                new AddLinkRequest(title, description, externalUrl),
                ResourceResult.class
        );
    }

    public ApiResponse<ResourceResult> uploadFile(long groupId, String title, String description, String category, File file) {
        // A LinkedHashMap keeps the form fields in the order title, description, category.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("title", title);
        // Only description is skipped when null; title and category are added whatever their
        // value.
        if (description != null) {
            fields.put("description", description);
        }
        fields.put("category", category);
        return api.postMultipartAuthenticatedQuiet("/course-groups/" + groupId + "/resources/file", fields, "file", file, ResourceResult.class);
    }

    public ApiResponse<DeleteResult> delete(long resourceId) {
        return api.deleteAuthenticatedQuiet("/resources/" + resourceId, DeleteResult.class);
    }

    /**
     * Request body for a link resource, serialised from these three components.
     */
    private record AddLinkRequest(
            String title,
            String description,
            String externalUrl
    ) {}

    /**
     * The server wraps the created resource in a data field, and DeleteResult follows the same
     * envelope.
     */
    public record ResourceResult(ResourceDto data) {}

    public record ResourceDto(
            long id,
            Long groupId,
            String title,
            String fileType,
            String url,
            String updatedAt
    ) {}

    public record DeleteResult(DeletedDto data) {}

    public record DeletedDto(boolean deleted) {}
}
