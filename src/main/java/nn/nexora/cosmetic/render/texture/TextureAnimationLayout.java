package nn.nexora.cosmetic.render.texture;

/**
 * Derives frame count, frame height and frame step from a vertical animation sheet
 * holding {@code sheetFrames} frames for each container frame.
 *
 * <p>The image height must divide exactly into the total frame count.</p>
 */
record TextureAnimationLayout(int frameCount, int frameHeight, int frameStep) {
    private static final int MAX_TOTAL_FRAMES = 1_024;

    /**
     * Example: 4 sheet frames, 3 container frames and height 768 give 12 frames of 64 pixels, step
     * 4.
     */
    static TextureAnimationLayout resolve(int sheetFrames, int containerFrames, int imageHeight) {
        if (sheetFrames < 1 || sheetFrames > 256
                || containerFrames < 1 || containerFrames > MAX_TOTAL_FRAMES)
            throw new IllegalArgumentException("invalid texture animation frame count");
        final int totalFrames;
        try {
            totalFrames = Math.multiplyExact(sheetFrames, containerFrames);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("texture animation frame count overflow", exception);
        }
        // The height must give each frame at least one row and divide evenly by the total.
        if (totalFrames > MAX_TOTAL_FRAMES || imageHeight < totalFrames
                || imageHeight % totalFrames != 0)
            throw new IllegalArgumentException("texture dimensions do not match its animation manifest");
        return new TextureAnimationLayout(
                totalFrames,
                imageHeight / totalFrames,
                containerFrames == 1 ? 1 : sheetFrames);
    }
}
