/*
 * Checks the realtime path from three sides. The authorization endpoint signs a private user
 * channel only for that user, and a raw websocket is refused when it subscribes to another user's
 * channel with a signature made for the caller's own channel. A notification stored in the stub
 * reaches the signed-in shell as a pushed event that makes it refresh the bell badge. A disconnect
 * followed by two quick connects still ends with one open connection, as counted by the stub. The
 * UI tests start from Desk.shell and close the stage in finally.
 */
package com.nexus.desktop.desktop;

import static com.nexus.desktop.TestSupport.STUDENT;
import static com.nexus.desktop.TestSupport.onFx;
import static com.nexus.desktop.TestSupport.runFx;
import static com.nexus.desktop.TestSupport.signIn;
import static com.nexus.desktop.TestSupport.stub;
import static com.nexus.desktop.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nexus.desktop.api.ApiClient;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.realtime.BroadcastAuthDto;
import com.nexus.desktop.realtime.ReverbClient;
import com.nexus.stub.Store;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** The realtime connection, its channel authorization, and badges nudged by it. */
class RealtimeTest {

    @Test
    void channelsAreSignedOnlyForTheirMembersAndABadSignatureIsRefused() throws Exception {
        signIn(STUDENT);
        ApiClient api = ApiClient.get();
        // Asks for a signature for the signed-in student's own channel, with a made-up socket id;
        // the quiet root-level post returns the result without raising on failure.
        var own = api.postAuthenticatedQuietAtRoot("/broadcasting/auth",
                Map.of("channel_name", "private-user." + UserSession.get().getUserId(), "socket_id", "1.2"),
                BroadcastAuthDto.class);
        // The same request for user 1's channel, which the student does not own, must come back as
        // 403.
        var other = api.postAuthenticatedQuietAtRoot("/broadcasting/auth",
                Map.of("channel_name", "private-user.1", "socket_id", "1.2"), BroadcastAuthDto.class);
        assertTrue(own.isSuccess());
        assertEquals(403, other.getStatusCode());

        LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // A socket opened by hand on the stub's ws_port, outside the program's own client, so the
        // test can send a subscribe the client would never send.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:"
                + stub().store().settings.get("ws_port") + "/app/nexus-stub-key?protocol=7"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        frames.add(data.toString());
                        // Asks for the next frame; without this request the listener would receive
                        // nothing after the first frame.
                        socket.request(1);
                        return null;
                    }
                }).join();
        // The connection-established frame must arrive before any subscribe is sent.
        assertTrue(frames.poll(20, TimeUnit.SECONDS).contains("pusher:connection_established"));
        // Sends the signature issued for the student's own channel with a subscribe to user 1's
        // channel, so the signature does not match that channel.
        ws.sendText("{\"event\":\"pusher:subscribe\",\"data\":{\"channel\":\"private-user.1\","
                + "\"auth\":\"" + own.getBody().auth() + "\"}}", true).join();
        String refusal = frames.poll(20, TimeUnit.SECONDS);
        assertTrue(refusal.contains("pusher:error") && refusal.contains("4009"), refusal);
        ws.abort();
    }

    @Test
    void aNotificationPushedToTheStudentMakesTheShellRepollItsBadges() {
        Stage stage = Desk.shell(STUDENT);
        try {
            Desk.until("realtime connected", () -> ReverbClient.get().isConnected());
            // A pause after the client reports itself connected, before the baseline badge count
            // is read.
            com.nexus.desktop.TestSupport.sleep(1500);
            int before = onFx(() -> bell(stage));
            Store store = stub().store();
            // The notification is added while holding the store's monitor, the same way
            // SessionExpiryTest changes the store.
            synchronized (store) {
                store.notify(UserSession.get().getUserId(), "system", "Realtime check", "Pushed.", null);
            }
            // The shell's own poll runs every 30 s; the pushed event makes it poll at once.
            waitUntil("bell count " + (before + 1), () -> bell(stage) == before + 1);
        } finally {
            Desk.close(stage);
        }
    }

    @Test
    void reconnectingBeforeTheOldSocketClosedAndConnectingTwiceKeepOneSocket() {
        Stage stage = Desk.shell(STUDENT);
        try {
            ReverbClient reverb = ReverbClient.get();
            Desk.until("realtime connected", reverb::isConnected);
            // The old socket's close arrives after the new connect(), and the second connect()
            // comes before the new socket has opened.
            runFx(() -> {
                reverb.disconnect();
                reverb.connect();
                reverb.connect();
            });
            // A five-second pause lets late close and open events land, so the count below is not
            // read in a passing moment.
            com.nexus.desktop.TestSupport.sleep(5000);
            // The stub counts connections on its side; exactly one shows that neither extra
            // connect left a second socket open.
            waitUntil("one open socket", () -> reverb.isConnected() && stub().realtimeConnections() == 1);
        } finally {
            Desk.close(stage);
        }
    }

    /**
     * The bell's graphic is a StackPane whose second child is the count label; a hidden label
     * counts as 0, otherwise its text is parsed, so "3" gives 3. Call on the FX thread.
     */
    private static int bell(Stage stage) {
        Button bell = (Button) Desk.find(stage, "#notificationBell");
        Label badge = (Label) ((StackPane) bell.getGraphic()).getChildren().get(1);
        return badge.isVisible() ? Integer.parseInt(badge.getText()) : 0;
    }
}
