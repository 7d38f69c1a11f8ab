/*
 * Where and how one animation frame is drawn; bounds must be non-null and are copied.
 */
package nn.nexora.cosmetic.render.texture;

import java.awt.Rectangle;
import java.util.Objects;

public record FrameMetadata(Rectangle bounds, boolean blend, boolean dispose) {
    public FrameMetadata {
        bounds = new Rectangle(Objects.requireNonNull(bounds, "bounds"));
    }
}
