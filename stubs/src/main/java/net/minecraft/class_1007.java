// Stand-in for Minecraft's player renderer (player model, cape and elytra layers); not the game's code.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_10055, class_591> {
    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591(slim), 0.5f);
        // The game's player renderer adds more feature layers than these two, such as armor and
        // held items.
        method_4046(new class_972(this, context.method_64071()));
        method_4046(new class_979<>(this, context.method_64071()));
    }

    @Override
    public class_10055 method_55269() {
        return new class_10055();
    }

    @Override
    public void method_62355(class_742 player, class_10055 state, float partialTick) {
        super.method_62355(player, state, partialTick);
        state.field_53520 = player.method_52814();
        state.field_53532 = true;
        state.field_55309 = player.method_6118(class_1304.HEAD);
        state.field_53418 = player.method_6118(class_1304.CHEST);
        state.field_53419 = player.method_6118(class_1304.LEGS);
        state.field_53420 = player.method_6118(class_1304.FEET);
    }

    @Override
    public class_2960 texture(class_10055 state) {
        return state.field_53520.comp_1626().comp_3627();
    }
}
