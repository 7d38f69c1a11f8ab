/*
 * Two redirects inside class_972.method_4177: one adds a standalone-preview check to the read of
 * field_53333, the other replaces the call to class_12249.method_75982 with
 * class_12249.method_76000 for the same texture. require = 0 lets either redirect find no match
 * without failing the mixin.
 */
package nn.nexora.cosmetic.mixin.render;

import net.minecraft.class_10055;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_972;

import nn.nexora.cosmetic.render.LoadoutRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = class_972.class, priority = 1001)
public class CapeTransparencyMixin {
    @Redirect(
            require = 0,
            method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_10055;field_53333:Z")
    )
    private boolean nxcosmetic$showStandalonePreviewCape(class_10055 state) {
        // The result is true only when field_53333 is set and the state is not flagged as a
        // standalone preview, so a preview state reads the field as false here; the cast needs the
        // state object to implement LoadoutRenderState.
        return state.field_53333 && !((LoadoutRenderState) state).nxcosmetic$isStandalonePreview();
    }

    @Redirect(
            require = 0,
            method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12249;method_75982(Lnet/minecraft/class_2960;)Lnet/minecraft/class_1921;")
    )
    private class_1921 nxcosmetic$translucentCape(class_2960 texture) {
        return class_12249.method_76000(texture);
    }
}
