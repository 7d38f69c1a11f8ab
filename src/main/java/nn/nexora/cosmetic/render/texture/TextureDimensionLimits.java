/*
 * Rejects sheet sizes the renderer will not handle, throwing IllegalArgumentException; it checks
 * the bounds first, then the animation layout, then frame height and total pixels.
 */
package nn.nexora.cosmetic.render.texture;

public final class TextureDimensionLimits {
    private static final int MAX_FRAME_DIMENSION = 4_096;
    private static final int MAX_SHEET_DIMENSION = 32_768;
    private static final long MAX_DECODED_PIXELS = 16_777_216L;

    private TextureDimensionLimits() {
    }

    public static void requireValid(int width, int imageHeight, int sheetFrames, int containerFrames) {
        if (width < 1 || imageHeight < 1 || width > MAX_FRAME_DIMENSION
                || imageHeight > MAX_SHEET_DIMENSION)
            throw new IllegalArgumentException("image dimensions exceed renderer limits");
        TextureAnimationLayout layout = TextureAnimationLayout.resolve(
                sheetFrames,
                containerFrames,
                imageHeight);
        // The product is taken as long so it cannot overflow; 4,096 × 4,096 equals the pixel limit
        // and passes, while 4,096 × 4,097 fails.
        if (layout.frameHeight() > MAX_FRAME_DIMENSION
                || (long) width * imageHeight > MAX_DECODED_PIXELS)
            throw new IllegalArgumentException("image dimensions exceed renderer limits");
    }
}
