// Stand-in for Minecraft's sprite: contents placed in an atlas; not the game's code.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlasId;
    private final class_7764 contents;
    private final int atlasWidth;
    private final int atlasHeight;
    private final int x;
    private final int y;
    private final int padding;

    public class_1058(class_2960 atlasId, class_7764 contents, int atlasWidth, int atlasHeight, int x, int y, int padding) {
        this.atlasId = atlasId;
        this.contents = contents;
        this.atlasWidth = atlasWidth;
        this.atlasHeight = atlasHeight;
        this.x = x;
        this.y = y;
        this.padding = padding;
    }

    /** atlas id */
    public class_2960 method_45852() {
        return atlasId;
    }

    /** Atlas U of a fraction (0..1) across this sprite. */
    public float frameU(float fraction) {
        return (x + padding + fraction * contents.width()) / atlasWidth;
    }

    /** Atlas V of a fraction (0..1) down this sprite. */
    public float frameV(float fraction) {
        return (y + padding + fraction * contents.height()) / atlasHeight;
    }
}
