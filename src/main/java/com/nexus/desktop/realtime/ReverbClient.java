/*
 * Keeps one live WebSocket session to a Pusher-protocol server and routes its events to Channel
 * objects. connect() queues doConnect on a single daemon worker thread, which fetches the server
 * config through ApiClient, builds the ws or wss URI, and opens the socket with a fresh
 * PusherListener. Each complete text message is handed back to the worker, where handleFrame
 * either records the socket id, then resubscribes every known channel and runs the connect
 * callbacks, or dispatches a channel event. Channels stay in a shared map across reconnects. A
 * close or error from the current listener schedules another doConnect after a fixed delay unless
 * disconnect() has set intentionalClose, and each listener compares itself with the listener field
 * so callbacks from a superseded attempt are ignored.
 */
package com.nexus.desktop.realtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.JsonMapper;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A Pusher-protocol client that maintains a live connection to Laravel
 * Reverb and dispatches incoming events onto {@link Channel}s.
 *
 * <p>This is a singleton. All public methods are safe to call from any
 * thread; the actual socket traffic runs on a single background executor (see
 * {@link WebSocket.Listener}, whose own callbacks run on a WebSocket
 * implementation thread).
 *
 * <p>Usage, from an FX controller:
 * <pre>{@code
 * ReverbClient reverb = ReverbClient.get();
 * Channel channel = reverb.privateChannel("user." + userId);
 * channel.on("NewMessage", data -> Platform.runLater(() -> { ...update UI... }));
 * reverb.connect(); // idempotent — subscribes happen automatically once connected
 * }</pre>
 */
public final class ReverbClient {

