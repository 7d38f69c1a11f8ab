// Stand-in for Minecraft's baked quad: four corners, atlas UVs, face and sprite; not the game's code.
package net.minecraft;

import java.util.List;

import org.joml.Vector3fc;

public record class_777(List<Vector3fc> positions, float[] uvs, class_2350 face, class_1058 sprite, int tintIndex) {
}
