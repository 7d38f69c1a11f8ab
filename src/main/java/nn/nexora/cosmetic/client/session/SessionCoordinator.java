/*
 * Runs one cosmetic backend session per server connection, keeping every field on the client
 * thread. joined and disconnected reset all state and bump connectionGeneration. tick drives
 * handshake retries, token renewal, periodic player and catalog refreshes and realtime reconnects.
 * received takes adapter replies, and a bootstrap ticket is exchanged for credentials plus the
 * initial catalog and own appearance. Asynchronous results come back through client.execute and
 * are dropped unless the captured generation, session id and attempt counters still match; each
 * visible change is pushed to SnapshotStore through publish.
 */
package nn.nexora.cosmetic.client.session;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_310;
import net.minecraft.class_640;

import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.ConnectionStatus;
import nn.nexora.cosmetic.client.model.CosmeticSnapshot;
import nn.nexora.cosmetic.client.model.PlayerAppearance;
import nn.nexora.cosmetic.client.model.SessionCredentials;
import nn.nexora.cosmetic.client.network.http.BackendApiClient;
import nn.nexora.cosmetic.client.network.http.CatalogPage;
import nn.nexora.cosmetic.client.network.http.EndpointPolicy;
import nn.nexora.cosmetic.client.network.http.NetworkException;
import nn.nexora.cosmetic.client.network.protocol.FabricHandshakeBridge;
import nn.nexora.cosmetic.client.network.protocol.HandshakeProtocol;
import nn.nexora.cosmetic.client.network.protocol.InvalidationProtocol;
import nn.nexora.cosmetic.client.network.realtime.RealtimeChannel;
import nn.nexora.cosmetic.client.state.SnapshotStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nothing here is synchronized; correctness relies on every read and write happening on the thread
 * where method_18854 is true, which is why network callbacks re-enter through client.execute.
 */
public final class SessionCoordinator {
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/Session");
    /**
     * A hello with no reply after 10 seconds is abandoned by tick, and the next one is sent
     * HELLO_RETRY_NANOS later; a request at t therefore times out at t+10 s and retries at t+15 s.
     */
    private static final long HELLO_TIMEOUT_NANOS = Duration.ofSeconds(10).toNanos();
    private static final long HELLO_RETRY_NANOS = Duration.ofSeconds(5).toNanos();
    private static final long PLAYER_REFRESH_NANOS = Duration.ofSeconds(30).toNanos();
    private static final long CATALOG_REFRESH_NANOS = Duration.ofSeconds(60).toNanos();
    private static final long TOKEN_RENEW_WINDOW_SECONDS = 90;
    /**
     * Also the chunk size for fetchChunks, so all visible players are fetched even though only the
     * first 200 remote ids are subscribed.
     */
    private static final int MAX_REALTIME_SUBSCRIPTIONS = 200;

    private final BackendApiClient api;
    private final FabricHandshakeBridge handshake;
    private final SnapshotStore snapshots;
    private final Map<String, CatalogItem> catalog = new HashMap<>();
    /**
     * Revisions outlive catalog entries: an id removed by realtime keeps its revision here as a
     * tombstone so an older page cannot bring it back.
     */
    private final Map<String, Long> catalogRevisions = new HashMap<>();
    private final Map<UUID, PlayerAppearance> players = new HashMap<>();

    private boolean connected;
    /**
     * True while a hello awaits an answer and also while a ticket exchange runs; authenticate sets
     * the deadline to Long.MAX_VALUE so the tick timeout cannot fire during the exchange.
     */
    private boolean handshakePending;
    private boolean permanentlyRejected;
    /**
     * Each in-flight flag allows one outstanding request of its kind; a matching reloadPending
     * flag asks for exactly one follow-up once that request completes.
     */
    private boolean batchInFlight;
    private boolean catalogInFlight;
    private boolean catalogReloadPending;
    private boolean selfInFlight;
    private boolean selfReloadPending;
    /**
     * Bumped on join and disconnect; callbacks compare it with the value they captured to ignore
     * results from an earlier connection.
     */
    private long connectionGeneration;
    /**
     * Incremented by authenticate, joined and disconnected, so only the newest exchange may apply
     * its result.
     */
    private long authenticationAttempt;
    /**
     * Incremented by connectRealtime and stopRealtime; listener callbacks from any older channel
     * fail currentRealtime.
     */
    private long realtimeAttempt;
    private long helloDeadlineNanos;
    private long nextHelloNanos;
    private long nextPlayerRefreshNanos;
    private long nextCatalogRefreshNanos;
    private long nextRealtimeAttemptNanos;
    /**
     * Counts realtime catalog changes; refreshCatalog compares the value it captured with the
     * current one to tell whether realtime changed the catalog while its request was in flight.
     */
    private long catalogMutationEpoch;
    private int realtimeFailures;
    private String catalogEtag;
    private String lastError;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private SessionCredentials session;
    /**
     * Session id of the ticket being exchanged; invalidations addressed to it are OR-ed into
     * deferredInvalidationFlags and applied once the exchange succeeds.
     */
    private UUID authenticatingSessionId;
    private int deferredInvalidationFlags;
    private RealtimeChannel realtime;
    /**
     * visiblePlayers always includes the own player; desiredSubscriptions excludes it and holds at
     * most MAX_REALTIME_SUBSCRIPTIONS ids.
     */
    private Set<UUID> visiblePlayers = Set.of();
    private Set<UUID> desiredSubscriptions = Set.of();

