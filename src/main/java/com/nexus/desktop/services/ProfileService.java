/*
 * Passes profile operations for the authenticated user straight to ApiClient: reading and updating
 * the profile, changing the password, reading and writing preferences, and uploading or removing
 * the avatar. Each method is synchronous, holds no state, looks up the ApiClient singleton on
 * every call, and returns the ApiResponse with the body typed to the matching ProfileDtos class.
 * All calls use the client's quiet authenticated variants.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.profile.ProfileDtos;

import java.io.File;
import java.util.Map;

public final class ProfileService {
    private static final ProfileService INSTANCE = new ProfileService();

    public static ProfileService get() {
        return INSTANCE;
    }

    public ApiResponse<ProfileDtos.ProfileDto> getProfile() {
        return ApiClient.get().getAuthenticatedQuiet("/profile", ProfileDtos.ProfileDto.class);
    }

    public ApiResponse<ProfileDtos.ProfileDto> updateProfile(ProfileDtos.ProfileUpdateRequestDto request) {
        return ApiClient.get().putAuthenticatedQuiet("/profile", request, ProfileDtos.ProfileDto.class);
    }

    /**
     * Typed as Void because this endpoint's response carries no profile data for the caller.
     */
    public ApiResponse<Void> updatePassword(ProfileDtos.PasswordUpdateRequestDto request) {
        return ApiClient.get().putAuthenticatedQuiet("/profile/password", request, Void.class);
    }

    public ApiResponse<ProfileDtos.PreferenceDto> getPreferences() {
        return ApiClient.get().getAuthenticatedQuiet("/profile/preferences", ProfileDtos.PreferenceDto.class);
    }

    public ApiResponse<ProfileDtos.PreferenceDto> updatePreferences(ProfileDtos.PreferenceDto request) {
        return ApiClient.get().putAuthenticatedQuiet("/profile/preferences", request, ProfileDtos.PreferenceDto.class);
    }

    public ApiResponse<ProfileDtos.ProfileDto> uploadAvatar(File imageFile) {
        // Sends a multipart request with no extra form fields and the image under the part name
        // "avatar"; the response is the updated profile.
        return ApiClient.get().postMultipartAuthenticatedQuiet("/profile/avatar", Map.of(), "avatar", imageFile, ProfileDtos.ProfileDto.class);
    }

    public ApiResponse<ProfileDtos.ProfileDto> removeAvatar() {
        return ApiClient.get().deleteAuthenticatedQuiet("/profile/avatar", ProfileDtos.ProfileDto.class);
    }
}
