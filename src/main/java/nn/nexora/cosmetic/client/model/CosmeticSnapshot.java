/*
 * Snapshot of connection status, last error, catalog by id and player appearances by UUID. Both
 * maps are copied on construction, and lookups return Optional instead of null.
 */
package nn.nexora.cosmetic.client.model;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record CosmeticSnapshot(
    ConnectionStatus status,
    String lastError,
    Map<String, CatalogItem> catalog,
    Map<UUID, PlayerAppearance> players
) {
    public CosmeticSnapshot {
        // lastError is not checked, and disconnected() passes null for it.
        status = Objects.requireNonNull(status, "status");
        catalog = Map.copyOf(Objects.requireNonNull(catalog, "catalog"));
        players = Map.copyOf(Objects.requireNonNull(players, "players"));
    }

    /**
     * Starting state: DISCONNECTED, with no error and empty maps.
     */
    public static CosmeticSnapshot disconnected() {
        return new CosmeticSnapshot(ConnectionStatus.DISCONNECTED, null, Map.of(), Map.of());
    }

    public Optional<CatalogItem> catalogItem(String id) {
        return Optional.ofNullable(catalog.get(id));
    }

    public Optional<PlayerAppearance> player(UUID playerId) {
        return Optional.ofNullable(players.get(playerId));
    }

    public boolean online() {
        return status == ConnectionStatus.ONLINE;
    }
}
