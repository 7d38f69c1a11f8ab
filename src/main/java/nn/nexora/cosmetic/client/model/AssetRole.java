/*
 * Maps asset roles to and from lowercase wire names, and ignores case and surrounding spaces on
 * input.
 */
package nn.nexora.cosmetic.client.model;

import java.util.Locale;

public enum AssetRole {
    TEXTURE,
    MODEL,
    THUMBNAIL;

    public String wireName() {
        // Locale.ROOT keeps THUMBNAIL as "thumbnail" under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Unlike CosmeticKind.fromWire, an unknown role throws IllegalArgumentException. */
    public static AssetRole fromWire(String value) {
        if (value == null) {
            throw new IllegalArgumentException("asset role is missing");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
