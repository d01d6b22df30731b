/*
 * Runs a text search through the authenticated quiet GET on ApiClient and returns the result list
 * wrapped in SearchResultEnvelope.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class SearchService {
    private static final SearchService INSTANCE = new SearchService(ApiClient.get());

    private final ApiClient api;

    public SearchService(ApiClient api) {
        this.api = api;
    }

    public static SearchService get() {
        return INSTANCE;
    }

    public ApiResponse<SearchResultEnvelope> search(String query) {
        // Form-encodes the query as UTF-8, so "linear algebra" becomes "linear+algebra". A null
        // query throws NullPointerException here, before any request is made.
        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8);
        return api.getAuthenticatedQuiet("/search?q=" + encoded, SearchResultEnvelope.class);
    }

    public record SearchResultEnvelope(List<SearchResultDto> data) {}

    public record SearchResultDto(long id, String title, String status, Long groupId, String updatedAt) {}
}
