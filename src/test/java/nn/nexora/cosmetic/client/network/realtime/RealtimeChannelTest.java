/*
 * Drives RealtimeChannel against an in-process WebSocketServer on a loopback port chosen by the
 * system. Each test sets the server's script, the text messages it sends as soon as a client
 * connects, then opens a channel whose listener is a Recorder that completes futures on ready, the
 * first player change and close. Messages the client sends are queued in the server so tests can
 * check their order and content, and listener callbacks run on the calling thread through
 * Runnable::run. The tests cover the hello rule, overlapping sends and the inbound size limit.
 */
package nn.nexora.cosmetic.client.network.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nn.nexora.cosmetic.client.model.SessionCredentials;
import nn.nexora.cosmetic.client.network.http.BackendApiClient;
import nn.nexora.cosmetic.client.network.http.NetworkException;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RealtimeChannelTest {
    private static final UUID SESSION = UUID.fromString("0a000000-0000-4000-8000-000000000001");
    private static final UUID PLAYER = UUID.fromString("0b000000-0000-4000-8000-000000000002");
    /**
     * The hello the channel must accept: type hello, protocol version 1 and this class's session
     * id.
     */
    private static final String HELLO = hello(SESSION);
    private static final String PONG = "{\"type\":\"pong\"}";
    private static Server server;

    /**
     * One server serves every test; run resets script and received before each channel starts.
     */
    private static final class Server extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Written by run on the test thread and read in onOpen on the server thread; volatile
         * makes the new script visible there.
         */
        private volatile List<String> script = List.of();

        Server() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            script.forEach(connection::send);
        }

        @Override
        public void onMessage(WebSocket connection, String message) {
            received.add(message);
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket connection, Exception exception) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /**
     * Each future completes at most once, since complete on a finished future has no effect, so a
     * later player change leaves the first in place.
     */
    private static final class Recorder implements RealtimeChannel.Listener {
        final CompletableFuture<Void> ready = new CompletableFuture<>();
        final CompletableFuture<RealtimeChannel.PlayerChange> player = new CompletableFuture<>();
        final CompletableFuture<Throwable> closed = new CompletableFuture<>();
        RealtimeChannel channel;

        @Override
        public void ready() {
            ready.complete(null);
        }

        @Override
        public void playerChanged(RealtimeChannel.PlayerChange change) {
            player.complete(change);
        }

        @Override
        public void catalogChanged(RealtimeChannel.CatalogChange change) {
        }

        @Override
        public void closed(Throwable failure) {
            closed.complete(failure);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new Server();
        server.setReuseAddr(true);
        server.start();
        // Waits for onStart so no channel connects before the server is listening.
        assertTrue(server.started.await(5, TimeUnit.SECONDS));
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(500);
    }

    private static String hello(UUID session) {
        return "{\"type\":\"hello\",\"protocol_version\":1,\"session_id\":\"" + session + "\"}";
    }

    /**
     * Installs the script, clears messages left by earlier tests and starts a channel for SESSION
     * and PLAYER aimed at this server's realtime path, with callbacks run inline.
     */
    private static Recorder run(String... script) {
        server.script = List.of(script);
        server.received.clear();
        Recorder recorder = new Recorder();
        SessionCredentials credentials = new SessionCredentials("token", URI.create("http://127.0.0.1"),
                URI.create("ws://127.0.0.1:" + server.getPort() + "/v1/realtime"), SESSION, PLAYER,
                Instant.now().plusSeconds(600));
        recorder.channel = new RealtimeChannel(new BackendApiClient(), credentials, Runnable::run, recorder);
        recorder.channel.start();
        return recorder;
    }

    @Test
    void helloMustComeFirstAndNameThisSession() throws Exception {
        Recorder accepted = run(HELLO);
        accepted.ready.get(5, TimeUnit.SECONDS);
        assertTrue(accepted.channel.ready());
        // Once ready, the channel's first message is a subscribe with an empty player set.
        assertEquals("{\"type\":\"subscribe\",\"player_ids\":[]}", server.received.poll(5, TimeUnit.SECONDS));
        accepted.channel.close();
        assertFalse(accepted.channel.ready());

        // Refused scripts: a pong before hello, a hello naming another session, and protocol
        // version 2 made by editing the text of HELLO.
        for (String[] script : new String[][] {{PONG, HELLO}, {hello(UUID.randomUUID())}, {HELLO.replace("1,", "2,")}}) {
            Recorder refused = run(script);
            assertInstanceOf(NetworkException.class, refused.closed.get(5, TimeUnit.SECONDS));
            assertFalse(refused.ready.isDone() || refused.channel.ready(), script[0]);
        }
        // A second hello after a valid one must also close the channel.
        Recorder duplicate = run(HELLO, HELLO);
        assertInstanceOf(NetworkException.class, duplicate.closed.get(5, TimeUnit.SECONDS));
        assertFalse(duplicate.channel.ready());
    }

    @Test
    void sendsThatOverlapAllReachTheServer() throws Exception {
        Recorder recorder = run(HELLO);
        recorder.ready.get(5, TimeUnit.SECONDS);
        // Two threads each send 50 subscription changes while tick, given a time 31 seconds ahead,
        // sends a ping, so the sends overlap.
        Runnable changes = () -> {
            for (int change = 0; change < 50; change++) {
                recorder.channel.subscriptions(Set.of(UUID.randomUUID()));
            }
        };
        Thread other = new Thread(changes);
        other.start();
        recorder.channel.tick(System.nanoTime() + TimeUnit.SECONDS.toNanos(31));
        changes.run();
        other.join();
        recorder.channel.subscriptions(Set.of(PLAYER));
        String subscribe = "{\"type\":\"subscribe\",\"player_ids\":[\"" + PLAYER + "\"]}";
        List<String> received = new ArrayList<>();
        // Reads until the final subscribe shows up, or until two seconds pass with no message.
        for (String message; !received.contains(subscribe) && (message = server.received.poll(2, TimeUnit.SECONDS)) != null; ) {
            received.add(message);
        }
        // 101 changes and a ping; the ready-time subscribe may repeat the current set once more.
        received.removeIf(message -> message.endsWith("[]}"));
        assertTrue(received.size() >= 102, received.toString());
        assertTrue(received.contains("{\"type\":\"ping\"}"), received.toString());
        // The subscribe sent last must also arrive last, so concurrent sends may not reorder it
        // past earlier ones.
        assertEquals(subscribe, received.getLast());
        recorder.channel.close();
    }

    @Test
    void aMessageOverTheSizeLimitClosesTheChannel() throws Exception {
        String prefix = "{\"type\":\"pong\",\"pad\":\"";
        // Pads a pong so its total length is exactly 64 × 1024 characters: prefix, padding and the
        // two closing characters.
        String atLimit = prefix + "x".repeat(64 * 1024 - prefix.length() - 2) + "\"}";
        String update = "{\"type\":\"player.updated\",\"player\":{\"player_id\":\"" + PLAYER
                + "\",\"loadout\":{\"cape\":\"ember_cape\"},\"revision\":2,\"updated_at\":\"2024-01-01T00:00:00Z\"}}";
        // A message at the limit is accepted, the update after it is delivered, and the same
        // message plus one space, one character over, closes the channel.
        Recorder recorder = run(HELLO, atLimit, update, atLimit + " ");
        Throwable failure = recorder.closed.get(5, TimeUnit.SECONDS);
        assertTrue(recorder.ready.isDone());
        // getNow(null) suffices because the update was delivered before the oversized message
        // closed the channel.
        assertEquals(2, recorder.player.getNow(null).player().revision());
        assertEquals("realtime message exceeds the size limit", failure.getMessage());
        assertFalse(recorder.channel.ready());
    }
}
