/*
 * Hooks class_922 twice: after construction it adds an AccessoryRenderLayer when the model is a
 * class_572, and when method_62355 returns it copies the entity's loadout onto the class_10042
 * state through LoadoutRenderState. The standalone-preview flag and the animation tick are reset
 * to false and NaN on every such call, so code that sets them for a preview must do so after this
 * hook has run.
 */
package nn.nexora.cosmetic.mixin.render;

import net.minecraft.class_10034;
import net.minecraft.class_10042;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_922;

import nn.nexora.cosmetic.render.LoadoutRenderState;
import nn.nexora.cosmetic.render.PlayerLoadout;
import nn.nexora.cosmetic.render.PlayerLoadouts;
import nn.nexora.cosmetic.render.layer.AccessoryRenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_922.class)
public abstract class HumanoidRendererMixin {
    @Shadow
    protected abstract boolean method_4046(class_3887 renderLayer);

    @Inject(method = "<init>(Lnet/minecraft/class_5617$class_5618;Lnet/minecraft/class_583;F)V", at = @At("TAIL"))
    private void nxcosmetic$addAccessoryLayer(
            class_5617.class_5618 context,
            class_583 model,
            float shadowRadius,
            CallbackInfo callback
    ) {
        // Only renderers whose model is a class_572 get the layer.
        if (model instanceof class_572) {
            // The raw casts through Object and class_3883 are needed because this is statically
            // the mixin class; at runtime it is the class_922 being constructed, and the generic
            // arguments are not checked.
            @SuppressWarnings({"unchecked", "rawtypes"})
            class_3883<class_10034, class_572<class_10034>> parent =
                    (class_3883<class_10034, class_572<class_10034>>) (class_3883) (class_922<?, ?, ?>) (Object) this;
            // method_4046 is shadowed from the target, so this adds the layer to the renderer
            // under construction, with context.method_64071() passed to the layer.
            method_4046(new AccessoryRenderLayer<>(parent, context.method_64071()));
        }
    }

    @Inject(
            method = "method_62355(Lnet/minecraft/class_1309;Lnet/minecraft/class_10042;F)V",
            at = @At("RETURN")
    )
    private void nxcosmetic$copyLoadout(
            class_1309 entity,
            class_10042 state,
            float partialTick,
            CallbackInfo callback
    ) {
        // Entities that are not a class_1657 get EMPTY; others are looked up by method_5667, and
        // PlayerLoadouts.find checks this thread's preview overrides before the installed
        // provider.
        PlayerLoadout loadout = entity instanceof class_1657
                ? PlayerLoadouts.find(entity.method_5667())
                : PlayerLoadout.EMPTY;
        LoadoutRenderState renderState = (LoadoutRenderState) state;
        renderState.nxcosmetic$setLoadout(loadout);
        renderState.nxcosmetic$setStandalonePreview(false);
        // NaN is also the default the field has in LivingRenderStateMixin.
        renderState.nxcosmetic$setAccessoryAnimationTick(Float.NaN);
    }
}
