/*
 * Calls the invitation endpoints under /groups/{groupId}/invitations and returns each typed reply
 * from the ApiClient unchanged. list returns every invitation for the group, while mine returns at
 * most one for the current user. cancel, accept and decline each act on one invitation id: cancel
 * is sent as a DELETE, and the other two as POSTs with no body.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.util.List;

/** Invitation lifecycle — list (admin), mine (invitee), cancel, accept, decline. */
public final class GroupInvitationService {

    private static final GroupInvitationService INSTANCE = new GroupInvitationService(ApiClient.get());

    private final ApiClient api;

    public GroupInvitationService(ApiClient api) {
        this.api = api;
    }

    public static GroupInvitationService get() {
        return INSTANCE;
    }

    public ApiResponse<InvitationListEnvelope> list(long groupId) {
        return api.getAuthenticatedQuiet(
                "/groups/" + groupId + "/invitations", InvitationListEnvelope.class);
    }

    /**
     * Returns the envelope as is, so callers read data themselves and must handle its null case.
     */
    public ApiResponse<MyInvitationEnvelope> mine(long groupId) {
        return api.getAuthenticatedQuiet(
                "/groups/" + groupId + "/invitations/mine", MyInvitationEnvelope.class);
    }

    public ApiResponse<ActionResult> cancel(long groupId, long invitationId) {
        return api.deleteAuthenticatedQuiet(
                "/groups/" + groupId + "/invitations/" + invitationId, ActionResult.class);
    }

    public ApiResponse<ActionResult> accept(long groupId, long invitationId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/invitations/" + invitationId + "/accept",
                null, ActionResult.class);
    }

    public ApiResponse<ActionResult> decline(long groupId, long invitationId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/invitations/" + invitationId + "/decline",
                null, ActionResult.class);
    }

    public record InvitationListEnvelope(List<InvitationDto> data) {}

    /**
     * createdAt and expiresAt stay as the server's strings; nothing here parses them.
     */
    public record InvitationDto(long id, long inviteeId, String inviteeName, String inviteeEmail,
            String message, String createdAt, String expiresAt) {}

    public record MyInvitationEnvelope(MyInvitationDto data) {}

    /** null data object means "no pending invite". */
    public record MyInvitationDto(long id, String message, String expiresAt) {}

    /**
     * Declared separately from the same-shaped records in the other services, so those types are
     * not interchangeable.
     */
    public record ActionResult(String status, String message) {}
}
