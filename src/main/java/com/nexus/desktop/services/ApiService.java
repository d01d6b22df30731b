/*
 * Sends every backend request for the desktop app and turns each reply into an ApiResult. One
 * instance is built when the class loads, using the base URL and timeout from AppConfig, so
 * AppConfig must be ready before the first call to get(). The JSON verbs all go through send: it
 * reads the bearer token from UserSession, serializes the body with JsonMapper, builds the request
 * with baseRequest and passes the reply to handleResponse, which sorts it by status. A 401 clears
 * TokenStorage and UserSession and shows the login scene, a 5xx shows an error alert, and both of
 * these UI steps run later on the JavaFX thread. Each status line and each error is appended to a
 * local log file.
 */
package com.nexus.desktop.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.auth.TokenStorage;
import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.ui.Dialogs;
import com.nexus.desktop.ui.SceneManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * Central HTTP client for all backend communication using the JDK {@link HttpClient}.
 * <p>
 * {@link #uploadAvatar(String, Path)} performs avatar uploads as {@code multipart/form-data}.
 * Every outbound request is authenticated with the active {@link com.nexus.desktop.models.UserSession}
 * bearer token. On HTTP 401 the service clears the session and redirects to
 * {@link SceneManager#showLoginWithNotice(String)}.
 * Network failures are returned as {@link ApiResult#networkError(String)} without exposing stack traces.
 * Errors are written to a local log file and the system {@link System.Logger}.
 */
public final class ApiService {

    /**
     * Receives every error passed to logError, and the warning logged when the log file itself
     * cannot be written.
     */
    private static final System.Logger LOG = System.getLogger(ApiService.class.getName());
    /**
     * Built during class initialization, so the constructor reads AppConfig at that moment.
     */
    private static final ApiService INSTANCE = new ApiService();

    /**
     * One client is shared by all requests. It follows normal redirects and uses the configured
     * timeout as its connect timeout.
     */
    private final HttpClient client;
    /**
     * Stored without a trailing slash so that baseRequest can append a path that normalize has
     * given a leading slash.
     */
    private final String baseUrl;
    /**
     * Used twice: as the client's connect timeout and as the timeout of each request in
     * baseRequest.
     */
    private final Duration timeout;
    private final Path logFile;

    private ApiService() {
        AppConfig config = AppConfig.get();
        // Example: a base ending in "/api/" is stored as ".../api". A later path "user" is
        // normalized to "/user", giving ".../api/user".
        this.baseUrl = trimTrailingSlash(config.getBaseUrl());
        this.timeout = Duration.ofSeconds(config.getTimeoutSeconds());
        this.client = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Resolved once here. logLine creates the parent directories when it writes.
        this.logFile = resolveLogFile();
    }

    public static ApiService get() {
        return INSTANCE;
    }

    /** Performs a GET request and parses the response into {@code JsonNode}. */
    public ApiResult<JsonNode> get(String path) {
        return send("GET", path, null, JsonNode.class);
    }

    /** Performs a POST request with an optional JSON body and parses the response into {@code JsonNode}. */
    public ApiResult<JsonNode> post(String path, Object body) {
        return send("POST", path, body, JsonNode.class);
    }

    /** Performs a PUT request with an optional JSON body and parses the response into {@code JsonNode}. */
    public ApiResult<JsonNode> put(String path, Object body) {
        return send("PUT", path, body, JsonNode.class);
    }

    /** Performs a DELETE request. Succeeds on any 2xx status; the body is not read. */
    public ApiResult<Void> delete(String path) {
        return send("DELETE", path, null, Void.class);
    }

    /** Performs a PATCH request with an optional JSON body and parses the response into {@code JsonNode}. */
    public ApiResult<JsonNode> patch(String path, Object body) {
        return send("PATCH", path, body, JsonNode.class);
    }

    /**
     * Uploads a profile avatar as multipart form data. On success {@code body} contains the JSON response.
     */
    public ApiResult<JsonNode> uploadAvatar(String path, Path avatarFile) {
        // A missing or blank token returns unauthorized without contacting the server and without
        // the session clearing that a server 401 triggers.
        String token = UserSession.get().getToken();
        if (token == null || token.isBlank()) {
            return ApiResult.unauthorized(401);
        }

        try {
            // Includes System.nanoTime(), so each upload gets a different boundary string.
            String boundary = "NexusDesktop" + System.nanoTime();
            byte[] fileBytes;
            try {
                // Reads the whole file into memory. A read failure returns status 0 and the
                // request is never sent.
                fileBytes = Files.readAllBytes(avatarFile);
            } catch (IOException e) {
                logError("POST " + path + " avatar file read failed", e);
                return ApiResult.failure(0, "Could not read avatar file.");
            }
            // Opens the single multipart part: the boundary line, then a form field named "avatar"
            // carrying the file's own name, then a blank line before the raw bytes.
            String header = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"avatar\"; filename=\""
                    + avatarFile.getFileName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            // The closing delimiter is the boundary followed by "--".
            String footer = "\r\n--" + boundary + "--\r\n";

            // The publisher sends the three arrays in list order: header, file bytes, footer.
            HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.ofByteArrays(
                    java.util.List.of(header.getBytes(), fileBytes, footer.getBytes()));

            HttpRequest request = baseRequest(path)
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(publisher)
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Passes through the same status handling as the JSON verbs, including the 401 session
            // reset and the 5xx alert.
            return handleResponse("POST", path, response, JsonNode.class);
        } catch (IOException e) {
            logError("POST " + path + " avatar upload failed", e);
            return ApiResult.networkError("No Internet");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return ApiResult.networkError("Request interrupted");
        }
    }

    private <T> ApiResult<T> send(String method, String path, Object bodyPayload, Class<T> responseType) {
        String token = UserSession.get().getToken();
        if (token == null || token.isBlank()) {
            return ApiResult.unauthorized(401);
        }

        // The request has no body unless bodyPayload is non-null, which is always the case for get
        // and delete.
        HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.noBody();
        HttpRequest.Builder builder = baseRequest(path).header("Authorization", "Bearer " + token);

        if (bodyPayload != null) {
            try {
                String json = JsonMapper.get().writeValueAsString(bodyPayload);
                publisher = HttpRequest.BodyPublishers.ofString(json);
                // The JSON content type is only set when a body is actually sent.
                builder.header("Content-Type", "application/json");
            } catch (JsonProcessingException e) {
                logError(method + " " + path + " JSON serialization failed", e);
                // Status 0 marks a failure that happened locally, before any request was made.
                return ApiResult.failure(0, "Could not prepare request.");
            }
        }

        // method() accepts the verb as a string, so GET, POST, PUT, DELETE and PATCH all share
        // this one builder path.
        HttpRequest request = builder.method(method, publisher).build();

        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return handleResponse(method, path, response, responseType);
        } catch (ConnectException e) {
            logError(method + " " + path + " connection failed", e);
            return ApiResult.networkError("No Internet");
        } catch (IOException e) {
            logError(method + " " + path + " network failed", e);
            return ApiResult.networkError("No Internet");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ApiResult.networkError("Request interrupted");
        }
    }

    private <T> ApiResult<T> handleResponse(String method, String path, HttpResponse<String> response,
                                            Class<T> responseType) {
        int status = response.statusCode();
        // Every reply is logged here, whatever its status.
        logLine(method + " " + path + " -> HTTP " + status);

        // Checked before the 2xx range so that an expired token always resets the session,
        // whichever verb was used.
        if (status == 401) {
            handleUnauthorized();
            return ApiResult.unauthorized(status);
        }

        if (status >= 200 && status < 300) {
            // A success can carry a null body, both for delete (Void) and for any 2xx reply whose
            // body is empty or blank.
            if (responseType == Void.class || response.body() == null || response.body().isBlank()) {
                return ApiResult.success(status, null);
            }
            try {
                T body = JsonMapper.get().readValue(response.body(), responseType);
                return ApiResult.success(status, body);
            } catch (IOException e) {
                logError(method + " " + path + " response parse failed", e);
                return ApiResult.failure(status, "Unexpected server response.");
            }
        }

        // Every remaining status, 1xx, 3xx or 4xx other than 401, or 5xx, ends up here.
        String serverMessage = extractMessage(response.body(), status);
        // Only 5xx replies show an alert. 4xx failures are returned silently for the caller to
        // display.
        if (status >= 500) {
            showErrorAlert("Nexus is having trouble", serverMessage);
        }
        return ApiResult.failure(status, serverMessage);
    }

    private HttpRequest.Builder baseRequest(String path) {
        // The path is appended to the URI as given, so it must already be valid URI text;
        // URI.create rejects characters that are not allowed.
        return HttpRequest.newBuilder()
                .uri(java.net.URI.create(baseUrl + normalize(path)))
                .timeout(timeout)
                .header("Accept", "application/json");
    }

    /**
     * Clears the persisted token first, then the in-memory session. The scene switch is posted
     * with runLater because this can run on a background thread. It is skipped when
     * SceneManager.get() returns null.
     */
    private void handleUnauthorized() {
        TokenStorage.get().clear();
        UserSession.get().clear();
        Platform.runLater(() -> {
            SceneManager manager = SceneManager.get();
            if (manager != null) {
                manager.showLoginWithNotice("Your session expired. Please sign in again.");
            }
        });
    }

    /**
     * Examples: the body {"message":"Email taken"} returns "Email taken". A body with no "message"
     * key, a JSON null message, a non-JSON body or an empty body all return the fallback text,
     * which contains the status.
     */
    private String extractMessage(String body, int status) {
        String fallback = "Request failed (HTTP " + status + "). The server may be unreachable or temporarily down.";
        if (body == null || body.isBlank()) {
            return fallback;
        }
        try {
            JsonNode node = JsonMapper.get().readTree(body);
            JsonNode message = node.get("message");
            return message == null ? fallback : message.asText(fallback);
        } catch (IOException e) {
            return fallback;
        }
    }

    /**
     * Posted to the JavaFX thread. show() does not block, so the caller gets its ApiResult
     * straight away.
     */
    private void showErrorAlert(String title, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(title);
            alert.setContentText(message);
            Dialogs.theme(alert);
            alert.show();
        });
    }

    /**
     * Each error goes to two places: the System.Logger with its stack trace, and the file as one
     * line holding only the exception's class name and message.
     */
    private void logError(String message, Throwable error) {
        LOG.log(System.Logger.Level.WARNING, message, error);
        logLine(message + " :: " + error.getClass().getSimpleName() + ": " + error.getMessage());
    }

    /**
     * Each line starts with an ISO-8601 UTC timestamp. Write failures are only reported to the
     * System.Logger and never reach the request path.
     */
    private void logLine(String message) {
        try {
            // Runs on every write, so the log keeps working if its directory is deleted while the
            // app runs.
            Files.createDirectories(logFile.getParent());
            Files.writeString(
                    logFile,
                    Instant.now() + " " + message + System.lineSeparator(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException ignored) {
            LOG.log(System.Logger.Level.WARNING, "Could not write Nexus desktop log file.");
        }
    }

    private Path resolveLogFile() {
        // When APPDATA is set and not blank, the log goes to APPDATA/NexusDesktop. Otherwise it
        // goes to .nexus-desktop under the user's home directory.
        String appData = System.getenv("APPDATA");
        Path dir = (appData != null && !appData.isBlank())
                ? Path.of(appData, "NexusDesktop")
                : Path.of(System.getProperty("user.home"), ".nexus-desktop");
        return dir.resolve("nexus-desktop.log");
    }

    private static String normalize(String path) {
        // Example: "user" becomes "/user", while "/user" is left unchanged.
        return path.startsWith("/") ? path : "/" + path;
    }

    private static String trimTrailingSlash(String url) {
        // Removes only one slash, so "x//" becomes "x/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Result wrapper for all API calls. Callers should branch on {@link #success()} and
     * {@link #networkError()} before reading {@link #body()}.
     */
    public record ApiResult<T>(
            boolean success,
            boolean networkError,
            boolean unauthorized,
            int statusCode,
            T body,
            String message
    ) {
        /**
         * Of the three flags, only success is true.
         */
        public static <T> ApiResult<T> success(int statusCode, T body) {
            return new ApiResult<>(true, false, false, statusCode, body, null);
        }

        public static <T> ApiResult<T> networkError(String message) {
            // Status 0 here means no HTTP reply was received.
            return new ApiResult<>(false, true, false, 0, null, message);
        }

        public static <T> ApiResult<T> unauthorized(int statusCode) {
            // The message is always the fixed text "Unauthorized", whether the 401 came from the
            // server or from a missing token.
            return new ApiResult<>(false, false, true, statusCode, null, "Unauthorized");
        }

        public static <T> ApiResult<T> failure(int statusCode, String message) {
            // All three flags are false, which separates this outcome from network and auth
            // errors. Status 0 marks failures raised locally.
            return new ApiResult<>(false, false, false, statusCode, null, message);
        }
    }
}
