/*
 * Exposes the bounds, blend and dispose fields of twelvemonkeys' AnimationFrame as getters.
 * Remapping is off, so the field names are used exactly as written.
 */
package nn.nexora.cosmetic.mixin.texture;

import java.awt.Rectangle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only view of twelvemonkeys' package-private WebP animation frame. */
@Pseudo
@Mixin(targets = "com/twelvemonkeys/imageio/plugins/webp/AnimationFrame", remap = false)
public interface WebpAnimationFrameAccessor {
    @Accessor("bounds")
    Rectangle getBounds();

    @Accessor("blend")
    boolean getBlend();

    @Accessor("dispose")
    boolean getDispose();
}
