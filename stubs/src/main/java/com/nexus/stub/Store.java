package com.nexus.stub;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The stand-in server's in-memory state: named tables of rows, sign-in tokens and uploaded
 * files. Every answer is computed from it and every write changes it. Handlers run one at a
 * time (the router locks the store).
 */
public final class Store {

    /** One record; keys are snake_case like the API's. */
    public static final class Row extends LinkedHashMap<String, Object> {
        public static Row of(Object... pairs) {
            Row row = new Row();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                row.put((String) pairs[i], pairs[i + 1]);
            }
            return row;
        }

        public long id() {
            return ((Number) get("id")).longValue();
        }

        public String str(String key) {
            Object v = get(key);
            return v == null ? null : v.toString();
        }

        public Long lng(String key) {
            Object v = get(key);
            return v instanceof Number n ? Long.valueOf(n.longValue()) : null;
        }

        public long num(String key) {
            Object v = get(key);
            return v instanceof Number n ? n.longValue() : 0L;
        }

        public boolean bool(String key) {
            return Boolean.TRUE.equals(get(key));
        }

        public Instant time(String key) {
            return (Instant) get(key);
        }

        public Row set(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    /** Rows by id, in insertion order. */
    public static final class Table {
        private final Map<Long, Row> rows = new LinkedHashMap<>();
        private long nextId = 1;

        public Row insert(Row row) {
            if (!row.containsKey("id")) {
                row.put("id", nextId);
            }
            nextId = Math.max(nextId, row.id() + 1);
            rows.put(row.id(), row);
            return row;
        }

        public Row get(long id) {
            return rows.get(id);
        }

        public Row require(long id, String what) {
            Row row = rows.get(id);
            if (row == null) {
                throw Http.notFound(what);
            }
            return row;
        }

        public List<Row> all() {
            return new ArrayList<>(rows.values());
        }

        public List<Row> where(Predicate<Row> test) {
            return rows.values().stream().filter(test).collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        }

        public Row first(Predicate<Row> test) {
            return rows.values().stream().filter(test).findFirst().orElse(null);
        }

        public Row remove(long id) {
            return rows.remove(id);
        }

        public void removeIf(Predicate<Row> test) {
            rows.values().removeIf(test);
        }
    }

    /** Pushes a realtime event; the realtime server plugs in here. */
    public interface Events {
        void push(String channel, String event, Object data);
    }

    private final Map<String, Table> tables = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final java.util.Set<String> revoked = new java.util.HashSet<>();
    private final Map<String, Http.Upload> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Web root of the stand-in, e.g. {@code http://localhost:8000}; absolute URLs start with it. */
    public final String webUrl;
    public volatile Events events = (channel, event, data) -> { };
    /** Server settings, e.g. the realtime port. */
    public final Map<String, String> settings = new HashMap<>();

    public Store(String webUrl) {
        this.webUrl = webUrl;
    }

    public Table table(String name) {
        return tables.computeIfAbsent(name, n -> new Table());
    }

    /** Ids of rows added from now on follow those the older store handed out. */
    void continueIdsFrom(Store older) {
        older.tables.forEach((name, t) -> table(name).nextId = Math.max(table(name).nextId, t.nextId));
    }

    public Instant now() {
        return Instant.now();
    }

    // ---- tokens ----

    /**
     * Tokens are signed with a fixed secret, so a token issued before a restart of the stand-in
     * still signs its user in afterwards (unless revoked or the user is blacklisted).
     */
    public String issueToken(Row user) {
        String body = user.id() + "|" + HexFormat.of().formatHex(random.generateSeed(12));
        String token = body + "|" + sign(body);
        tokens.put(token, user.id());
        return token;
    }

    public Row userForToken(String token) {
        Long id = tokens.get(token);
        if (id == null && !revoked.contains(token)) {
            String[] parts = token.split("\\|");
            if (parts.length == 3 && sign(parts[0] + "|" + parts[1]).equals(parts[2])) {
                Row user = table("users").get(Long.parseLong(parts[0]));
                if (user != null && "active".equals(user.str("status"))) {
                    tokens.put(token, user.id());
                    id = user.id();
                }
            }
        }
        return id == null ? null : table("users").get(id);
    }

    /** HMAC-SHA256 of a text with the stand-in's secret, hex-encoded. */
    public String sign(String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(
                    System.getProperty("stub.secret", "nexus-stub-secret").getBytes(), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void revokeToken(String token) {
        tokens.remove(token);
        revoked.add(token);
    }

    /** Revokes every token the user holds. */
    public void revokeTokens(long userId) {
        tokens.entrySet().removeIf(e -> {
            if (e.getValue() == userId) {
                revoked.add(e.getKey());
                return true;
            }
            return false;
        });
    }

    /** Ids of the users holding at least one live token. */
    public java.util.Set<Long> signedInUserIds() {
        return new java.util.HashSet<>(tokens.values());
    }

    // ---- files ----

    /** Keeps an uploaded file and returns its absolute URL. */
    public String saveFile(Http.Upload upload) {
        String name = HexFormat.of().formatHex(random.generateSeed(6)) + "-"
                + upload.filename().replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, upload);
        return webUrl + "/files/" + name;
    }

    public Http.Upload file(String name) {
        return files.get(name);
    }

    // ---- users and groups ----

    public Row user(long id) {
        return table("users").get(id);
    }

    public String userName(Long id) {
        Row user = id == null ? null : user(id);
        return user == null ? "Unknown" : user.str("name");
    }

    /** The avatar URL shown for a user, or null. */
    public String avatarOf(Long id) {
        Row user = id == null ? null : user(id);
        return user == null ? null : user.str("avatar_url");
    }

    /** The user's membership row in a group, or null. */
    public Row membership(long groupId, long userId) {
        return table("members").first(m -> m.num("group_id") == groupId && m.num("user_id") == userId);
    }

    public boolean isActiveMember(long groupId, long userId) {
        Row m = membership(groupId, userId);
        return m != null && "active".equals(m.str("status"));
    }

    /** Owners and admins of a group manage it; platform admins manage every group. */
    public boolean isManager(long groupId, long userId) {
        Row user = user(userId);
        if (user != null && "admin".equals(user.str("role"))) {
            return true;
        }
        Row m = membership(groupId, userId);
        return m != null && "active".equals(m.str("status"))
                && ("owner".equals(m.str("role")) || "admin".equals(m.str("role")));
    }

    public List<Row> activeMembers(long groupId) {
        return table("members").where(m -> m.num("group_id") == groupId && "active".equals(m.str("status")));
    }

    /** Ids of the groups the user is an active member of. */
    public List<Long> groupIdsOf(long userId) {
        List<Long> ids = new ArrayList<>();
        for (Row m : table("members").where(m -> m.num("user_id") == userId && "active".equals(m.str("status")))) {
            ids.add(m.num("group_id"));
        }
        return ids;
    }

    // ---- notifications ----

    /** Creates a notification for a user and pushes {@code notification.created} to them. */
    public Row notify(long userId, String type, String title, String body, Row extra) {
        Row n = Row.of("user_id", userId, "type", type, "title", title, "body", body,
                "read", false, "created_at", now());
        if (extra != null) {
            n.putAll(extra);
        }
        table("notifications").insert(n);
        events.push("private-user." + userId, "notification.created",
                Json.obj("id", n.id(), "title", title, "type", type));
        return n;
    }
}
