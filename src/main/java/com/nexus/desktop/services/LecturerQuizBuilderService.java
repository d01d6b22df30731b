/*
 * Wraps each lecturer quiz operation as one authenticated call through the client's quiet methods
 * and decodes the JSON reply into the nested records declared at the bottom of the file. Each
 * method builds a path from the quiz, question or attempt ids, optionally attaches a request
 * record as the body, and returns the client's ApiResponse unchanged, so success and failure
 * handling stay with the caller. Lifecycle actions, reordering and grading are POSTs to sub-paths
 * of one quiz, while results assembles a query string from encoded optional parameters. No
 * per-quiz state is kept between calls; the client is the only shared field.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Lecturer quiz-management service. Every call targets the authenticated
 * {@code /lecturer/quizzes} API.
 */
public final class LecturerQuizBuilderService {

    /**
     * Built eagerly at class initialisation, so ApiClient.get() must already work the first time
     * this class is touched.
     */
    private static final LecturerQuizBuilderService INSTANCE =
            new LecturerQuizBuilderService(ApiClient.get());

    /**
     * The only state; every method delegates to it, so one instance can serve any number of
     * quizzes at once.
     */
    private final ApiClient api;

    /**
     * Lets a caller or test supply a different client; the instance returned by get() is
     * unaffected.
     */
    public LecturerQuizBuilderService(ApiClient api) {
        this.api = api;
    }

    public static LecturerQuizBuilderService get() {
        return INSTANCE;
    }

    // ── Quiz CRUD + lifecycle ────────────────────────────────────────────

    public ApiResponse<QuizListEnvelope> list() {
        return api.getAuthenticatedQuiet("/lecturer/quizzes", QuizListEnvelope.class);
    }

    public ApiResponse<QuizDetailEnvelope> show(long quizId) {
        // The id is concatenated unchecked, e.g. 42 gives /lecturer/quizzes/42, so zero or
        // negative ids reach the server as written.
        return api.getAuthenticatedQuiet("/lecturer/quizzes/" + quizId, QuizDetailEnvelope.class);
    }

    public ApiResponse<QuizDetailEnvelope> create(CreateQuizRequest request) {
        // The created quiz comes back wrapped in the same envelope as show(), so callers read it
        // from data().
        return api.postAuthenticatedQuiet("/lecturer/quizzes", request, QuizDetailEnvelope.class);
    }

    public ApiResponse<QuizDetailEnvelope> update(long quizId, UpdateQuizRequest request) {
        // The whole record is sent; its int and boolean components cannot be null, so they always
        // carry a value even when the lecturer did not change them.
        return api.putAuthenticatedQuiet("/lecturer/quizzes/" + quizId, request, QuizDetailEnvelope.class);
    }

    public ApiResponse<ActionResult> delete(long quizId) {
        return api.deleteAuthenticatedQuiet("/lecturer/quizzes/" + quizId, ActionResult.class);
    }

    public ApiResponse<ActionResult> archive(long quizId) {
        // The body is null: the action is expressed entirely by the path suffix, and the reply is
        // only a status and message.
        return api.postAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/archive", null, ActionResult.class);
    }

    public ApiResponse<ActionResult> publish(long quizId) {
        // Same shape as archive; only the suffix differs, and the same holds for close and
        // release-results below.
        return api.postAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/publish", null, ActionResult.class);
    }

    public ApiResponse<ActionResult> close(long quizId) {
        return api.postAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/close", null, ActionResult.class);
    }

    public ApiResponse<ActionResult> releaseResults(long quizId) {
        return api.postAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/release-results", null, ActionResult.class);
    }

    // ── Questions ────────────────────────────────────────────────────────

    public ApiResponse<ActionResult> addQuestion(long quizId, AddQuestionRequest request) {
        // Questions are added one at a time and the reply carries no question data, so a fresh
        // show() is needed to see the new question and its id.
        return api.postAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/questions", request, ActionResult.class);
    }

