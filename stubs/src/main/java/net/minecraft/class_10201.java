// Stand-in for Minecraft's equipment model set (by equipment asset id); not the game's code.
package net.minecraft;

import java.util.List;
import java.util.Map;

public final class class_10201 {
    private final Map<class_2960, class_10186> models;

    public class_10201(Map<class_2960, class_10186> models) {
        this.models = Map.copyOf(models);
    }

    /** The game's built-in set: the elytra's wings. */
    public static class_10201 builtIn() {
        return new class_10201(Map.of(class_2960.method_60656("elytra"), new class_10186(Map.of(
                class_10186.class_10190.field_54127, List.of(class_2960.method_60656("textures/entity/equipment/wings/elytra.png"))))));
    }

    /** get model, empty when unknown */
    public class_10186 method_64087(class_2960 assetId) {
        return models.getOrDefault(assetId, class_10186.EMPTY);
    }
}
