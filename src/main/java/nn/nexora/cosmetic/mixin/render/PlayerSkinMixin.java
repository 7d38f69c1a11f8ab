/*
 * Rewrites the result of class_742.method_52814 on return: the value it computed is passed,
 * together with the loadout PlayerLoadouts.find gives for this entity's method_5667, to a
 * PlayerSkinComposer, and whatever compose returns becomes the method's result.
 */
package nn.nexora.cosmetic.mixin.render;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import nn.nexora.cosmetic.render.PlayerLoadouts;
import nn.nexora.cosmetic.render.skin.PlayerSkinComposer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
public abstract class PlayerSkinMixin extends class_1657 {
    /**
     * One composer per class_742 instance, created along with the entity.
     */
    @Unique
    private final PlayerSkinComposer nxcosmetic$skinComposer = new PlayerSkinComposer();

    /**
     * Present only so the class compiles against class_1657's constructor; Mixin merges the class
     * into class_742 and does not apply this constructor.
     */
    protected PlayerSkinMixin(class_1937 level, GameProfile profile) {
        super(level, profile);
    }

    @Inject(method = "method_52814()Lnet/minecraft/class_8685;", at = @At("RETURN"), cancellable = true)
    private void nxcosmetic$applyTextures(CallbackInfoReturnable<class_8685> callback) {
        callback.setReturnValue(nxcosmetic$skinComposer.compose(
                callback.getReturnValue(),
                PlayerLoadouts.find(this.method_5667())
        ));
    }
}
