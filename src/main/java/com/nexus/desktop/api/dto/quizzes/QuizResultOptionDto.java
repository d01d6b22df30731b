/*
 * Immutable record of one answer option and whether it is correct.
 */
package com.nexus.desktop.api.dto.quizzes;

public record QuizResultOptionDto(long id, String text, boolean isCorrect) {}
