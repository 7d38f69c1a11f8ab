/*
 * Catalog entry built from checked components: nulls are rejected, the assets map is copied, a
 * present author is trimmed and limited, the slot must accept the kind, and revision must be at
 * least 1. asset returns an Optional lookup, while requireAsset throws with a message naming the
 * item and role.
 */
package nn.nexora.cosmetic.client.model;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record CatalogItem(
    String id,
    String displayName,
    Optional<String> author,
    CosmeticKind kind,
    CosmeticSlot slot,
    Map<AssetRole, AssetDescriptor> assets,
    CosmeticOptions options,
    long revision,
    Instant updatedAt
) {
    public CatalogItem {
        id = Objects.requireNonNull(id, "id");
        displayName = Objects.requireNonNull(displayName, "displayName");
        // An empty Optional passes through unchanged; a present author is replaced by its trimmed
        // form or rejected.
        author = Objects.requireNonNull(author, "author").map(CatalogItem::normalizeAuthor);
        kind = Objects.requireNonNull(kind, "kind");
        slot = Objects.requireNonNull(slot, "slot");
        // Map.copyOf hides later changes to the caller's map and rejects null keys or values.
        assets = Map.copyOf(Objects.requireNonNull(assets, "assets"));
        options = Objects.requireNonNull(options, "options");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        if (!slot.accepts(kind)) {
            throw new IllegalArgumentException("cosmetic kind does not match its slot");
        }
        if (revision < 1) {
            throw new IllegalArgumentException("revision must be positive");
        }
    }

    public Optional<AssetDescriptor> asset(AssetRole role) {
        return Optional.ofNullable(assets.get(role));
    }

    public AssetDescriptor requireAsset(AssetRole role) {
        AssetDescriptor asset = assets.get(role);
        if (asset == null) {
            throw new IllegalStateException(id + " is missing its " + role.wireName() + " asset");
        }
        return asset;
    }

    private static String normalizeAuthor(String raw) {
        String value = Objects.requireNonNull(raw, "author").trim();
        // The limit counts UTF-8 bytes, not chars: 64 two-byte characters make 128 bytes and pass,
        // while 65 make 130 and fail.
        if (
            value.isEmpty()
                || value.getBytes(StandardCharsets.UTF_8).length > 128
                || value.codePoints().anyMatch(Character::isISOControl)
        ) {
            throw new IllegalArgumentException("author must contain 1..128 UTF-8 bytes without control characters");
        }
        return value;
    }
}
