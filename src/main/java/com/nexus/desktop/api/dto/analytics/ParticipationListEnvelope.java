/*
 * List of participation rows, each holding a user id and group id with boxed Double scores that
 * may be null.
 */
package com.nexus.desktop.api.dto.analytics;

import java.util.List;

public record ParticipationListEnvelope(List<ParticipationRowDto> data) {
    public record ParticipationRowDto(
            long userId,
            String userName,
            long groupId,
            Double score,
            Double postsScore,
            Double repliesScore,
            Double quizScore,
            String computedAt
    ) {
    }
}
