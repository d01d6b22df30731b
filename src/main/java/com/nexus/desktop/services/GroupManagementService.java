/*
 * Sends membership and role changes for one group to the server and returns each typed reply.
 * Every action targets one user through /groups/{groupId}/members/{userId}/{action} and posts no
 * body, except warn, which sends the reason. Listing reads the whole member roster. The class
 * holds only the client, so calls are independent, and no ordering between them, such as approving
 * before promoting, is checked here.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.util.List;

/**
 * Membership management for a group.
 *
 *  • GET  /groups/{id}/members
 *  • POST /groups/{id}/members/{userId}/approve
 *  • POST /groups/{id}/members/{userId}/remove
 *  • POST /groups/{id}/members/{userId}/reject
 *  • POST /groups/{id}/members/{userId}/promote-admin
 *  • POST /groups/{id}/members/{userId}/demote-admin
 *  • POST /groups/{id}/members/{userId}/promote-mod
 *  • POST /groups/{id}/members/{userId}/demote-mod
 *  • POST /groups/{id}/members/{userId}/warn
 */
public final class GroupManagementService {

    /**
     * Shared instance; other callers can construct one around a different ApiClient through the
     * public constructor.
     */
    private static final GroupManagementService INSTANCE = new GroupManagementService(ApiClient.get());

    private final ApiClient api;

    public GroupManagementService(ApiClient api) {
        this.api = api;
    }

    public static GroupManagementService get() {
        return INSTANCE;
    }

    public ApiResponse<MemberListEnvelope> listMembers(long groupId) {
        return api.getAuthenticatedQuiet(
                "/groups/" + groupId + "/members",
                MemberListEnvelope.class
        );
    }

    public ApiResponse<ActionResult> approve(long groupId, long userId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/approve",
                null,
                ActionResult.class
        );
    }

    /**
     * Removal is a POST to a /remove path, not an HTTP DELETE.
     */
    public ApiResponse<ActionResult> remove(long groupId, long userId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/remove",
                null,
                ActionResult.class
        );
    }

    /**
     * Same call shape as approve, differing only in the action segment of the path.
     */
    public ApiResponse<ActionResult> reject(long groupId, long userId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/reject",
                null,
                ActionResult.class
        );
    }

    /**
     * Promotion and demotion to admin and to moderator are four separate endpoints, so each role
     * change is one call.
     */
    public ApiResponse<ActionResult> promoteAdmin(long groupId, long userId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/promote-admin",
                null,
                ActionResult.class
        );
    }

    public ApiResponse<ActionResult> demoteAdmin(long groupId, long userId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/demote-admin",
                null,
                ActionResult.class
        );
    }

    public ApiResponse<ActionResult> promoteModerator(long groupId, long userId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/promote-mod",
                null,
                ActionResult.class
        );
    }

    public ApiResponse<ActionResult> demoteModerator(long groupId, long userId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/demote-mod",
                null,
                ActionResult.class
        );
    }

    /**
     * The reason is wrapped in a one-field record so it reaches the server as a named field; a
     * null reason is still wrapped and sent.
     */
    public ApiResponse<ActionResult> warn(long groupId, long userId, String reason) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/members/" + userId + "/warn",
                new WarnRequest(reason),
                ActionResult.class
        );
    }

    private record WarnRequest(String reason) {}

    /** Member list response: {@code {data:[…]}}. */
    public record MemberListEnvelope(List<MemberDto> data) {}

    /**
     * isOwner is a flag separate from role, so ownership can be read without relying on the role
     * string.
     */
    public record MemberDto(
        long id,
        String name,
        String email,
        String avatar,
        String role,
        String status,
        boolean isOwner
    ) {}

    public record ActionResult(String status, String message) {}
}
