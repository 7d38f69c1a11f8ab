// Stand-in for Minecraft's sprite frame size; not the game's code.
package net.minecraft;

public record class_7771(int width, int height) {
    public class_7771 {
        if (width < 1 || height < 1) throw new IllegalArgumentException("frame size must be positive");
    }
}
