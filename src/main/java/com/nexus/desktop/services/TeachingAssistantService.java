/*
 * Fetches the teaching assistant panel with an authenticated GET, optionally asking the server to
 * rebuild it through a query flag.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.analytics.TeachingAssistantDto;

/** Fetches the Teaching Assistant intelligence bundle from the API. */
public final class TeachingAssistantService {

    private static final TeachingAssistantService INSTANCE = new TeachingAssistantService();

    public static TeachingAssistantService get() {
        return INSTANCE;
    }

    public ApiResponse<TeachingAssistantDto> getPanel() {
        return getPanel(false);
    }

    public ApiResponse<TeachingAssistantDto> getPanel(boolean refresh) {
        // For example, refresh=true requests /recommendations/teaching-assistant?refresh=1, while
        // false (which the no-argument overload passes) sends the bare path.
        String path = "/recommendations/teaching-assistant" + (refresh ? "?refresh=1" : "");
        return ApiClient.get().getAuthenticatedQuiet(path, TeachingAssistantDto.class);
    }
}
