package nn.nexora.cosmetic.client.network.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nn.nexora.cosmetic.client.model.AssetRole;
import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.CosmeticOptions;
import nn.nexora.cosmetic.client.model.SessionCredentials;
import org.junit.jupiter.api.Test;

class ApiContractTest {
    private static final BackendApiClient API = new BackendApiClient();
    private static final ApiContract CONTRACT = API.contract();
    private static final String SHA = "ab".repeat(32);
    private static final UUID SESSION = UUID.fromString("0a000000-0000-4000-8000-000000000001");
    private static final UUID PLAYER = UUID.fromString("0b000000-0000-4000-8000-000000000002");
    private static final URI ORIGIN = URI.create("https://api.example.com");

    private static WireDtos.AssetResponse asset(String role, String type) {
        return new WireDtos.AssetResponse(role, "https://cdn.example.com/" + role, SHA, type, 10);
    }

    private static WireDtos.CatalogItemResponse item(String kind, String slot, String metadata, long revision,
            WireDtos.AssetResponse... assets) {
        return new WireDtos.CatalogItemResponse("item", "Item", kind, slot, true, revision, "2024-01-01T00:00:00Z",
                List.of(assets), JsonParser.parseString(metadata).getAsJsonObject());
    }

    @Test
    void catalogParsesSnakeCaseAndSkipsUnknownKinds() {
        String json = """
                {"items": [
                 {"id": "Aurora_Cape", "name": " Aurora ", "kind": "cape", "slot": "cape", "enabled": true, "revision": 2,
                  "updated_at": "2024-01-01T00:00:00Z", "metadata": {"frames": 4, "ticks_per_frame": 5, "author": "Nx"},
                  "assets": [{"role": "texture", "url": "https://cdn.example.com/a", "sha256": "%1$s",
                              "content_type": " Image/PNG ", "bytes": 10}]},
                 {"id": "halo", "name": "Halo", "kind": "hologram", "slot": "head", "enabled": true, "revision": 1,
                  "updated_at": "2024-01-01T00:00:00Z", "assets": []}]}""".formatted(SHA);
        Map<String, CatalogItem> catalog = CONTRACT.catalog(API.gson().fromJson(json, WireDtos.CatalogResponse.class));
        assertEquals(Set.of("aurora_cape"), catalog.keySet());
        CatalogItem cape = catalog.get("aurora_cape");
        assertEquals("Aurora", cape.displayName());
        assertEquals(CosmeticOptions.image(4, 5), cape.options());
        assertEquals("image/png", cape.assets().get(AssetRole.TEXTURE).contentType());
        assertTrue(CONTRACT.catalogItem(item("cape", "wings", "{}", 1, asset("texture", "image/png"))).isEmpty());

        WireDtos.CatalogItemResponse unknown = new WireDtos.CatalogItemResponse("Dup", "A", "hologram", "head", true, 1,
                "2024-01-01T00:00:00Z", List.of(), null);
        WireDtos.CatalogItemResponse known = new WireDtos.CatalogItemResponse(" dup", "B", "cape", "cape", true, 1,
                "2024-01-01T00:00:00Z", List.of(asset("texture", "image/png")), null);
        assertThrows(NetworkException.class, () -> CONTRACT.catalog(new WireDtos.CatalogResponse(List.of(unknown, known))));
        assertThrows(NetworkException.class, () -> CONTRACT.catalog(new WireDtos.CatalogResponse(null)));
    }

