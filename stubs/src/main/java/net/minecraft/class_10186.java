// Stand-in for Minecraft's equipment model: texture layers per layer type; not the game's code.
package net.minecraft;

import java.util.List;
import java.util.Map;

public record class_10186(Map<class_10190, List<class_2960>> layers) {
    public static final class_10186 EMPTY = new class_10186(Map.of());

    /** layers of one type */
    public List<class_2960> method_63996(class_10190 type) {
        return layers.getOrDefault(type, List.of());
    }

    /** layer type */
    public enum class_10190 {
        /** wings */
        field_54127
    }
}
