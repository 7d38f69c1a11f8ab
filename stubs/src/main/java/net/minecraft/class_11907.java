// Stand-in for Minecraft's user input event; not the game's code.
package net.minecraft;

public interface class_11907 {
}