    @Test
    void catalogItemRejectsBrokenEntries() {
        WireDtos.AssetResponse texture = asset("texture", "image/png");
        WireDtos.AssetResponse model = asset("model", "application/json");
        String head = "{\"attachment\": \"head\"}";
        List<WireDtos.CatalogItemResponse> broken = List.of(
                item("cape", "head", "{}", 1, texture),
                item("accessory", "head", head, 1, texture),
                item("cape", "cape", "{}", 1, texture, model),
                item("elytra", "elytra", "{}", 1, asset("thumbnail", "image/png")),
                item("cape", "cape", "{}", 1, texture, asset("hologram", "image/png")),
                item("cape", "cape", "{}", 1, texture, texture),
                item("cape", "cape", "{}", 1),
                item("cape", "cape", "{}", 0, texture),
                item("cape", "cape", "{}", 1, asset("texture", "application/json")),
                item("accessory", "head", head, 1, texture, asset("model", "image/png")),
                item("cape", "cape", "{}", 1, new WireDtos.AssetResponse("texture", "https://c.example.com/t", "ab", "image/png", 10)),
                item("cape", "cape", "{}", 1, new WireDtos.AssetResponse("texture", "http://c.example.com/t", SHA, "image/png", 10)),
                item("cape", "cape", head, 1, texture),
                item("cape", "cape", "{\"frames\": 2.5}", 1, texture),
                item("cape", "cape", "{\"author\": \"a\\u0007b\"}", 1, texture),
                item("accessory", "head", "{}", 1, texture, model),
                item("accessory", "head", "{\"attachment\": \"tail\"}", 1, texture, model),
                item("accessory", "head", "{\"attachment\": \"head\", \"offset\": [0, 1, 99]}", 1, texture, model),
                new WireDtos.CatalogItemResponse("item", "Item", "cape", "cape", false, 1, "2024-01-01T00:00:00Z", List.of(texture), null),
                new WireDtos.CatalogItemResponse("item", "Item", "cape", "cape", true, 1, "yesterday", List.of(texture), null));
        for (WireDtos.CatalogItemResponse raw : broken) {
            assertThrows(NetworkException.class, () -> CONTRACT.catalogItem(raw), raw.toString());
        }
        CatalogItem accessory = CONTRACT.catalogItem(item("accessory", "face",
                "{\"attachment\": \"head\", \"offset\": [0, 4.5, 0]}", 1, texture, model)).orElseThrow();
        assertEquals(CosmeticOptions.Attachment.HEAD, accessory.options().attachment());
        assertEquals(4.5, accessory.options().offset().y());
    }

    @Test
    void etagsAreBoundedAndControlFree() {
        assertTrue(CONTRACT.validEtag("W/\"catalog-7\""));
        assertTrue(CONTRACT.validEtag("x".repeat(256)));
        assertFalse(CONTRACT.validEtag("x".repeat(257)));
        assertFalse(CONTRACT.validEtag("\"a\r\nSet-Cookie: b\""));
        assertFalse(CONTRACT.validEtag(null));
    }

    private static WireDtos.ExchangeResponse exchange(String type, Instant expiresAt, String session,
            String player, String base, String realtime) {
        return new WireDtos.ExchangeResponse(type, 1, "token", 600, expiresAt.toString(), session, player, base,
                realtime);
    }

    @Test
    void sessionMustMatchTheRequestAndItsOrigin() {
        Instant soon = Instant.now().plusSeconds(600);
        String s = SESSION.toString(), p = PLAYER.toString(), base = "https://API.example.com/";
        SessionCredentials credentials = CONTRACT.session(
                exchange("Bearer", soon, s.toUpperCase(), p, base, "/v1/realtime"), ORIGIN, SESSION, PLAYER);
        assertEquals(ORIGIN, credentials.apiOrigin());
        assertEquals(URI.create("wss://api.example.com/v1/realtime"), credentials.realtimeUri());
        assertEquals(SESSION, credentials.sessionId());
        assertEquals(soon, credentials.expiresAt());
        List<WireDtos.ExchangeResponse> broken = List.of(
                exchange("bearer", soon, s, p, base, "/rt"),
                exchange("Bearer", soon, UUID.randomUUID().toString(), p, base, "/rt"),
                exchange("Bearer", soon, s, SESSION.toString(), base, "/rt"),
                exchange("Bearer", soon, "a-0-4000-8000-1", p, base, "/rt"),
                exchange("Bearer", soon, s, p, "https://api.example.com:8443", "/rt"),
                exchange("Bearer", soon, s, p, base, "wss://evil.example.com/rt"),
                exchange("Bearer", Instant.now().plusSeconds(4_000), s, p, base, "/rt"));
        for (WireDtos.ExchangeResponse raw : broken) {
            assertThrows(NetworkException.class, () -> CONTRACT.session(raw, ORIGIN, SESSION, PLAYER), raw.toString());
        }
    }
}