    public SessionCoordinator(BackendApiClient api, FabricHandshakeBridge handshake, SnapshotStore snapshots) {
        this.api = api;
        this.handshake = handshake;
        this.snapshots = snapshots;
    }

    /**
     * Closes any channel from a previous connection before the counters move, then clears all
     * state and immediately asks the adapter for a session.
     */
    public void joined(class_310 client) {
        assertClientThread(client);
        stopRealtime();
        connected = true;
        connectionGeneration += 1;
        authenticationAttempt += 1;
        handshakePending = false;
        permanentlyRejected = false;
        batchInFlight = false;
        catalogInFlight = false;
        catalogReloadPending = false;
        selfInFlight = false;
        selfReloadPending = false;
        session = null;
        authenticatingSessionId = null;
        deferredInvalidationFlags = 0;
        status = ConnectionStatus.DISCOVERING_ADAPTER;
        lastError = null;
        catalogEtag = null;
        catalog.clear();
        catalogRevisions.clear();
        catalogMutationEpoch = 0;
        players.clear();
        visiblePlayers = Set.of();
        desiredSubscriptions = Set.of();
        nextHelloNanos = 0;
        nextPlayerRefreshNanos = 0;
        nextCatalogRefreshNanos = 0;
        nextRealtimeAttemptNanos = 0;
        realtimeFailures = 0;
        requestHandshake(client, System.nanoTime());
        publish();
    }

    /**
     * Same reset as joined, but with connected false tick returns at once and every pending
     * callback fails currentSession or currentAuthentication, so nothing from the old connection
     * is applied.
     */
    public void disconnected(class_310 client) {
        assertClientThread(client);
        connected = false;
        connectionGeneration += 1;
        authenticationAttempt += 1;
        handshakePending = false;
        permanentlyRejected = false;
        batchInFlight = false;
        catalogInFlight = false;
        catalogReloadPending = false;
        selfInFlight = false;
        selfReloadPending = false;
        session = null;
        authenticatingSessionId = null;
        deferredInvalidationFlags = 0;
        status = ConnectionStatus.DISCONNECTED;
        lastError = null;
        catalogEtag = null;
        catalog.clear();
        catalogRevisions.clear();
        catalogMutationEpoch = 0;
        players.clear();
        visiblePlayers = Set.of();
        desiredSubscriptions = Set.of();
        stopRealtime();
        publish();
    }

    /**
     * Schedules use System.nanoTime while expiry checks use Instant.now, because credential expiry
     * is an Instant. Order matters: timeout, then handshake when no session, then expiry, renewal,
     * refreshes and realtime.
     */
    public void tick(class_310 client) {
        if (!connected || client.method_1562() == null) {
            return;
        }
        long now = System.nanoTime();
        if (handshakePending && now >= helloDeadlineNanos) {
            handshakePending = false;
            nextHelloNanos = now + HELLO_RETRY_NANOS;
            // Only without a session does the status revert; a timed-out renewal leaves an ONLINE
            // session untouched.
            if (session == null) {
                status = ConnectionStatus.DISCOVERING_ADAPTER;
                publish();
            }
        }
        SessionCredentials active = session;
        if (active == null) {
            // permanentlyRejected stops retries here until joined or a successful authentication
            // clears it.
            if (!handshakePending && !permanentlyRejected && now >= nextHelloNanos) {
                requestHandshake(client, now);
            }
            return;
        }
        Instant wallClock = Instant.now();
        // Expiry at or before now drops the session; invalidateSession sets nextHelloNanos to 0,
        // so the next tick starts a fresh handshake.
        if (!active.expiresAt().isAfter(wallClock)) {
            invalidateSession(false);
            return;
        }
        // Renewal starts once under 90 seconds remain. Expiry at T means renewing after T minus 90
        // s, while the current session keeps serving requests. A failed attempt waits its 5-second
        // retry delay.
        if (!handshakePending && now >= nextHelloNanos
                && active.expiresAt().minusSeconds(TOKEN_RENEW_WINDOW_SECONDS).isBefore(wallClock)) {
            requestHandshake(client, now);
        }
        if (now >= nextPlayerRefreshNanos) {
            refreshPlayers(client, active, now);
        }
        if (now >= nextCatalogRefreshNanos) {
            refreshCatalog(client, active, now);
        }
        // A null channel is rebuilt only after the backoff chosen by realtimeClosed; a live
        // channel is ticked instead.
        if (realtime == null && now >= nextRealtimeAttemptNanos) {
            connectRealtime(client, active);
        } else if (realtime != null) {
            realtime.tick(now);
        }
    }

