// Stand-in for the cosmetics backend's realtime WebSocket endpoint; not the real service.
package host.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * {@code /v1/realtime}: Bearer-authenticated (401 on the handshake otherwise); sends hello first, then
 * takes {@code subscribe} / {@code ping} and pushes {@code player.updated} and {@code catalog.updated}.
 */
final class Realtime extends WebSocketServer {
    private static final String PATH = "/v1/realtime";

    private final Backend backend;
    private final CountDownLatch bound = new CountDownLatch(1);
    /** Connections past hello, each with the player ids it subscribed to. */
    private final Map<WebSocket, Set<UUID>> ready = new ConcurrentHashMap<>();

    private Realtime(Backend backend) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.backend = backend;
    }

    static Realtime start(Backend backend) throws IOException {
        Realtime realtime = new Realtime(backend);
        realtime.setReuseAddr(true);
        realtime.setDaemon(true);
        realtime.start();
        try {
            if (!realtime.bound.await(10, TimeUnit.SECONDS)) throw new IOException("realtime server did not start");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting the realtime server", exception);
        }
        return realtime;
    }

    String url() {
        return "ws://127.0.0.1:" + getPort() + PATH;
    }

    void close() {
        try {
            stop(1000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** Pushes the player's state to its own connections (with entitlements) and to its subscribers (without). */
    void playerUpdated(UUID player) {
        ready.forEach((connection, subscriptions) -> {
            Backend.Token token = connection.getAttachment();
            boolean self = token.playerId().equals(player);
            if (!self && !subscriptions.contains(player)) return;
            JsonObject state = backend.playerJson(player, self);
            if (state == null) return;
            JsonObject event = new JsonObject();
            event.addProperty("type", "player.updated");
            event.add("player", state);
            send(connection, event);
        });
    }

    void broadcast(JsonObject event) {
        ready.keySet().forEach(connection -> send(connection, event));
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
        String header = request.getFieldValue("Authorization");
        Backend.Token token = header != null && header.startsWith("Bearer ") ? backend.token(header.substring(7)) : null;
        if (token == null || !request.getResourceDescriptor().equals(PATH)) {
            int status = token == null ? 401 : 404;
            // Java-WebSocket only answers a refused handshake with 404; the status line queued here goes out first.
            ((WebSocketImpl) connection).outQueue.add(ByteBuffer.wrap(("HTTP/1.1 " + status
                    + (status == 401 ? " Unauthorized\r\nWWW-Authenticate: Bearer" : " Not Found")
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII)));
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "handshake refused");
        }
        connection.setAttachment(token);
        return response;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        Backend.Token token = connection.getAttachment();
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        hello.addProperty("protocol_version", 1);
        hello.addProperty("session_id", token.sessionId().toString());
        hello.addProperty("player_id", token.playerId().toString());
        send(connection, hello);
        ready.put(connection, Set.of());
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        Backend.Token token = connection.getAttachment();
        if (!token.expiresAt().isAfter(Instant.now())) {
            connection.close(CloseFrame.POLICY_VALIDATION, "token expired");
            return;
        }
        try {
            JsonObject event = JsonParser.parseString(message).getAsJsonObject();
            switch (event.get("type").getAsString()) {
                case "ping" -> {
                    JsonObject pong = new JsonObject();
                    pong.addProperty("type", "pong");
                    send(connection, pong);
                }
                case "subscribe" -> {
                    Set<UUID> subscriptions = new HashSet<>();
                    event.getAsJsonArray("player_ids").forEach(id -> subscriptions.add(UUID.fromString(id.getAsString())));
                    if (subscriptions.size() > 200) throw new IllegalArgumentException("too many subscriptions");
                    ready.replace(connection, Set.copyOf(subscriptions));
                }
                default -> throw new IllegalArgumentException("unknown event");
            }
        } catch (RuntimeException exception) {
            connection.close(CloseFrame.POLICY_VALIDATION, "invalid event");
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        ready.remove(connection);
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        if (connection != null) ready.remove(connection);
    }

    @Override
    public void onStart() {
        bound.countDown();
    }

    private static void send(WebSocket connection, JsonObject event) {
        if (connection.isOpen()) connection.send(Backend.GSON.toJson(event));
    }
}
