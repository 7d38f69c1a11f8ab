// Stand-in for Minecraft's client-side player entity (with its skin); not the game's code.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    private final class_8685 skin;

    public class_742(class_1937 world, GameProfile profile) {
        super(world, profile);
        // The default skin, picked from the player id like an offline skin; no cape or elytra.
        boolean slim = (profile.id().hashCode() & 1) == 1;
        String name = slim ? "slim/alex" : "wide/steve";
        class_12079.class_12081 body = new class_12079.Texture(class_2960.method_60656("entity/player/" + name),
                class_2960.method_60656("textures/entity/player/" + name + ".png"));
        skin = new class_8685(body, null, null, slim ? class_8685.Model.SLIM : class_8685.Model.WIDE, false);
    }

    /** getSkin */
    public class_8685 method_52814() {
        return skin;
    }
}
