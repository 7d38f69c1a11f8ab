package nn.nexora.cosmetic.client.model;

import java.util.Locale;
import java.util.Objects;

public enum AssetRole {
    TEXTURE,
    MODEL,
    THUMBNAIL;

    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Unlike CosmeticKind.fromWire, an unknown role throws IllegalArgumentException. */
    public static AssetRole fromWire(String value) {
        return valueOf(Objects.requireNonNull(value, "role").trim().toUpperCase(Locale.ROOT));
    }
}