    private static final Logger LOG = System.getLogger(ReverbClient.class.getName());
    /**
     * Created eagerly when the class loads; the private constructor means get() always returns
     * this one object.
     */
    private static final ReverbClient INSTANCE = new ReverbClient();
    /**
     * Wait used by scheduleReconnect before each new doConnect, including after a failed config
     * fetch.
     */
    private static final int RECONNECT_DELAY_SECONDS = 3;

    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * One thread runs doConnect, doSubscribe, sendFrame and handleFrame in turn, so config
     * fetches, auth calls and frame handling never overlap. Being a daemon, it does not keep the
     * JVM alive on exit.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "reverb-client");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Keyed by the full Pusher name including any prefix. Entries survive reconnects and are
     * replayed by resubscribeAll; only disconnect() and unsubscribe remove them.
     */
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Callbacks are never removed after running, so each stored callback runs on every
     * connection_established, on the worker thread.
     */
    private final List<Runnable> connectListeners = new CopyOnWriteArrayList<>();

    /**
     * Set by the current listener's onOpen; cleared by scheduleReconnect and disconnect, after
     * which sendFrame drops frames.
     */
    private volatile WebSocket webSocket;
    /**
     * Set when connection_established arrives; non-null means the handshake is done and
     * subscriptions can be sent.
     */
    private volatile String socketId;
    /** Set once {@link #disconnect()} runs, prevents a stale close from scheduling a reconnect. */
    private volatile boolean intentionalClose = true;
    /** The listener of the current attempt; callbacks from an earlier one are stale and ignored. */
    private volatile PusherListener listener;

    private ReverbClient() {}

    public static ReverbClient get() {
        return INSTANCE;
    }

    /** True once the Pusher handshake has completed for the current session. */
    public boolean isConnected() {
        // The socket can be open while this is still false, because the socket id arrives only in
        // the first frame.
        return socketId != null;
    }

    /** Registers a callback to run once the connection is (re-)established. */
    public void onConnect(Runnable callback) {
        // When already connected the callback runs at once on the caller's thread and is not
        // stored, so it will not run again on later reconnects.
        if (isConnected()) {
            callback.run();
            return;
        }
        connectListeners.add(callback);
    }

    /** Opens the connection (no-op while open or opening). Fetches server config on first call. */
    public synchronized void connect() {
        // intentionalClose starts true, so the first call proceeds; clearing it marks the client
        // as open or opening, and further calls return here until disconnect() sets it again.
        if (!intentionalClose) {
            return;
        }
        intentionalClose = false;
        // Connection work is queued rather than run here because doConnect makes a blocking HTTP
        // call.
        worker.execute(this::doConnect);
    }

    /** Closes the connection and forgets all subscriptions. */
    public synchronized void disconnect() {
        // Setting the flag and dropping the listener first means close or error callbacks from the
        // socket being closed find themselves stale and schedule nothing, and a doConnect already
        // queued returns early.
        intentionalClose = true;
        listener = null;
        WebSocket toClose = webSocket;
        webSocket = null;
        socketId = null;
        // Channel objects held by callers stop receiving events; they must be obtained again and
        // re-registered after the next connect.
        channels.clear();
        if (toClose != null) {
            toClose.sendClose(WebSocket.NORMAL_CLOSURE, "client disconnect");
        }
    }

    // ---- channel helpers (maps the bare channel names used elsewhere onto Pusher channel names) ----

    public Channel privateChannel(String bareName) {
        // For example, privateChannel("user.5") yields "private-user.5", which doSubscribe
        // authorizes before subscribing.
        return subscribe("private-" + bareName, false);
    }

    public Channel presenceChannel(String bareName) {
        return subscribe("presence-" + bareName, true);
    }

    public Channel publicChannel(String bareName) {
        return subscribe(bareName, false);
    }

    public void unsubscribe(Channel channel) {
        unsubscribe(channel.fullName());
    }

    private Channel subscribe(String fullName, boolean presence) {
        // Repeated calls with one name return the same Channel, so handlers accumulate on it and
        // the presence flag from the first call is kept. While not connected, the subscription is
        // left for resubscribeAll.
        Channel channel = channels.computeIfAbsent(fullName, key -> new Channel(key, presence));
        if (socketId != null) {
            // Queued on the worker because doSubscribe may block on the auth request.
            worker.execute(() -> doSubscribe(channel));
        }
        return channel;
    }

    private void unsubscribe(String fullName) {
        // Removed first, so frames still arriving for this channel are dropped and it is not
        // resubscribed after a reconnect.
        channels.remove(fullName);
        WebSocket ws = webSocket;
        if (ws != null && socketId != null) {
            worker.execute(() -> sendFrame(Map.of(
                    "event", "pusher:unsubscribe",
                    "data", Map.of("channel", fullName))));
        }
    }

    // ---- internals (all run on the worker executor unless noted) ----

    private void doConnect() {
        // disconnect() may have run between queuing and execution.
        if (intentionalClose) {
            return;
        }
        ApiResponse<RealtimeConfigDto> configResponse =
                ApiClient.get().getAuthenticatedQuiet("/desktop/realtime/config", RealtimeConfigDto.class);
        // A non-success response keeps the client retrying every few seconds until the config can
        // be fetched.
        if (!configResponse.isSuccess()) {
            LOG.log(Level.INFO, "Could not fetch realtime config (status " + configResponse.getStatusCode()
                    + ") — retrying shortly.");
            scheduleReconnect();
            return;
        }
        RealtimeConfigDto cfg = configResponse.getBody();
        // No reconnect is scheduled here and intentionalClose stays false, so connect() remains a
        // no-op until disconnect() is called.
        if (cfg == null || !cfg.enabled() || cfg.key() == null || cfg.host() == null) {
            LOG.log(Level.INFO, "Realtime not configured server-side — staying on polling only.");
            return;
        }

        // Example: scheme "https" with no port gives wss on port 443; any other scheme, including
        // null, with no port gives ws on port 80.
        String wsScheme = "https".equalsIgnoreCase(cfg.scheme()) ? "wss" : "ws";
        int port = cfg.port() != null ? cfg.port()
                : "https".equalsIgnoreCase(cfg.scheme()) ? 443 : 80;
        URI uri = URI.create(wsScheme + "://" + cfg.host() + ":" + port + "/app/" + cfg.key()
                + "?protocol=7&client=js&version=8.4.0&flash=false");

        PusherListener attempt = new PusherListener();
        // Assigned before buildAsync so that this attempt's onOpen passes its staleness check.
        listener = attempt;
        httpClient.newWebSocketBuilder()
                .buildAsync(uri, attempt)
                .whenComplete((ws, error) -> {
                    // A failed build only retries if no later attempt or disconnect() has replaced
                    // the listener in the meantime.
                    if (error != null && listener == attempt) {
                        LOG.log(Level.WARNING, "Reverb connection failed: " + error.getMessage());
                        scheduleReconnect();
                    }
                });
    }

    private void scheduleReconnect() {
        // Session state is cleared even when no retry follows, so isConnected() turns false and
        // sendFrame stops sending.
        webSocket = null;
        socketId = null;
        if (intentionalClose) {
            return;
        }
        // The retried doConnect fetches the config again rather than reusing the previous URI.
        worker.schedule(this::doConnect, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /** Authorizes and subscribes one channel. Call only once {@link #socketId} is known. */
    private void doSubscribe(Channel channel) {
        // Snapshot taken so that a reconnect clearing socketId mid-call cannot mix two sessions;
        // with no socket id the channel waits for the next resubscribeAll.
        String currentSocketId = socketId;
        if (currentSocketId == null) {
            return;
        }
        // Only names with the private- or presence- prefix need a signature; any other name is
        // subscribed directly.
        boolean requiresAuth = channel.fullName().startsWith("private-")
                || channel.fullName().startsWith("presence-");
        if (!requiresAuth) {
            sendFrame(Map.of("event", "pusher:subscribe", "data", Map.of("channel", channel.fullName())));
            return;
        }

        // The server signs the pair of channel name and socket id; for presence channels it also
        // returns channel_data.
        ApiResponse<BroadcastAuthDto> authResponse = ApiClient.get().postAuthenticatedQuietAtRoot(
                "/broadcasting/auth",
                Map.of("channel_name", channel.fullName(), "socket_id", currentSocketId),
                BroadcastAuthDto.class);
        // On failure this channel stays unsubscribed until the next connection_established
        // triggers resubscribeAll.
        if (!authResponse.isSuccess() || authResponse.getBody() == null) {
            LOG.log(Level.WARNING, "Could not authorize channel " + channel.fullName()
                    + " (status " + authResponse.getStatusCode()
                    + ") — messages in it won't arrive in real time.");
            return;
        }
        BroadcastAuthDto auth = authResponse.getBody();
        // Map.of rejects null values, so channel_data is only added when the server returned one.
        Map<String, Object> data = auth.channelData() != null
                ? Map.of("channel", channel.fullName(), "auth", auth.auth(), "channel_data", auth.channelData())
                : Map.of("channel", channel.fullName(), "auth", auth.auth());
        sendFrame(Map.of("event", "pusher:subscribe", "data", data));
    }

    private void resubscribeAll() {
        // Runs on the worker; each private or presence channel makes its auth call in sequence
        // before the next is handled.
        for (Channel channel : channels.values()) {
            doSubscribe(channel);
        }
    }

    private void sendFrame(Map<String, Object> frame) {
        // Frames are dropped without error while no socket is open.
        WebSocket ws = webSocket;
        if (ws == null) {
            return;
        }
        try {
            String json = JsonMapper.get().writeValueAsString(frame);
            // Each frame is sent as one whole message (last set to true).
            ws.sendText(json, true);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to send frame to Reverb: " + e.getMessage());
        }
    }

    private void handleFrame(String rawText) {
        JsonNode envelope;
        try {
            envelope = JsonMapper.get().readTree(rawText);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Malformed frame from Reverb, ignoring.");
            return;
        }
        // A frame with no event yields an empty string and falls to the default branch.
        String event = envelope.path("event").asText("");
        // Pusher sends `data` as either a JSON object/value or a JSON-encoded string; normalize to a node.
        JsonNode dataNode = decodeData(envelope);

        switch (event) {
            case "pusher:connection_established" -> {
                // This socket id is what marks the client connected and what doSubscribe sends for
                // authorization.
                socketId = dataNode != null ? dataNode.path("socket_id").asText(null) : null;
                LOG.log(Level.INFO, "Connected to Reverb (socket " + socketId + ").");
                // Subscriptions are sent before the connect callbacks run, so those callbacks see
                // every stored channel already requested.
                resubscribeAll();
                for (Runnable listener : connectListeners) {
                    listener.run();
                }
            }
            // Answering each ping with a pong keeps the server from dropping the connection.
            case "pusher:ping" -> sendFrame(Map.of("event", "pusher:pong", "data", Map.of()));
            case "pusher:error" -> LOG.log(Level.WARNING, "Reverb error frame: " + rawText);
            default -> {
                // Frames without a channel name or usable data are ignored, and events for
                // channels not in the map are dropped; handlers run on the worker thread.
                String channelName = envelope.path("channel").asText(null);
                if (channelName == null || dataNode == null) {
                    return;
                }
                Channel channel = channels.get(channelName);
                if (channel != null) {
                    channel.dispatch(event, dataNode);
                }
            }
        }
    }

    private JsonNode decodeData(JsonNode envelope) {
        // Example: data given as the string "{\"socket_id\":\"1.2\"}" is parsed into an object
        // node, a string that is not valid JSON yields null, and an object is returned unchanged.
        JsonNode raw = envelope.get("data");
        if (raw == null || raw.isNull()) {
            return null;
        }
        if (raw.isTextual()) {
            try {
                return JsonMapper.get().readTree(raw.asText());
            } catch (Exception e) {
                return null;
            }
        }
        return raw;
    }

    private final class PusherListener implements WebSocket.Listener {

        /**
         * Holds fragments of the current message; only this listener's onText touches it.
         */
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            // The listener was replaced before this socket opened, so the socket is closed instead
            // of being published.
            if (listener != this) {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "stale connection");
                return;
            }
            // Published for sendFrame. request(1) asks for the first message; without a request no
            // further callbacks arrive.
            ReverbClient.this.webSocket = webSocket;
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A frame can arrive split across multiple onText calls — accumulate until `last`.
            buffer.append(data);
            // Only the current listener hands complete messages to the worker; fragments are
            // copied into the buffer first, so returning null, which lets the data be released, is
            // fine.
            if (last && listener == this) {
                String message = buffer.toString();
                buffer.setLength(0);
                worker.execute(() -> handleFrame(message));
            }
            // One more message or fragment is requested after each call, keeping the flow going.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            LOG.log(Level.INFO, "Reverb connection closed (" + statusCode + " " + reason + ").");
            // Closes of a superseded socket, including ones caused by disconnect(), do not trigger
            // a reconnect.
            if (listener == this) {
                scheduleReconnect();
            }
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            LOG.log(Level.WARNING, "Reverb connection error: " + error.getMessage());
            // As with onClose, only the current listener schedules a reconnect.
            if (listener == this) {
                scheduleReconnect();
            }
        }
    }
}
