package nn.nexora.cosmetic.client.network.http;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** JSON shapes of the backend API; field names go over the wire in snake_case. */
public final class WireDtos {
    private WireDtos() {
    }

    public record ExchangeRequest(String code, String sessionId, String playerId) {
    }

    public record ExchangeResponse(String tokenType, int protocolVersion, String accessToken, long expiresIn,
            String expiresAt, String sessionId, String playerId, String apiBaseUrl, String realtimeUrl) {
    }

    public record CatalogResponse(List<CatalogItemResponse> items) {
    }

    public record CatalogItemResponse(String id, String name, String kind, String slot, boolean enabled,
            long revision, String updatedAt, List<AssetResponse> assets, JsonObject metadata) {
    }

    public record AssetResponse(String role, String url, String sha256, String contentType, long bytes) {
    }

    public record PlayersRequest(List<String> playerIds) {
    }

    public record PlayersResponse(List<PlayerStateResponse> players) {
    }

    /** Entitlements are null when the state leaves them out (other players, some realtime events). */
    public record PlayerStateResponse(String playerId, String playerName, Map<String, String> loadout,
            List<String> entitlements, long revision, String updatedAt) {
    }

    public record ErrorResponse(String error) {
    }
}