    /**
     * Calls off the client thread re-post themselves, and messages arriving after disconnect are
     * ignored. Any message that is not an AdapterError is handled as a BootstrapTicket.
     */
    public void received(HandshakeProtocol.AdapterMessage message, class_310 client) {
        if (!client.method_18854()) {
            client.execute(() -> received(message, client));
            return;
        }
        if (!connected) {
            return;
        }
        if (message instanceof HandshakeProtocol.AdapterError error) {
            receiveError(error);
            return;
        }
        authenticate((HandshakeProtocol.BootstrapTicket) message, client);
    }

    /**
     * The payload array is cloned before the thread hop so the decoded bytes cannot change under
     * the posted task. Decoding comes first, so corrupt payloads are logged even after disconnect.
     */
    public void invalidated(byte[] payload, class_310 client) {
        if (!client.method_18854()) {
            byte[] copy = payload.clone();
            client.execute(() -> invalidated(copy, client));
            return;
        }
        final InvalidationProtocol.Invalidation invalidation;
        try {
            invalidation = InvalidationProtocol.decode(payload);
        } catch (IOException | RuntimeException exception) {
            // A corrupt notification must never affect the already published snapshot.
            LOGGER.warn("Rejected cosmetic invalidation: {}", safeMessage(exception.getMessage()));
            return;
        }
        if (!connected) {
            return;
        }
        SessionCredentials active = session;
        // Flags for the active session apply now, flags for the session still being exchanged are
        // deferred, and flags for any other session id are dropped.
        if (active != null && active.sessionId().equals(invalidation.sessionId())) {
            applyInvalidation(invalidation.flags(), client, active);
            return;
        }
        if (Objects.equals(authenticatingSessionId, invalidation.sessionId())) {
            deferredInvalidationFlags |= invalidation.flags();
        }
    }

    /**
     * A CATALOG bit forces a full reload; when a catalog request is already running, it is marked
     * for one follow-up instead of starting a second. A SELF_PROFILE bit goes through refreshSelf,
     * which coalesces the same way.
     */
    private void applyInvalidation(int flags, class_310 client, SessionCredentials active) {
        if ((flags & InvalidationProtocol.CATALOG) != 0) {
            // Catalog changed: drop the validator and reload the full catalog.
            catalogEtag = null;
            nextCatalogRefreshNanos = 0;
            if (catalogInFlight) {
                catalogReloadPending = true;
            } else {
                refreshCatalog(client, active, System.nanoTime());
            }
        }
        if ((flags & InvalidationProtocol.SELF_PROFILE) != 0) {
            refreshSelf(client, active);
        }
    }

    /**
     * When a hello cannot be sent (one pending, permanently rejected, method_1562 returns null, or
     * the bridge is unavailable), the next attempt is pushed 5 seconds out rather than retried on
     * every tick.
     */
    private void requestHandshake(class_310 client, long now) {
        if (handshakePending || permanentlyRejected || client.method_1562() == null || !handshake.available()) {
            nextHelloNanos = now + HELLO_RETRY_NANOS;
            return;
        }
        try {
            handshake.requestSession();
            handshakePending = true;
            helloDeadlineNanos = now + HELLO_TIMEOUT_NANOS;
            // A renewal keeps the ONLINE status; only a first handshake shows AUTHENTICATING.
            if (session == null) {
                status = ConnectionStatus.AUTHENTICATING;
                publish();
            }
        } catch (RuntimeException exception) {
            nextHelloNanos = now + HELLO_RETRY_NANOS;
            LOGGER.warn("Could not send cosmetic handshake", exception);
        }
    }

    /**
     * A permanent error blocks further hellos; a transient one is retried after 5 seconds.
     * REJECTED is shown only when no session exists, so a refused renewal keeps the current
     * session online.
     */
    private void receiveError(HandshakeProtocol.AdapterError error) {
        handshakePending = false;
        lastError = safeMessage(error.message());
        permanentlyRejected = error.permanent();
        if (session == null) {
            status = ConnectionStatus.REJECTED;
        }
        nextHelloNanos = System.nanoTime() + HELLO_RETRY_NANOS;
        LOGGER.warn("Cosmetic adapter rejected the handshake (code {}): {}",
                error.code(), lastError);
        publish();
    }

