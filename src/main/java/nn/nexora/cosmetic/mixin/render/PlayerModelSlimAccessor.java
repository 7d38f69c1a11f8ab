/*
 * Generated getter for the boolean field_3480 of class_591, reached by casting a class_591 to this
 * interface.
 */
package nn.nexora.cosmetic.mixin.render;

import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_591.class)
public interface PlayerModelSlimAccessor {
    @Accessor("field_3480")
    boolean nxcosmetic$isSlim();
}
