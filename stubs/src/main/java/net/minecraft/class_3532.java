// Stand-in for Minecraft's math helpers; not the game's code.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /** sin */
    public static float method_15374(float radians) {
        // Exact Math.sin and Math.cos, unlike Minecraft's lookup table, so results can differ
        // slightly.
        return (float) Math.sin(radians);
    }

    /** cos */
    public static float method_15362(float radians) {
        return (float) Math.cos(radians);
    }

    /** clamp (double) */
    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp (float) */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** wrapDegrees: into [-180, 180) */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    /** lerp(delta, start, end) */
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