    /**
     * Incrementing authenticationAttempt here makes any exchange started by an earlier ticket
     * stale. Each ticket failure, whether synchronous or asynchronous, ends in
     * authenticationFailed.
     */
    private void authenticate(HandshakeProtocol.BootstrapTicket ticket, class_310 client) {
        handshakePending = true;
        helloDeadlineNanos = Long.MAX_VALUE;
        status = session == null ? ConnectionStatus.AUTHENTICATING : ConnectionStatus.ONLINE;
        long generation = connectionGeneration;
        long attempt = ++authenticationAttempt;
        final URI apiOrigin;
        final UUID playerId;
        try {
            Instant now = Instant.now();
            // The ticket expiry must fall in (now, now + 300 s] and the exchange code must be 32
            // to 128 characters long; a 31-character code or an expiry 301 s ahead is rejected.
            if (ticket.expiresAt() == null || !ticket.expiresAt().isAfter(now)
                    || ticket.expiresAt().isAfter(now.plusSeconds(300))
                    || ticket.exchangeCode() == null
                    || ticket.exchangeCode().length() < 32
                    || ticket.exchangeCode().length() > 128) {
                throw NetworkException.contract("bootstrap data is invalid or expired");
            }
            // Any RuntimeException thrown by the origin check or the lookups below is caught and
            // routed to authenticationFailed before a request is sent.
            apiOrigin = EndpointPolicy.apiOrigin(ticket.apiOrigin());
            // Fall back to the local profile when the ticket names no player.
            UUID ticketPlayerId = ticket.playerId();
            playerId = ticketPlayerId != null ? ticketPlayerId : client.method_1548().method_44717();
            if (playerId == null) {
                throw NetworkException.contract("Minecraft profile has no UUID");
            }
            // Set only after validation passes, so invalidations for this session start
            // accumulating only once its exchange is really about to run.
            authenticatingSessionId = ticket.sessionId();
            deferredInvalidationFlags = 0;
        } catch (RuntimeException exception) {
            authenticationFailed(generation, attempt, exception);
            return;
        }
        // The exchange runs first; the unconditional catalog fetch (null ETag) and the self fetch
        // then run concurrently on the new credentials. A failure anywhere in the chain reaches
        // authenticationFailed on the client thread.
        api.exchange(apiOrigin, ticket.exchangeCode(), ticket.sessionId(), playerId)
                .thenCompose(credentials -> api.catalog(credentials, null)
                        .thenCombine(api.self(credentials),
                                (catalogPage, self) -> new InitialState(credentials, catalogPage, self)))
                .whenComplete((initial, failure) -> client.execute(() -> {
                    if (failure == null) {
                        authenticationSucceeded(generation, attempt, initial, client);
                    } else {
                        authenticationFailed(generation, attempt, failure);
                    }
                }));
    }

    /**
     * Deferred flags count only when the session id returned matches the one from the ticket. All
     * catalog, revision and player state is replaced by the initial results.
     */
    private void authenticationSucceeded(long generation, long attempt, InitialState initial, class_310 client) {
        if (!currentAuthentication(generation, attempt)) {
            return;
        }
        int invalidations = Objects.equals(authenticatingSessionId, initial.session().sessionId())
                ? deferredInvalidationFlags : 0;
        authenticatingSessionId = null;
        deferredInvalidationFlags = 0;
        SessionCredentials previous = session;
        session = initial.session();
        handshakePending = false;
        permanentlyRejected = false;
        lastError = null;
        status = ConnectionStatus.ONLINE;
        catalog.clear();
        catalog.putAll(initial.catalog().items());
        catalogRevisions.clear();
        initial.catalog().items().values().forEach(item -> catalogRevisions.put(item.id(), item.revision()));
        catalogMutationEpoch = 0;
        catalogEtag = initial.catalog().etag();
        batchInFlight = false;
        catalogInFlight = false;
        catalogReloadPending = false;
        selfInFlight = false;
        selfReloadPending = false;
        players.clear();
        players.put(initial.self().playerId(), initial.self());
        // Players refresh on the next tick to pick up others, while the catalog, just fetched,
        // waits a full 60 seconds.
        nextPlayerRefreshNanos = 0;
        nextCatalogRefreshNanos = System.nanoTime() + CATALOG_REFRESH_NANOS;
        nextRealtimeAttemptNanos = 0;
        realtimeFailures = 0;
        // A renewal that keeps the same session id keeps its realtime channel; a new session id
        // closes it.
        if (previous == null || !previous.sessionId().equals(initial.session().sessionId())) {
            stopRealtime();
        }
        // The new session is published before deferred invalidations run, so those refreshes start
        // from the published state.
        publish();
        if (invalidations != 0) {
            applyInvalidation(invalidations, client, initial.session());
        }
    }

