// Stand-in for Minecraft's sprite contents: an image cut into frames of one size; not the game's code.
package net.minecraft;

import java.util.stream.IntStream;

public class class_7764 implements AutoCloseable {
    private final class_2960 id;
    private final class_7771 frameSize;
    private final class_1011 image;

    public class_7764(class_2960 id, class_7771 frameSize, class_1011 image) {
        this.id = id;
        this.frameSize = frameSize;
        this.image = image;
    }

    public int width() {
        return frameSize.width();
    }

    public int height() {
        return frameSize.height();
    }

    /** frame count: frames stacked vertically in the image */
    protected int method_45819() {
        return Math.max(1, image.method_4323() / frameSize.height());
    }

    /** frame indices in play order */
    public IntStream method_45817() {
        return IntStream.range(0, method_45819());
    }

    @Override
    public void close() {
        image.close();
    }
}
