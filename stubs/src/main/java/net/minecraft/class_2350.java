// Stand-in for Minecraft's direction and axis enums; not the game's code.
package net.minecraft;

public enum class_2350 {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** Axis */
    public enum class_2351 {
        field_11048, field_11052, field_11051
    }
}
