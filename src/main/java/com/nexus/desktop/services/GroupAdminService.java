/*
 * Sends authenticated group-administration calls to the server and returns each reply typed as a
 * nested record. Every method builds a path from the group id, optionally wraps its arguments in a
 * private request record, and makes one call on the ApiClient. No state is kept beyond that
 * client. Owner and moderation actions live under /groups/{id}, while the participation criteria
 * and the caller's own score live under /course-groups/{id}.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Group administration + participation: owner controls (transfer, regen key,
 * archive/restore), moderation (suspend), the participation-criteria editor,
 * direct invites, and the current user's participation score.
 */
public final class GroupAdminService {

    /**
     * Process-wide instance wired to the shared client; the public constructor lets a different
     * client be supplied instead.
     */
    private static final GroupAdminService INSTANCE = new GroupAdminService(ApiClient.get());

    private final ApiClient api;

    public GroupAdminService(ApiClient api) {
        this.api = api;
    }

    public static GroupAdminService get() {
        return INSTANCE;
    }

    // ── Owner controls ─────────────────────────────────────────────────────────

    public ApiResponse<ActionResult> transferOwnership(long groupId, long newOwnerId) {
        // The new owner's id travels in the request body, not in the path.
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/transfer",
                new TransferRequest(newOwnerId), ActionResult.class);
    }

    public ApiResponse<RegenKeyResult> regenerateKey(long groupId) {
        // Posts no body; the reply carries the replacement key in RegenKeyResult.enrollmentKey.
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/regen-key", null, RegenKeyResult.class);
    }

    public ApiResponse<ActionResult> archive(long groupId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/archive", null, ActionResult.class);
    }

    public ApiResponse<ActionResult> restore(long groupId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/restore", null, ActionResult.class);
    }

    // ── Moderation ─────────────────────────────────────────────────────────────

    public ApiResponse<ActionResult> suspend(long groupId) {
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/suspend", null, ActionResult.class);
    }

    // ── Invites ────────────────────────────────────────────────────────────────

    public ApiResponse<StudentSearchEnvelope> searchStudents(long groupId, String query) {
        // A null query is sent as an empty search term, and the text is URL-encoded as UTF-8, so
        // "Ana Lee" goes out as q=Ana+Lee.
        String q = query == null ? "" : query;
        return api.getAuthenticatedQuiet(
                "/groups/" + groupId + "/students/search?q=" + urlEncode(q),
                StudentSearchEnvelope.class);
    }

    public ApiResponse<ActionResult> invite(long groupId, List<Long> studentIds, String message) {
        // All the ids in studentIds go out in a single request together with the one shared
        // message.
        return api.postAuthenticatedQuiet(
                "/groups/" + groupId + "/invite",
                new InviteRequest(studentIds, message), ActionResult.class);
    }

    // ── Participation ──────────────────────────────────────────────────────────

    public ApiResponse<CriteriaResult> updateParticipationCriteria(long groupId, double postWeight,
            double replyWeight, double quizWeight, double viewWeight, double upvoteWeight,
            double shareWeight, double exportWeight, String scoringPeriod, Integer maxScore) {
        // Uses PUT rather than POST and sends all seven weights as given; maxScore is boxed, so a
        // null passes through as null. The reply echoes the stored criteria in
        // CriteriaResult.data.
        return api.putAuthenticatedQuiet(
                "/course-groups/" + groupId + "/participation-criteria",
                new CriteriaRequest(postWeight, replyWeight, quizWeight, viewWeight,
                        upvoteWeight, shareWeight, exportWeight, scoringPeriod, maxScore),
                CriteriaResult.class);
    }

    public ApiResponse<MyParticipationEnvelope> myParticipation(long groupId) {
        return api.getAuthenticatedQuiet(
                "/course-groups/" + groupId + "/my-participation", MyParticipationEnvelope.class);
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ── Requests ───────────────────────────────────────────────────────────────

    private record TransferRequest(long newOwnerId) {}

    private record InviteRequest(List<Long> studentIds, String message) {}

    private record CriteriaRequest(double postWeight, double replyWeight, double quizWeight,
            double viewWeight, double upvoteWeight, double shareWeight, double exportWeight,
            String scoringPeriod, Integer maxScore) {}

    // ── Response records ───────────────────────────────────────────────────────

    public record ActionResult(String status, String message) {}

    /**
     * Same status and message pair as ActionResult, plus the newly issued key.
     */
    public record RegenKeyResult(String status, String message, String enrollmentKey) {}

    public record StudentSearchEnvelope(List<StudentDto> data) {}

    public record StudentDto(long id, String name, String email) {}

    public record CriteriaResult(String status, String message, CriteriaData data) {}

    /**
     * Mirrors CriteriaRequest field for field, so the request and the echoed reply share one
     * shape.
     */
    public record CriteriaData(double postWeight, double replyWeight, double quizWeight,
            double viewWeight, double upvoteWeight, double shareWeight, double exportWeight,
            String scoringPeriod, Integer maxScore) {}

    public record MyParticipationEnvelope(MyParticipationData data) {}

    /** score totals are nullable — a member can have no computed participation yet. */
    public record MyParticipationData(Double score, Double postsScore, Double repliesScore,
            Double quizScore, String computedAt) {}
}
