// Stand-in for Minecraft's living entity (with its worn armor); not the game's code.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public abstract class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    public float bodyYaw;

    protected class_1309(class_1937 world, UUID uuid) {
        super(world, uuid);
    }

    /** getEquippedStack */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    /** equipStack */
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }
}
