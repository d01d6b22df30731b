/*
 * Calls the admin topic endpoints through an ApiClient: list builds a paged, filtered GET on
 * /admin/topics, and performAction routes an action verb to a POST endpoint. The nested records
 * are the request and response shapes the client maps to. Every call uses the quiet authenticated
 * methods and returns their ApiResponse.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class AdminTopicActionService {
    private static final AdminTopicActionService INSTANCE =
            new AdminTopicActionService(ApiClient.get());

    private final ApiClient api;

    public AdminTopicActionService(ApiClient api) {
        this.api = api;
    }

    public static AdminTopicActionService get() { return INSTANCE; }

    public ApiResponse<AdminTopicListEnvelope> list(String search, String status, int page) {
        // Page always comes first. Search is URL-encoded, so list("a b", null, 2) requests
        // /admin/topics?page=2&search=a+b, while status is appended exactly as given.
        StringBuilder path = new StringBuilder("/admin/topics?page=").append(page);
        if (search != null && !search.isBlank()) {
            path.append("&search=").append(URLEncoder.encode(search, StandardCharsets.UTF_8));
        }
        if (status != null && !status.isBlank()) {
            path.append("&status=").append(status);
        }
        return api.getAuthenticatedQuiet(path.toString(), AdminTopicListEnvelope.class);
    }

    /**
     * Dispatch a topic action by mapping the action verb to the appropriate
     * server endpoint.
     *
     * <ul>
     *   <li>{@code archive} &rarr; {@code POST /admin/topics/{id}/archive}</li>
     *   <li>{@code restore} &rarr; {@code POST /admin/topics/{id}/restore}</li>
     *   <li>anything else &rarr; {@code POST /admin/topics/{id}/action}</li>
     * </ul>
     *
     * @param topicId the topic ID
     * @param action  the action verb
     */
    public ApiResponse<ActionResult> performAction(long topicId, String action) {
        // A switch on a String throws NullPointerException for a null action. For example,
        // performAction(7, "lock") posts an ActionRequest with action "lock" to
        // /admin/topics/7/action.
        return switch (action) {
            case "archive" -> archive(topicId);
            case "restore" -> restore(topicId);
            default -> api.postAuthenticatedQuiet(
                    "/admin/topics/" + topicId + "/action",
                    new ActionRequest(action),
                    ActionResult.class);
        };
    }

    /**
     * archive and restore send no body; the path alone carries the verb.
     */
    private ApiResponse<ActionResult> archive(long topicId) {
        return api.postAuthenticatedQuiet(
                "/admin/topics/" + topicId + "/archive", null, ActionResult.class);
    }

    private ApiResponse<ActionResult> restore(long topicId) {
        return api.postAuthenticatedQuiet(
                "/admin/topics/" + topicId + "/restore", null, ActionResult.class);
    }

    /**
     * This private body type is used only by the generic action endpoint, and it carries only the
     * verb.
     */
    private record ActionRequest(String action) {}

    public record AdminTopicListEnvelope(List<AdminTopicDto> data, AdminTopicMetaDto meta) {}

    public record AdminTopicMetaDto(int currentPage, int lastPage, int total) {}

    public record AdminTopicDto(long id, String title, String author, String status,
                                 int postsCount, boolean isLocked, boolean isHidden,
                                 boolean isPinned, boolean isFeatured, boolean isArchived,
                                 String updatedAt) {}

    public record ActionResult(String status, String message) {}
}
