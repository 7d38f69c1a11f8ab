// Stand-in for Minecraft's cape layer; not the game's code.
package net.minecraft;

public class class_972 extends class_3887<class_10055, class_591> {
    private final class_10201 equipmentModels;
    private final class_630 cape = new class_630("cape", 0.0f, 0.0f, 2.0f);

    public class_972(class_3883<class_10055, class_591> context, class_10201 equipmentModels) {
        super(context);
        this.equipmentModels = equipmentModels;
    }

    @Override
    public void method_4199(class_4587 poses, class_11659 queue, int light, class_10055 state, float limbAngle, float limbDistance) {
        method_4177(poses, queue, light, state, limbAngle, limbDistance);
    }

    /** Draws the skin's cape unless the player is invisible, hides the cape part, or wears wings. */
    public void method_4177(class_4587 poses, class_11659 queue, int light, class_10055 state, float limbAngle, float limbDistance) {
        if (state.field_53333 || !state.field_53532) return;
        class_8685 skin = state.field_53520;
        if (skin == null || skin.comp_1627() == null) return;
        if (class_979.wings(equipmentModels, state.field_53418) != null) return;
        poses.method_22903();
        method_17165().field_3391.method_22703(poses);
        // The game derives the cape's tilt from the player's recorded movement; this stub derives
        // it only from the limb distance argument.
        cape.pitch = 0.1f + limbDistance * 0.5f;
        cape.method_22703(poses);
        queue.submitModelPart(cape, poses, class_12249.method_75982(skin.comp_1627().comp_3627()), light, class_4608.field_21444);
        poses.method_22909();
    }
}
