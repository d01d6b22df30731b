/*
 * Wraps the quiz-attempt endpoints for one quiz id: status, start, resume, save, submit and
 * auto-submit. Calls are synchronous and hold no local attempt state, so the caller decides the
 * order, for example checking status before choosing start or resume. Answer maps are wrapped in
 * AnswersRequest, so each request body is an object with one answers field. Responses are read
 * into the nested records below.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.util.List;
import java.util.Map;

public final class QuizAttemptService {
    private static final QuizAttemptService INSTANCE = new QuizAttemptService(ApiClient.get());

    private final ApiClient api;

    public QuizAttemptService(ApiClient api) {
        this.api = api;
    }

    public static QuizAttemptService get() {
        return INSTANCE;
    }

    public ApiResponse<StatusResult> status(long quizId) {
        return api.getAuthenticatedQuiet("/quizzes/" + quizId + "/attempt/status", StatusResult.class);
    }

    public ApiResponse<TakePayload> start(long quizId) {
        // Starting sends no request body; the response is the same TakePayload that resume
        // returns.
        return api.postAuthenticatedQuiet("/quizzes/" + quizId + "/attempt/start", null, TakePayload.class);
    }

    public ApiResponse<TakePayload> resume(long quizId) {
        return api.getAuthenticatedQuiet("/quizzes/" + quizId + "/attempt/take", TakePayload.class);
    }

    public ApiResponse<SaveResult> save(long quizId, Map<String, Object> answers) {
        // save, submit and autoSubmit send the same body shape and differ only in endpoint and
        // result type.
        return api.postAuthenticatedQuiet("/quizzes/" + quizId + "/attempt/save", new AnswersRequest(answers), SaveResult.class);
    }

    public ApiResponse<SubmitResult> submit(long quizId, Map<String, Object> answers) {
        return api.postAuthenticatedQuiet("/quizzes/" + quizId + "/attempt/submit", new AnswersRequest(answers), SubmitResult.class);
    }

    public ApiResponse<SubmitResult> autoSubmit(long quizId, Map<String, Object> answers) {
        return api.postAuthenticatedQuiet("/quizzes/" + quizId + "/attempt/auto-submit", new AnswersRequest(answers), SubmitResult.class);
    }

    /**
     * Exists only to give the request body its single answers field.
     */
    private record AnswersRequest(Map<String, Object> answers) {}

    public record StatusResult(String status, Long attemptId) {}

    /**
     * deadlineAt is kept as the raw server string. attemptId is a boxed Long and may be null.
     */
    public record TakePayload(
            String status,
            Long attemptId,
            String deadlineAt,
            Map<String, Object> answers,
            List<AttemptQuestionDto> questions
    ) {}

    public record AttemptQuestionDto(
            long id,
            String text,
            String type,
            double marks,
            List<AttemptOptionDto> options
    ) {}

    public record AttemptOptionDto(long id, String text) {}

    public record SaveResult(boolean ok, String message, String status) {}

    public record SubmitResult(boolean ok, String message) {}
}
