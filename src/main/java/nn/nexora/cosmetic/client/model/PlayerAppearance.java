/*
 * Per-player loadout mapping slots to cosmetic ids, plus entitlements, with copied collections and
 * a revision of zero or more. The with methods return new records that keep the other fields, so
 * revision and updatedAt stay the same.
 */
package nn.nexora.cosmetic.client.model;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record PlayerAppearance(
    UUID playerId,
    String playerName,
    Map<CosmeticSlot, String> loadout,
    Set<String> entitlements,
    long revision,
    Instant updatedAt
) {
    public PlayerAppearance {
        playerId = Objects.requireNonNull(playerId, "playerId");
        playerName = Objects.requireNonNull(playerName, "playerName");
        loadout = Map.copyOf(Objects.requireNonNull(loadout, "loadout"));
        entitlements = Set.copyOf(Objects.requireNonNull(entitlements, "entitlements"));
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (revision < 0) {
            throw new IllegalArgumentException("revision cannot be negative");
        }
    }

    public Optional<String> equipped(CosmeticSlot slot) {
        return Optional.ofNullable(loadout.get(slot));
    }

    /**
     * The entitlement set is replaced as a whole; the constructor checks the new set for null and
     * copies it.
     */
    public PlayerAppearance withEntitlements(Set<String> inherited) {
        return new PlayerAppearance(playerId, playerName, loadout, inherited, revision, updatedAt);
    }

    public PlayerAppearance withoutCosmetic(String cosmeticId) {
        Objects.requireNonNull(cosmeticId, "cosmeticId");
        // When the id is not equipped, returning this avoids building a new record.
        if (!loadout.containsValue(cosmeticId)) {
            return this;
        }
        // Every slot holding the id is dropped, so an id equipped in two slots leaves neither.
        Map<CosmeticSlot, String> remaining = new EnumMap<>(CosmeticSlot.class);
        loadout.forEach((slot, selected) -> {
            if (!selected.equals(cosmeticId)) {
                remaining.put(slot, selected);
            }
        });
        return new PlayerAppearance(
            playerId,
            playerName,
            remaining,
            entitlements,
            revision,
            updatedAt
        );
    }
}