    /**
     * When the current session is still unexpired it survives with ONLINE status; otherwise it is
     * dropped with status ERROR. Either way the next hello waits 5 seconds, and a null cause logs
     * as "unknown error".
     */
    private void authenticationFailed(long generation, long attempt, Throwable failure) {
        if (!currentAuthentication(generation, attempt)) {
            return;
        }
        Throwable cause = NetworkException.unwrap(failure);
        handshakePending = false;
        authenticatingSessionId = null;
        deferredInvalidationFlags = 0;
        lastError = safeMessage(cause == null ? null : cause.getMessage());
        SessionCredentials active = session;
        if (active != null && active.expiresAt().isAfter(Instant.now())) {
            // An unsuccessful proactive renewal must not destroy a still-valid session.
            status = ConnectionStatus.ONLINE;
        } else {
            // There is no valid session to preserve, so continuing to render
            // ambiguous cosmetic state would be more misleading than falling back.
            session = null;
            status = ConnectionStatus.ERROR;
            stopRealtime();
        }
        nextHelloNanos = System.nanoTime() + HELLO_RETRY_NANOS;
        LOGGER.warn("Cosmetic authentication failed: {}", lastError);
        publish();
    }

    private boolean currentAuthentication(long generation, long attempt) {
        return connected && connectionGeneration == generation && authenticationAttempt == attempt;
    }

    /**
     * The next refresh is scheduled before anything else, so the period holds even while a batch
     * is in flight. The player list is pruned and published on every call, but only one fetch
     * batch runs at a time.
     */
    private void refreshPlayers(class_310 client, SessionCredentials active, long now) {
        nextPlayerRefreshNanos = now + PLAYER_REFRESH_NANOS;
        Set<UUID> online = new HashSet<>();
        // Entries whose profile id is null are skipped; the own id is then added unconditionally
        // so the own player is never pruned.
        for (class_640 info : client.method_1562().method_2880()) {
            UUID id = info.method_2966().id();
            if (id != null) {
                online.add(id);
            }
        }
        online.add(active.playerId());
        visiblePlayers = Set.copyOf(online);
        players.keySet().removeIf(id -> !online.contains(id));
        // Sorting by UUID string makes the 200-id subscription cap choose a stable subset, so the
        // subscription set only changes when the online list does.
        List<UUID> remote = online.stream()
                .filter(id -> !id.equals(active.playerId()))
                .sorted(Comparator.comparing(UUID::toString))
                .toList();
        Set<UUID> subscriptions = Set.copyOf(remote.subList(0, Math.min(remote.size(), MAX_REALTIME_SUBSCRIPTIONS)));
        if (!subscriptions.equals(desiredSubscriptions)) {
            desiredSubscriptions = subscriptions;
            if (realtime != null) {
                realtime.subscriptions(subscriptions);
            }
        }
        publish();
        if (batchInFlight) {
            return;
        }
        batchInFlight = true;
        long generation = connectionGeneration;
        UUID sessionId = active.sessionId();
        // The own appearance and the chunked remote fetch run concurrently; the combined list puts
        // the own player first, and a failure in either fails the whole batch.
        CompletableFuture<List<PlayerAppearance>> remotePlayers = fetchChunks(active, remote, 0, new ArrayList<>());
        CompletableFuture<PlayerAppearance> self = api.self(active);
        self.thenCombine(remotePlayers, (player, others) -> {
            List<PlayerAppearance> batch = new ArrayList<>(others.size() + 1);
            batch.add(player);
            batch.addAll(others);
            return List.copyOf(batch);
        }).whenComplete((result, failure) -> client.execute(() -> {
            if (!currentSession(generation, sessionId)) {
                return;
            }
            // Cleared only when the session is current; a stale result leaves the flag to the
            // reset done by authentication or invalidation.
            batchInFlight = false;
            if (failure != null) {
                handleRefreshFailure("player state", failure);
                return;
            }
            applyPlayers(result);
        }));
    }

    /**
     * Chunks are requested one after another, each starting only after the previous completes, so
     * the shared accumulator is never appended concurrently. For 450 ids the calls cover 0 to 200,
     * 200 to 400 and 400 to 450; an empty list completes immediately without a request.
     */
    private CompletableFuture<List<PlayerAppearance>> fetchChunks(
            SessionCredentials active, List<UUID> ids, int offset, List<PlayerAppearance> accumulated) {
        if (offset >= ids.size()) {
            return CompletableFuture.completedFuture(List.copyOf(accumulated));
        }
        int end = Math.min(offset + MAX_REALTIME_SUBSCRIPTIONS, ids.size());
        return api.players(active, ids.subList(offset, end)).thenCompose(chunk -> {
            accumulated.addAll(chunk);
            return fetchChunks(active, ids, end, accumulated);
        });
    }

