// Stand-in for Minecraft's armor equipment slots; not the game's code.
package net.minecraft;

public enum class_1304 {
    HEAD, CHEST, LEGS, FEET
}
