/*
 * Signs the user in, either with email and password or through a Google device flow, and restores
 * a remembered session at startup. It talks to the server through ApiClient. Every successful path
 * first checks that the server's role value maps to a UserRole, then clears the read caches if the
 * user differs from the cached profile, and only then fills UserSession. Whether the token is
 * written to TokenStorage depends on AppConfig's remember-me setting. Logout clears the server
 * session, the stored token, the memory session and the caches.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.DevicePollResponseDto;
import com.nexus.desktop.api.dto.DeviceStartResponseDto;
import com.nexus.desktop.api.dto.LoginRequestDto;
import com.nexus.desktop.api.dto.LoginResponseDto;
import com.nexus.desktop.api.dto.UserDto;
import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.models.AuthResult;
import com.nexus.desktop.models.UserRole;
import com.nexus.desktop.models.UserSession;

import java.util.Optional;

import javafx.concurrent.Task;

/**
 * Authenticates with the server, persists optional session token, restores remembered sessions,
 * and clears cached read data when the signed-in user changes.
 */
public final class AuthService {

    /**
     * Created at class load, which also fetches the ApiClient singleton.
     */
    private static final AuthService INSTANCE = new AuthService();

    private final ApiClient apiClient;

    private AuthService() {
        this.apiClient = ApiClient.get();
    }

    public static AuthService get() {
        return INSTANCE;
    }

    /** Logs in a user and stores the session in memory. */
    public AuthResult login(String email, String password, boolean rememberMe) {
        ApiResponse<LoginResponseDto> response =
                apiClient.post("/login", new LoginRequestDto(email, password), LoginResponseDto.class);

        if (response.isSuccess()) {
            LoginResponseDto dto = response.getBody();
            // An unrecognized role fails before any cache, session or storage change, so the
            // previous state is left as it was.
            Optional<UserRole> role = UserRole.fromApiValue(dto.user().role());
            if (role.isEmpty()) {
                return AuthResult.failure("We couldn't recognize this account's role. Please contact support.");
            }
            // Runs before populate, so a different user's cached data is removed before the new
            // session becomes visible.
            clearCacheIfDifferentUser(dto.user().id());
            UserSession.get().populate(
                    dto.token(),
                    dto.user().id(),
                    dto.user().name(),
                    dto.user().email(),
                    dto.user().avatarUrl(),
                    role.get()
            );
            // The token is stored only when both the user's choice and the app config allow it.
            // Otherwise any previously stored token is cleared, so an older remembered login is
            // not reused.
            if (rememberMe && AppConfig.get().isRememberMeEnabled()) {
                TokenStorage.get().save(dto.token());
            } else {
                TokenStorage.get().clear();
            }
            return AuthResult.success(role.get());
        }

        // Separate from a failed login so the UI can show an offline message instead of a
        // credentials error.
        if (response.isNetworkError()) {
            return AuthResult.offline("Can't reach Nexus right now. Check your connection.");
        }
        // Both 401 and 422 are shown as wrong credentials.
        if (response.getStatusCode() == 401 || response.getStatusCode() == 422) {
            return AuthResult.failure("Incorrect email or password.");
        }
        // A 403 with a server message passes that text through. A 403 without one falls through to
        // the generic message.
        if (response.getStatusCode() == 403 && response.getErrorMessage() != null) {
            return AuthResult.failure(response.getErrorMessage());
        }
        if (response.getStatusCode() == 429) {
            // Any other status, and a 2xx that is not counted as success, gets the generic
            // message.
            return AuthResult.failure("Too many attempts. Please wait a minute and try again.");
        }
        return AuthResult.failure("Something went wrong. Please try again.");
    }

    /** Starts Google Device Authorization (browser sign-in flow). */
    public ApiResponse<com.nexus.desktop.api.dto.DeviceStartResponseDto> startGoogleDeviceAuth() {
        // Sent with a null body, so the request carries no JSON.
        return apiClient.post("/desktop/google/start", null,
                com.nexus.desktop.api.dto.DeviceStartResponseDto.class);
    }

    /** Polls the server once for the state of the Google sign-in. */
    public ApiResponse<com.nexus.desktop.api.dto.DevicePollResponseDto> pollGoogleDeviceAuth(String deviceCode) {
        // The device code is appended to the query string exactly as given.
        return apiClient.get("/desktop/google/poll?device_code=" + deviceCode,
                com.nexus.desktop.api.dto.DevicePollResponseDto.class);
    }

