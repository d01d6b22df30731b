package com.nexus.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the learning platform's backend (its HTTP API, sign-in service and realtime
 * socket), which cannot be had here. One process on localhost; state lives in memory and is
 * seeded at start ({@link Seed}).
 *
 * <p>Settings (system properties): {@code stub.port} (HTTP, default 8000; the API is under
 * {@code /api}), {@code stub.ws_port} (realtime socket, default 8001),
 * {@code stub.latest_version} and {@code stub.download_page} (what {@code GET /desktop/version}
 * answers).
 */
public final class StubServer {

    /** One part of the API: its routes and the seed data it adds. */
    public interface Module {
        void routes(Http.Router router, Store store);

        default void seed(Store store) {
        }
    }

    private final HttpServer http;
    private final int port;
    private final int wsPort;
    private final Realtime.Socket realtime;
    private volatile Store store;
    private volatile Http.Router router;

    public StubServer(int port, int wsPort) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress("localhost", port), 64);
        this.port = http.getAddress().getPort();
        this.wsPort = wsPort;
        this.realtime = new Realtime.Socket(wsPort);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", exchange -> router.handle(exchange));
        reset();
    }

    static List<Module> modules() {
        return List.of(new CoreApi(), new TopicsApi(), new GroupsApi(), new QuizzesApi(),
                new MessagesApi(), new NotificationsApi(), new AnalyticsApi(), new AdminApi(), new Realtime(),
                new ProfileApi(), new AdminConsoleApi());
    }

    /**
     * Drops all state and seeds it anew; revocations are forgotten, signed tokens still verify. New
     * rows go on from the old ids, as a server never hands out an id twice (a client remembers some,
     * such as the quiz popups it has shown).
     */
    public synchronized void reset() {
        Store fresh = new Store("http://localhost:" + port);
        fresh.settings.put("ws_port", String.valueOf(wsPort));
        realtime.attach(fresh);
        Http.Router freshRouter = new Http.Router(fresh);
        Seed.seed(fresh);
        for (Module module : modules()) {
            module.seed(fresh);
            module.routes(freshRouter, fresh);
        }
        if (store != null) {
            fresh.continueIdsFrom(store);
        }
        this.store = fresh;
        this.router = freshRouter;
    }

    public Store store() {
        return store;
    }

    public int port() {
        return port;
    }

    /** Realtime sockets open now. */
    public int realtimeConnections() {
        return realtime.getConnections().size();
    }

    public StubServer start() {
        http.start();
        realtime.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        try {
            realtime.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stub.port", 8000);
        int wsPort = Integer.getInteger("stub.ws_port", 8001);
        new StubServer(port, wsPort).start();
        System.out.println("Nexus stub server on http://localhost:" + port + "/api (realtime port " + wsPort + ")");
    }
}
