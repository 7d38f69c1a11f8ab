// Stand-in for Minecraft's unbaked model; not the game's code.
package net.minecraft;

public interface class_1100 {
}
