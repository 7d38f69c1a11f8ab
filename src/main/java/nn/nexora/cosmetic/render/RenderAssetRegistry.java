/*
 * Caches texture locations and accessory models in two static HashMaps keyed by caller strings,
 * and reports whether a loadout's resources are loading, ready or failed. Every public method
 * first checks it runs on the client thread, which keeps the unsynchronized maps to one thread.
 * texture registers a LocalAssetTexture with the texture manager from class_310; state later reads
 * those registrations back through textureState and folds per-resource states with combine, where
 * FAILED outranks LOADING and LOADING outranks READY.
 */
package nn.nexora.cosmetic.render;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import nn.nexora.cosmetic.render.model.AccessoryModel;
import nn.nexora.cosmetic.render.texture.LocalAssetTexture;

/// Main-thread cache for resources consumed by render layers, keyed by logical IDs.
public final class RenderAssetRegistry {
    /**
     * Handed to every LocalAssetTexture created here as its placeholder location.
     */
    private static final class_2960 PLACEHOLDER = class_2960.method_60655("nxcosmetic", "icon.png");
    private static final Map<String, class_2960> TEXTURES = new HashMap<>();
    private static final Map<String, AccessoryModel> MODELS = new HashMap<>();

    private RenderAssetRegistry() {}

    /// Registers a local texture once per key and schedules its upload.
    ///
    /// An existing registration is reused unless its load has failed, in which case the texture is
    /// registered again under the same location.
    public static class_2960 texture(String key, Path verifiedFile, int frames, int ticksPerFrame) {
        requireClientThread();
        Objects.requireNonNull(key, "key");
        // The path is made absolute and normalized before the file check, but only the key decides
        // reuse: a second call with the same key and another file returns the first location while
        // it has not failed.
        Path file = Objects.requireNonNull(verifiedFile, "verifiedFile").toAbsolutePath().normalize();
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("verified texture file does not exist");
        }
        class_2960 location = TEXTURES.get(key);
        // A location whose manager entry is not a LocalAssetTexture also reads as FAILED, so it is
        // registered again.
        if (location != null && textureState(location) != RenderAssetState.FAILED) {
            return location;
        }
        if (location == null) {
            // Keys map to locations through safePath, so keys that differ only in case or in
            // replaced characters share one location; "Cape A" and "cape_a" both become
            // dynamic/cape_a.
            location = class_2960.method_60655("nxcosmetic", "dynamic/" + safePath(key));
        }
        // On a retry the existing location is passed again with a fresh LocalAssetTexture for the
        // current file, frame count and ticks per frame.
        class_310.method_1551().method_1531()
                .method_4616(location, new LocalAssetTexture(file, PLACEHOLDER, frames, ticksPerFrame));
        TEXTURES.put(key, location);
        return location;
    }

    /// Creates an accessory model once per key and reuses it unless it has failed.
    public static AccessoryModel model(String key, class_2960 texture, AccessoryModel.Source source) {
        requireClientThread();
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(texture, "texture");
        Objects.requireNonNull(source, "source");
        AccessoryModel existing = MODELS.get(key);
        // Only a FAILED model is rebuilt from this call's texture and source; any other cached
        // model is returned even when the texture or source passed now differ.
        if (existing != null && existing.state() != RenderAssetState.FAILED) {
            return existing;
        }
        AccessoryModel created = AccessoryModel.fromSource(texture, source);
        MODELS.put(key, created);
        return created;
    }

    /// Aggregates the load state of every resource in a loadout.
    public static RenderAssetState state(PlayerLoadout loadout) {
        requireClientThread();
        Objects.requireNonNull(loadout, "loadout");
        // Starting at READY means a loadout with no cape, elytra or accessories reports READY.
        RenderAssetState aggregate = RenderAssetState.READY;
        if (loadout.cape().isPresent()) {
            // For a ready cape, a loading elytra and a failed accessory the fold runs READY,
            // LOADING, FAILED.
            aggregate = combine(aggregate, textureState(loadout.cape().orElseThrow()));
        }
        if (loadout.elytra().isPresent()) {
            aggregate = combine(aggregate, textureState(loadout.elytra().orElseThrow()));
        }
        for (AccessoryInstance accessory : loadout.accessories()) {
            aggregate = combine(aggregate, accessory.model().state());
        }
        return aggregate;
    }

    private static RenderAssetState textureState(class_2960 texture) {
        class_1044 registered = class_310.method_1551().method_1531().method_4619(texture);
        if (registered instanceof LocalAssetTexture local) {
            // Failure is checked before readiness, so a texture reporting both reads as FAILED.
            if (local.isFailed()) {
                return RenderAssetState.FAILED;
            }
            return local.isReady() ? RenderAssetState.READY : RenderAssetState.LOADING;
        }
        // Anything else at the location, including an entry not made by this registry, counts as
        // FAILED.
        return RenderAssetState.FAILED;
    }

    private static RenderAssetState combine(RenderAssetState left, RenderAssetState right) {
        if (left == RenderAssetState.FAILED || right == RenderAssetState.FAILED) {
            return RenderAssetState.FAILED;
        }
        if (left == RenderAssetState.LOADING || right == RenderAssetState.LOADING) {
            return RenderAssetState.LOADING;
        }
        return RenderAssetState.READY;
    }

    private static String safePath(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (char character : value.toLowerCase(Locale.ROOT).toCharArray()) {
            // After lower-casing with the root locale, only a-z, 0-9, '/', '.', '_' and '-' are
            // kept; each other character becomes one underscore.
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')
                    || character == '/' || character == '.' || character == '_' || character == '-') {
                result.append(character);
            } else {
                result.append('_');
            }
        }
        // Every character of the lower-cased key adds one output character, so only an empty key
        // reaches this exception.
        if (result.isEmpty()) {
            throw new IllegalArgumentException("render asset key is empty");
        }
        return result.toString();
    }

    private static void requireClientThread() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("render assets must be registered on the Minecraft client thread");
        }
    }
}
