package com.nexus.desktop.services;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;

/**
 * Topic PDF export, share-url retrieval and copy-link logging:
 *
 * <pre>
 *   GET  /topics/{topic}/export-pdf            → raw bytes
 *   GET  /topics/{topic}/share/{platform}      → { url, status }
 *   POST /topics/{topic}/share/copy-link       → { url, status }
 * </pre>
 *
 * <p>Share URLs are never constructed locally; they come from the server.
 */
public final class TopicShareService {

    private static final TopicShareService INSTANCE =
            new TopicShareService(ApiClient.get());

    private final ApiClient api;

    public TopicShareService(ApiClient api) {
        this.api = api;
    }

    public static TopicShareService get() {
        return INSTANCE;
    }

    /** GET {@code /topics/{topicId}/export-pdf}. Returns the raw PDF bytes. */
    public ApiResponse<byte[]> exportPdf(long topicId) {
        // The bytes are passed back unchanged; nothing here checks that they are actually a PDF.
        return api.downloadBytesAuthenticatedQuiet("/topics/" + topicId + "/export-pdf");
    }

    /** Share-url envelope returned by both share calls. */
    public record ShareUrlResult(String url, String status) { }

    /** GET {@code /topics/{topicId}/share/{platform}}. */
    public ApiResponse<ShareUrlResult> share(long topicId, String platform) {
        // platform is appended to the path without encoding, so it must already be a path-safe
        // segment.
        return api.getAuthenticatedQuiet(
                "/topics/" + topicId + "/share/" + platform,
                ShareUrlResult.class);
    }

    /** POST {@code /topics/{topicId}/share/copy-link}. */
    public ApiResponse<ShareUrlResult> logCopyLink(long topicId) {
        // Sends no body. The server logs the copy and returns the URL to copy, so no share URL is
        // built on the client.
        return api.postAuthenticatedQuiet(
                "/topics/" + topicId + "/share/copy-link",
                null,
                ShareUrlResult.class);
    }
}
