// Stand-in for Minecraft's elytra layer (wings worn in the chest slot); not the game's code.
package net.minecraft;

import java.util.List;

public class class_979<S extends class_10034, M extends class_583<? super S>> extends class_3887<S, M> {
    private final class_10201 equipmentModels;
    private final class_630 wings = new class_630("elytra", 0.0f, 0.0f, 2.0f);

    public class_979(class_3883<S, M> context, class_10201 equipmentModels) {
        super(context);
        this.equipmentModels = equipmentModels;
    }

    /** The wings texture of a worn stack, or null when it has none. */
    static class_2960 wings(class_10201 models, class_1799 stack) {
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable == null || equippable.comp_3176().isEmpty()) return null;
        List<class_2960> layers = models.method_64087(equippable.comp_3176().get()).method_63996(class_10186.class_10190.field_54127);
        return layers.isEmpty() ? null : layers.getFirst();
    }

    /** The skin's elytra texture wins, then its cape (if shown), then the item's own wings. */
    @Override
    public void method_4199(class_4587 poses, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        class_2960 texture = wings(equipmentModels, state.field_53418);
        if (texture == null) return;
        if (state instanceof class_10055 player && player.field_53520 != null) {
            class_8685 skin = player.field_53520;
            if (skin.comp_1628() != null) texture = skin.comp_1628().comp_3627();
            else if (skin.comp_1627() != null && player.field_53532) texture = skin.comp_1627().comp_3627();
        }
        poses.method_22903();
        wings.method_22703(poses);
        queue.submitModelPart(wings, poses, class_12249.armorCutoutNoCull(texture), light, class_4608.field_21444);
        poses.method_22909();
    }
}