    /**
     * The next periodic refresh is scheduled even when a request is already running. The captured
     * epoch tells the callback whether realtime changed the catalog meanwhile, and a notModified
     * page changes nothing.
     */
    private void refreshCatalog(class_310 client, SessionCredentials active, long now) {
        nextCatalogRefreshNanos = now + CATALOG_REFRESH_NANOS;
        if (catalogInFlight) {
            return;
        }
        catalogInFlight = true;
        long generation = connectionGeneration;
        UUID sessionId = active.sessionId();
        long mutationEpoch = catalogMutationEpoch;
        api.catalog(active, catalogEtag).whenComplete((page, failure) -> client.execute(() -> {
            if (!currentSession(generation, sessionId)) {
                return;
            }
            catalogInFlight = false;
            boolean reload = catalogReloadPending;
            catalogReloadPending = false;
            if (failure != null) {
                handleRefreshFailure("catalog", failure);
            } else if (!page.notModified()) {
                // With the epoch unchanged the page replaces the catalog and its ETag is kept for
                // the next conditional request.
                if (mutationEpoch == catalogMutationEpoch) {
                    replaceCatalog(page.items());
                    catalogEtag = page.etag();
                } else {
                    // Realtime already delivered newer revisions while the
                    // catalog response was in flight. Merge items individually;
                    // dropping the ETag avoids advertising that the locally
                    // changed union is the server state, and forces a reload.
                    mergeCatalog(page.items());
                    catalogEtag = null;
                    nextCatalogRefreshNanos = 0;
                }
                publish();
            }
            // The pending reload requests the full catalog with the now current session, which
            // currentSession guarantees still has the same id.
            if (reload && currentSession(generation, sessionId)) {
                catalogEtag = null;
                refreshCatalog(client, session, System.nanoTime());
            }
        }));
    }

    /**
     * At most one own-profile request runs at a time; calls made meanwhile collapse into a single
     * follow-up. The result is treated as complete, including entitlements.
     */
    private void refreshSelf(class_310 client, SessionCredentials active) {
        if (selfInFlight) {
            selfReloadPending = true;
            return;
        }
        selfInFlight = true;
        long generation = connectionGeneration;
        UUID sessionId = active.sessionId();
        api.self(active).whenComplete((candidate, failure) -> client.execute(() -> {
            if (!currentSession(generation, sessionId)) {
                return;
            }
            selfInFlight = false;
            boolean reload = selfReloadPending;
            selfReloadPending = false;
            if (failure != null) {
                handleRefreshFailure("own player state", failure);
            } else {
                PlayerAppearance current = players.get(candidate.playerId());
                if (PlayerUpdatePolicy.shouldReplace(current, candidate, true)) {
                    players.put(candidate.playerId(), candidate);
                    publish();
                }
            }
            if (reload && currentSession(generation, sessionId)) {
                refreshSelf(client, session);
            }
        }));
    }

    /**
     * An unauthorized failure drops the session at once; any other failure is only logged, and the
     * periodic schedule retries later.
     */
    private void handleRefreshFailure(String resource, Throwable failure) {
        if (NetworkException.isUnauthorized(failure)) {
            // The session was already checked to be current and authorization is a
            // property of the just-used credentials, so revoke immediately.
            invalidateSession(true);
            return;
        }
        Throwable cause = NetworkException.unwrap(failure);
        LOGGER.warn("Could not refresh cosmetic {}: {}", resource, safeMessage(cause.getMessage()));
    }

    /**
     * Only the own player's entry counts as complete for PlayerUpdatePolicy; remote entries are
     * compared as partial updates. A single publish covers the whole batch.
     */
    private void applyPlayers(List<PlayerAppearance> updates) {
        boolean changed = false;
        SessionCredentials active = session;
        for (PlayerAppearance candidate : updates) {
            // Reject late network responses for players who have since left.
            if (!visiblePlayers.contains(candidate.playerId())) {
                continue;
            }
            PlayerAppearance current = players.get(candidate.playerId());
            boolean completeSelf = active != null && candidate.playerId().equals(active.playerId());
            if (PlayerUpdatePolicy.shouldReplace(current, candidate, completeSelf)) {
                players.put(candidate.playerId(), candidate);
                changed = true;
            }
        }
        if (changed) {
            publish();
        }
    }

