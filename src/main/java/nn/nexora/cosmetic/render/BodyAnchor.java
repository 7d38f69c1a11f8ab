package nn.nexora.cosmetic.render;

import net.minecraft.class_243;

/// Body parts an accessory can attach to, each with a base offset in model pixels
/// (1/16 of a block).
public enum BodyAnchor {
    HEAD(0.0, 4.0),
    BODY(0.0, -8.0),
    LEFT_ARM(-1.0, -6.0),
    RIGHT_ARM(1.0, -6.0),
    LEFT_LEG(0.0, -8.0),
    RIGHT_LEG(0.0, -8.0);

    private final double baseX;
    private final double baseY;

    BodyAnchor(double baseX, double baseY) {
        this.baseX = baseX;
        this.baseY = baseY;
    }

    public class_243 modelOffset(double x, double y, double z) {
        // The base is added before dividing by 16. For example, HEAD with y = 2 gives (2 + 4) / 16
        // = 0.375. z has no base.
        return new class_243((x + baseX) / 16.0, (y + baseY) / 16.0, z / 16.0);
    }
}