    public ApiResponse<ActionResult> updateQuestion(long quizId, long questionId, AddQuestionRequest request) {
        // Edits reuse AddQuestionRequest, so an update sends the full question, including its
        // options, rather than a partial change.
        return api.putAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/questions/" + questionId, request,
                ActionResult.class);
    }

    public ApiResponse<ActionResult> deleteQuestion(long quizId, long questionId) {
        return api.deleteAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/questions/" + questionId, ActionResult.class);
    }

    /**
     * With default record naming the body looks like {"order":[3,1,2]}.
     */
    private record ReorderRequest(List<Long> order) { }

    public ApiResponse<ActionResult> reorderQuestions(long quizId, List<Long> orderedQuestionIds) {
        // The list order is the new question order; it is passed through without checking that
        // each question of the quiz appears exactly once.
        return api.postAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/questions/reorder",
                new ReorderRequest(orderedQuestionIds), ActionResult.class);
    }

    // ── Grading ──────────────────────────────────────────────────────────

    public ApiResponse<PendingGradingEnvelope> pendingGrading(long quizId) {
        return api.getAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/pending-grading",
                PendingGradingEnvelope.class);
    }

    /**
     * Uses the same Map<String, Double> shape as PendingAttemptDto.prefilledScores, so prefilled
     * scores can be edited and sent back as they are.
     */
    private record GradeRequest(Map<String, Double> scores, String manualFeedback) { }

    public ApiResponse<ActionResult> grade(long quizId, long attemptId, Map<String, Double> scores, String feedback) {
        // The feedback argument travels under the component name manualFeedback; null scores or
        // feedback are passed on unchanged.
        return api.postAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/attempts/" + attemptId + "/grade",
                new GradeRequest(scores, feedback), ActionResult.class);
    }

    // ── Results + analytics ──────────────────────────────────────────────

    public ApiResponse<ResultsEnvelope> results(long quizId, String search, String sort, String dir, int page) {
        // page always opens the query, so every optional parameter after it can start with an
        // ampersand.
        StringBuilder path = new StringBuilder(
                "/lecturer/quizzes/" + quizId + "/results?page=" + page);
        // A blank search such as three spaces adds nothing, whereas sort and dir are added
        // whenever non-null, even when empty.
        if (search != null && !search.isBlank()) {
            path.append("&search=").append(urlEncode(search));
        }
        if (sort != null) {
            path.append("&sort=").append(urlEncode(sort));
        }
        if (dir != null) {
            path.append("&dir=").append(urlEncode(dir));
        }
        // Trace: quiz 7, search "a b", sort "score", dir null, page 2 gives
        // /lecturer/quizzes/7/results?page=2&search=a+b&sort=score.
        return api.getAuthenticatedQuiet(path.toString(), ResultsEnvelope.class);
    }

    public ApiResponse<AnalyticsDto> analytics(long quizId) {
        return api.getAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/analytics", AnalyticsDto.class);
    }

    public ApiResponse<ExportDataDto> exportData(long quizId) {
        return api.getAuthenticatedQuiet("/lecturer/quizzes/" + quizId + "/export-data", ExportDataDto.class);
    }

    private static String urlEncode(String value) {
        // Form encoding turns spaces into plus signs and an ampersand into %26, so user text
        // cannot split or add query parameters.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ── Response DTOs ────────────────────────────────────────────────────

    public record QuizListEnvelope(List<QuizDto> data) { }

    /**
     * Wrapper types mark fields the server may omit; times stay as unparsed strings.
     */
    public record QuizDto(
            long id, Long groupId, String title, String status, int questionsCount,
            Integer durationMinutes, String resultVisibility, String startAt,
            String closeAt, String updatedAt) { }

    public record QuizDetailEnvelope(QuizDetailDto data) { }

    /**
     * Unlike QuizDto, the detail form embeds the full question list with each question's options.
     */
    public record QuizDetailDto(
            long id, Long groupId, String title, String description, String instructions,
            String status, int questionsCount, Integer durationMinutes,
            Integer attemptsAllowed, String resultVisibility, String gradingMode,
            Boolean shuffleQuestions, Boolean shuffleOptions, String startAt,
            String closeAt, String updatedAt, List<QuestionDto> questions) { }

    public record QuestionDto(long id, String text, String type, double marks, int order, List<OptionDto> options) { }

    public record OptionDto(long id, String text, boolean isCorrect) { }

    /**
     * totalMarks is the only nullable number here, so it may be omitted while duration and
     * attempts must always be given.
     */
    public record CreateQuizRequest(
            long courseGroupId, String title, String description, String instructions,
            int durationMinutes, int attemptsAllowed, Integer totalMarks,
            String startAt, String closeAt, boolean shuffleQuestions,
            boolean shuffleOptions, String resultVisibility, String gradingMode) { }

    public record UpdateQuizRequest(
            String title, String description, String instructions, int durationMinutes,
            int attemptsAllowed, String startAt, String closeAt, boolean shuffleQuestions,
            boolean shuffleOptions, String resultVisibility, String gradingMode) { }

    /**
     * Both correctOption and each OptionInput.isCorrect are nullable, so a question can mark its
     * answer either way or not at all.
     */
    public record AddQuestionRequest(
            String questionText, String type, double marks,
            Integer correctOption, List<OptionInput> options) { }

    public record OptionInput(String text, Boolean isCorrect) { }

    /**
     * questions describes the items to grade, while data holds one entry per attempt awaiting
     * grading.
     */
    public record PendingGradingEnvelope(
            List<PendingQuestionDto> questions, List<PendingAttemptDto> data) { }

    public record PendingQuestionDto(long id, String text, String type, double marks, boolean autoGradeable) { }

    /**
     * Answer values are left as Object because their shape varies by question type.
     */
    public record PendingAttemptDto(
            long attemptId, String studentName,
            Map<String, Object> answers, Map<String, Double> prefilledScores) { }

    public record ActionResult(String status, String message) { }

    /**
     * currentPage, lastPage and total let the caller page through results() by changing its page
     * argument.
     */
    public record ResultsEnvelope(List<AttemptResultDto> data, int currentPage, int lastPage, int total) { }

    public record AttemptResultDto(
            long attemptId, String studentName, String studentEmail, Double score,
            Double percentage, Integer correctCount, Integer totalQuestions,
            Integer timeTakenSeconds, String timeTakenHuman, String submittedAt,
            Boolean isAutoSubmitted, Boolean needsManualGrading) { }

    /**
     * classStats is an untyped map, so its keys are read by name at the call site.
     */
    public record AnalyticsDto(
            Map<String, Object> classStats, List<QuestionStatDto> questionStats,
            MissedCorrectDto mostMissed, MissedCorrectDto mostCorrect) { }

    public record QuestionStatDto(
            long questionId, String questionText, int attemptCount, int correctCount,
            int incorrectCount, int skippedCount, double correctPct, double incorrectPct,
            double skippedPct, double avgMarks, String difficulty) { }

    public record MissedCorrectDto(String questionText, double correctPct) { }

    public record ExportDataDto(String quizTitle, Integer totalMarks, List<ExportRowDto> data) { }

    /**
     * autoSubmitted is a String here, unlike the Boolean isAutoSubmitted in AttemptResultDto.
     */
    public record ExportRowDto(
            String studentName, String studentEmail, Double score, Double percentage,
            Integer correctCount, Integer incorrectCount, Integer unansweredCount,
            Integer totalQuestions, String timeTaken, String submittedAt,
            String status, String autoSubmitted) { }
}
