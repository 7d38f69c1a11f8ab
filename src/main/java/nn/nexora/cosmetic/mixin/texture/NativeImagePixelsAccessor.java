package nn.nexora.cosmetic.mixin.texture;

import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Exposes the native pointer without changing Minecraft's memory ownership.
@Mixin(class_1011.class)
public interface NativeImagePixelsAccessor {
    /**
     * Only reads field_4988; the address is never freed or reallocated here.
     */
    @Accessor("field_4988")
    long nxcosmetic$pixels();
}
