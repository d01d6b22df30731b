package com.nexus.desktop.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nexus.desktop.api.dto.ErrorResponseDto;
import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.models.UserSession;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

/**
 * Thin wrapper around {@link HttpClient}. Centralizes base URL, timeouts, JSON
 * serialization, JWT injection, and HTTP error handling.
 *
 * <p>Singleton. All methods are safe to call from any thread, but the
 * {@link #sessionExpiredHandler} is always invoked on the JavaFX Application
 * Thread (via {@link Platform#runLater} when needed).
 *
 * <p>None of the public methods throw checked exceptions — failures are
 * captured as {@link ApiResponse} variants so callers can branch explicitly.
 */
public final class ApiClient {

    /**
     * Eager singleton: AppConfig is read once, when the class is first loaded, so later config
     * changes do not reach this client.
     */
    private static final System.Logger LOG = System.getLogger(ApiClient.class.getName());
    private static final ApiClient INSTANCE = new ApiClient();

    private final HttpClient httpClient;
    private final String baseUrl;
    private final String rootUrl;
    private final Duration requestTimeout;

    /**
     * Volatile so a handler registered on one thread is seen by request threads that read it in
     * handleSessionExpired.
     */
    private volatile Runnable sessionExpiredHandler;

    private ApiClient() {
        AppConfig config = AppConfig.get();
        this.baseUrl = trimTrailingSlash(config.getBaseUrl());
        this.rootUrl = trimTrailingSlash(config.getWebUrl());
        this.requestTimeout = Duration.ofSeconds(config.getTimeoutSeconds());
        // The same duration limits both connecting and each whole request (see the per-request
        // timeout below).
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(requestTimeout)
            .build();
    }

    public static ApiClient get() {
        return INSTANCE;
    }

    /**
     * Registers a callback invoked when the server responds with 401/403 to
     * a non-quiet authenticated request, after the local session and stored
     * token have been cleared. Called on the JavaFX Application Thread.
     */
    public void setSessionExpiredHandler(Runnable handler) {
        this.sessionExpiredHandler = handler;
    }

    // =====================================================================
    // Public verbs
    // =====================================================================

    public <T> ApiResponse<T> post(String path, Object body, Class<T> responseType) {
        return send("POST", path, body, responseType, false, false);
    }

    public <T> ApiResponse<T> get(String path, Class<T> responseType) {
        return send("GET", path, null, responseType, false, false);
    }

    public <T> ApiResponse<T> getAuthenticated(String path, Class<T> responseType) {
        return send("GET", path, null, responseType, true, true);
    }

    public <T> ApiResponse<T> postAuthenticated(String path, Object body, Class<T> responseType) {
        return send("POST", path, body, responseType, true, true);
    }

    /**
     * Like {@link #getAuthenticated} but never invokes the
     * {@link #setSessionExpiredHandler session-expired handler} on 401/403.
     * Returns {@link ApiResponse#unauthorized} without logging out.
     */
    public <T> ApiResponse<T> getAuthenticatedQuiet(String path, Class<T> responseType) {
        return send("GET", path, null, responseType, true, false);
    }

    /** Quiet variant of {@link #postAuthenticated}. See {@link #getAuthenticatedQuiet}. */
    public <T> ApiResponse<T> postAuthenticatedQuiet(String path, Object body, Class<T> responseType) {
        return send("POST", path, body, responseType, true, false);
    }

    /** Quiet authenticated DELETE. See {@link #getAuthenticatedQuiet}. */
    public <T> ApiResponse<T> deleteAuthenticatedQuiet(String path, Class<T> responseType) {
        return send("DELETE", path, null, responseType, true, false);
    }

    /** Authenticated PUT — mirrors {@link #postAuthenticatedQuiet} for updates. */
    public <T> ApiResponse<T> putAuthenticatedQuiet(String path, Object body, Class<T> responseType) {
        return send("PUT", path, body, responseType, true, false);
    }

    /** Authenticated PATCH — mirrors {@link #postAuthenticatedQuiet} for partial updates. */
    public <T> ApiResponse<T> patchAuthenticatedQuiet(String path, Object body, Class<T> responseType) {
        return send("PATCH", path, body, responseType, true, false);
    }

