/*
 * Groups immutable records for a user profile, its student and lecturer details, requests to
 * change the profile or the password, and privacy and notification preferences. The outer class
 * only namespaces these nested records. ProfileDto nests the student and lecturer parts as
 * separate records, while ProfileUpdateRequestDto flattens fields from both into one request.
 */
package com.nexus.desktop.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonInclude;

public final class ProfileDtos {
    /**
     * Private, so the holder class is never instantiated.
     */
    private ProfileDtos() {}

    /**
     * The student and lecturer components are plain references, so either may be null.
     */
    public record ProfileDto(
            long id,
            String name,
            String username,
            String email,
            String role,
            String bio,
            String location,
            String timezone,
            String locale,
            String dateOfBirth,
            String avatarUrl,
            String initials,
            String displayId,
            boolean emailVerified,
            boolean isVerified,
            StudentProfileDto student,
            LecturerProfileDto lecturer
    ) {}

    /**
     * yearOfStudy is a boxed Integer, so an absent year is null rather than zero.
     */
    public record StudentProfileDto(
            String course,
            String university,
            Integer yearOfStudy,
            String contactPhone
    ) {}

    public record LecturerProfileDto(
            String qualification,
            String university,
            String professionalTitle,
            String expertise,
            String publications,
            String industryExperience,
            String awards,
            String speakingEngagements
    ) {}

    /**
     * NON_NULL makes Jackson leave out null components when serialising, so a request that fills
     * in only the changed fields sends just those. Because yearOfStudy is boxed, it can be left
     * out the same way.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record ProfileUpdateRequestDto(
            String name,
            String email,
            String username,
            String location,
            String timezone,
            String locale,
            String bio,
            String dateOfBirth,
            String course,
            Integer yearOfStudy,
            String qualification,
            String university,
            String contactPhone,
            String professionalTitle,
            String expertise,
            String publications,
            String industryExperience,
            String awards,
            String speakingEngagements
    ) {}

    /**
     * Carries the new password twice, as password and passwordConfirmation, beside the current
     * one.
     */
    public record PasswordUpdateRequestDto(
            String currentPassword,
            String password,
            String passwordConfirmation
    ) {}

    /**
     * The flags are primitive booleans and cannot be null; only profileVisibility can.
     */
    public record PreferenceDto(
            String profileVisibility,
            boolean showEmail,
            boolean showPhone,
            boolean showOnlineStatus,
            boolean notifyEmailContact,
            boolean notifyEmailMessage,
            boolean notifyEmailAnnouncement,
            boolean notifyBrowser
    ) {}
}
