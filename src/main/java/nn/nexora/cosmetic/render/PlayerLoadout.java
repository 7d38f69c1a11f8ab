/*
 * Immutable cape, elytra and accessory list for one player, with EMPTY as the shared value for a
 * player without cosmetics.
 */
package nn.nexora.cosmetic.render;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2960;

/// Stable per-frame cosmetic resources for one player.
public record PlayerLoadout(Optional<class_2960> cape, Optional<class_2960> elytra,
                            List<AccessoryInstance> accessories) {
    public static final PlayerLoadout EMPTY = new PlayerLoadout(Optional.empty(), Optional.empty(), List.of());

    public PlayerLoadout {
        cape = Objects.requireNonNull(cape, "cape");
        elytra = Objects.requireNonNull(elytra, "elytra");
        // List.copyOf rejects null elements and snapshots the list, so later changes to the
        // caller's list are not seen.
        accessories = List.copyOf(Objects.requireNonNull(accessories, "accessories"));
    }

    /**
     * Null cape or elytra become empty Optionals; with both null and no accessories the shared
     * EMPTY is returned, and a null accessories list throws NullPointerException.
     */
    public static PlayerLoadout of(class_2960 cape, class_2960 elytra, List<AccessoryInstance> accessories) {
        if (cape == null && elytra == null && accessories.isEmpty()) {
            return EMPTY;
        }
        return new PlayerLoadout(Optional.ofNullable(cape), Optional.ofNullable(elytra), accessories);
    }

    public boolean isEmpty() {
        return cape.isEmpty() && elytra.isEmpty() && accessories.isEmpty();
    }
}
