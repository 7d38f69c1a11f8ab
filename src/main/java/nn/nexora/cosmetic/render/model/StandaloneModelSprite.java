package nn.nexora.cosmetic.render.model;

import java.util.stream.IntStream;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_2960;
import net.minecraft.class_7764;
import net.minecraft.class_7771;

/**
 * One animated sprite backed by its own image instead of a slot in a texture atlas.
 */
final class StandaloneModelSprite extends class_1058 {
    /** Atlas id reported for this sprite; no atlas is created. */
    private static final class_2960 BLOCK_ATLAS = class_2960.method_60656("textures/atlas/blocks.png");

    /**
     * The contents hold one frame of image width by frameHeight, so the image is read as frames
     * stacked vertically.
     */
    StandaloneModelSprite(class_2960 location, class_1011 image, int frameHeight, int frames) {
        super(null, new Contents(location, new class_7771(image.method_4307(), frameHeight), image, frames),
                image.method_4307(), frameHeight, 0, 0, 0);
    }

    @Override
    public class_2960 method_45852() {
        return BLOCK_ATLAS;
    }

    private static final class Contents extends class_7764 {
        private final int frames;

        private Contents(class_2960 location, class_7771 frameSize, class_1011 image, int frames) {
            super(location, frameSize, image);
            this.frames = frames;
        }

        @Override
        protected int method_45819() {
            return frames;
        }

        @Override
        public IntStream method_45817() {
            // Frames play once each, in stored order from 0 to frames - 1.
            return IntStream.range(0, frames);
        }

        /**
         * The caller keeps ownership of the image and must close it itself.
         */
        @Override
        public void close() {
            // The image is not released by these contents.
        }
    }
}
