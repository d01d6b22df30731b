/*
 * Covers group discovery, detail, settings, image upload, deletion, leaving, creation and joining.
 * Each is one authenticated call on the ApiClient that returns the server's reply typed as a
 * nested record. Listing, sidebar stats, creation and joining use /groups paths, while detail and
 * edits use /course-groups/{id}. Settings and the group image go in separate calls: update sends
 * only text fields, and uploadImage sends the file as a multipart part. No state is kept between
 * calls.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Group browse + groups-page sidebar stats + group detail/manage + group
 * creation/join.
 *
 *  • GET    /groups/browsable               → course-groups the user can see
 *  • GET    /groups/sidebar-stats           → sidebar counters + recently created groups
 *  • GET    /course-groups/{id}             → full group detail
 *  • PUT    /course-groups/{id}             → update settings (name, description, visibility, join_policy)
 *  • POST   /course-groups/{id}/image       → multipart group-image upload
 *  • DELETE /course-groups/{id}             → delete group
 *  • POST   /course-groups/{id}/leave       → leave a group
 *  • POST   /groups                         → create group
 *  • POST   /groups/{id}/join               → join group (optional enrollment key)
 */
public final class GroupService {

    private static final GroupService INSTANCE = new GroupService(ApiClient.get());

    private final ApiClient api;

    public GroupService(ApiClient api) {
        this.api = api;
    }

    public static GroupService get() {
        return INSTANCE;
    }

    public ApiResponse<BrowsableGroupEnvelope> browsable() {
        return api.getAuthenticatedQuiet("/groups/browsable", BrowsableGroupEnvelope.class);
    }

    /** Counters powering the groups-page sidebar. */
    public ApiResponse<SidebarStatsDto> sidebarStats() {
        return api.getAuthenticatedQuiet("/groups/sidebar-stats", SidebarStatsDto.class);
    }

    /**
     * Returns the envelope as is, so callers unwrap data themselves.
     */
    public ApiResponse<GroupDetailEnvelope> detail(long groupId) {
        return api.getAuthenticatedQuiet("/course-groups/" + groupId, GroupDetailEnvelope.class);
    }

    /** PUT /course-groups/{id} — settings update. */
    public ApiResponse<ActionResult> update(long groupId, String name, String description,
            String visibility, String joinPolicy) {
        // All four settings go in one body on every call, nulls included.
        return api.putAuthenticatedQuiet(
                "/course-groups/" + groupId,
                new UpdateGroupRequest(name, description, visibility, joinPolicy),
                ActionResult.class);
    }

    /** POST /course-groups/{id}/image — multipart group-image upload (file field "group_image"). */
    public ApiResponse<ImageUploadResult> uploadImage(long groupId, File imageFile) {
        // The empty field map means the multipart body holds only the image part.
        return api.postMultipartAuthenticatedQuiet(
                "/course-groups/" + groupId + "/image",
                Map.of(),
                "group_image",
                imageFile,
                ImageUploadResult.class);
    }

    public ApiResponse<ActionResult> delete(long groupId) {
        // Uses an HTTP DELETE on the group path itself, whereas leaving is a POST on a sub-path.
        return api.deleteAuthenticatedQuiet("/course-groups/" + groupId, ActionResult.class);
    }

    public ApiResponse<ActionResult> leave(long groupId) {
        return api.postAuthenticatedQuiet(
                "/course-groups/" + groupId + "/leave", null, ActionResult.class);
    }

    public ApiResponse<CreateGroupResult> create(String name, String description,
            String groupType, String visibility, String joinPolicy) {
        // The reply carries the new group's id and the enrollment key issued at creation.
        return api.postAuthenticatedQuiet(
                "/groups",
                new CreateGroupRequest(name, description, groupType, visibility, joinPolicy),
                CreateGroupResult.class);
    }

    public ApiResponse<JoinGroupResult> join(long groupId, String enrollmentKey) {
        // A null enrollmentKey is still wrapped and sent, since the key is optional for joining.
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/join",
                new JoinGroupRequest(enrollmentKey),
                JoinGroupResult.class);
    }

    // ── Response records ───────────────────────────────────────────────────────

    public record SidebarStatsDto(
        int totalGroups,
        int discussionCount,
        int courseCount,
        int myGroupsCount,
        List<RecentGroupDto> recentlyCreated
    ) {}

    public record RecentGroupDto(
        long   id,
        String name,
        String groupType,
        Integer participantsCount,
        String createdAt
    ) {}

    /**
     * featured is returned beside the main data list rather than inside it.
     */
    public record BrowsableGroupEnvelope(List<BrowsableGroupDto> data, List<BrowsableGroupDto> featured) {}

    /** {@code participantsCount} may be null when the listing omits the count. */
    public record BrowsableGroupDto(
        long id,
        String name,
        String description,
        String groupType,
        String joinPolicy,
        String visibility,
        String roleInGroup,
        Integer participantsCount
    ) {}

    private record CreateGroupRequest(
            String name,
            String description,
            String groupType,
            String visibility,
            String joinPolicy) {}

    public record CreateGroupResult(long id, String name, String enrollmentKey, String message) {}

    private record JoinGroupRequest(String enrollmentKey) {}

    /**
     * Same status and message shape as ActionResult, kept as its own type for join replies.
     */
    public record JoinGroupResult(String status, String message) {}

    /**
     * PUT /course-groups/{id} body. The group image is not part of it — it is
     * uploaded separately via {@link #uploadImage(long, File)}.
     */
    private record UpdateGroupRequest(
            String name,
            String description,
            String visibility,
            String joinPolicy) {}

    public record ActionResult(String status, String message) {}

    /** POST /course-groups/{id}/image response. */
    public record ImageUploadResult(String status, String message, String groupImageUrl) {}

    public record GroupDetailEnvelope(GroupDetailDto data) {}

    /**
     * Flags and ids are boxed, so any of them may be null; read the Booleans with
     * Boolean.TRUE.equals rather than unboxing them.
     */
    public record GroupDetailDto(
        long id,
        String name,
        String description,
        String groupType,
        String roleInGroup,
        Integer participantsCount,
        String ownerName,
        String updatedAt,
        String visibility,
        String joinPolicy,
        String enrollmentKey,
        String groupImageUrl,
        String archivedAt,
        String createdAt,
        Boolean isMember,
        Boolean isOwner,
        Boolean canManage,
        Boolean hasPendingRequest,
        Long myInvitationId,
        ParticipationCriteriaDto participationCriteria,
        Long conversationId
    ) {}

    /**
     * Same fields as the criteria editor in GroupAdminService, read here as part of the detail
     * view.
     */
    public record ParticipationCriteriaDto(
        double postWeight,
        double replyWeight,
        double quizWeight,
        double viewWeight,
        double upvoteWeight,
        double shareWeight,
        double exportWeight,
        String scoringPeriod,
        Integer maxScore
    ) {}
}
