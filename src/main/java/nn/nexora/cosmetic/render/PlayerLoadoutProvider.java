package nn.nexora.cosmetic.render;

import java.util.UUID;

/// Supplies current appearance resources for a player identifier.
@FunctionalInterface
public interface PlayerLoadoutProvider {
    /**
     * May return null; PlayerLoadouts.find maps null to EMPTY.
     */
    PlayerLoadout loadoutFor(UUID playerId);
}
