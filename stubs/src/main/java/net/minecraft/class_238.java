// Stand-in for Minecraft's axis-aligned box; not the game's code.
package net.minecraft;

public final class class_238 {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** center */
    public class_243 method_1005() {
        return new class_243((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    }

    /** length along X */
    public double method_17939() {
        return maxX - minX;
    }

    /** length along Y */
    public double method_17940() {
        return maxY - minY;
    }

    /** length along Z */
    public double method_17941() {
        return maxZ - minZ;
    }

    @Override
    public String toString() {
        // The text differs from the game's box, which prints as AABB[minX, minY, minZ] -> [maxX,
        // maxY, maxZ].
        return "box[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
