// Stand-in for Minecraft's matrix stack; not the game's code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class class_4587 {
    private final Deque<Entry> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Entry(new Matrix4f(), new Matrix3f(), null));
    }

    /** push */
    public void method_22903() {
        Entry top = stack.peek();
        stack.push(new Entry(new Matrix4f(top.pose), new Matrix3f(top.normal), top.part));
    }

    /** pop */
    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("matrix stack underflow");
        stack.pop();
    }

    /** translate (double) */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        Entry top = stack.peek();
        top.pose.scale(x, y, z);
        if (x != y || y != z) top.normal.scale(1.0f / x, 1.0f / y, 1.0f / z);
        else if (x < 0.0f) top.normal.scale(-1.0f);
    }

    /** multiply by a rotation */
    public void method_22907(Quaternionf rotation) {
        Entry top = stack.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public Entry top() {
        return stack.peek();
    }

    /** A pose; {@code part} names the model part whose space this pose is in (stand-in trace for the probe). */
    public static final class Entry {
        public final Matrix4f pose;
        public final Matrix3f normal;
        public String part;

        private Entry(Matrix4f pose, Matrix3f normal, String part) {
            this.pose = pose;
            this.normal = normal;
            this.part = part;
        }
    }
}
