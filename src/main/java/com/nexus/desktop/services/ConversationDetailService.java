/*
 * Fetches one conversation's summary through ApiClient. The reply is wrapped in a JSON envelope,
 * so it is parsed into a private record and its data field is returned as the body. Non-success
 * replies are rebuilt as ApiResponse values of the same kind.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.messages.ConversationSummaryDto;

/** Loads conversation metadata from the desktop messaging endpoint. */
public final class ConversationDetailService {

    private static final ConversationDetailService INSTANCE = new ConversationDetailService(ApiClient.get());

    private final ApiClient api;

    public ConversationDetailService(ApiClient api) {
        this.api = api;
    }

    public static ConversationDetailService get() {
        return INSTANCE;
    }

    public ApiResponse<ConversationSummaryDto> getConversation(long conversationId) {
        // Quiet authenticated GET; the conversation id goes straight into the path.
        ApiResponse<ConversationDetailEnvelope> response =
                api.getAuthenticatedQuiet(
                        "/desktop/conversations/" + conversationId,
                        ConversationDetailEnvelope.class);
        if (!response.isSuccess()) {
            // Maps each failure kind to the matching factory. A SUCCESS kind on a response that is
            // not a success is reported as a network error.
            return switch (response.getKind()) {
                case NETWORK_ERROR -> ApiResponse.networkError(response.getErrorMessage());
                case UNAUTHORIZED -> ApiResponse.unauthorized(response.getStatusCode());
                case HTTP_ERROR -> ApiResponse.httpError(response.getStatusCode(), response.getErrorMessage());
                case SUCCESS -> ApiResponse.networkError("Unexpected conversation response.");
            };
        }
        // Unwraps the envelope. The body is null when the reply had no data field.
        return ApiResponse.success(response.getStatusCode(), response.getBody().data());
    }

    /**
     * Matches the reply's shape, {"data": {...}}, so the summary can be parsed without a separate
     * DTO type.
     */
    private record ConversationDetailEnvelope(ConversationSummaryDto data) {
    }
}
