// Stand-in for Minecraft's hand swing animation kind; not the game's code.
package net.minecraft;

public enum class_12122 {
    field_63398
}
