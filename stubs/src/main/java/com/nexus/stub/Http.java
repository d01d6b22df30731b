package com.nexus.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server plumbing: requests, answers and the route table of the replacement for the
 * learning platform's HTTP API. Every answer is JSON unless a route sends a file.
 */
public final class Http {

    private Http() {
    }

    /** Thrown by handlers to answer with an error status and a top-level "message". */
    public static final class Fail extends RuntimeException {
        final int status;
        final String field;

        public Fail(int status, String message) {
            this(status, message, null);
        }

        public Fail(int status, String message, String field) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    public static Fail notFound(String what) {
        return new Fail(404, what + " not found.");
    }

    public static Fail forbidden(String message) {
        return new Fail(403, message);
    }

    public static Fail invalid(String field, String message) {
        return new Fail(422, message, field);
    }

    /** One uploaded file of a multipart body. */
    public record Upload(String field, String filename, String contentType, byte[] bytes) {
    }

    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> params = new HashMap<>();
        public final byte[] body;
        public final String contentType;
        public final String bearer;
        public Store.Row user;
        private JsonNode json;
        private Map<String, String> fields;
        private Map<String, Upload> uploads;
        private final List<Upload> uploadList = new ArrayList<>();

        Req(String method, String path, Map<String, String> query, byte[] body, String contentType, String bearer) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
            this.bearer = bearer;
        }

        public long id(String name) {
            try {
                return Long.parseLong(params.get(name));
            } catch (NumberFormatException e) {
                throw notFound("Record");
            }
        }

        public long userId() {
            return user.id();
        }

        public String q(String name) {
            return query.get(name);
        }

        public String q(String name, String fallback) {
            String v = query.get(name);
            return v == null || v.isBlank() ? fallback : v;
        }