    /** Stores session after Google device polling returns a token. */
    public AuthResult completeGoogleDeviceAuth(com.nexus.desktop.api.dto.DevicePollResponseDto poll) {
        // Reads the token and user from the poll reply, so this method expects the poll to have
        // already returned both.
        Optional<UserRole> role = UserRole.fromApiValue(poll.user().role());
        if (role.isEmpty()) {
            return AuthResult.failure("We couldn't recognize this account's role. Please contact support.");
        }
        clearCacheIfDifferentUser(poll.user().id());
        UserSession.get().populate(
                poll.token(),
                poll.user().id(),
                poll.user().name(),
                poll.user().email(),
                poll.user().avatarUrl(),
                role.get()
        );
        // Unlike login, nothing is cleared when remember-me is disabled, and there is no per-user
        // choice here.
        if (AppConfig.get().isRememberMeEnabled()) {
            TokenStorage.get().save(poll.token());
        }
        return AuthResult.success(role.get());
    }

    /** Logs out on the server, clears session, stored tokens, and local read caches. */
    public void logout() {
        // The server result is not checked; the local session, token and caches are cleared in
        // every case.
        apiClient.postAuthenticatedQuiet("/logout", null, Void.class);
        TokenStorage.get().clear();
        UserSession.get().clear();
        CacheService.get().clearAllReadCaches();
    }

    /**
     * Wraps restoreSession in a JavaFX Task so it can run off the UI thread. The outcome is the
     * Task's value.
     */
    public Task<RestoreResult> restoreSessionTask() {
        return new Task<>() {
            @Override
            protected RestoreResult call() {
                return restoreSession();
            }
        };
    }

    private RestoreResult restoreSession() {
        if (!AppConfig.get().isRememberMeEnabled()) {
            // With remember-me disabled, nothing is read from storage and memory is left
            // untouched.
            return RestoreResult.notRestored();
        }
        Optional<String> token = TokenStorage.get().load();
        if (token.isEmpty()) {
            return RestoreResult.notRestored();
        }

        // Sets only the token so the /user call is authenticated. Any failure below clears memory,
        // and any failure other than a network error also clears storage, so a rejected token is
        // not retried on the next start.
        UserSession.get().setTokenOnly(token.get());
        // A quiet call, so a failure here is reported only through the response.
        ApiResponse<UserDto> response = apiClient.getAuthenticatedQuiet("/user", UserDto.class);
        if (!response.isSuccess()) {
            UserSession.get().clear();
            if (!response.isNetworkError()) {
                TokenStorage.get().clear();
            }
            return RestoreResult.notRestored();
        }

        // From here on the stored token is kept. It is reused unchanged in populate.
        UserDto user = response.getBody();
        Optional<UserRole> role = UserRole.fromApiValue(user.role());
        // An unknown role clears both memory and storage, so the same token is not tried again on
        // the next start.
        if (role.isEmpty()) {
            UserSession.get().clear();
            TokenStorage.get().clear();
            return RestoreResult.notRestored();
        }
        clearCacheIfDifferentUser(user.id());
        UserSession.get().populate(token.get(), user.id(), user.name(), user.email(), user.avatarUrl(), role.get());
        return RestoreResult.restored(role.get());
    }

    /** Clears all read caches when the server returns a different user than the local cache snapshot. */
    private void clearCacheIfDifferentUser(long authenticatedUserId) {
        // Nothing is cleared when no profile is cached or when the cached server id matches.
        // Example: cached id 7 and signed-in id 9 clears everything, while 7 and 7 keeps the
        // cache.
        CacheService.get().getCachedUserProfile()
                .filter(cached -> cached.serverUserId() != authenticatedUserId)
                .ifPresent(cached -> CacheService.get().clearAllReadCaches());
    }

    /** Outcome of a remember-me restore attempt. */
    public record RestoreResult(boolean restored, UserRole role) {
        /**
         * role is non-null only for a restored session. notRestored always carries a null role.
         */
        public static RestoreResult restored(UserRole role) {
            return new RestoreResult(true, role);
        }

        public static RestoreResult notRestored() {
            return new RestoreResult(false, null);
        }
    }
}
