/*
 * Checks how a sheet is split into frames and which sizes are accepted, using direct calls on
 * TextureAnimationLayout and TextureDimensionLimits.
 */
package nn.nexora.cosmetic.render.texture;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TextureDimensionLimitsTest {
    @Test
    void layoutSplitsTheSheetIntoFrames() {
        // In both accepted cases, the first field is the product of the first two arguments and
        // the second field is the third argument divided by that product: 4 × 3 = 12 and 768 / 12
        // = 64, then 4 × 1 = 4 and 128 / 4 = 32. Among the rejected calls, 100 does not divide
        // evenly by 3, and another has a zero first argument.
        assertEquals(new TextureAnimationLayout(12, 64, 4), TextureAnimationLayout.resolve(4, 3, 768));
        assertEquals(new TextureAnimationLayout(4, 32, 1), TextureAnimationLayout.resolve(4, 1, 128));
        assertThrows(IllegalArgumentException.class, () -> TextureAnimationLayout.resolve(3, 1, 100));
        assertThrows(IllegalArgumentException.class, () -> TextureAnimationLayout.resolve(0, 1, 64));
        assertThrows(IllegalArgumentException.class, () -> TextureAnimationLayout.resolve(256, 5, 1280));
    }

    @Test
    void limitsCapFrameAndPixelCount() {
        // 4096 × 4096 with a 1 is accepted. Raising the first size to 4097, the second to 8192, or
        // the second to 8192 together with a 2 is rejected.
        assertDoesNotThrow(() -> TextureDimensionLimits.requireValid(4096, 4096, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> TextureDimensionLimits.requireValid(4097, 64, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> TextureDimensionLimits.requireValid(64, 8192, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> TextureDimensionLimits.requireValid(4096, 8192, 2, 1));
    }
}
