/*
 * Fetches the student's quiz list and their due-but-unattempted quiz, each as an ApiResponse
 * wrapping a record envelope whose data field holds the payload. Both calls go through one
 * ApiClient held in a field. The static instance is built with ApiClient.get(), and the public
 * constructor lets any other client be supplied.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.util.List;

/**
 * Student quiz dashboard data. GETs {@code /student/quizzes} and
 * {@code /student/quizzes/due-unattempted}.
 */
public final class StudentQuizDashboardService {

    /**
     * This is initialized when the class loads, so ApiClient.get() must already be usable the
     * first time this class is touched.
     */
    private static final StudentQuizDashboardService INSTANCE =
            new StudentQuizDashboardService(ApiClient.get());

    private final ApiClient api;

    public StudentQuizDashboardService(ApiClient api) {
        this.api = api;
    }

    public static StudentQuizDashboardService get() {
        return INSTANCE;
    }

    public ApiResponse<MyQuizzesEnvelope> myQuizzes() {
        return api.getAuthenticatedQuiet("/student/quizzes", MyQuizzesEnvelope.class);
    }

    public ApiResponse<DueUnattemptedEnvelope> dueUnattempted() {
        return api.getAuthenticatedQuiet("/student/quizzes/due-unattempted", DueUnattemptedEnvelope.class);
    }

    public record MyQuizzesEnvelope(List<MyQuizDto> data) { }

    /**
     * The boxed fields (groupId, resultPercentage) can be null, unlike the primitive id.
     */
    public record MyQuizDto(long id,
                            Long groupId,
                            String title,
                            String status,
                            String dueAt,
                            String updatedAt,
                            String studentBucket,
                            String groupName,
                            Double resultPercentage,
                            String submittedAt) { }

    /**
     * Unlike MyQuizzesEnvelope, data holds one DueQuizDto rather than a list.
     */
    public record DueUnattemptedEnvelope(DueQuizDto data) { }

    public record DueQuizDto(long id, Long groupId, String title) { }
}
