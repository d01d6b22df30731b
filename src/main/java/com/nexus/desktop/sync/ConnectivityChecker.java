package com.nexus.desktop.sync;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.UserDto;
import com.nexus.desktop.models.UserSession;

/**
 * Answers whether the API is reachable right now, by sending a quiet
 * authenticated {@code GET /user} through {@link ApiClient}.
 */
public final class ConnectivityChecker {

    private static final ConnectivityChecker INSTANCE = new ConnectivityChecker();

    private ConnectivityChecker() {}

    public static ConnectivityChecker get() {
        return INSTANCE;
    }

    /**
     * @return {@code true} if the API responded at the network level (any
     * status code); {@code false} on a network error or when no user is
     * authenticated.
     */
    public boolean isOnline() {
        // Without a session the probe is skipped and the API counts as offline, even if the server
        // is reachable.
        if (!UserSession.get().isAuthenticated()) {
            // Unauthenticated: nothing meaningful to probe against here.
            return false;
        }
        ApiResponse<UserDto> response = ApiClient.get()
                .getAuthenticatedQuiet(SyncEndpoints.CURRENT_USER, UserDto.class);
        // Any HTTP status, including 401 or 500, counts as online. Only a network-level failure
        // counts as offline.
        return !response.isNetworkError();
    }
}