        public int qInt(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** The JSON body, or an empty object when there is none. */
        public JsonNode json() {
            if (json == null) {
                try {
                    json = body.length == 0 || !contentType.contains("json")
                            ? Json.MAPPER.createObjectNode() : Json.MAPPER.readTree(body);
                } catch (IOException e) {
                    throw new Fail(400, "Malformed JSON body.");
                }
            }
            return json;
        }

        /** A text value from the JSON body or a multipart field; null when absent or JSON null. */
        public String text(String name) {
            if (isMultipart()) {
                parseMultipart();
                return fields.get(name);
            }
            JsonNode v = json().get(name);
            return v == null || v instanceof NullNode ? null : (v.isValueNode() ? v.asText() : v.toString());
        }

        public boolean has(String name) {
            if (isMultipart()) {
                parseMultipart();
                return fields.containsKey(name);
            }
            return json().has(name);
        }

        public String required(String name, String label) {
            String v = text(name);
            if (v == null || v.isBlank()) {
                throw invalid(name, "The " + label + " field is required.");
            }
            return v.trim();
        }

        public Long longOf(String name) {
            String v = text(name);
            try {
                return v == null || v.isBlank() ? null : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public Boolean boolOf(String name) {
            String v = text(name);
            return v == null ? null : ("true".equalsIgnoreCase(v) || "1".equals(v));
        }

        public boolean isMultipart() {
            return contentType.startsWith("multipart/form-data");
        }

        public Map<String, String> fields() {
            parseMultipart();
            return fields;
        }

        public Upload upload(String field) {
            parseMultipart();
            return uploads.get(field);
        }

        public Map<String, Upload> uploads() {
            parseMultipart();
            return uploads;
        }

        /** Every file part sent under one field name (e.g. {@code references[]}), in order. */
        public List<Upload> uploads(String field) {
            parseMultipart();
            return uploadList.stream().filter(u -> field.equals(u.field())).toList();
        }

        private void parseMultipart() {
            if (fields != null) {
                return;
            }
            fields = new LinkedHashMap<>();
            uploads = new LinkedHashMap<>();
            if (!isMultipart()) {
                return;
            }
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the delimiter
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headerEnd);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                String name = headerValue(headers, "name");
                String filename = headerValue(headers, "filename");
                if (filename != null) {
                    String type = "application/octet-stream";
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) {
                            type = line.substring(13).trim();
                        }
                    }
                    uploads.put(name, new Upload(name, filename, type, content));
                    uploadList.add(uploads.get(name));
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String headerValue(String headers, String key) {
            String marker = " " + key + "=\"";
            int i = headers.indexOf(marker);
            if (i < 0) {
                marker = ";" + key + "=\"";
                i = headers.indexOf(marker);
            }
            if (i < 0) {
                return null;
            }
            int end = headers.indexOf('"', i + marker.length());
            return headers.substring(i + marker.length(), end);
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    public static final class Res {
        final int status;
        final String contentType;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public static Res json(int status, Object body) {
            return new Res(status, "application/json", Json.bytes(body));
        }

        public static Res ok(Object body) {
            return json(200, body);
        }

        public static Res file(String contentType, byte[] bytes, String filename) {
            Res res = new Res(200, contentType, bytes);
            if (filename != null) {
                res.headers.put("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            }
            return res;
        }

        public static Res html(String html) {
            return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    @FunctionalInterface
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A route pattern such as {@code /topics/{id}/replies}; literal segments win over parameters. */
    record Route(String method, String[] segments, boolean authenticated, Handler handler) {
        int literals() {
            int n = 0;
            for (String s : segments) {
                if (!s.startsWith("{")) {
                    n++;
                }
            }
            return n;
        }

        boolean matches(String method, String[] path, Map<String, String> out) {
            if (!this.method.equals(method) || path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].startsWith("{")) {
                    out.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                } else if (!segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /** The route table. Paths are given without the {@code /api} prefix unless registered at the root. */
    public static final class Router {
        private final List<Route> routes = new ArrayList<>();
        private final Store store;

        Router(Store store) {
            this.store = store;
        }

        /** An authenticated API route under {@code /api}. */
        public void on(String method, String pattern, Handler handler) {
            add(method, "/api" + pattern, true, handler);
        }

        /** An API route under {@code /api} that needs no token. */
        public void open(String method, String pattern, Handler handler) {
            add(method, "/api" + pattern, false, handler);
        }

        /** A route at the web root (not under {@code /api}). */
        public void root(String method, String pattern, boolean authenticated, Handler handler) {
            add(method, pattern, authenticated, handler);
        }

        private void add(String method, String pattern, boolean authenticated, Handler handler) {
            routes.add(new Route(method, split(pattern), authenticated, handler));
            routes.sort(Comparator.comparingInt(Route::literals).reversed());
        }

        private static String[] split(String path) {
            String trimmed = path.replaceAll("^/+|/+$", "");
            return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
        }

        void handle(HttpExchange exchange) throws IOException {
            Res res;
            try {
                res = dispatch(exchange);
            } catch (Fail f) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("message", f.getMessage());
                if (f.field != null) {
                    body.put("errors", Map.of(f.field, List.of(f.getMessage())));
                }
                res = Res.json(f.status, body);
            } catch (Exception e) {
                e.printStackTrace();
                res = Res.json(500, Map.of("message", "Server error: " + e));
            }
            exchange.getResponseHeaders().set("Content-Type", res.contentType);
            res.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            exchange.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(res.bytes);
            }
        }

        private Res dispatch(HttpExchange exchange) throws Exception {
            String method = exchange.getRequestMethod().toUpperCase();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String[] segments = split(path);
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
            }
            Req req = new Req(method, path, query, body, exchange.getRequestHeaders().getFirst("Content-Type"), bearer);
            for (Route route : routes) {
                Map<String, String> params = new HashMap<>();
                if (route.matches(method, segments, params)) {
                    req.params.putAll(params);
                    synchronized (store) {
                        req.user = bearer == null ? null : store.userForToken(bearer);
                        if (route.authenticated() && req.user == null) {
                            throw new Fail(401, "Unauthenticated.");
                        }
                        Object result = route.handler().handle(req);
                        return result instanceof Res r ? r : Res.ok(result);
                    }
                }
            }
            throw new Fail(404, "No route for " + method + " " + path + ".");
        }

        static Map<String, String> parseQuery(String raw) {
            Map<String, String> query = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return query;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(key, value);
            }
            return query;
        }
    }
}
