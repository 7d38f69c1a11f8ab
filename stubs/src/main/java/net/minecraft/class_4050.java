// Stand-in for Minecraft's entity pose; not the game's code.
package net.minecraft;

public enum class_4050 {
    /** standing */
    field_18076
}