    /**
     * Each listener method checks the generation, session id and attempt captured here, so events
     * from a closed or replaced channel are ignored. Subscriptions are set before start so the
     * channel begins with the current set.
     */
    private void connectRealtime(class_310 client, SessionCredentials active) {
        long generation = connectionGeneration;
        UUID sessionId = active.sessionId();
        long attempt = ++realtimeAttempt;
        RealtimeChannel channel = new RealtimeChannel(api, active, client::execute, new RealtimeChannel.Listener() {
            @Override
            public void ready() {
                if (currentRealtime(generation, sessionId, attempt)) {
                    // A channel that reaches ready resets the backoff, so its next close retries
                    // after about 1 second.
                    realtimeFailures = 0;
                }
            }

            @Override
            public void playerChanged(RealtimeChannel.PlayerChange change) {
                applyRealtimePlayer(generation, sessionId, attempt, change, client);
            }

            @Override
            public void catalogChanged(RealtimeChannel.CatalogChange change) {
                applyRealtimeCatalog(generation, sessionId, attempt, change);
            }

            @Override
            public void unauthorized() {
                if (currentRealtime(generation, sessionId, attempt)) {
                    invalidateSession(true);
                }
            }

            @Override
            public void closed(Throwable failure) {
                realtimeClosed(generation, sessionId, attempt, failure);
            }
        });
        realtime = channel;
        channel.subscriptions(desiredSubscriptions);
        channel.start();
    }

    private void applyRealtimePlayer(long generation, UUID sessionId, long attempt,
            RealtimeChannel.PlayerChange change, class_310 client) {
        if (!currentRealtime(generation, sessionId, attempt)) {
            return;
        }
        PlayerAppearance candidate = change.player();
        SessionCredentials active = session;
        // Updates are kept only for the own player or for players still in the last computed
        // visible set.
        if (!candidate.playerId().equals(active.playerId()) && !visiblePlayers.contains(candidate.playerId())) {
            return;
        }
        PlayerAppearance current = players.get(candidate.playerId());
        boolean self = candidate.playerId().equals(active.playerId());
        // A self update without entitlements keeps the stored entitlements and is judged as
        // partial. refreshSelf then fetches the complete profile.
        if (self && !change.entitlementsIncluded() && current != null) {
            candidate = candidate.withEntitlements(current.entitlements());
        }
        if (PlayerUpdatePolicy.shouldReplace(current, candidate, self && change.entitlementsIncluded())) {
            players.put(candidate.playerId(), candidate);
            publish();
        }
        if (self && !change.entitlementsIncluded()) {
            refreshSelf(client, active);
        }
    }

    private void applyRealtimeCatalog(long generation, UUID sessionId, long attempt,
            RealtimeChannel.CatalogChange change) {
        if (!currentRealtime(generation, sessionId, attempt)) {
            return;
        }
        // An id never seen defaults to revision 0, so a change must carry a strictly higher
        // revision; with 5 seen, revision 5 is dropped and 6 is applied.
        long seenRevision = catalogRevisions.getOrDefault(change.id(), 0L);
        if (change.revision() <= seenRevision) {
            return;
        }
        catalogRevisions.put(change.id(), change.revision());
        if (change.removed()) {
            catalog.remove(change.id());
            // A removal also strips that cosmetic from every stored player, and its revision stays
            // behind as a tombstone.
            players.replaceAll((ignored, player) -> player.withoutCosmetic(change.id()));
        } else {
            catalog.put(change.id(), change.item());
        }
        catalogMutationEpoch += 1;
        // The local catalog no longer matches the cached validator, so the next
        // catalog refresh must fetch the full catalog.
        catalogEtag = null;
        publish();
    }

    /**
     * Builds the catalog only from the page, so ids missing from it disappear while their
     * revisions remain. With 7 seen and item present at 7, a page carrying 6 keeps the current
     * item; with 7 seen and the item removed, a page at 7 stays dropped and 8 is accepted.
     */
    private void replaceCatalog(Map<String, CatalogItem> incoming) {
        // Preserve strict revision order: if realtime has already removed or
        // updated an item, an older page must not resurrect or downgrade it.
        Map<String, CatalogItem> previous = Map.copyOf(catalog);
        Map<String, CatalogItem> replacement = new HashMap<>();
        for (CatalogItem candidate : incoming.values()) {
            Long seen = catalogRevisions.get(candidate.id());
            CatalogItem current = previous.get(candidate.id());
            boolean tombstoned = seen != null && current == null;
            // A still-visible item must not be downgraded; a removed item is only
            // accepted again with a strictly newer revision.
            if (seen != null && (candidate.revision() < seen || (tombstoned && candidate.revision() <= seen))) {
                if (current != null) {
                    replacement.put(current.id(), current);
                }
                continue;
            }
            replacement.put(candidate.id(), candidate);
            catalogRevisions.merge(candidate.id(), candidate.revision(), Math::max);
        }
        // Keep the revisions of previously known items so later pages cannot downgrade them.
        previous.values().forEach(item -> catalogRevisions.merge(item.id(), item.revision(), Math::max));
        catalog.clear();
        catalog.putAll(replacement);
    }

