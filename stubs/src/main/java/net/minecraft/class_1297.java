// Stand-in for Minecraft's entity; not the game's code.
package net.minecraft;

import java.util.Objects;
import java.util.UUID;

public abstract class class_1297 {
    private final UUID uuid;
    /** age in ticks */
    public int age;

    protected class_1297(class_1937 world, UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    public float width() {
        return 0.6f;
    }

    public float height() {
        return 1.8f;
    }
}