    /**
     * Quiet authenticated JSON POST against the configured web root URL
     * instead of the API base URL. See {@link #getAuthenticatedQuiet}.
     */
    public <T> ApiResponse<T> postAuthenticatedQuietAtRoot(
        String path,
        Object body,
        Class<T> responseType
    ) {
        return send("POST", path, body, responseType, true, false, rootUrl);
    }

    /**
     * Downloads an authenticated resource as raw bytes (e.g. an exported file)
     * rather than parsing a JSON body. Quiet — never invokes the
     * session-expired handler. See {@link #getAuthenticatedQuiet}.
     */
    public ApiResponse<byte[]> downloadBytesAuthenticatedQuiet(String path) {
        // A missing token short-circuits to 401 without sending anything and without clearing the
        // session.
        String token = UserSession.get().getToken();
        if (token == null) {
            return ApiResponse.unauthorized(401);
        }
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + normalizePath(path)))
            .timeout(requestTimeout)
            .header("Authorization", "Bearer " + token)
            .GET()
            .build();
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "GET " + path + " -> network error (binary).");
            return ApiResponse.networkError("Can't reach Nexus right now. Check your connection.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ApiResponse.networkError("The request was interrupted.");
        }
        int status = response.statusCode();
        // Unlike send, this path never clears the session or calls the handler on 401/403.
        if (status == 401 || status == 403) {
            return ApiResponse.unauthorized(status);
        }
        // Non-2xx download bodies are not parsed for a server message; callers always get this
        // fixed text.
        if (status < 200 || status >= 300) {
            return ApiResponse.httpError(status, "Could not download the file.");
        }
        return ApiResponse.success(status, response.body());
    }

    /**
     * Quiet authenticated multipart POST with a <b>single</b> file part.
     * Delegates to the multi-file overload with no extra file parts.
     */
    public <T> ApiResponse<T> postMultipartAuthenticatedQuiet(
        String path,
        Map<String, String> textFields,
        String fileFieldName,
        File file,
        Class<T> responseType
    ) {
        List<FilePart> extraFiles = List.of();
        return postMultipartAuthenticatedQuiet(
            path, textFields, fileFieldName, file, extraFiles, responseType
        );
    }

    /**
     * Quiet authenticated multipart POST with one optional file part plus any
     * number of additional named file parts. Mirrors the bearer-token,
     * snake_case-parsed behavior of {@link #postAuthenticatedQuiet} but swaps
     * the request body for multipart.
     *
     * @param textFields  plain text form fields, written in the map's
     *                    iteration order.
     * @param fileFieldName  the form field name for the single {@code file}
     *                       part.
     * @param file        the file to upload; skipped when {@code null}.
     * @param extraFiles  any additional named file parts. Each is appended in
     *                    order after the single {@code file} part. May be
     *                    empty or {@code null}.
     * @param responseType  the DTO class the 2xx JSON body is parsed into.
     */
    public <T> ApiResponse<T> postMultipartAuthenticatedQuiet(
        String path,
        Map<String, String> textFields,
        String fileFieldName,
        File file,
        List<FilePart> extraFiles,
        Class<T> responseType
    ) {
        String token = UserSession.get().getToken();
        if (token == null) {
            return ApiResponse.unauthorized(401);
        }
        // Boundary is taken from the clock at call time and must match the Content-Type header
        // below.
        String boundary = "NexusBoundary" + System.currentTimeMillis();

        HttpRequest.BodyPublisher bodyPublisher;
        try {
            // A null extraFiles is passed on as an empty list.
            bodyPublisher = buildMultipartBody(boundary, textFields, fileFieldName, file,
                extraFiles == null ? List.of() : extraFiles);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "POST " + path + " -> failed to read file for upload.");
            // Status 0 marks a failure that never reached the server.
            return ApiResponse.httpError(0, "Could not read the file to upload.");
        }

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + normalizePath(path)))
            .timeout(requestTimeout)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + token)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(bodyPublisher)
            .build();

        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "POST " + path + " -> network error (upload).");
            return ApiResponse.networkError("Can't reach Nexus right now. Check your connection.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ApiResponse.networkError("The request was interrupted.");
        }

        int status = response.statusCode();
        LOG.log(System.Logger.Level.INFO, "POST " + path + " -> " + status + " (upload)");

        // Quiet by design: 401/403 returns unauthorized with the session left intact.
        if (status == 401 || status == 403) {
            return ApiResponse.unauthorized(status);
        }
        if (status < 200 || status >= 300) {
            return ApiResponse.httpError(status, extractErrorMessage(response.body()));
        }
        // As in send, Void.class skips parsing. Otherwise an empty or unparsable 2xx body becomes a
        // network error, so the real status code is not reported.
        if (responseType == Void.class) {
            return ApiResponse.success(status, null);
        }
        T parsed = parseBody(response.body(), responseType);
        if (parsed == null) {
            return ApiResponse.networkError("Unexpected response from the server.");
        }
        return ApiResponse.success(status, parsed);
    }

    /**
     * One file part of a multipart/form-data upload: the form field name
     * plus the file itself.
     */
    public record FilePart(String fieldName, File file) {
        /**
         * The compact constructor rejects a blank field name or null file, so every constructed
         * FilePart can be written as a part.
         */
        public FilePart {
            if (fieldName == null || fieldName.isBlank()) {
                throw new IllegalArgumentException("fieldName is required");
            }
            if (file == null) {
                throw new IllegalArgumentException("file is required");
            }
        }
    }

    /**
     * Assembles a multipart/form-data body: text fields, then one {@code file}
     * part (optional), then any {@link FilePart extra file parts} in order.
     */
    private HttpRequest.BodyPublisher buildMultipartBody(
        String boundary,
        Map<String, String> textFields,
        String fileFieldName,
        File file,
        List<FilePart> extraFiles
    ) throws IOException {
        List<byte[]> byteArrays = new ArrayList<>();
        String lineBreak = "\r\n";

        // textFields must not be null; pass an empty map for none. Parts follow the map's
        // iteration order.
        for (Map.Entry<String, String> entry : textFields.entrySet()) {
            String part = "--" + boundary + lineBreak
                + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineBreak
                + lineBreak
                + entry.getValue() + lineBreak;
            byteArrays.add(part.getBytes(StandardCharsets.UTF_8));
        }

        if (file != null) {
            appendFilePart(byteArrays, boundary, lineBreak, fileFieldName, file);
        }
        if (extraFiles != null) {
            for (FilePart part : extraFiles) {
                // Null entries in the list are skipped.
                if (part != null && part.file() != null) {
                    appendFilePart(byteArrays, boundary, lineBreak, part.fieldName(), part.file());
                }
            }
        }

        // The closing delimiter "--boundary--" ends the body; without it the server sees a
        // truncated form.
        byteArrays.add(("--" + boundary + "--" + lineBreak).getBytes(StandardCharsets.UTF_8));
        // Chunks are sent in list order, so part order on the wire matches the order of the adds
        // above.
        return HttpRequest.BodyPublishers.ofByteArrays(byteArrays);
    }

    private void appendFilePart(
        List<byte[]> byteArrays,
        String boundary,
        String lineBreak,
        String fieldName,
        File file
    ) throws IOException {
        String fileHeader = "--" + boundary + lineBreak
            + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + lineBreak
            + "Content-Type: " + guessContentType(file) + lineBreak
            + lineBreak;
        byteArrays.add(fileHeader.getBytes(StandardCharsets.UTF_8));
        // The whole file is read into memory; an IOException here reaches the caller, which
        // reports it as a read failure.
        byteArrays.add(Files.readAllBytes(file.toPath()));
        // CRLF after the content is required before the next delimiter line.
        byteArrays.add(lineBreak.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Best-effort MIME type for the file part. Defaults to
     * {@code application/octet-stream} when the type can't be probed.
     */
    private String guessContentType(File file) {
        try {
            String type = Files.probeContentType(file.toPath());
            // probeContentType may return null for unknown types, hence the fallback.
            return type != null ? type : "application/octet-stream";
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    // =====================================================================
    // Internal
    // =====================================================================

    private <T> ApiResponse<T> send(
        String method,
        String path,
        Object body,
        Class<T> responseType,
        boolean authenticated,
        boolean triggerSessionExpiry
    ) {
        return send(method, path, body, responseType, authenticated, triggerSessionExpiry, baseUrl);
    }

    private <T> ApiResponse<T> send(
        String method,
        String path,
        Object body,
        Class<T> responseType,
        boolean authenticated,
        boolean triggerSessionExpiry,
        String base
    ) {
        // The token is only looked up for authenticated calls; a missing one returns 401 without
        // any network call.
        String token = authenticated ? UserSession.get().getToken() : null;
        if (authenticated && token == null) {
            return ApiResponse.unauthorized(401);
        }

        // Without a body the request carries no payload and no Content-Type header.
        HttpRequest.BodyPublisher bodyPublisher = HttpRequest.BodyPublishers.noBody();
        HttpRequest.Builder builder = HttpRequest.newBuilder()
            .uri(URI.create(base + normalizePath(path)))
            .timeout(requestTimeout)
            .header("Accept", "application/json");

        if (body != null) {
            try {
                String json = JsonMapper.get().writeValueAsString(body);
                bodyPublisher = HttpRequest.BodyPublishers.ofString(json);
                builder.header("Content-Type", "application/json");
            } catch (JsonProcessingException e) {
                LOG.log(System.Logger.Level.WARNING, method + " " + path + " -> failed to serialize request body.");
                return ApiResponse.networkError("Something went wrong preparing the request.");
            }
        }

        if (authenticated) {
            builder.header("Authorization", "Bearer " + token);
        }
        // The generic method() call lets PUT, PATCH and DELETE share this path with one body
        // publisher.
        builder.method(method, bodyPublisher);

        HttpResponse<String> response;
        try {
            response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, method + " " + path + " -> network error.");
            return ApiResponse.networkError("Can't reach Nexus right now. Check your connection.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ApiResponse.networkError("The request was interrupted.");
        }

        int status = response.statusCode();
        LOG.log(System.Logger.Level.INFO, method + " " + path + " -> " + status);

        // Only authenticated calls map 401/403 to unauthorized; plain get/post report them as HTTP
        // errors.
        if (authenticated && (status == 401 || status == 403)) {
            if (triggerSessionExpiry) {
                // The session is cleared before returning, so callers already see the logged-out
                // state.
                handleSessionExpired();
            }
            return ApiResponse.unauthorized(status);
        }

        if (status < 200 || status >= 300) {
            return ApiResponse.httpError(status, extractErrorMessage(response.body()));
        }

        // Void.class skips parsing so empty bodies such as 204 count as success with a null body.
        if (responseType == Void.class) {
            return ApiResponse.success(status, null);
        }

        T parsed = parseBody(response.body(), responseType);
        // A blank or unparsable 2xx body is reported as a network error with status -1.
        if (parsed == null) {
            return ApiResponse.networkError("Unexpected response from the server.");
        }
        return ApiResponse.success(status, parsed);
    }

    private void handleSessionExpired() {
        // Session and stored token are cleared on the calling thread before the handler is
        // scheduled.
        UserSession.get().clear();
        TokenStorage.get().clear();
        // Read the volatile field once so the null check and the call use the same handler.
        Runnable handler = sessionExpiredHandler;
        if (handler == null) {
            return;
        }
        // Runs inline on the FX thread; otherwise it is queued, so it may run after this request
        // returns.
        if (Platform.isFxApplicationThread()) {
            handler.run();
        } else {
            Platform.runLater(handler);
        }
    }

    private <T> T parseBody(String body, Class<T> responseType) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return JsonMapper.get().readValue(body, responseType);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "Failed to parse response body as " + responseType.getSimpleName());
            return null;
        }
    }

    /**
     * Returns null when the body is empty or not an ErrorResponseDto, so HTTP_ERROR results may
     * have a null message.
     */
    private String extractErrorMessage(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            ErrorResponseDto error = JsonMapper.get().readValue(body, ErrorResponseDto.class);
            return error.message();
        } catch (IOException ignored) {
            return null;
        }
    }

    private static String normalizePath(String path) {
        // "users" and "/users" both become "/users"; a null path throws NullPointerException.
        return path.startsWith("/") ? path : "/" + path;
    }

    private static String trimTrailingSlash(String url) {
        // Removes at most one slash: "x//" becomes "x/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