    /**
     * Unlike replaceCatalog, entries absent from the page are kept, and only strictly newer
     * revisions overwrite, so realtime changes already applied survive a stale page.
     */
    private void mergeCatalog(Map<String, CatalogItem> incoming) {
        for (CatalogItem candidate : incoming.values()) {
            long seen = catalogRevisions.getOrDefault(candidate.id(), 0L);
            if (candidate.revision() <= seen) {
                continue;
            }
            catalog.put(candidate.id(), candidate);
            catalogRevisions.put(candidate.id(), candidate.revision());
        }
    }

    /**
     * Backoff doubles per consecutive failure from 1 s up to a 30 s cap: failures 1 to 6 give 1,
     * 2, 4, 8, 16 and 30 s. Jitter scales it by 0.75 to 1.25, so a third failure waits 3 to 5 s.
     */
    private void realtimeClosed(long generation, UUID sessionId, long attempt, Throwable failure) {
        if (!currentRealtime(generation, sessionId, attempt)) {
            return;
        }
        realtime = null;
        realtimeFailures = Math.min(realtimeFailures + 1, 6);
        long baseDelay = Duration.ofSeconds(Math.min(30, 1L << Math.max(0, realtimeFailures - 1))).toNanos();
        double jitter = ThreadLocalRandom.current().nextDouble(0.75, 1.25);
        nextRealtimeAttemptNanos = System.nanoTime() + (long) (baseDelay * jitter);
        if (failure != null) {
            LOGGER.debug("Realtime channel closed: {}", safeMessage(failure.getMessage()));
        }
    }

    /**
     * Also requires a live channel, so a callback arriving after realtimeClosed or stopRealtime is
     * ignored.
     */
    private boolean currentRealtime(long generation, UUID sessionId, long attempt) {
        return currentSession(generation, sessionId)
                && realtimeAttempt == attempt
                && realtime != null;
    }

    /**
     * Requires the same session id, so a renewal that keeps the id also keeps in-flight requests
     * valid.
     */
    private boolean currentSession(long generation, UUID sessionId) {
        return connected && connectionGeneration == generation
                && session != null && session.sessionId().equals(sessionId);
    }

    /**
     * Catalog and player maps are kept while the session is dropped; clearing the in-flight flags
     * is safe because their callbacks now fail currentSession. nextHelloNanos 0 makes the next
     * tick handshake again.
     */
    private void invalidateSession(boolean rejectedByBackend) {
        session = null;
        authenticatingSessionId = null;
        deferredInvalidationFlags = 0;
        handshakePending = false;
        batchInFlight = false;
        catalogInFlight = false;
        catalogReloadPending = false;
        selfInFlight = false;
        selfReloadPending = false;
        status = ConnectionStatus.DISCOVERING_ADAPTER;
        lastError = rejectedByBackend ? "session is no longer authorized" : null;
        nextHelloNanos = 0;
        stopRealtime();
        publish();
    }

    private void stopRealtime() {
        // The attempt is bumped before close so any callback triggered by closing fails
        // currentRealtime.
        realtimeAttempt += 1;
        RealtimeChannel current = realtime;
        realtime = null;
        if (current != null) {
            current.close();
        }
    }

    private void publish() {
        snapshots.publish(new CosmeticSnapshot(status, lastError, catalog, players));
    }

    /**
     * Null or blank input becomes "unknown error"; control characters become spaces and output
     * stops at 256 characters, so "a\nb" yields "a b".
     */
    private static String safeMessage(String message) {
        if (message == null || message.isBlank()) {
            return "unknown error";
        }
        StringBuilder result = new StringBuilder(Math.min(message.length(), 256));
        for (int index = 0; index < message.length() && result.length() < 256; index++) {
            char character = message.charAt(index);
            result.append(Character.isISOControl(character) ? ' ' : character);
        }
        return result.toString();
    }

    /**
     * Only the lifecycle entry points throw here; the message handlers re-post to the client
     * thread instead.
     */
    private static void assertClientThread(class_310 client) {
        if (!client.method_18854()) {
            throw new IllegalStateException("session lifecycle must run on the Minecraft client thread");
        }
    }

    /**
     * Bundles the three results of the bootstrap chain so one callback can apply them together.
     */
    private record InitialState(SessionCredentials session, CatalogPage catalog, PlayerAppearance self) {
    }
}
