/*
 * Immutable record of one answered question and its options.
 */
package com.nexus.desktop.api.dto.quizzes;

import java.util.List;

/**
 * yourAnswer is typed Object, so it can hold an answer of any shape.
 */
public record QuizResultQuestionDto(
        long id,
        String prompt,
        String type,
        Object yourAnswer,
        List<QuizResultOptionDto> options
) {}
