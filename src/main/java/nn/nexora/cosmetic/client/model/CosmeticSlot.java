/*
 * Equipment slots with lowercase wire names. fromWire parses leniently into an Optional, and
 * accepts tells which cosmetic kinds each slot may hold.
 */
package nn.nexora.cosmetic.client.model;

import java.util.Locale;
import java.util.Optional;

public enum CosmeticSlot {
    CAPE,
    ELYTRA,
    HEAD,
    FACE,
    BODY,
    BACK,
    SHOULDER;

    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unlike Attachment.fromWire, null or unknown input yields an empty Optional instead of
     * throwing.
     */
    public static Optional<CosmeticSlot> fromWire(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public boolean accepts(CosmeticKind kind) {
        return switch (kind) {
            case CAPE -> this == CAPE;
            case ELYTRA -> this == ELYTRA;
            // Accessories may use any slot except CAPE and ELYTRA.
            case ACCESSORY -> this == HEAD
                || this == FACE
                || this == BODY
                || this == BACK
                || this == SHOULDER;
        };
    }
}
