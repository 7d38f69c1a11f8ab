// Stand-in for Minecraft's model part (a named pivot with rotation and children); not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

public final class class_630 {
    public final String name;
    public final List<class_630> children = new ArrayList<>();
    public float pivotX, pivotY, pivotZ;
    public float pitch, yaw;
    /** visible */
    public boolean field_3665 = true;

    public class_630(String name, float pivotX, float pivotY, float pivotZ) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public class_630 add(class_630 child) {
        children.add(child);
        return child;
    }

    /** rotate: moves the poses into this part's space (pivot in pixels, then rotation). */
    public void method_22703(class_4587 poses) {
        poses.method_46416(pivotX / 16.0f, pivotY / 16.0f, pivotZ / 16.0f);
        if (pitch != 0.0f || yaw != 0.0f) {
            poses.method_22907(new Quaternionf().rotationZYX(0.0f, yaw, pitch));
        }
        poses.top().part = name;
    }
}
