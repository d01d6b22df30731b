package com.nexus.stub;

import com.fasterxml.jackson.databind.JsonNode;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the platform's realtime socket (Pusher protocol 7) and its channel authorization
 * ({@code POST /broadcasting/auth} at the web root). The module part signs only the channels the
 * signed-in user may join; the socket part ({@link Socket}, one per {@link StubServer}) checks
 * every private/presence subscribe against that signature and delivers what
 * {@code store.events.push(...)} sends.
 */
final class Realtime implements StubServer.Module {

    static final String KEY = "nexus-stub-key";
    private static final String SECRET = "nexus-stub-secret";

    /** HMAC-SHA256 of {@code socket_id:channel[:channel_data]} with the app secret, as hex. */
    static String sign(String socketId, String channel, String channelData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String text = socketId + ":" + channel + (channelData == null ? "" : ":" + channelData);
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void routes(Http.Router r, Store s) {
        r.root("POST", "/broadcasting/auth", true, req -> {
            String channel = req.required("channel_name", "channel name");
            String socketId = req.required("socket_id", "socket id");
            long me = req.userId();
            String channelData = null;
            if (channel.equals("private-user." + me)) {
                // one's own channel
            } else if (channel.startsWith("private-conversation.") || channel.startsWith("presence-group.")) {
                long conversationId;
                try {
                    conversationId = Long.parseLong(channel.substring(channel.indexOf('.') + 1));
                } catch (NumberFormatException e) {
                    throw Http.forbidden("You may not join this channel.");
                }
                if (s.table("conversation_members").first(m -> m.num("conversation_id") == conversationId
                        && m.num("user_id") == me) == null) {
                    throw Http.forbidden("You may not join this channel.");
                }
                if (channel.startsWith("presence-")) {
                    channelData = Json.MAPPER.writeValueAsString(Json.obj("user_id", me,
                            "user_info", Json.obj("id", me, "name", req.user.str("name"), "avatar", s.avatarOf(me))));
                }
            } else {
                throw Http.forbidden("You may not join this channel.");
            }
            String auth = KEY + ":" + sign(socketId, channel, channelData);
            return channelData == null ? Json.obj("auth", auth) : Json.obj("auth", auth, "channel_data", channelData);
        });
    }

    /** The socket server; {@link #attach} points it at the current store. */
    static final class Socket extends WebSocketServer {
        private final int port;
        private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();

        /** Port 0 means any free port. */
        Socket(int port) {
            super(new InetSocketAddress("localhost", port == 0 ? freePort() : port));
            this.port = getAddress().getPort();
            setDaemon(true);
            setReuseAddr(true);
        }

        private static int freePort() {
            try (ServerSocket probe = new ServerSocket(0)) {
                return probe.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        int boundPort() {
            return port;
        }

        /** Makes {@code store.events.push(channel, event, data)} deliver to this socket's subscribers. */
        void attach(Store store) {
            store.settings.put("ws_port", String.valueOf(port));
            store.events = this::push;
        }

        void push(String channel, String event, Object data) {
            String frame = frame(event, channel, Json.MAPPER.valueToTree(data).toString());
            subscriptions.forEach((conn, channels) -> {
                if (channels.contains(channel) && conn.isOpen()) {
                    conn.send(frame);
                }
            });
        }

        private static String frame(String event, String channel, String data) {
            Map<String, Object> frame = Json.obj("event", event);
            if (channel != null) {
                frame.put("channel", channel);
            }
            frame.put("data", data);
            return new String(Json.bytes(frame), StandardCharsets.UTF_8);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // Any path beginning with /app/ and the key is accepted, and the protocol query
            // parameter is ignored, whereas Pusher rejects an unsupported protocol version with
            // error 4007.
            if (!handshake.getResourceDescriptor().startsWith("/app/" + KEY)) {
                conn.send(frame("pusher:error", null, "{\"code\":4001,\"message\":\"Application does not exist\"}"));
                conn.close();
                return;
            }
            String socketId = ThreadLocalRandom.current().nextInt(100_000, 999_999) + "."
                    + ThreadLocalRandom.current().nextInt(100_000, 999_999);
            conn.setAttachment(socketId);
            subscriptions.put(conn, ConcurrentHashMap.newKeySet());
            conn.send(frame("pusher:connection_established", null,
                    "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":30}"));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonNode msg;
            try {
                msg = Json.MAPPER.readTree(message);
            } catch (IOException e) {
                return;
            }
            String event = msg.path("event").asText("");
            JsonNode data = msg.path("data");
            String channel = data.path("channel").asText("");
            Set<String> channels = subscriptions.get(conn);
            switch (event) {
                case "pusher:ping" -> conn.send(frame("pusher:pong", null, "{}"));
                case "pusher:unsubscribe" -> channels.remove(channel);
                case "pusher:subscribe" -> {
                    if (channel.startsWith("private-") || channel.startsWith("presence-")) {
                        String channelData = data.hasNonNull("channel_data") ? data.get("channel_data").asText() : null;
                        String expected = KEY + ":" + sign(conn.getAttachment(), channel, channelData);
                        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                                data.path("auth").asText("").getBytes(StandardCharsets.UTF_8))) {
                            conn.send(frame("pusher:error", null,
                                    "{\"code\":4009,\"message\":\"Invalid signature for " + channel + "\"}"));
                            return;
                        }
                    }
                    channels.add(channel);
                    // Presence channels also get an empty data object here, and no member_added or
                    // member_removed events are ever sent, unlike Pusher, which sends the member
                    // ids, hash and count when a presence subscription succeeds.
                    conn.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
                }
                // Client events (names starting with client-) and any other event are dropped
                // without a reply, while Pusher can relay client events on private and presence
                // channels to the other subscribers when the app allows them.
                default -> {
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            subscriptions.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                System.err.println("Realtime socket: " + ex);
            }
        }

        @Override
        public void onStart() {
        }
    }
}
