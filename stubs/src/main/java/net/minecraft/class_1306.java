// Stand-in for Minecraft's arm side; not the game's code.
package net.minecraft;

public enum class_1306 {
    /** left */
    field_6182,
    /** right */
    field_6183
}
