package com.nexus.desktop.realtime;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One subscribed channel and the listeners waiting on its events.
 *
 * <p>Events name-collide safely — you register handlers per event name
 * rather than one event listener for the whole channel, so
 * {@code NewMessage}, {@code TypingIndicator}, etc. don't have to share a
 * single switch statement.
 */
public final class Channel {

    private final String fullName;
    private final boolean presence;
    private final Map<String, List<Consumer<JsonNode>>> listeners = new ConcurrentHashMap<>();

    Channel(String fullName, boolean presence) {
        this.fullName = fullName;
        this.presence = presence;
    }

    public String fullName() {
        return fullName;
    }

    public boolean isPresence() {
        return presence;
    }

    /** Invokes {@code handler} for every event of the given {@code eventName} on this channel. */
    public Channel on(String eventName, Consumer<JsonNode> handler) {
        // Handlers for one event name run in the order they were added. Adding the same handler
        // twice makes it run twice. The copy-on-write list lets dispatch iterate while another
        // thread adds a handler.
        listeners.computeIfAbsent(eventName, key -> new CopyOnWriteArrayList<>()).add(handler);
        return this;
    }

    /** Dispatches an incoming frame's data to this channel's listeners. Called by {@link ReverbClient}. */
    void dispatch(String eventName, JsonNode data) {
        List<Consumer<JsonNode>> handlers = listeners.get(eventName);
        // Events with no registered handler are dropped silently.
        if (handlers == null) {
            return;
        }
        for (Consumer<JsonNode> handler : handlers) {
            handler.accept(data);
        }
    }
}
