/*
 * Immutable record of a quiz submission result, with its scores, answer counts, feedback and
 * per-question detail.
 */
package com.nexus.desktop.api.dto.quizzes;

import java.util.List;

/**
 * Only submitted is primitive; every other flag and number is boxed, so each one can be null on
 * its own.
 */
public record QuizResultDto(
        boolean submitted,
        String message,
        Boolean resultsVisible,
        String status,
        Double score,
        Double percentage,
        Integer correctCount,
        Integer incorrectCount,
        Integer unansweredCount,
        Integer totalQuestions,
        String submittedAt,
        Boolean isAutoSubmitted,
        String manualFeedback,
        Boolean isPendingGrade,
        List<QuizResultQuestionDto> questions
) {}
