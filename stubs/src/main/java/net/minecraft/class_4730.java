// Stand-in for Minecraft's sprite material (atlas id and texture id); not the game's code.
package net.minecraft;

public record class_4730(class_2960 atlas, class_2960 texture) {
}
