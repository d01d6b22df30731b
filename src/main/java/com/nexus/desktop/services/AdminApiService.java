package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.admin.AdminUserListEnvelope;
import com.nexus.desktop.api.dto.admin.AdminUserResponseEnvelope;
import com.nexus.desktop.api.dto.admin.MessageResponseDto;
import com.nexus.desktop.api.dto.admin.ModerationCenterEnvelope;
import com.nexus.desktop.api.dto.admin.ReviewDecisionRequestDto;
import com.nexus.desktop.api.dto.admin.SystemHealthEnvelope;
import com.nexus.desktop.api.dto.admin.UpdateUserStatusRequestDto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Admin network calls against {@code /admin/*} &mdash; user management,
 * the moderation centre and system health.
 *
 * <p>Every method returns an {@link ApiResponse} from the quiet
 * {@link ApiClient} calls, carrying the typed body or an error.</p>
 */
public final class AdminApiService {

    /**
     * This class holds no state, and every call fetches ApiClient.get() afresh.
     */
    private static final AdminApiService INSTANCE = new AdminApiService();

    public static AdminApiService get() {
        return INSTANCE;
    }

    // ── Users ────────────────────────────────────────────────────────────────

    /** {@code GET /admin/users}, optionally filtered, optionally paged. */
    public ApiResponse<AdminUserListEnvelope> getUsers(String search, String status, int page) {
        // Role and verification are passed as null, so those filters are never sent.
        return getUsers(search, status, null, null, page);
    }

    /**
     * {@code GET /admin/users} with the full filter set &mdash;
     * status ({@code status}), role ({@code role}) and verification
     * ({@code verification}). Blank filters are omitted; all values are
     * URL-encoded.
     */
    public ApiResponse<AdminUserListEnvelope> getUsers(String search, String status,
                                                       String role, String verification, int page) {
        // Page size is fixed at 100 and page is sent as given. Example: search "math 101", status
        // "active" and page 2 give /admin/users?per_page=100&page=2&search=math+101&status=active.
        StringBuilder path = new StringBuilder("/admin/users?per_page=100&page=").append(page);
        // Null, empty and whitespace-only values are all skipped.
        if (search != null && !search.isBlank()) {
            path.append("&search=").append(urlEncode(search));
        }
        if (status != null && !status.isBlank()) {
            path.append("&status=").append(urlEncode(status));
        }
        if (role != null && !role.isBlank()) {
            path.append("&role=").append(urlEncode(role));
        }
        if (verification != null && !verification.isBlank()) {
            path.append("&verification=").append(urlEncode(verification));
        }
        return ApiClient.get().getAuthenticatedQuiet(path.toString(), AdminUserListEnvelope.class);
    }

    /** {@code POST /admin/users/{id}/status} &rarr; change a user's status. */
    public ApiResponse<AdminUserResponseEnvelope> updateUserStatus(long userId, String status) {
        // The user ID is a long, so it goes into the path without encoding.
        return ApiClient.get().postAuthenticatedQuiet(
                "/admin/users/" + userId + "/status",
                new UpdateUserStatusRequestDto(status),
                AdminUserResponseEnvelope.class);
    }

    /** {@code POST /admin/users/{id}/verify/resend} &rarr; re-send verification. */
    public ApiResponse<AdminUserResponseEnvelope> resendVerification(long userId) {
        return ApiClient.get().postAuthenticatedQuiet(
                "/admin/users/" + userId + "/verify/resend", null,
                AdminUserResponseEnvelope.class);
    }

    /**
     * {@code POST /admin/users/{id}/verify/lecturer} &rarr; toggle a lecturer's
     * verification. No target state is sent; the request has no body.
     */
    public ApiResponse<AdminUserResponseEnvelope> toggleLecturerVerification(long userId) {
        return ApiClient.get().postAuthenticatedQuiet(
                "/admin/users/" + userId + "/verify/lecturer", null,
                AdminUserResponseEnvelope.class);
    }

    /**
     * {@code POST /admin/users/{id}/reject-lecturer} &rarr; reject a lecturer
     * application.
     */
    public ApiResponse<AdminUserResponseEnvelope> rejectLecturer(long userId) {
        return ApiClient.get().postAuthenticatedQuiet(
                "/admin/users/" + userId + "/reject-lecturer", null,
                AdminUserResponseEnvelope.class);
    }

    /** {@code DELETE /admin/users/{id}/profile-picture} &rarr; remove a profile picture. */
    public ApiResponse<AdminUserResponseEnvelope> deleteProfilePicture(long userId) {
        return ApiClient.get().deleteAuthenticatedQuiet(
                "/admin/users/" + userId + "/profile-picture",
                AdminUserResponseEnvelope.class);
    }

    /** {@code DELETE /admin/users/{id}} &rarr; delete the user. */
    public ApiResponse<MessageResponseDto> destroyUser(long userId) {
        // The response is a plain message rather than a user envelope.
        return ApiClient.get().deleteAuthenticatedQuiet(
                "/admin/users/" + userId, MessageResponseDto.class);
    }

    // ── Moderation centre + system health ────────────────────────────────────

    /** {@code GET /admin/moderation/center} &mdash; moderation centre bundle. */
    public ApiResponse<ModerationCenterEnvelope> getModerationCenter() {
        return ApiClient.get().getAuthenticatedQuiet(
                "/admin/moderation/center", ModerationCenterEnvelope.class);
    }

    /**
     * {@code POST /admin/moderation/review/{id}} &rarr; resolve a moderation
     * decision. {@code action} and {@code reason} are passed straight through.
     */
    public ApiResponse<MessageResponseDto> reviewDecision(long decisionId, String action, String reason) {
        // action and reason are not checked here; any validation happens on the server.
        return ApiClient.get().postAuthenticatedQuiet(
                "/admin/moderation/review/" + decisionId,
                new ReviewDecisionRequestDto(action, reason),
                MessageResponseDto.class);
    }

    /** {@code GET /admin/system-health}. */
    public ApiResponse<SystemHealthEnvelope> getSystemHealth() {
        return ApiClient.get().getAuthenticatedQuiet(
                "/admin/system-health", SystemHealthEnvelope.class);
    }

    /** Percent-encode a single query-parameter value. */
    private static String urlEncode(String value) {
        // URLEncoder applies form encoding: a space becomes "+", and "&" and "=" are escaped so a
        // value cannot add extra parameters.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
