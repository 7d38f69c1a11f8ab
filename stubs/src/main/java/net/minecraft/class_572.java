// Stand-in for Minecraft's humanoid (biped) model; not the game's code.
package net.minecraft;

public class class_572<T extends class_10034> extends class_583<T> {
    /** head, body, right arm, left arm, right leg, left leg */
    public final class_630 field_3398;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;

    public class_572(class_630 root) {
        super(root);
        field_3398 = child(root, "head");
        field_3391 = child(root, "body");
        field_3401 = child(root, "right_arm");
        field_27433 = child(root, "left_arm");
        field_3392 = child(root, "right_leg");
        field_3397 = child(root, "left_leg");
    }

    /** A standard humanoid part tree (pivots in pixels). */
    public static class_630 humanoidRoot() {
        class_630 root = new class_630("player", 0, 0, 0);
        root.add(new class_630("head", 0, 0, 0));
        root.add(new class_630("body", 0, 0, 0));
        root.add(new class_630("right_arm", -5, 2, 0));
        root.add(new class_630("left_arm", 5, 2, 0));
        root.add(new class_630("right_leg", -1.9f, 12, 0));
        root.add(new class_630("left_leg", 1.9f, 12, 0));
        return root;
    }

    private static class_630 child(class_630 root, String name) {
        return root.children.stream().filter(part -> part.name.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("model has no part " + name));
    }

    @Override
    public void setAngles(T state) {
        // Only walking swing and head turn are set; Minecraft's biped model also handles sneaking,
        // riding, attacking and arm poses, and divides the swing by a flight factor.
        float swing = state.field_53450 * 0.6662f;
        float amount = state.field_53451;
        field_3398.yaw = state.field_53447 * 0.017453292f;
        field_3398.pitch = state.field_53448 * 0.017453292f;
        field_3401.pitch = class_3532.method_15362(swing + (float) Math.PI) * 2.0f * amount * 0.5f;
        field_27433.pitch = class_3532.method_15362(swing) * 2.0f * amount * 0.5f;
        field_3392.pitch = class_3532.method_15362(swing) * 1.4f * amount;
        field_3397.pitch = class_3532.method_15362(swing + (float) Math.PI) * 1.4f * amount;
    }

    /** arm pose */
    public enum class_573 {
        /** empty hand */
        field_3409
    }
}
