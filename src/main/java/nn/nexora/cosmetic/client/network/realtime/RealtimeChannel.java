/*
 * Maintains one authenticated WebSocket to the realtime service and turns its JSON text events
 * into Listener callbacks. start opens the socket once, and the server's first event must be a
 * valid hello matching the session. After that the channel is ready, sends the current player
 * subscriptions and begins a keepalive driven by calls to tick. SocketListener joins incoming
 * fragments and receiveText handles one message at a time, while invalid events, binary frames,
 * remote closes and errors go through terminate, which aborts the socket and reports closed once.
 * Callbacks run on the supplied executor.
 */
package nn.nexora.cosmetic.client.network.realtime;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.PlayerAppearance;
import nn.nexora.cosmetic.client.model.SessionCredentials;
import nn.nexora.cosmetic.client.network.http.ApiContract;
import nn.nexora.cosmetic.client.network.http.BackendApiClient;
import nn.nexora.cosmetic.client.network.http.NetworkException;
import nn.nexora.cosmetic.client.network.http.WireDtos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket connection owner. It authenticates with the normal Bearer header,
 * processes one event at a time and keeps application-level keepalive.
 */
public final class RealtimeChannel implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/Realtime");
    private static final int MAX_MESSAGE_CHARS = 64 * 1024;
    private static final int MAX_SUBSCRIPTIONS = 200;
    private static final long PING_INTERVAL_NANOS = Duration.ofSeconds(30).toNanos();
    private static final long STALE_AFTER_NANOS = Duration.ofSeconds(90).toNanos();

    private final BackendApiClient api;
    private final ApiContract contract;
    private final Gson gson;
    private final SessionCredentials session;
    private final Executor callbackExecutor;
    private final Listener listener;
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guards terminate so the closing callbacks are dispatched at most once, and lets dispatch
     * tell a terminated channel from one closed locally.
     */
    private final AtomicBoolean terminationPublished = new AtomicBoolean();
    /**
     * Ensures Listener.ready fires only once even though markReady can run both from the hello and
     * from start's completion.
     */
    private final AtomicBoolean readyPublished = new AtomicBoolean();

    private volatile WebSocket socket;
    private volatile boolean ready;
    private volatile Set<UUID> subscriptions = Set.of();
    /**
     * Zero means nothing has been received yet, which tick treats as not stale.
     */
    private volatile long lastMessageNanos;
    private volatile long nextPingNanos;
    /**
     * Text sends are chained, since the WebSocket fails a send made while another is outstanding.
     */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    public RealtimeChannel(
        BackendApiClient api,
        SessionCredentials session,
        Executor callbackExecutor,
        Listener listener)
    {
        this.api = Objects.requireNonNull(api, "api");
        this.contract = api.contract();
        this.gson = api.gson();
        this.session = Objects.requireNonNull(session, "session");
        this.callbackExecutor = Objects.requireNonNull(callbackExecutor, "callbackExecutor");
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    public void start() {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("realtime channel was already started");
        }
        SocketListener socketListener = new SocketListener();
        // The token travels in the Authorization header of the opening request, with a five-second
        // connect timeout.
        api.httpClient().newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .header("Authorization", "Bearer " + session.accessToken())
            .buildAsync(session.realtimeUri(), socketListener)
            .whenComplete((created, failure) -> {
                // If close ran while connecting, a socket that still arrived is aborted and
                // nothing is reported.
                if (closed.get()) {
                    if (created != null) {
                        created.abort();
                    }
                    return;
                }
                if (failure != null) {
                    terminate(NetworkException.unwrap(failure));
                    return;
                }
                socket = created;
                // The remote side may have closed or failed before this completion ran; the socket
                // is aborted and terminate, which acts only once, reports it.
                if (socketListener.remoteClosed) {
                    created.abort();
                    terminate(null);
                    return;
                }
                // A hello handled before the connection future completed is applied again here;
                // readyPublished keeps Listener.ready from firing twice.
                if (socketListener.helloAccepted) {
                    markReady();
                }
        });
    }

    public boolean ready() {
        return ready && !closed.get();
    }

    public void subscriptions(Set<UUID> playerIds) {
        Objects.requireNonNull(playerIds, "playerIds");
        if (playerIds.size() > MAX_SUBSCRIPTIONS) {
            throw new IllegalArgumentException("too many realtime subscriptions");
        }
        // The set is copied, so later changes by the caller have no effect; it is sent now if
        // ready, otherwise markReady sends it.
        subscriptions = Set.copyOf(playerIds);
        sendSubscriptions();
    }

    public void tick(long nowNanos) {
        WebSocket current = socket;
        if (!ready() || current == null) {
            return;
        }
        // With 30-second pings and a 90-second stale limit, a connection that sends nothing, not
        // even pongs, for more than 90 seconds after its last message is aborted and reported as a
        // transport failure.
        if (lastMessageNanos != 0L && nowNanos - lastMessageNanos > STALE_AFTER_NANOS) {
            current.abort();
            terminate(NetworkException.transport("realtime connection became stale", null));
            return;
        }
        // Example: becoming ready at time T schedules the first ping at T+30s; each ping moves the
        // next one 30 seconds past the tick that sent it.
        if (nowNanos >= nextPingNanos) {
            send(current, "{\"type\":\"ping\"}");
            nextPingNanos = nowNanos + PING_INTERVAL_NANOS;
        }
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // close marks the channel closed without calling terminate, so dispatch drops callbacks
        // queued afterwards unless a termination is published later.
        ready = false;
        WebSocket current = socket;
        socket = null;
        if (current != null) {
            current.abort();
        }
    }

    private void receiveText(SocketListener source, WebSocket webSocket, String text) {
        // Every text message, including pong, refreshes the stale timer before parsing.
        lastMessageNanos = System.nanoTime();
        try {
            JsonObject event = JsonParser.parseString(text).getAsJsonObject();
            String type = requiredString(event, "type");
            // Until hello is accepted, any other event type is a protocol violation.
            if (!source.helloAccepted && !"hello".equals(type)) {
                throw new JsonParseException("realtime hello must be the first event");
            }
            switch (type) {
                case "hello" -> acceptHello(source, webSocket, event);
                case "pong" -> {
                    // The receive timestamp was already refreshed above.
                }
                case "player.updated" -> acceptPlayer(event);
                case "catalog.updated" -> acceptCatalog(event);
                default -> throw new JsonParseException("unknown realtime event");
            }
        } catch (RuntimeException exception) {
            // Any parse or validation failure asks the server to close and then terminates with a
            // contract error wrapping the cause.
            LOGGER.warn("Closing realtime channel after an invalid event: {}", safeMessage(exception));
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "invalid event");
            terminate(NetworkException.contract("realtime sent an invalid event", exception));
        }
    }

    private void acceptHello(SocketListener source, WebSocket webSocket, JsonObject event) {
        if (source.helloAccepted) {
            throw new JsonParseException("duplicate realtime hello");
        }
        // Only a JSON number equal to 1 is accepted; a string "1" or a missing field counts as a
        // mismatch.
        JsonElement encodedVersion = event.get("protocol_version");
        if (encodedVersion == null || !encodedVersion.isJsonPrimitive()
            || !encodedVersion.getAsJsonPrimitive().isNumber()
            || encodedVersion.getAsInt() != 1)
        {
            throw new JsonParseException("realtime protocol mismatch");
        }
        UUID sessionId = contract.canonicalUuid(requiredString(event, "session_id"), "realtime session_id");
        // The hello must name the same session as the credentials, compared after canonicalUuid
        // parses the string.
        if (!session.sessionId().equals(sessionId)) {
            throw new JsonParseException("realtime session mismatch");
        }
        source.helloAccepted = true;
        // Setting socket here lets the channel send before start's completion stores it.
        socket = webSocket;
        markReady();
    }

    private void acceptPlayer(JsonObject event) {
        JsonElement encoded = event.get("player");
        if (encoded == null || !encoded.isJsonObject()) {
            throw new JsonParseException("player event has no player object");
        }
        WireDtos.PlayerStateResponse raw = gson.fromJson(encoded, WireDtos.PlayerStateResponse.class);
        PlayerAppearance player = contract.player(raw);
        // A player event without an entitlements field still updates appearance;
        // entitlementsIncluded lets the listener tell the two cases apart.
        boolean entitlementsIncluded = raw.entitlements() != null;
        dispatch(() -> listener.playerChanged(new PlayerChange(player, entitlementsIncluded)));
    }

    private void acceptCatalog(JsonObject event) {
        JsonElement encoded = event.get("cosmetic");
        if (encoded == null || !encoded.isJsonObject()) {
            throw new JsonParseException("catalog event has no cosmetic object");
        }
        WireDtos.CatalogItemResponse raw = gson.fromJson(encoded, WireDtos.CatalogItemResponse.class);
        String id = contract.cosmeticId(raw == null ? null : raw.id());
        // Revisions start at 1; 0 or a negative value rejects the whole event.
        if (raw.revision() < 1) {
            throw NetworkException.contract("catalog event has an invalid revision");
        }
        // A disabled item, or one for which contract.catalogItem yields empty, is dispatched with
        // a null item, which CatalogChange reports as removed.
        CatalogItem item = raw.enabled() ? contract.catalogItem(raw).orElse(null) : null;
        dispatch(() -> listener.catalogChanged(new CatalogChange(id, item, raw.revision())));
    }

    private void markReady() {
        if (closed.get()) {
            return;
        }
        // The stale and ping timers restart from now, so a fresh connection gets a full 30 seconds
        // before its first ping.
        ready = true;
        lastMessageNanos = System.nanoTime();
        nextPingNanos = lastMessageNanos + PING_INTERVAL_NANOS;
        sendSubscriptions();
        if (readyPublished.compareAndSet(false, true)) {
            dispatch(listener::ready);
        }
    }

    private void sendSubscriptions() {
        WebSocket current = socket;
        if (!ready() || current == null) {
            return;
        }
        // Ids are sorted by their string form so the same set always produces the same message.
        List<String> ids = subscriptions.stream()
            .sorted(Comparator.comparing(UUID::toString))
            .map(UUID::toString)
            .toList();
        JsonObject message = new JsonObject();
        message.addProperty("type", "subscribe");
        message.add("player_ids", gson.toJsonTree(ids));
        send(current, gson.toJson(message));
    }

    private synchronized void send(WebSocket current, String text) {
        // Each send waits for the previous one; handle discards an earlier failure so one failed
        // send does not block all later ones.
        sending = sending.handle((sent, failure) -> null).thenCompose(ignored -> current.sendText(text, true));
    }

    private void terminate(Throwable failure) {
        if (!terminationPublished.compareAndSet(false, true)) {
            return;
        }
        // closed is set after terminationPublished, so dispatch still delivers the closing
        // callbacks queued below.
        closed.set(true);
        ready = false;
        WebSocket current = socket;
        socket = null;
        if (current != null) {
            current.abort();
        }
        // The status is read before dispatching; a 401 from the opening handshake triggers
        // unauthorized before closed.
        int status = websocketStatus(failure);
        dispatch(() -> {
            if (status == 401) {
                listener.unauthorized();
            }
            listener.closed(failure);
        });
    }

    private void dispatch(Runnable callback) {
        callbackExecutor.execute(() -> {
            // Callbacks are dropped when the channel was closed by close without a published
            // termination; a listener that throws is logged and the executor task ends normally.
            if (closed.get() && !terminationPublished.get()) {
                return;
            }
            try {
                callback.run();
            } catch (RuntimeException exception) {
                LOGGER.warn("Realtime callback failed", exception);
            }
        });
    }

    private static String requiredString(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("event is missing " + field);
        }
        return value.getAsString();
    }

    private static int websocketStatus(Throwable failure) {
        Throwable cause = NetworkException.unwrap(failure);
        // Only a handshake rejection carries an HTTP status; any other failure yields -1.
        return cause instanceof WebSocketHandshakeException handshake
            ? handshake.getResponse().statusCode()
            : -1;
    }

    private static String safeMessage(Throwable failure) {
        if (failure == null || failure.getMessage() == null || failure.getMessage().isBlank()) {
            return "unknown error";
        }
        // Line breaks and tabs become spaces and the text is cut to 160 characters before logging.
        String message = failure.getMessage().replaceAll("[\\r\\n\\t]", " ");
        return message.length() <= 160 ? message : message.substring(0, 160);
    }

    public interface Listener {
        default void ready() {
        }

        void playerChanged(PlayerChange change);

        void catalogChanged(CatalogChange change);

        default void unauthorized() {
        }

        default void closed(Throwable failure) {
        }
    }

    public record PlayerChange(PlayerAppearance player, boolean entitlementsIncluded) {
    }

    /**
     * acceptCatalog only creates changes with a revision of at least 1.
     */
    public record CatalogChange(String id, CatalogItem item, long revision) {
        public boolean removed() {
            return item == null;
        }
    }

    /**
     * Receives events for one connection attempt and records whether hello was accepted and
     * whether the remote side closed, which start reads after the connection future completes.
     */
    private final class SocketListener implements WebSocket.Listener {
        private final StringBuilder fragments = new StringBuilder();
        private volatile boolean helloAccepted;
        private volatile boolean remoteClosed;

        @Override
        public void onOpen(WebSocket webSocket) {
            socket = webSocket;
            // Messages are pulled one at a time; each handled text part requests the next.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments of one message may total at most 65536 characters; exceeding that closes
            // the connection without requesting more data.
            if (fragments.length() + data.length() > MAX_MESSAGE_CHARS) {
                fragments.setLength(0);
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "message too large");
                terminate(NetworkException.contract("realtime message exceeds the size limit"));
                return CompletableFuture.completedFuture(null);
            }
            fragments.append(data);
            if (last) {
                String message = fragments.toString();
                // The buffer is cleared before handling so the next message starts empty.
                fragments.setLength(0);
                receiveText(this, webSocket, message);
            }
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Binary frames are not part of the protocol, so the first one ends the channel.
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "text events required");
            terminate(NetworkException.contract("realtime sent a binary event"));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // remoteClosed lets start's completion abort and terminate when the close arrived
            // before it ran.
            remoteClosed = true;
            terminate(null);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            remoteClosed = true;
            terminate(error);
        }
    }
}
