/*
 * Asset record whose constructor rejects null components and any byteSize below 1, so every
 * constructed instance has a positive size.
 */
package nn.nexora.cosmetic.client.model;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

public record AssetDescriptor(AssetRole role, URI uri, String sha256, String contentType, long byteSize) {
    public AssetDescriptor {
        role = Objects.requireNonNull(role, "role");
        uri = Objects.requireNonNull(uri, "uri");
        // Locale.ROOT keeps both strings lowercased the same way whatever the default locale is.
        sha256 = Objects.requireNonNull(sha256, "sha256").toLowerCase(Locale.ROOT);
        contentType = Objects.requireNonNull(contentType, "contentType")
            .toLowerCase(Locale.ROOT);
        if (byteSize < 1) {
            throw new IllegalArgumentException("byteSize must be positive");
        }
    }
}
