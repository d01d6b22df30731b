/*
 * Holds the outcome of one ApiClient call in final fields, built only through the four static
 * factories, each of which fixes one Kind. Success leaves errorMessage null, and the error kinds
 * leave body null. ApiClient turns exceptions, parse failures and missing tokens into these
 * factories, so callers branch on the kind instead of catching.
 */
package com.nexus.desktop.api;

/**
 * Result of an HTTP call made through {@link ApiClient}. Callers should
 * branch explicitly:
 *
 * <pre>{@code
 * ApiResponse<LoginResponseDto> r = apiClient.post("/auth/login", req, LoginResponseDto.class);
 * if (r.isSuccess()) {
 *     // r.getBody()
 * } else if (r.isNetworkError()) {
 *     // r.getErrorMessage()
 * } else {
 *     // r.getStatusCode(), r.getErrorMessage()
 * }
 * }</pre>
 */
public final class ApiResponse<T> {

    /**
     * HTTP_ERROR has no isX helper, so callers reach it through getKind or the final else branch.
     */
    public enum Kind {
        SUCCESS,
        HTTP_ERROR,
        NETWORK_ERROR,
        UNAUTHORIZED
    }

    private final Kind kind;
    private final int statusCode;
    private final T body;
    private final String errorMessage;

    private ApiResponse(Kind kind, int statusCode, T body, String errorMessage) {
        this.kind = kind;
        this.statusCode = statusCode;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    /**
     * ApiClient passes a null body here when the responseType is Void.class.
     */
    public static <T> ApiResponse<T> success(int statusCode, T body) {
        return new ApiResponse<>(Kind.SUCCESS, statusCode, body, null);
    }

    public static <T> ApiResponse<T> httpError(int statusCode, String message) {
        return new ApiResponse<>(Kind.HTTP_ERROR, statusCode, null, message);
    }

    public static <T> ApiResponse<T> networkError(String message) {
        // The -1 means no HTTP status exists. ApiClient also returns this for an empty or
        // unparsable 2xx body.
        return new ApiResponse<>(Kind.NETWORK_ERROR, -1, null, message);
    }

    public static <T> ApiResponse<T> unauthorized(int statusCode) {
        // ApiClient passes 401 here when no token is stored, before any request is sent.
        return new ApiResponse<>(Kind.UNAUTHORIZED, statusCode, null, "Unauthorized");
    }

    public boolean isSuccess() {
        return kind == Kind.SUCCESS;
    }

    public boolean isNetworkError() {
        return kind == Kind.NETWORK_ERROR;
    }

    public boolean isUnauthorized() {
        return kind == Kind.UNAUTHORIZED;
    }

    public Kind getKind() {
        return kind;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getBody() {
        return body;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
