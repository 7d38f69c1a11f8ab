/*
 * Calls the backend over HTTP with the JDK HttpClient and turns JSON answers into model objects.
 * Each public method builds a request through get or json, which both go through builder for the
 * Accept and Bearer headers. It sends the request through call, parses the body with read and
 * hands the wire record to ApiContract. Failures surface as an exceptionally completed future
 * whose cause, after NetworkException.unwrap, is a NetworkException. exchange runs without
 * credentials and yields the SessionCredentials that the other calls take.
 */
package nn.nexora.cosmetic.client.network.http;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import nn.nexora.cosmetic.client.model.PlayerAppearance;
import nn.nexora.cosmetic.client.model.SessionCredentials;

/**
 * The backend's HTTP API: {@code POST /v1/session/exchange}, {@code GET /v1/catalog},
 * {@code GET /v1/players/me}, {@code POST /v1/players/batch}. JSON in snake_case, Bearer tokens.
 */
public final class BackendApiClient {
    /**
     * Per-request limit applied in builder; the client's connect timeout is separate, at 5
     * seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final ApiContract contract = new ApiContract();
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();
    /**
     * Redirects are never followed, so a 3xx answer other than 304 reaches call unchanged and
     * fails there as an HTTP error.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public ApiContract contract() {
        return contract;
    }

    public Gson gson() {
        return gson;
    }

    public HttpClient httpClient() {
        return httpClient;
    }

    public CompletableFuture<SessionCredentials> exchange(URI origin, String code, UUID session, UUID player) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(player, "player");
        // No credentials are passed, so this request carries no Authorization header.
        // contract.session receives the parsed answer together with the origin, session and player
        // of the request.
        HttpRequest request = json(origin.resolve("/v1/session/exchange"), null,
                new WireDtos.ExchangeRequest(code, session.toString(), player.toString()));
        return call(request).thenApply(response -> contract.session(
                read(response, WireDtos.ExchangeResponse.class), origin, session, player));
    }

    /** A valid {@code etag} goes out as If-None-Match; a 304 answer gives a page with {@code notModified()}. */
    public CompletableFuture<CatalogPage> catalog(SessionCredentials credentials, String etag) {
        HttpRequest.Builder request = get(credentials, "/v1/catalog");
        // A null or invalid etag is dropped, so the request goes out without If-None-Match.
        if (etag != null && contract.validEtag(etag)) {
            request.header("If-None-Match", etag);
        }
        return call(request.build()).thenApply(response -> {
            if (response.statusCode() == 304) {
                // The page echoes the caller's etag, which is null if a 304 arrives for a request
                // sent without one.
                return new CatalogPage(Map.of(), etag, true);
            }
            // An ETag header that fails contract.validEtag is stored as null rather than kept.
            String tag = response.headers().firstValue("ETag").filter(contract::validEtag).orElse(null);
            return new CatalogPage(contract.catalog(read(response, WireDtos.CatalogResponse.class)), tag, false);
        });
    }

    public CompletableFuture<PlayerAppearance> self(SessionCredentials credentials) {
        return call(get(credentials, "/v1/players/me").build()).thenApply(response -> {
            PlayerAppearance self = contract.player(read(response, WireDtos.PlayerStateResponse.class));
            // This is thrown inside thenApply, so the future fails with a CompletionException that
            // wraps this NetworkException.
            if (!self.playerId().equals(credentials.playerId())) {
                throw NetworkException.contract("backend returned another player's state");
            }
            return self;
        });
    }

    public CompletableFuture<List<PlayerAppearance>> players(SessionCredentials credentials, List<UUID> playerIds) {
        if (playerIds.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        HttpRequest request = json(credentials.apiOrigin().resolve("/v1/players/batch"), credentials,
                new WireDtos.PlayersRequest(playerIds.stream().map(UUID::toString).toList()));
        return call(request).thenApply(response -> {
            WireDtos.PlayersResponse raw = read(response, WireDtos.PlayersResponse.class);
            // Gson yields null for an empty body. Fewer players than requested are accepted, but
            // more are not: 3 ids answered with 4 states fails.
            if (raw == null || raw.players() == null || raw.players().size() > playerIds.size()) {
                throw NetworkException.contract("backend returned an invalid player batch");
            }
            return raw.players().stream().map(contract::player).toList();
        });
    }

    private HttpRequest.Builder get(SessionCredentials credentials, String path) {
        return builder(credentials.apiOrigin().resolve(path), credentials).GET();
    }

    private HttpRequest json(URI uri, SessionCredentials credentials, Object body) {
        return builder(uri, credentials)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
    }

    private HttpRequest.Builder builder(URI uri, SessionCredentials credentials) {
        // Every request gets the 10-second timeout and the Accept header; Authorization is added
        // only when credentials are given.
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(TIMEOUT).header("Accept", "application/json");
        if (credentials != null) {
            builder.header("Authorization", "Bearer " + credentials.accessToken());
        }
        return builder;
    }

    /** Sends the request; transport failures and non-2xx answers (other than 304) fail with NetworkException. */
    private CompletableFuture<HttpResponse<String>> call(HttpRequest request) {
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, failure) -> {
            if (failure != null) {
                // unwrap strips any CompletionException or ExecutionException wrapper, so the
                // message and cause come from the underlying error.
                Throwable cause = NetworkException.unwrap(failure);
                throw NetworkException.transport(contract.safeText(cause.getMessage(), "backend is unreachable"), cause);
            }
            int status = response.statusCode();
            // 304 passes through for catalog and 200 to 299 pass. Any other status, such as 401,
            // becomes NetworkException.http, which NetworkException.isUnauthorized detects.
            if ((status < 200 || status > 299) && status != 304) {
                // errorText gives null for an unparsable body; safeText receives text naming the
                // status as its fallback.
                throw NetworkException.http(status, contract.safeText(errorText(response.body()),
                        "backend answered HTTP " + status));
            }
            return response;
        });
    }

    private <T> T read(HttpResponse<String> response, Class<T> type) {
        try {
            // An empty body reaches the caller as null; malformed JSON becomes a contract error.
            return gson.fromJson(response.body(), type);
        } catch (JsonParseException exception) {
            throw NetworkException.contract("backend returned malformed JSON", exception);
        }
    }

    private String errorText(String body) {
        try {
            WireDtos.ErrorResponse error = gson.fromJson(body, WireDtos.ErrorResponse.class);
            // Null when the body is empty.
            return error == null ? null : error.error();
        } catch (JsonParseException exception) {
            return null;
        }
    }
}
