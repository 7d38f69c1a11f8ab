/*
 * Builds and caches one skin copy that swaps in the loadout's cape and elytra, keeping every other
 * value from the base skin.
 */
package nn.nexora.cosmetic.render.skin;

import java.lang.ref.WeakReference;

import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_8685;

import nn.nexora.cosmetic.render.PlayerLoadout;

/** Builds skin copies carrying the loadout's cape and elytra, cached per base skin and loadout. */
public final class PlayerSkinComposer {
    private WeakReference<class_8685> baseSkin = new WeakReference<>(null);
    private WeakReference<PlayerLoadout> loadout = new WeakReference<>(null);
    private class_8685 composed;

    public class_8685 compose(class_8685 base, PlayerLoadout nextLoadout) {
        // The cache is reused only when both arguments are the same objects as last time; the weak
        // references do not keep them alive, and once either is collected its get() returns null
        // and the skin is rebuilt.
        if (baseSkin.get() == base && loadout.get() == nextLoadout && composed != null) return composed;
        // An absent cape or elytra becomes null in the composed skin.
        class_12079.class_12081 cape = nextLoadout.cape().map(DynamicTextureAsset::new).orElse(null);
        class_12079.class_12081 elytra = nextLoadout.elytra().map(DynamicTextureAsset::new).orElse(null);
        composed = new class_8685(base.comp_1626(), cape, elytra, base.comp_1629(), base.comp_1630());
        baseSkin = new WeakReference<>(base);
        loadout = new WeakReference<>(nextLoadout);
        return composed;
    }

    /**
     * Both ids of the asset return the one stored location.
     */
    private record DynamicTextureAsset(class_2960 location) implements class_12079.class_12081 {
        @Override public class_2960 comp_3627() { return location; }
        @Override public class_2960 comp_3626() { return location; }
    }
}
