// Stand-in for Minecraft's data component types; not the game's code.
package net.minecraft;

public final class class_9334 {
    /** equippable */
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");

    private class_9334() {
    }
}
