// Stand-in for Minecraft's world (level); not the game's code.
package net.minecraft;

public class class_1937 {
}
