// Stand-in for Minecraft's model debug name; not the game's code.
package net.minecraft;

public interface class_10813 {
    String debugName();
}
