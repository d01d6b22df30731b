/*
 * Fetches one quiz's result through the authenticated quiet GET on ApiClient. The call is
 * synchronous, and the body is typed as QuizResultDto.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.quizzes.QuizResultDto;

public final class QuizResultService {
    private static final QuizResultService INSTANCE = new QuizResultService(ApiClient.get());

    private final ApiClient api;

    public QuizResultService(ApiClient api) {
        this.api = api;
    }

    public static QuizResultService get() {
        return INSTANCE;
    }

    public ApiResponse<QuizResultDto> getResult(long quizId) {
        return api.getAuthenticatedQuiet("/quizzes/" + quizId + "/result", QuizResultDto.class);
    }
}
