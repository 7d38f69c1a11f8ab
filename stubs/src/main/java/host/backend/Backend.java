// Stand-in for the cosmetics backend (HTTP API, realtime WebSocket, asset hosting); not the real service.
package host.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Loopback cosmetics backend: {@code POST /v1/session/exchange}, {@code GET /v1/catalog} (ETag / 304),
 * {@code GET /v1/players/me}, {@code POST /v1/players/batch}, {@code GET /v1/assets/<sha256>},
 * and the realtime WebSocket ({@link Realtime}). Data comes from the classpath under /hostdata/.
 */
public final class Backend {
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping().create();
    private static final Set<String> SLOTS = Set.of("cape", "elytra", "head", "face", "body", "back", "shoulder");
    private static final long TOKEN_SECONDS = Long.getLong("nxcosmetic.backend.tokenSeconds", 600L);

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Item> catalog = new LinkedHashMap<>();
    private final Map<String, Asset> assets = new HashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<Consumer<UUID>> playerListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> catalogListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "backend-http");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer http;
    private Realtime realtime;
    private long catalogRevision = 1;

    private Backend() {
    }

    /** Starts HTTP + WebSocket on 127.0.0.1 (port 0 = any free port); data read from the classpath under /hostdata/. */
    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        backend.load();
        backend.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.http.createContext("/", backend::handle);
        backend.http.setExecutor(backend.executor);
        backend.http.start();
        backend.realtime = Realtime.start(backend);
        return backend;
    }

    public void stop() {
        http.stop(0);
        realtime.close();
        executor.shutdownNow();
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void registerExchangeCode(String code, UUID sessionId, UUID playerId, Instant expiresAt) {
        codes.put(Objects.requireNonNull(code, "code"), new Code(sessionId, playerId, expiresAt));
    }

    public synchronized UUID ensurePlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        players.computeIfAbsent(id, ignored -> new Player(name));
        return id;
    }

    public synchronized boolean owns(UUID player, String cosmeticId) {
        Player state = players.get(player);
        return state != null && state.entitlements.contains(cosmeticId);
    }

    public boolean equip(UUID player, String slot, String cosmeticId) {
        synchronized (this) {
            Player state = players.get(player);
            if (state == null || !SLOTS.contains(slot)) return false;
            if (cosmeticId == null) {
                if (state.loadout.remove(slot) == null) return true;
            } else {
                Item item = catalog.get(cosmeticId);
                if (item == null || !item.enabled || !item.slot.equals(slot) || !state.entitlements.contains(cosmeticId)) {
                    return false;
                }
                if (cosmeticId.equals(state.loadout.put(slot, cosmeticId))) return true;
            }
            state.touch();
        }
        playerChanged(player);
        return true;
    }

    public boolean grant(UUID player, String cosmeticId) {
        synchronized (this) {
            Player state = players.get(player);
            if (state == null || !catalog.containsKey(cosmeticId)) return false;
            if (!state.entitlements.add(cosmeticId)) return true;
            state.touch();
        }
        playerChanged(player);
        return true;
    }

    public boolean setCatalogEnabled(String cosmeticId, boolean enabled) {
        JsonObject wire;
        synchronized (this) {
            Item item = catalog.get(cosmeticId);
            if (item == null) return false;
            if (item.enabled == enabled) return true;
            item.enabled = enabled;
            item.revision++;
            item.updatedAt = Instant.now();
            catalogRevision++;
            wire = itemJson(item);
        }
        JsonObject event = new JsonObject();
        event.addProperty("type", "catalog.updated");
        event.add("cosmetic", wire);
        realtime.broadcast(event);
        catalogListeners.forEach(Runnable::run);
        return true;
    }

    /** The bytes of an asset by its lowercase hex SHA-256. */
    public Optional<byte[]> assetBySha256(String sha256) {
        Asset asset = assets.get(sha256);
        return asset == null ? Optional.empty() : Optional.of(asset.bytes.clone());
    }

    public void onPlayerChanged(Consumer<UUID> listener) {
        playerListeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void onCatalogChanged(Runnable listener) {
        catalogListeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** The unexpired token with this value, or null. */
    synchronized Token token(String value) {
        Token token = value == null ? null : tokens.get(value);
        if (token != null && !token.expiresAt.isAfter(Instant.now())) {
            tokens.remove(value);
            return null;
        }
        return token;
    }

    /** Player state on the wire; entitlements only when {@code withEntitlements}. */
    synchronized JsonObject playerJson(UUID id, boolean withEntitlements) {
        Player player = players.get(id);
        if (player == null) return null;
        JsonObject result = new JsonObject();
        result.addProperty("player_id", id.toString());
        result.addProperty("player_name", player.name);
        JsonObject loadout = new JsonObject();
        // A disabled item is not served, so it drops out of every loadout until enabled again.
        player.loadout.forEach((slot, item) -> {
            Item known = catalog.get(item);
            if (known != null && known.enabled) loadout.addProperty(slot, item);
        });
        result.add("loadout", loadout);
        if (withEntitlements) result.add("entitlements", GSON.toJsonTree(player.entitlements));
        result.addProperty("revision", player.revision);
        result.addProperty("updated_at", player.updatedAt.toString());
        return result;
    }

    private void playerChanged(UUID player) {
        realtime.playerUpdated(player);
        playerListeners.forEach(listener -> listener.accept(player));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/v1/assets/") && "GET".equals(method)) {
                Asset asset = assets.get(path.substring("/v1/assets/".length()));
                if (asset == null) {
                    error(exchange, 404, "unknown asset");
                } else {
                    send(exchange, 200, asset.contentType, asset.bytes);
                }
                return;
            }
            switch (method + " " + path) {
                case "POST /v1/session/exchange" -> exchangeCode(exchange);
                case "GET /v1/catalog" -> authorized(exchange, token -> catalog(exchange));
                case "GET /v1/players/me" -> authorized(exchange, token -> json(exchange, 200, playerJson(token.playerId, true)));
                case "POST /v1/players/batch" -> authorized(exchange, token -> batch(exchange, token));
                default -> error(exchange, 404, "not found");
            }
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | ClassCastException
                | UnsupportedOperationException | NullPointerException exception) {
            error(exchange, 400, "malformed request");
        } finally {
            exchange.close();
        }
    }

    private void exchangeCode(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        String value = body.get("code").getAsString();
        Code code;
        synchronized (this) {
            code = codes.remove(value);
        }
        if (code == null || !code.expiresAt.isAfter(Instant.now())) {
            error(exchange, 401, "exchange code is unknown, used or expired");
            return;
        }
        if (!code.sessionId.toString().equals(body.get("session_id").getAsString())
                || !code.playerId.toString().equals(body.get("player_id").getAsString())) {
            error(exchange, 403, "exchange code belongs to another session");
            return;
        }
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        Instant expiresAt = Instant.now().plusSeconds(TOKEN_SECONDS);
        synchronized (this) {
            tokens.put(accessToken, new Token(code.sessionId, code.playerId, expiresAt));
        }
        JsonObject result = new JsonObject();
        result.addProperty("token_type", "Bearer");
        result.addProperty("protocol_version", 1);
        result.addProperty("access_token", accessToken);
        result.addProperty("expires_in", TOKEN_SECONDS);
        result.addProperty("expires_at", expiresAt.toString());
        result.addProperty("session_id", code.sessionId.toString());
        result.addProperty("player_id", code.playerId.toString());
        result.addProperty("api_base_url", origin());
        result.addProperty("realtime_url", realtime.url());
        json(exchange, 200, result);
    }

    private void catalog(HttpExchange exchange) throws IOException {
        JsonObject result = new JsonObject();
        String etag;
        synchronized (this) {
            etag = "\"catalog-" + catalogRevision + "\"";
            JsonArray items = new JsonArray();
            catalog.values().stream().filter(item -> item.enabled).forEach(item -> items.add(itemJson(item)));
            result.add("items", items);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            json(exchange, 200, result);
        }
    }

    private void batch(HttpExchange exchange, Token token) throws IOException {
        JsonArray ids = body(exchange).getAsJsonArray("player_ids");
        if (ids.size() > 200) {
            error(exchange, 400, "too many player ids");
            return;
        }
        JsonArray states = new JsonArray();
        for (var id : ids) {
            UUID player = UUID.fromString(id.getAsString());
            JsonObject state = playerJson(player, player.equals(token.playerId));
            if (state != null) states.add(state);
        }
        JsonObject result = new JsonObject();
        result.add("players", states);
        json(exchange, 200, result);
    }

    private void authorized(HttpExchange exchange, TokenHandler handler) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = header != null && header.startsWith("Bearer ") ? token(header.substring(7)) : null;
        if (token == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            error(exchange, 401, "access token is unknown or expired");
        } else {
            handler.handle(token);
        }
    }

    private synchronized JsonObject itemJson(Item item) {
        JsonObject result = item.source.deepCopy();
        result.remove("assets");
        result.addProperty("enabled", item.enabled);
        result.addProperty("revision", item.revision);
        result.addProperty("updated_at", item.updatedAt.toString());
        JsonArray list = new JsonArray();
        item.source.getAsJsonObject("assets").entrySet().forEach(entry -> {
            Asset asset = assets.get(item.assetHashes.get(entry.getKey()));
            JsonObject wire = new JsonObject();
            wire.addProperty("role", entry.getKey());
            wire.addProperty("url", origin() + "/v1/assets/" + asset.sha256);
            wire.addProperty("sha256", asset.sha256);
            wire.addProperty("content_type", asset.contentType);
            wire.addProperty("bytes", asset.bytes.length);
            list.add(wire);
        });
        result.add("assets", list);
        return result;
    }

    private void load() throws IOException {
        Instant now = Instant.now();
        for (var element : resourceJson("catalog.json").getAsJsonArray("items")) {
            JsonObject source = element.getAsJsonObject();
            Item item = new Item(source, source.get("slot").getAsString(), now);
            for (var entry : source.getAsJsonObject("assets").entrySet()) {
                String file = entry.getValue().getAsString();
                byte[] bytes = resource("assets/" + file);
                Asset asset = new Asset(sha256(bytes), contentType(file), bytes);
                assets.put(asset.sha256, asset);
                item.assetHashes.put(entry.getKey(), asset.sha256);
            }
            catalog.put(source.get("id").getAsString(), item);
        }
        for (var element : resourceJson("players.json").getAsJsonArray("players")) {
            JsonObject source = element.getAsJsonObject();
            Player player = players.get(ensurePlayer(source.get("name").getAsString()));
            source.getAsJsonArray("entitlements").forEach(id -> player.entitlements.add(id.getAsString()));
            source.getAsJsonObject("loadout").entrySet()
                    .forEach(entry -> player.loadout.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }

    private static JsonObject resourceJson(String name) throws IOException {
        return JsonParser.parseString(new String(resource(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream input = Backend.class.getResourceAsStream("/hostdata/" + name)) {
            if (input == null) throw new IOException("missing backend data /hostdata/" + name);
            return input.readAllBytes();
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String contentType(String file) {
        if (file.endsWith(".png")) return "image/png";
        if (file.endsWith(".webp")) return "image/webp";
        return "application/json";
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        json(exchange, status, body);
    }

    private static void json(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private interface TokenHandler {
        void handle(Token token) throws IOException;
    }

    record Token(UUID sessionId, UUID playerId, Instant expiresAt) {
    }

    private record Code(UUID sessionId, UUID playerId, Instant expiresAt) {
    }

    private record Asset(String sha256, String contentType, byte[] bytes) {
    }

    private static final class Item {
        private final JsonObject source;
        private final String slot;
        private final Map<String, String> assetHashes = new LinkedHashMap<>();
        private boolean enabled = true;
        private long revision = 1;
        private Instant updatedAt;

        private Item(JsonObject source, String slot, Instant updatedAt) {
            this.source = source;
            this.slot = slot;
            this.updatedAt = updatedAt;
        }
    }

    private static final class Player {
        private final String name;
        private final Set<String> entitlements = new LinkedHashSet<>();
        private final Map<String, String> loadout = new LinkedHashMap<>();
        private long revision = 1;
        private Instant updatedAt = Instant.now();

        private Player(String name) {
            this.name = name;
        }

        private void touch() {
            revision++;
            updatedAt = Instant.now();
        }
    }
}
