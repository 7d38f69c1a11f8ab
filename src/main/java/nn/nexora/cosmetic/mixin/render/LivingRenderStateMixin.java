/*
 * Adds three @Unique fields to class_10042 and implements LoadoutRenderState over them with plain
 * getters and setters. Code holding a class_10042 casts it to LoadoutRenderState to read or write
 * the loadout, the standalone-preview flag and the accessory animation tick.
 */
package nn.nexora.cosmetic.mixin.render;

import net.minecraft.class_10042;

import nn.nexora.cosmetic.render.LoadoutRenderState;
import nn.nexora.cosmetic.render.PlayerLoadout;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_10042.class)
public class LivingRenderStateMixin implements LoadoutRenderState {
    /**
     * Defaults to EMPTY, so a state read before any update still yields a usable loadout; the
     * setter itself does not reject null.
     */
    @Unique
    private PlayerLoadout nxcosmetic$loadout = PlayerLoadout.EMPTY;
    @Unique
    private boolean nxcosmetic$standalonePreview;
    /**
     * Starts as NaN, the same value HumanoidRendererMixin writes back on each update.
     */
    @Unique
    private float nxcosmetic$accessoryAnimationTick = Float.NaN;

    @Override
    public PlayerLoadout nxcosmetic$getLoadout() {
        return nxcosmetic$loadout;
    }

    @Override
    public void nxcosmetic$setLoadout(PlayerLoadout loadout) {
        nxcosmetic$loadout = loadout;
    }

    @Override
    public boolean nxcosmetic$isStandalonePreview() {
        return nxcosmetic$standalonePreview;
    }

    @Override
    public void nxcosmetic$setStandalonePreview(boolean standalonePreview) {
        nxcosmetic$standalonePreview = standalonePreview;
    }

    @Override
    public float nxcosmetic$getAccessoryAnimationTick() {
        return nxcosmetic$accessoryAnimationTick;
    }

    @Override
    public void nxcosmetic$setAccessoryAnimationTick(float animationTick) {
        nxcosmetic$accessoryAnimationTick = animationTick;
    }
}
