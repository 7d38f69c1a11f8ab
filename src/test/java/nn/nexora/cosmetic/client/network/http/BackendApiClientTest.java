/*
 * Exercises BackendApiClient against one Backend started on a free port for the whole class, with
 * one player created up front. Each test first obtains SessionCredentials through the session
 * helper, which registers an exchange code with the backend and then redeems it through the
 * client, so registration always precedes the exchange. The tests cover conditional catalog
 * fetches with an entity tag, and which failures NetworkException.isUnauthorized reports as a 401.
 * Futures are awaited with a five-second bound, so a hung request fails the test instead of
 * stalling it.
 */
package nn.nexora.cosmetic.client.network.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.backend.Backend;

import java.net.URI;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import nn.nexora.cosmetic.client.model.SessionCredentials;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackendApiClientTest {
    private static Backend backend;
    private static URI origin;
    private static UUID player;
    private final BackendApiClient client = new BackendApiClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the backend pick a free port; origin is then read back from it, so no test
        // hard-codes an address.
        backend = Backend.start(0);
        origin = URI.create(backend.origin());
        player = backend.ensurePlayer("Dev");
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    /**
     * Returns the result of a successful future within five seconds; a timeout or a failed future
     * propagates as an exception and fails the calling test.
     */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    /**
     * Expects the future to fail and returns the underlying cause, because get wraps it in
     * ExecutionException; a success or a TimeoutException makes assertThrows fail instead.
     */
    private static Throwable failure(CompletableFuture<?> future) {
        return assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS)).getCause();
    }

    private SessionCredentials session(String code) throws Exception {
        // A fresh random session id keeps each exchange distinct, and the code is registered for
        // exactly this session and player before the client redeems it.
        UUID session = UUID.randomUUID();
        backend.registerExchangeCode(code, session, player, Instant.now().plusSeconds(60));
        return await(client.exchange(origin, code, session, player));
    }

    @Test
    void catalogEtagGivesNotModifiedUntilTheCatalogChanges() throws Exception {
        SessionCredentials credentials = session("c".repeat(40));
        assertEquals(origin, credentials.apiOrigin());
        CatalogPage first = await(client.catalog(credentials, null));
        assertFalse(first.notModified());
        assertTrue(first.items().containsKey("frost_cape"));
        assertNotNull(first.etag());

        CatalogPage same = await(client.catalog(credentials, first.etag()));
        assertTrue(same.notModified());
        assertEquals(first.etag(), same.etag());

        // Disabling an item must change the tag; the finally block re-enables it so the shared
        // backend is restored for the other test.
        assertTrue(backend.setCatalogEnabled("frost_cape", false));
        try {
            CatalogPage changed = await(client.catalog(credentials, first.etag()));
            assertFalse(changed.notModified());
            assertNotEquals(first.etag(), changed.etag());
            assertFalse(changed.items().containsKey("frost_cape"));
            assertTrue(changed.items().containsKey("ember_cape"));
        } finally {
            backend.setCatalogEnabled("frost_cape", true);
        }
    }

    @Test
    void onlyA401IsUnauthorized() throws Exception {
        SessionCredentials valid = session("u".repeat(64));
        // Every field except the token is copied from valid credentials, so the rejection is
        // attributed to the token alone.
        SessionCredentials forged = new SessionCredentials("forged", valid.apiOrigin(), valid.realtimeUri(),
                valid.sessionId(), valid.playerId(), valid.expiresAt());
        Throwable unknownToken = failure(client.catalog(forged, null));
        assertTrue(NetworkException.isUnauthorized(unknownToken));

        // Redeeming the same code a second time must be reported as unauthorized.
        Throwable reused = failure(client.exchange(origin, "u".repeat(64), valid.sessionId(), player));
        assertTrue(NetworkException.isUnauthorized(reused));

        String code = "w".repeat(48);
        backend.registerExchangeCode(code, UUID.randomUUID(), player, Instant.now().plusSeconds(60));
        // The code is registered for one session but redeemed with another random one; this must
        // still fail with a NetworkException, yet not one that isUnauthorized counts as a 401.
        Throwable otherSession = failure(client.exchange(origin, code, UUID.randomUUID(), player));
        assertInstanceOf(NetworkException.class, otherSession);
        assertFalse(NetworkException.isUnauthorized(otherSession));
    }
}
