// Stand-in for Minecraft's tab list entry; not the game's code.
package net.minecraft;

import java.util.Objects;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    /** getProfile */
    public GameProfile method_2966() {
        return profile;
    }
}
