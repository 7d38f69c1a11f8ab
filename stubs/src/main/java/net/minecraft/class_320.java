// Stand-in for Minecraft's signed-in user session; not the game's code.
package net.minecraft;

import java.util.UUID;

public final class class_320 {
    private final UUID id;

    public class_320(UUID id) {
        this.id = id;
    }

    /** getUuidOrNull */
    public UUID method_44717() {
        return id;
    }
}
