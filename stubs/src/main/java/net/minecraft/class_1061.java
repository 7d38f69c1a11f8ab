// Stand-in for Minecraft's tickable texture; not the game's code.
package net.minecraft;

public interface class_1061 {
    /** tick */
    void method_4622();
}
