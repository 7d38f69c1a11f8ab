// Stand-in for Minecraft's narration output (no narrator in this host); not the game's code.
package net.minecraft;

public interface class_6382 {
}
