// Stand-in for Minecraft's render type factories (named after what they draw); not the game's code.
package net.minecraft;

public final class class_12249 {
    private class_12249() {
    }

    /** entity cutout (no culling) */
    public static class_1921 method_75978(class_2960 texture) {
        return new class_1921("entity_cutout_no_cull", texture);
    }

    /** entity solid */
    public static class_1921 method_75982(class_2960 texture) {
        return new class_1921("entity_solid", texture);
    }

    /** entity translucent */
    public static class_1921 method_76000(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    public static class_1921 armorCutoutNoCull(class_2960 texture) {
        return new class_1921("armor_cutout_no_cull", texture);
    }
}
