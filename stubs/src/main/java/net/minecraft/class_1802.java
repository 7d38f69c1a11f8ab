// Stand-in for Minecraft's item registry constants (the items the mod names); not the game's code.
package net.minecraft;

import java.util.Map;
import java.util.Optional;

public final class class_1802 {
    /** The menu shortcut's icon item (its game name is not needed here). */
    public static final class_1792 field_8634 = new class_1792("minecraft:field_8634", Map.of());
    /** elytra: equippable with the elytra equipment asset */
    public static final class_1792 field_8833 = new class_1792("minecraft:elytra",
            Map.of(class_9334.field_54196, new class_10192(Optional.of(class_2960.method_60656("elytra")))));

    private class_1802() {
    }
}
