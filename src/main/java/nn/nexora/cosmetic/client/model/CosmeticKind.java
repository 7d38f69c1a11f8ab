package nn.nexora.cosmetic.client.model;

import java.util.Locale;
import java.util.Optional;

public enum CosmeticKind {
    CAPE,
    ELYTRA,
    ACCESSORY;

    /** Like CosmeticSlot.fromWire: a null or unknown name gives empty; case and spaces are ignored. */
    public static Optional<CosmeticKind> fromWire(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
