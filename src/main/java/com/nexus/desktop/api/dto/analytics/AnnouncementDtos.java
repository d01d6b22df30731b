/*
 * Groups the announcement request, reply envelope and reply records as nested types of one holder
 * class.
 */
package com.nexus.desktop.api.dto.analytics;

/** DTOs for announcement requests and responses. */
public final class AnnouncementDtos {
    /**
     * The private constructor keeps the holder class from being instantiated.
     */
    private AnnouncementDtos() {}

    public record AnnouncementRequestDto(String title, String message) {}

    public record AnnouncementResponseEnvelope(AnnouncementResponseDto data) {}

    public record AnnouncementResponseDto(
            long id,
            String title,
            String message,
            int recipientCount,
            String createdAt
    ) {}
}
