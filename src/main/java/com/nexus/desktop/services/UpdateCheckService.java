package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.VersionInfoDto;
import com.nexus.desktop.config.AppConfig;

import java.util.Optional;

import javafx.concurrent.Task;

/** Checks the server for a newer desktop version on a background Task. */
public final class UpdateCheckService {

    private static final UpdateCheckService INSTANCE = new UpdateCheckService();

    private final ApiClient apiClient;

    private UpdateCheckService() {
        this.apiClient = ApiClient.get();
    }

    public static UpdateCheckService get() {
        return INSTANCE;
    }

    /** Build a Task that probes /desktop/version and returns the info when an update is available. */
    public Task<Optional<VersionInfoDto>> checkForUpdateTask() {
        // A JavaFX Task can only run once, so each call returns a new one. The caller has to start
        // it on a background thread.
        return new Task<>() {
            @Override
            protected Optional<VersionInfoDto> call() {
                return checkForUpdate();
            }
        };
    }

    private Optional<VersionInfoDto> checkForUpdate() {
        ApiResponse<VersionInfoDto> response = apiClient.getAuthenticatedQuiet(
                "/desktop/version", VersionInfoDto.class);
        // Any failure, including offline or authentication errors, is treated as no update
        // available.
        if (!response.isSuccess()) {
            // Any failed request → no update reported.
            return Optional.empty();
        }
        VersionInfoDto latest = response.getBody();
        if (latest == null || latest.version() == null || latest.version().isBlank()) {
            return Optional.empty();
        }
        // The current version must be non-null, or stripBuildTag throws and the Task fails.
        String current = AppConfig.get().getAppVersion();
        if (isNewer(current, latest.version())) {
            return Optional.of(latest);
        }
        return Optional.empty();
    }

    /**
     * Compare versions like 1.0.0 vs 1.0.1 part-wise. Strips trailing build tags
     * (e.g. {@code 1.0.0-build7} → {@code 1.0.0}); non-numeric segments are treated
     * as zero and missing segments count as zero.
     */
    private static boolean isNewer(String current, String latest) {
        String c = stripBuildTag(current);
        String l = stripBuildTag(latest);
        // Segments are compared as numbers, not text. 1.10 is newer than 1.2 because 10 is greater
        // than 2.
        String[] cp = c.split("\\.");
        String[] lp = l.split("\\.");
        // Missing segments count as 0, so 1.0 and 1.0.0 are equal and neither is newer.
        int segments = Math.max(cp.length, lp.length);
        for (int i = 0; i < segments; i++) {
            int cv = i < cp.length ? parseSegment(cp[i]) : 0;
            int lv = i < lp.length ? parseSegment(lp[i]) : 0;
            if (lv != cv) {
                return lv > cv;
            }
        }
        // Equal versions report no update.
        return false;
    }

    private static String stripBuildTag(String version) {
        // Everything from the first dash onward is dropped, so 1.0.0-beta and 1.0.0 compare as
        // equal.
        int dash = version.indexOf('-');
        return dash >= 0 ? version.substring(0, dash) : version;
    }

    private static int parseSegment(String segment) {
        try {
            // Non-numeric text, and numbers beyond the int range, both become 0. For example, 1.x
            // compares as 1.0.
            return Integer.parseInt(segment.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
